/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** One row of a data set; values by position or by field name. */
public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    private static Number number(Object v) {
        if (v == null) {
            return null;
        }
        return v instanceof Number ? (Number) v : new BigDecimal(v.toString().trim());
    }

    public Long getLong(String field) {
        Number n = number(get(field));
        return n == null ? null : n.longValue();
    }

    public Long getLong(int index) {
        Number n = number(get(index));
        return n == null ? null : n.longValue();
    }

    public Integer getInteger(String field) {
        Number n = number(get(field));
        return n == null ? null : n.intValue();
    }

    public Integer getInteger(int index) {
        Number n = number(get(index));
        return n == null ? null : n.intValue();
    }

    public BigDecimal getBigDecimal(String field) {
        Number n = number(get(field));
        return n == null || n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }

    public Date getDate(int index) {
        return (Date) get(index);
    }
}
