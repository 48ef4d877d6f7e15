/*
 * Stand-in for the host's database access: one in-memory H2 database for every route. When it is
 * first opened it runs each "db/schema.sql" found on the class path. Parameters may be plain
 * values or SqlParameter objects.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.List;

import kd.bos.id.ID;

public class DB {
    private static final String URL = "jdbc:h2:mem:kdbos;DB_CLOSE_DELAY=-1;MODE=MSSQLServer";
    private static volatile boolean initialized;

    public static synchronized Connection getConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(URL, "sa", "");
        if (!initialized) {
            initialized = true;
            try {
                Enumeration<URL> scripts = DB.class.getClassLoader().getResources("db/schema.sql");
                while (scripts.hasMoreElements()) {
                    try (InputStream in = scripts.nextElement().openStream(); Statement st = connection.createStatement()) {
                        for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                            if (!sql.trim().isEmpty()) {
                                st.execute(sql);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new SQLException(e);
            }
        }
        return connection;
    }

    static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof kd.bos.dataentity.SqlParameter) {
                kd.bos.dataentity.SqlParameter sp = (kd.bos.dataentity.SqlParameter) p;
                if (sp.getValue() == null) {
                    ps.setNull(i + 1, sp.getDbType());
                } else if (sp.getValue() instanceof java.util.Date && !(sp.getValue() instanceof java.sql.Date)) {
                    ps.setTimestamp(i + 1, new java.sql.Timestamp(((java.util.Date) sp.getValue()).getTime()));
                } else {
                    ps.setObject(i + 1, sp.getValue(), sp.getDbType());
                }
            } else if (p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)) {
                ps.setTimestamp(i + 1, new java.sql.Timestamp(((java.util.Date) p).getTime()));
            } else {
                ps.setObject(i + 1, p);
            }
        }
    }

    /**
     * The route argument is ignored here, so every call reaches the one H2 database, whereas the
     * host's DB chooses the database from the DBRoute.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException("query failed: " + sql + " : " + e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("execute failed: " + sql + " : " + e.getMessage(), e);
        }
    }

    public static int execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException("batch failed: " + sql + " : " + e.getMessage(), e);
        }
    }

    public static long genLongId(String tableName) {
        return ID.genLongId();
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }
}
