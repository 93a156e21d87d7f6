/* Stand-in for the host platform's metadata cache: builds each entity's metadata once from its H2 table. */
package kd.bos.entity;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = CACHE.get(name);
        if (type == null) {
            type = read(name);
            CACHE.put(name, type);
        }
        return type;
    }

    private static MainEntityType read(String name) {
        String table = ("t_" + name).toUpperCase();
        MainEntityType type = new MainEntityType(name);
        try {
            Connection conn = DB.getConnection();
            synchronized (conn) {
                DatabaseMetaData meta = conn.getMetaData();
                Map<String, String> refs = new HashMap<>();
                try (ResultSet rs = meta.getImportedKeys(null, null, table)) {
                    while (rs.next()) {
                        refs.put(rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME").substring(2).toLowerCase());
                    }
                }
                boolean exists = false;
                try (ResultSet rs = meta.getColumns(null, null, table, null)) {
                    while (rs.next()) {
                        exists = true;
                        String column = rs.getString("COLUMN_NAME");
                        type.addProperty(column.substring(1).toLowerCase(), "FPARENTID".equals(column) ? null : refs.get(column));
                    }
                }
                if (!exists) {
                    throw new IllegalArgumentException("entity not found: " + name);
                }
                try (ResultSet rs = meta.getExportedKeys(null, null, table)) {
                    while (rs.next()) {
                        String entryTable = rs.getString("FKTABLE_NAME");
                        if ("FPARENTID".equals(rs.getString("FKCOLUMN_NAME")) && entryTable.startsWith(table + "_")) {
                            type.addEntry(entryTable.substring(table.length() + 1).toLowerCase(), entryTable.substring(2).toLowerCase());
                        }
                    }
                }
            }
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return type;
    }
}
