/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.db;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Runs SQL with its parameters on one embedded in-memory database. On first use the database is
 * created and the schema file found on the classpath (wf-schema.sql) is loaded into it.
 */
public class DB {
    private static final String URL = "jdbc:h2:mem:platform;DB_CLOSE_DELAY=-1";
    private static final String SCHEMA = "wf-schema.sql";
    private static Connection anchor;

    private DB() {
    }

    /** A new connection to the database (started and loaded with the schema on first call). */
    public static synchronized Connection newConnection() throws SQLException {
        if (anchor == null) {
            anchor = DriverManager.getConnection(URL);
            loadSchema(anchor);
        }
        return DriverManager.getConnection(URL);
    }

    private static void loadSchema(Connection c) throws SQLException {
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(SCHEMA);
        if (in == null) {
            in = DB.class.getClassLoader().getResourceAsStream(SCHEMA);
        }
        if (in == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                Statement st = c.createStatement()) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.trim().startsWith("--")) {
                    continue;
                }
                sb.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    st.execute(sb.toString().trim().replaceAll(";$", ""));
                    sb.setLength(0);
                }
            }
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
    }

    private interface Work<T> {
        T run(Connection c) throws Exception;
    }

    /**
     * Every public method reaches this point without its route, so in this stub all SQL runs on
     * the one in-memory database, while the platform's DB chooses the database by the DBRoute it
     * is given.
     */
    private static <T> T withConnection(Work<T> work) {
        Connection tx = TX.currentConnection();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection c = newConnection()) {
                return work.run(c);
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("db.error", e.getMessage()));
        }
    }

    static Object toJdbc(Object v) {
        if (v instanceof kd.bos.dataentity.SqlParameter) {
            v = ((kd.bos.dataentity.SqlParameter) v).getValue();
        }
        if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, toJdbc(params[i]));
            }
        }
        return ps;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return withConnection(c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return DataSet.of(rs);
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return withConnection(c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.execute();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    for (int i = 0; i < params.length; i++) {
                        ps.setObject(i + 1, toJdbc(params[i]));
                    }
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return withConnection(c -> {
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getTables(null, null, tableName.toUpperCase(), null)) {
                return rs.next();
            }
        });
    }
}
