/*
 * Stand-in for the host platform's ORM: reads entity records from the H2 table t_<entity>, property p
 * being column fp ("x.id" is column fx). load gives whole records with references and entries loaded.
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class ORM {
    private static final DBRoute ROUTE = DBRoute.of("orm");

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entity, selectFields, filters, null, -1);
    }

    /**
     * Each comma-separated part of selectFields is taken as one property name, so a part written
     * as "prop as alias" becomes a column name here, while the platform ORM reads the alias as the
     * field's name in the result.
     */
    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        String[] names = selectFields.split(",");
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            names[i] = names[i].trim();
            columns.add(column(names[i]));
        }
        List<Object> params = new ArrayList<>();
        String sql = "select " + String.join(",", columns) + " from t_" + entity + where(filters, params)
                + (orderBy == null || orderBy.isEmpty() ? "" : " order by " + column(orderBy))
                + (top > 0 ? " limit " + top : "");
        return DB.query(ROUTE, sql, params.toArray(), rs -> {
            ResultSetMetaData md = rs.getMetaData();
            DataType[] types = new DataType[names.length];
            for (int i = 0; i < names.length; i++) {
                types[i] = dataType(md.getColumnType(i + 1));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    row[i] = value(rs, i + 1, types[i]);
                }
                rows.add(row);
            }
            return new ListDataSet(new RowMeta(names, types), rows);
        });
    }

    /** Whole records of the entity that match the filters, in id order. */
    public DynamicObject[] load(String entity, QFilter[] filters) {
        List<Object> params = new ArrayList<>();
        return load(EntityMetadataCache.getDataEntityType(entity), where(filters, params) + " order by fid", params.toArray());
    }

    private DynamicObject[] load(MainEntityType type, String where, Object[] params) {
        List<DynamicObject> objects = DB.query(ROUTE, "select * from t_" + type.getName() + where, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<DynamicObject> list = new ArrayList<>();
            while (rs.next()) {
                DynamicObject obj = new DynamicObject(type);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    obj.set(md.getColumnName(i).substring(1).toLowerCase(), value(rs, i, dataType(md.getColumnType(i))));
                }
                list.add(obj);
            }
            return list;
        });
        for (DynamicObject obj : objects) {
            for (Map.Entry<String, String> ref : type.getReferences().entrySet()) {
                Object pk = obj.get(ref.getKey());
                DynamicObject[] found = pk == null ? new DynamicObject[0]
                        : load(EntityMetadataCache.getDataEntityType(ref.getValue()), " where fid = ?", new Object[]{pk});
                obj.set(ref.getKey(), found.length == 0 ? null : found[0]);
            }
            for (Map.Entry<String, String> entry : type.getEntries().entrySet()) {
                for (DynamicObject row : load(EntityMetadataCache.getDataEntityType(entry.getValue()),
                        " where fparentid = ? order by fseq", new Object[]{obj.getPkValue()})) {
                    obj.getDynamicObjectCollection(entry.getKey()).add(row);
                }
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }

    private static String where(QFilter[] filters, List<Object> params) {
        List<String> conditions = new ArrayList<>();
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null) {
                conditions.add("(" + filters[i].toSql(params) + ")");
            }
        }
        return conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions);
    }

    private static String column(String property) {
        return "f" + property.trim().replace(".id", "").replace(".", "");
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
                return DataType.BooleanType;
            case Types.DATE:
                return DataType.DateType;
            case Types.TIMESTAMP:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    private static Object value(ResultSet rs, int index, DataType type) throws java.sql.SQLException {
        Object v = rs.getObject(index);
        if (v == null) {
            return null;
        }
        if (type == DataType.LongType) {
            return rs.getLong(index);
        } else if (type == DataType.IntegerType) {
            return rs.getInt(index);
        } else if (type == DataType.BigDecimalType) {
            return rs.getBigDecimal(index);
        } else if (type == DataType.DateType || type == DataType.TimestampType) {
            return rs.getTimestamp(index);
        }
        return v instanceof BigDecimal ? v : v instanceof Boolean ? v : v.toString();
    }
}
