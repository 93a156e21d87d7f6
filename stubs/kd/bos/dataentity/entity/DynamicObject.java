/*
 * Stand-in for the host platform's dynamic record: values by property name (case-insensitive); a dotted
 * path such as "dimension.number" reads through a referenced record; "x.id" and "x_id" give the id of the
 * record (or plain id value) under x.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.entity.MainEntityType;

public class DynamicObject extends DataEntityBase implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** The values carry their own names, so the type is not kept. */
    public DynamicObject(MainEntityType type) {
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0 && path.endsWith("_id") && !values.containsKey(path)) {
            Object ref = values.get(path.substring(0, path.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        if (dot < 0) {
            return values.get(path);
        }
        Object head = values.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        return "id".equalsIgnoreCase(rest) ? head : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String path) {
        Object v = get(path);
        return v == null ? null : v.toString();
    }

    public long getLong(String path) {
        Object v = get(path);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v == null) {
            v = new DynamicObjectCollection();
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }
}
