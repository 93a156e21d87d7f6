/*
 * Stand-in for the host platform's database API: runs SQL unchanged on one H2 database, whose JDBC URL
 * is the system property faf.db.url (default: an in-memory database).
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class DB {
    /**
     * Ids count up from the current time in milliseconds times 1000 and are unique only within
     * this JVM, while the platform's genGlobalLongId gives ids that stay unique across all of its
     * servers.
     */
    private static final AtomicLong ID = new AtomicLong(System.currentTimeMillis() * 1000);
    private static Connection connection;

    private DB() {
    }

    /** The shared connection; callers synchronize on it. */
    public static synchronized Connection getConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection(
                    System.getProperty("faf.db.url", "jdbc:h2:mem:faf;DB_CLOSE_DELAY=-1;MODE=LEGACY"), "sa", "");
        }
        return connection;
    }

    public static long genGlobalLongId() {
        return ID.incrementAndGet();
    }

    public static int execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        try {
            Connection conn = getConnection();
            synchronized (conn) {
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    bind(ps, params);
                    return ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try {
            Connection conn = getConnection();
            synchronized (conn) {
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    for (Object[] p : params) {
                        bind(ps, p);
                        ps.addBatch();
                    }
                    return ps.executeBatch();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try {
            Connection conn = getConnection();
            synchronized (conn) {
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    bind(ps, params);
                    try (ResultSet rs = ps.executeQuery()) {
                        return handler.handle(rs);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i] instanceof java.util.Date && !(params[i] instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) params[i]).getTime()) : params[i]);
        }
    }
}
