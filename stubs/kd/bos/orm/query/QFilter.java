/*
 * Stand-in for the host platform's query filter: property / comparison / value, chained with and/or
 * onto this filter. toString gives the condition with property names and inline values;
 * toSql gives it against f-prefixed columns with ? parameters.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    @Override
    public String toString() {
        return build((p, v) -> v instanceof Number ? v.toString() : "'" + String.valueOf(v).replace("'", "''") + "'", p -> p);
    }

    /** The condition on columns f + property (dots dropped), its values appended to params. */
    public String toSql(List<Object> params) {
        return build((p, v) -> {
            params.add(v);
            return "?";
        }, p -> "f" + p.replace(".id", "").replace(".", ""));
    }

    private String build(BiFunction<String, Object, String> valueText, java.util.function.Function<String, String> column) {
        String text = condition(valueText, column);
        for (Object[] nest : nests) {
            text = "(" + text + ") " + nest[0] + " (" + ((QFilter) nest[1]).build(valueText, column) + ")";
        }
        return text;
    }

    private String condition(BiFunction<String, Object, String> valueText, java.util.function.Function<String, String> column) {
        String col = column.apply(property);
        if ("is null".equals(cp) || "is not null".equals(cp)) {
            return col + " " + cp;
        }
        if ("in".equals(cp) || "not in".equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
            if (values.isEmpty()) {
                return "in".equals(cp) ? "1=0" : "1=1";
            }
            List<String> texts = new ArrayList<>();
            for (Object v : values) {
                texts.add(valueText.apply(property, v));
            }
            return col + " " + cp + " (" + String.join(",", texts) + ")";
        }
        return col + " " + cp + " " + valueText.apply(property, value);
    }
}
