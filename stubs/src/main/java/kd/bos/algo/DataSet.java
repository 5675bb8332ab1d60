/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Rows read from the database, iterated once (or again through copy()). */
public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Row> rows;
    private int pos;

    public DataSet(RowMeta meta, List<Row> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** Reads the whole result set. */
    public static DataSet of(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Field[] fields = new Field[md.getColumnCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), md.getColumnLabel(i + 1));
        }
        RowMeta meta = new RowMeta(fields);
        List<Row> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                Object v = rs.getObject(i + 1);
                values[i] = v instanceof java.sql.Clob ? ((java.sql.Clob) v).getSubString(1, (int) ((java.sql.Clob) v).length()) : v;
            }
            rows.add(new Row(meta, values));
        }
        return new DataSet(meta, rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(pos++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    /** The rows not iterated yet, in a new data set. */
    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows.subList(pos, rows.size())));
    }

    /** This data set's rows followed by the other's. */
    public DataSet union(DataSet other) {
        List<Row> all = new ArrayList<>(rows.subList(pos, rows.size()));
        all.addAll(other.rows.subList(other.pos, other.rows.size()));
        return new DataSet(meta, all);
    }

    /** How many rows are left; with distinct, how many different values of the field they hold. */
    public int count(String field, boolean distinct) {
        List<Row> rest = rows.subList(pos, rows.size());
        if (!distinct) {
            return rest.size();
        }
        java.util.Set<Object> seen = new java.util.HashSet<>();
        for (Row row : rest) {
            seen.add(row.get(field));
        }
        return seen.size();
    }

    /** The first n rows left. */
    public DataSet top(int n) {
        return new DataSet(meta, new ArrayList<>(rows.subList(pos, Math.min(rows.size(), pos + Math.max(0, n)))));
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    /** The rows left for which the expression (SQL syntax over the field names) holds. */
    public DataSet where(String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            return copy();
        }
        return sql("SELECT * FROM t1 WHERE " + expression, this);
    }

    /** The rows left ordered by the fields ("name", "name desc"). */
    public DataSet orderBy(String[] fields) {
        StringBuilder order = new StringBuilder();
        for (String field : fields) {
            if (field != null && !field.trim().isEmpty()) {
                order.append(order.length() == 0 ? "" : ", ").append(field);
            }
        }
        return order.length() == 0 ? copy() : sql("SELECT * FROM t1 ORDER BY " + order, this);
    }

    /** At most limit rows left, after skipping start rows. */
    public DataSet limit(int start, int limit) {
        List<Row> rest = rows.subList(Math.min(rows.size(), pos + start), rows.size());
        return new DataSet(meta, new ArrayList<>(rest.subList(0, Math.min(rest.size(), limit))));
    }

    /**
     * Runs a query over the rows left of the inputs, loaded into temporary tables t1, t2, ... of
     * the embedded database with the fields as columns.
     */
    static DataSet sql(String sql, DataSet... inputs) {
        try (java.sql.Connection c = kd.bos.db.DB.newConnection(); java.sql.Statement st = c.createStatement()) {
            for (int i = 0; i < inputs.length; i++) {
                inputs[i].load(c, st, "t" + (i + 1));
            }
            try (ResultSet rs = st.executeQuery(sql)) {
                return of(rs);
            }
        } catch (SQLException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private void load(java.sql.Connection c, java.sql.Statement st, String table) throws SQLException {
        List<Row> rest = rows.subList(pos, rows.size());
        String[] names = meta.getFieldNames();
        StringBuilder ddl = new StringBuilder("CREATE LOCAL TEMPORARY TABLE ").append(table).append(" (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            String type = "VARCHAR";
            for (Row row : rest) {
                Object v = row.get(i);
                if (v != null) {
                    type = v instanceof Long || v instanceof Integer ? "BIGINT"
                            : v instanceof Number ? "DECIMAL(38,10)"
                            : v instanceof java.util.Date ? "TIMESTAMP"
                            : v instanceof Boolean ? "BOOLEAN" : "VARCHAR";
                    break;
                }
            }
            ddl.append(i == 0 ? "" : ", ").append('"').append(names[i].toUpperCase()).append("\" ").append(type);
            marks.append(i == 0 ? "?" : ", ?");
        }
        st.execute(ddl.append(')').toString());
        try (java.sql.PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")")) {
            for (Row row : rest) {
                for (int i = 0; i < names.length; i++) {
                    ps.setObject(i + 1, row.get(i));
                }
                ps.executeUpdate();
            }
        }
    }

    @Override
    public void close() {
        pos = rows.size();
    }
}
