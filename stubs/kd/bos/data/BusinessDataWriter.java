/* Stand-in for the host platform's data writer: inserts each record as a row of its entity's H2 table. */
package kd.bos.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;

public class BusinessDataWriter {
    private BusinessDataWriter() {
    }

    public static void save(MainEntityType type, Object[] dataEntities) {
        List<String> columns = new ArrayList<>();
        List<String> marks = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            columns.add("f" + property.getName());
            marks.add("?");
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object entity : dataEntities) {
            DynamicObject obj = (DynamicObject) entity;
            if (obj.getLong("id") == 0L) {
                obj.set("id", DB.genGlobalLongId());
            }
            rows.add(type.getProperties().stream().map(p -> p.getValueFast(obj)).toArray());
        }
        DB.executeBatch(DBRoute.of("save"), "insert into t_" + type.getName() + " (" + String.join(",", columns)
                + ") values (" + String.join(",", marks) + ")", rows);
    }
}
