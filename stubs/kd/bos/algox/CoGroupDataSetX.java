/* Stand-in for the host platform's AlgoX/algo API: cogroup of two DataSetX on accumulated key pairs. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CoGroupDataSetX extends DataSetX {
    private final DataSetX left;
    private final DataSetX right;
    private final CoGroupFunction func;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();

    CoGroupDataSetX(DataSetX left, DataSetX right, CoGroupFunction func) {
        super(left.session, func.getResultRowMeta(), null);
        this.left = left;
        this.right = right;
        this.func = func;
    }

    public CoGroupDataSetX on(String leftField, String rightField) {
        left.getRowMeta().getFieldIndex(leftField);
        right.getRowMeta().getFieldIndex(rightField);
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    /** Calls func.coGroup for every key present on either side (left keys first), an empty side as an empty Iterable. */
    @Override
    List<Object[]> compute() {
        Map<List<Object>, List<RowX>> l = groups(left, leftKeys);
        Map<List<Object>, List<RowX>> r = groups(right, rightKeys);
        Set<List<Object>> keys = new LinkedHashSet<>(l.keySet());
        keys.addAll(r.keySet());
        List<Object[]> out = new ArrayList<>();
        Collector c = collector(out, getRowMeta());
        for (List<Object> k : keys) {
            func.coGroup(l.getOrDefault(k, Collections.emptyList()), r.getOrDefault(k, Collections.emptyList()), c);
        }
        return out;
    }

    private static Map<List<Object>, List<RowX>> groups(DataSetX ds, List<String> fields) {
        int[] idx = indexes(ds.getRowMeta(), fields.toArray(new String[0]));
        Map<List<Object>, List<RowX>> map = new LinkedHashMap<>();
        for (Object[] row : ds.rows()) {
            map.computeIfAbsent(key(row, idx), k -> new ArrayList<>()).add(new RowX(row.clone()));
        }
        return map;
    }
}
