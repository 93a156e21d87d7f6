/* Stand-in for the host platform's AlgoX/algo API: a Row backed by an Object[] laid out by a RowMeta. */
package kd.bos.algo;

import java.util.Arrays;

public class ArrayRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    public ArrayRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String name) {
        return values[meta.getFieldIndex(name)];
    }
}
