/*
 * Stand-in for the host platform's entity metadata, read from the H2 table t_<name>: each column f<p> is
 * property p (fid is id); a column with a foreign key refers to the entity of the referenced table, and
 * each table t_<name>_<entry> whose fparentid refers to t_<name> is entry <entry>.
 */
package kd.bos.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType {
    private final String name;
    private final Map<String, IDataEntityProperty> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> references = new LinkedHashMap<>();
    private final Map<String, String> entries = new LinkedHashMap<>();

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public Collection<IDataEntityProperty> getProperties() {
        return properties.values();
    }

    /** Property name to the entity it refers to. */
    public Map<String, String> getReferences() {
        return references;
    }

    /** Entry name to its entry entity. */
    public Map<String, String> getEntries() {
        return entries;
    }

    void addProperty(String propertyName, String refEntity) {
        properties.put(propertyName, new IDataEntityProperty() {
            @Override
            public String getName() {
                return propertyName;
            }

            @Override
            public void setValueFast(Object dataEntity, Object value) {
                ((DynamicObject) dataEntity).set(propertyName, value);
            }

            @Override
            public Object getValueFast(Object dataEntity) {
                return ((DynamicObject) dataEntity).get(propertyName);
            }
        });
        if (refEntity != null) {
            references.put(propertyName, refEntity);
        }
    }

    void addEntry(String entryName, String entryEntity) {
        entries.put(entryName, entryEntity);
    }
}
