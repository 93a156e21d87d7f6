/*
 * Stand-in for the host platform's data writer: inserts each record as a row of its entity's H2 table.
 * Only the properties the record holds are inserted, so the other columns keep their defaults.
 */
package kd.bos.data;

import java.util.ArrayList;
import java.util.Collections;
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
        for (Object entity : dataEntities) {
            DynamicObject obj = (DynamicObject) entity;
            if (obj.getLong("id") == 0L) {
                obj.set("id", DB.genGlobalLongId());
            }
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (IDataEntityProperty property : type.getProperties()) {
                if (obj.containsProperty(property.getName())) {
                    columns.add("f" + property.getName());
                    values.add(property.getValueFast(obj));
                }
            }
            DB.execute(DBRoute.of("save"), "insert into t_" + type.getName() + " (" + String.join(",", columns)
                    + ") values (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")", values.toArray());
        }
    }
}
