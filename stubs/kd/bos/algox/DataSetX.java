/* Stand-in for the host platform's AlgoX/algo API: a lazy in-memory data set; rows are computed on commit, once per session. */
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

public class DataSetX {
    private static final Pattern FILTER = Pattern.compile("\\s*([\\w.]+)\\s*(==|!=|<>|>=|<=|=|>|<)\\s*(.+?)\\s*");

    final JobSession session;
    protected RowMeta meta;
    private final Supplier<List<Object[]>> body;

    DataSetX(JobSession session, RowMeta meta, Supplier<List<Object[]>> body) {
        this.session = session;
        this.meta = meta;
        this.body = body;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    /** Computes this data set's rows; called by the session at most once per commit. */
    List<Object[]> compute() {
        return body.get();
    }

    /** This data set's rows, memoized in the session. */
    final List<Object[]> rows() {
        return session.rows(this);
    }

    public DataSetX map(MapFunction f) {
        if (f.getSourceRowMeta() == null) {
            f.setSourceRowMeta(meta);
        }
        RowMeta out = f.getResultRowMeta();
        return derive(out, () -> {
            List<Object[]> res = new ArrayList<>();
            Collector c = collector(res, out);
            for (Object[] row : rows()) {
                RowX r = f.map(new RowX(row.clone()));
                if (r != null) {
                    c.collect(r);
                }
            }
            return res;
        });
    }

    /** expr is "field op literal": op one of = == != <> > < >= <=, literal a number or 'text'. */
    public DataSetX filter(String expr) {
        Matcher m = FILTER.matcher(expr);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter: " + expr);
        }
        int idx = meta.getFieldIndex(m.group(1));
        String op = m.group(2);
        String lit = m.group(3);
        boolean text = lit.length() >= 2 && lit.startsWith("'") && lit.endsWith("'");
        Object literal = text ? lit.substring(1, lit.length() - 1).replace("''", "'") : new BigDecimal(lit);
        Predicate<Object[]> p = row -> {
            Object v = row[idx];
            if (v == null) {
                return false;
            }
            int cmp;
            if (literal instanceof BigDecimal && (v instanceof Number || isNumber(v))) {
                cmp = new BigDecimal(v.toString().trim()).compareTo((BigDecimal) literal);
            } else {
                cmp = v.toString().compareTo(literal.toString());
            }
            switch (op) {
                case "=": case "==": return cmp == 0;
                case "!=": case "<>": return cmp != 0;
                case ">": return cmp > 0;
                case "<": return cmp < 0;
                case ">=": return cmp >= 0;
                default: return cmp <= 0;
            }
        };
        return derive(meta, () -> {
            List<Object[]> res = new ArrayList<>();
            for (Object[] row : rows()) {
                if (p.test(row)) {
                    res.add(row);
                }
            }
            return res;
        });
    }

    public DataSetX select(String... fields) {
        int[] idx = indexes(meta, fields);
        Field[] out = new Field[idx.length];
        for (int i = 0; i < idx.length; i++) {
            out[i] = meta.getField(idx[i]);
        }
        return project(new RowMeta(out), idx);
    }

    public DataSetX removeFields(String... fields) {
        int[] drop = indexes(meta, fields);
        List<Field> out = new ArrayList<>();
        List<Integer> keep = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            final int fi = i;
            if (Arrays.stream(drop).noneMatch(d -> d == fi)) {
                out.add(meta.getField(i));
                keep.add(i);
            }
        }
        return project(new RowMeta(out.toArray(new Field[0])), keep.stream().mapToInt(Integer::intValue).toArray());
    }

    /** Appends constant columns. */
    public DataSetX addFields(Field[] fields, Object[] values) {
        Field[] out = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + fields.length);
        System.arraycopy(fields, 0, out, meta.getFieldCount(), fields.length);
        int n = meta.getFieldCount();
        return derive(new RowMeta(out), () -> {
            List<Object[]> res = new ArrayList<>();
            for (Object[] row : rows()) {
                Object[] v = Arrays.copyOf(row, n + fields.length);
                System.arraycopy(values, 0, v, n, fields.length);
                res.add(v);
            }
            return res;
        });
    }

    public GroupbyDataSetX groupBy(String... fields) {
        return new GroupbyDataSetX(this, indexes(meta, fields));
    }

    public CoGroupDataSetX coGroup(DataSetX other, CoGroupFunction f) {
        return new CoGroupDataSetX(this, other, f);
    }

    public JoinDataSetX leftJoin(DataSetX right) {
        return new JoinDataSetX(this, right);
    }

    /** Rows of this followed by rows of other, laid out by this meta. */
    public DataSetX union(DataSetX other) {
        return derive(meta, () -> {
            List<Object[]> res = new ArrayList<>(rows());
            res.addAll(other.rows());
            return res;
        });
    }

    /** Registers the output on the session; it is written on commit, in registration order. */
    public void output(Output out) {
        session.addOutput(this, out);
    }

    private DataSetX derive(RowMeta m, Supplier<List<Object[]>> b) {
        return new DataSetX(session, m, b);
    }

    private DataSetX project(RowMeta m, int[] idx) {
        return derive(m, () -> {
            List<Object[]> res = new ArrayList<>();
            for (Object[] row : rows()) {
                Object[] v = new Object[idx.length];
                for (int i = 0; i < idx.length; i++) {
                    v[i] = row[idx[i]];
                }
                res.add(v);
            }
            return res;
        });
    }

    private static boolean isNumber(Object v) {
        try {
            new BigDecimal(v.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static int[] indexes(RowMeta m, String[] fields) {
        return Arrays.stream(fields).mapToInt(m::getFieldIndex).toArray();
    }

    /** Group key; integral numbers and decimals are normalized so equal values of different Java types match. */
    static List<Object> key(Object[] row, int[] idx) {
        List<Object> k = new ArrayList<>(idx.length);
        for (int i : idx) {
            Object v = row[i];
            if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
                v = ((Number) v).longValue();
            } else if (v instanceof BigDecimal) {
                BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
                v = d.scale() <= 0 && d.precision() - d.scale() < 19 ? (Object) d.longValue() : d;
            }
            k.add(v);
        }
        return k;
    }

    /** Collects emitted rows into out, sized to the result meta. */
    static Collector collector(List<Object[]> out, RowMeta m) {
        return r -> {
            Object[] v = r.values();
            out.add(Arrays.copyOf(v, m.getFieldCount()));
        };
    }
}
