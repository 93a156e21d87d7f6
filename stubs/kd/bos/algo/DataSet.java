/* Stand-in for the host platform's AlgoX/algo API: a one-pass row cursor that is also its own Iterable. */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    @Override
    void close();

    RowMeta getRowMeta();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }
}
