/* Stand-in for the host platform's entity property: a named field read and written on a record. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    void setValueFast(Object dataEntity, Object value);

    Object getValueFast(Object dataEntity);
}
