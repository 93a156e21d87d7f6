/* Stand-in for the host platform's AlgoX/algo API: one row of a DataSet, read by index or field name. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(int index);

    Object get(String name);

    default String getString(String name) {
        return str(get(name));
    }

    default Long getLong(String name) {
        return lng(get(name));
    }

    default Integer getInteger(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    default BigDecimal getBigDecimal(String name) {
        return dec(get(name));
    }

    default Boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    default Date getDate(String name) {
        return (Date) get(name);
    }

    default String getString(int index) {
        return str(get(index));
    }

    default Long getLong(int index) {
        return lng(get(index));
    }

    default BigDecimal getBigDecimal(int index) {
        return dec(get(index));
    }

    private static String str(Object v) {
        return v == null ? null : v.toString();
    }

    private static Long lng(Object v) {
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    private static BigDecimal dec(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        return v instanceof Number ? BigDecimal.valueOf(((Number) v).longValue()) : new BigDecimal(v.toString().trim());
    }
}
