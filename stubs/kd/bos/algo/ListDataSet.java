/* Stand-in for the host platform's AlgoX/algo API: a DataSet over rows held in memory. */
package kd.bos.algo;

import java.util.List;
import java.util.NoSuchElementException;

public class ListDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(meta, rows.get(pos++));
    }

    @Override
    public void close() {
        pos = rows.size();
    }
}
