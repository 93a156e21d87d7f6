/* Stand-in for the host platform's AlgoX/algo API: a positional row passed to and from engine functions. */
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;

public class RowX implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Object[] values;

    public RowX(int size) {
        this.values = new Object[size];
    }

    public RowX(Object[] values) {
        this.values = values;
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(int index) {
        Object v = values[index];
        return v == null ? null : String.valueOf(v);
    }

    public Long getLong(int index) {
        Object v = values[index];
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public BigDecimal getBigDecimal(int index) {
        Object v = values[index];
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        return v instanceof Number ? BigDecimal.valueOf(((Number) v).longValue()) : new BigDecimal(v.toString().trim());
    }

    public int size() {
        return values.length;
    }

    public Object[] values() {
        return values;
    }
}
