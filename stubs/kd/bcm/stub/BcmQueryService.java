/* Stand-in for the consolidation system's query service: reads cell data of a consolidation model
 * from the H2 table t_bcm_celldata (one text column f<dimension> per dimension, lower case, and the
 * amount fmoney), restricted to fixed members and member filters. */
package kd.bcm.stub;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.db.DB;

public class BcmQueryService {

    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /** The amount column name in results; it reads fmoney. */
    public static final String MONEY = "_faf_FMoney";

    /**
     * Returns one Object[] per cell, holding the requested columns in order. An empty member list
     * in filters matches nothing.
     */
    public static List<Object[]> query(String modelNum, Map<String, String> fixDim,
                                       Map<String, List<String>> filters, String[] columns) {
        List<String> select = new ArrayList<>();
        for (String c : columns) {
            select.add(column(c));
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select ").append(String.join(", ", select))
                .append(" from t_bcm_celldata where fmodel = ?");
        params.add(modelNum);
        if (fixDim != null) {
            for (Map.Entry<String, String> e : fixDim.entrySet()) {
                sql.append(" and ").append(column(e.getKey())).append(" = ?");
                params.add(e.getValue());
            }
        }
        if (filters != null) {
            for (Map.Entry<String, List<String>> e : filters.entrySet()) {
                List<String> members = e.getValue();
                if (members == null || members.isEmpty()) {
                    sql.append(" and 1=0");
                    continue;
                }
                List<String> marks = new ArrayList<>();
                for (String m : members) {
                    marks.add("?");
                    params.add(m);
                }
                sql.append(" and ").append(column(e.getKey())).append(" in (").append(String.join(",", marks)).append(")");
            }
        }
        List<Object[]> rows = new ArrayList<>();
        try {
            Connection conn = DB.getConnection();
            synchronized (conn) {
                try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
                    for (int i = 0; i < params.size(); i++) {
                        ps.setObject(i + 1, params.get(i));
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            Object[] row = new Object[columns.length];
                            for (int i = 0; i < columns.length; i++) {
                                row[i] = rs.getObject(i + 1);
                            }
                            rows.add(row);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("bcm query failed: " + e.getMessage(), e);
        }
        return rows;
    }

    private static String column(String name) {
        if (MONEY.equals(name)) {
            return "fmoney";
        }
        if (name == null || !NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("bad dimension name: " + name);
        }
        return "f" + name.toLowerCase(Locale.ROOT);
    }
}
