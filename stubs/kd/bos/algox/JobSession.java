/* Stand-in for the host platform's AlgoX/algo API: one job; outputs run on commit, each DataSetX computed at most once. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class JobSession {
    private final List<Object[]> outputs = new ArrayList<>();
    private final Map<DataSetX, List<Object[]>> memo = new IdentityHashMap<>();

    /** The id and name only label the job; they are not kept. */
    JobSession(String id, String name) {
    }

    /** Union of the inputs, laid out by the first input's meta; inputs are read at commit time. */
    public DataSetX fromInput(Input... inputs) {
        RowMeta meta = inputs.length == 0 ? new RowMeta(new Field[0]) : inputs[0].getRowMeta();
        return new DataSetX(this, meta, () -> {
            List<Object[]> rows = new ArrayList<>();
            for (Input input : inputs) {
                try (DataSet ds = input.read()) {
                    for (Row row : ds) {
                        Object[] v = new Object[meta.getFieldCount()];
                        for (int i = 0; i < v.length; i++) {
                            v[i] = row.get(i);
                        }
                        rows.add(v);
                    }
                }
            }
            return rows;
        });
    }

    void addOutput(DataSetX ds, Output out) {
        outputs.add(new Object[]{ds, out});
    }

    List<Object[]> rows(DataSetX ds) {
        List<Object[]> rows = memo.get(ds);
        if (rows == null) {
            rows = ds.compute();
            memo.put(ds, rows);
        }
        return rows;
    }

    private void run() {
        try {
            for (Object[] o : outputs) {
                DataSetX ds = (DataSetX) o[0];
                ((Output) o[1]).write(ds.getRowMeta(), rows(ds));
            }
        } finally {
            outputs.clear();
            memo.clear();
        }
    }

    public void commit() {
        try {
            run();
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /** Runs synchronously on the caller thread, then reports through the callback. */
    public void asyncCommit(long timeout, TimeUnit unit, AlgoXCallBack callBack) {
        try {
            run();
        } catch (Exception e) {
            callBack.onFailed(failure(e));
            return;
        }
        callBack.onFinished();
    }

    private RuntimeException failure(Exception cause) {
        return new RuntimeException("algox job failed: " + cause.getMessage(), cause);
    }
}
