/* Stand-in for the host platform's AlgoX/algo API: a DataSetX grouped by key fields, awaiting its reduce function. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSetX {
    private final DataSetX source;
    private final int[] keys;

    GroupbyDataSetX(DataSetX source, int[] keys) {
        this.source = source;
        this.keys = keys;
    }

    /** Calls f.reduce once per distinct key, in first-seen order. */
    public DataSetX reduceGroup(GroupReduceFunction f) {
        return new DataSetX(source.session, f.getResultRowMeta(), () -> {
            Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
            for (Object[] row : source.rows()) {
                groups.computeIfAbsent(DataSetX.key(row, keys), k -> new ArrayList<>()).add(new RowX(row.clone()));
            }
            List<Object[]> out = new ArrayList<>();
            for (List<RowX> group : groups.values()) {
                f.reduce(group, DataSetX.collector(out, f.getResultRowMeta()));
            }
            return out;
        });
    }
}
