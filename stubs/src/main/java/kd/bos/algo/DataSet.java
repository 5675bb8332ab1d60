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

    @Override
    public void close() {
        pos = rows.size();
    }
}
