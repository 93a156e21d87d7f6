/* Stand-in for the host platform's AlgoX/algo API: left join of two DataSetX, rows built by a JoinFunction. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class JoinDataSetX extends DataSetX {
    private final DataSetX left;
    private final DataSetX right;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();
    private JoinFunction func;

    JoinDataSetX(DataSetX left, DataSetX right) {
        super(left.session, concat(left.getRowMeta(), right.getRowMeta()), null);
        this.left = left;
        this.right = right;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        left.getRowMeta().getFieldIndex(leftField);
        right.getRowMeta().getFieldIndex(rightField);
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    /** Sets the row builder; the result meta becomes func.getResultRowMeta(). */
    public JoinDataSetX withFunc(JoinFunction func) {
        this.func = func;
        this.meta = func.getResultRowMeta();
        return this;
    }

    /** For each left row: func.join(left, right) per matching right row, or func.join(left, null) when none match. */
    @Override
    List<Object[]> compute() {
        int[] li = indexes(left.getRowMeta(), leftKeys.toArray(new String[0]));
        int[] ri = indexes(right.getRowMeta(), rightKeys.toArray(new String[0]));
        Map<List<Object>, List<Object[]>> rightByKey = new HashMap<>();
        for (Object[] row : right.rows()) {
            rightByKey.computeIfAbsent(key(row, ri), k -> new ArrayList<>()).add(row);
        }
        List<Object[]> out = new ArrayList<>();
        Collector c = collector(out, getRowMeta());
        for (Object[] l : left.rows()) {
            List<Object[]> matches = rightByKey.get(key(l, li));
            if (matches == null) {
                c.collect(joined(l, null));
            } else {
                for (Object[] r : matches) {
                    c.collect(joined(l, r));
                }
            }
        }
        return out;
    }

    private RowX joined(Object[] l, Object[] r) {
        if (func != null) {
            return func.join(new RowX(l.clone()), r == null ? null : new RowX(r.clone()));
        }
        Object[] v = new Object[l.length + right.getRowMeta().getFieldCount()];
        System.arraycopy(l, 0, v, 0, l.length);
        if (r != null) {
            System.arraycopy(r, 0, v, l.length, r.length);
        }
        return new RowX(v);
    }

    private static RowMeta concat(RowMeta a, RowMeta b) {
        List<Field> fields = new ArrayList<>(List.of(a.getFields()));
        fields.addAll(List.of(b.getFields()));
        return new RowMeta(fields.toArray(new Field[0]));
    }
}
