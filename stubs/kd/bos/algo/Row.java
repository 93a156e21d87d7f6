/* Stand-in for the host platform's AlgoX/algo API: one row of a DataSet, read by index or field name. */
package kd.bos.algo;

public interface Row {
    Object get(int index);

    Object get(String name);

    default String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    default Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }
}
