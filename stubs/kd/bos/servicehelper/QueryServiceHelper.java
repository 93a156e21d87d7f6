/* Stand-in for the host platform's query service: flat queries of entity properties through the ORM stand-in. */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return ORM.create().queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        try (DataSet ds = queryDataSet("QueryServiceHelper.query", entity, fields, filters, null)) {
            String[] names = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                DynamicObject obj = new DynamicObject(null);
                for (String name : names) {
                    obj.set(name, row.get(name));
                }
                result.add(obj);
            }
        }
        return result;
    }
}
