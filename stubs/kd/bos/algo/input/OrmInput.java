/* Stand-in for the host platform's AlgoX/algo API: an Input reading an entity through ORM.queryDataSet. */
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class OrmInput implements Input {
    private static final long serialVersionUID = 1L;

    private final String algoKey;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private RowMeta rowMeta;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    /** Runs the query once to learn its layout. */
    @Override
    public RowMeta getRowMeta() {
        if (rowMeta == null) {
            try (DataSet ds = read()) {
                rowMeta = ds.getRowMeta();
            }
        }
        return rowMeta;
    }

    @Override
    public DataSet read() {
        return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters);
    }
}
