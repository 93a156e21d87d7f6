/* Stand-in for the general-ledger balance service: answers a balance query (JSON text of the
 * query parameter) from the H2 table t_gl_balance, grouping by the group-by fields and summing the
 * other selected fields. */
package kd.gl.stub;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.db.DB;

public class GlBalanceService {

    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    public static List<Map<String, Object>> getBalance(String paramJson) {
        try {
            JsonNode p = new ObjectMapper().readTree(paramJson);
            List<String> selectors = names(p.get("selector"));
            List<String> groupBys = names(p.get("groupBy"));
            if (selectors.isEmpty()) {
                return new ArrayList<>();
            }
            List<String> cols = new ArrayList<>();
            for (String s : selectors) {
                cols.add(groupBys.contains(s) ? "f" + s : "sum(f" + s + ")");
            }
            List<Object> params = new ArrayList<>();
            StringBuilder sql = new StringBuilder("select ").append(String.join(", ", cols)).append(" from t_gl_balance where ");
            JsonNode orgIds = p.get("orgIds");
            if (orgIds != null && orgIds.isArray() && orgIds.size() > 0) {
                List<String> marks = new ArrayList<>();
                for (JsonNode id : orgIds) {
                    marks.add("?");
                    params.add(id.asLong());
                }
                sql.append("forg in (").append(String.join(",", marks)).append(")");
            } else {
                sql.append("forg = ?");
                params.add(p.path("orgId").asLong());
            }
            sql.append(" and fperiod = ? and faccounttable = ? and fbooktype = ?");
            params.add(p.path("periodId").asLong());
            params.add(p.path("accountTableId").asLong());
            params.add(p.path("bookTypeId").asLong());
            if (p.path("currencyId").asLong() != 0L) {
                sql.append(" and fcurrency = ?");
                params.add(p.path("currencyId").asLong());
            }
            if (!groupBys.isEmpty()) {
                List<String> g = new ArrayList<>();
                for (String s : groupBys) {
                    g.add("f" + s);
                }
                sql.append(" group by ").append(String.join(", ", g)).append(" order by ").append(String.join(", ", g));
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            Connection conn = DB.getConnection();
            synchronized (conn) {
                try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
                    for (int i = 0; i < params.size(); i++) {
                        ps.setObject(i + 1, params.get(i));
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            Map<String, Object> row = new LinkedHashMap<>();
                            for (int i = 0; i < selectors.size(); i++) {
                                row.put(selectors.get(i), rs.getObject(i + 1));
                            }
                            rows.add(row);
                        }
                    }
                }
            }
            return rows;
        } catch (Exception e) {
            throw new RuntimeException("gl balance query failed: " + e.getMessage(), e);
        }
    }

    private static List<String> names(JsonNode node) {
        List<String> list = new ArrayList<>();
        if (node != null) {
            for (JsonNode n : node) {
                String s = n.asText().trim();
                if (!NAME.matcher(s).matches()) {
                    throw new IllegalArgumentException("bad field name: " + s);
                }
                if (!list.contains(s)) {
                    list.add(s);
                }
            }
        }
        return list;
    }
}
