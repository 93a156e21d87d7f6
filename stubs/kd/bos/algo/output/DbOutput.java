/* Stand-in for the host platform's AlgoX/algo API: an Output running one batched SQL statement per row. */
package kd.bos.algo.output;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DbOutput implements Output {
    private static final long serialVersionUID = 1L;

    private final String routeName;
    private final String sql;
    private final RowMeta rowMeta;

    public DbOutput(String routeName, String sql, RowMeta rowMeta) {
        this.routeName = routeName;
        this.sql = sql;
        this.rowMeta = rowMeta;
    }

    /** Binds each row's values in this output's rowMeta order (picked by name when every name is present in meta). */
    @Override
    public void write(RowMeta meta, List<Object[]> rows) {
        if (rows.isEmpty()) {
            return;
        }
        List<Object[]> params = rows;
        int[] idx = new int[rowMeta == null ? 0 : rowMeta.getFieldCount()];
        boolean byName = meta != null && rowMeta != null;
        for (int i = 0; byName && i < idx.length; i++) {
            idx[i] = meta.getFieldIndex(rowMeta.getField(i).getName(), false);
            byName = idx[i] >= 0;
        }
        if (byName) {
            params = new ArrayList<>(rows.size());
            for (Object[] row : rows) {
                Object[] p = new Object[idx.length];
                for (int i = 0; i < idx.length; i++) {
                    p[i] = row[idx[i]];
                }
                params.add(p);
            }
        }
        DB.executeBatch(DBRoute.of(routeName), sql, params);
    }
}
