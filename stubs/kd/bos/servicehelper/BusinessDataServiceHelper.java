/* Stand-in for the host platform's business data service: whole records read through the ORM stand-in (no cache kept). */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] found = ORM.create().load(entity, new QFilter[]{new QFilter("id", "=", pk)});
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return loadFromCache(entity, new QFilter[]{new QFilter("id", "in", Arrays.asList(pks))});
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, null, filters)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    /**
     * selectProperties is ignored and whole records come back, with every reference and entry
     * loaded, while the platform loads only the named properties and the id.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return ORM.create().load(entity, filters);
    }
}
