/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import kd.bos.dataentity.entity.DynamicObject;

/** One condition (property, compare type, value) and the and/or terms joined to it in order. */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String property;
    private final String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    @JsonCreator
    public QFilter(@JsonProperty("property") String property, @JsonProperty("cp") String cp, @JsonProperty("value") Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter of(String property, String cp, Object value) {
        return new QFilter(property, cp, value);
    }

    /** A term joined to a filter by and/or. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final boolean and;
        private final QFilter filter;

        QFilterNest(boolean and, QFilter filter) {
            this.and = and;
            this.filter = filter;
        }

        public boolean isAnd() {
            return and;
        }

        public String getOp() {
            return and ? "AND" : "OR";
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(true, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(false, filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The terms of this filter; with false, the "and" and "or" terms both. */
    public List<QFilterNest> getNests(boolean recursive) {
        if (!recursive) {
            return nests;
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.filter.getNests(true));
        }
        return all;
    }

    public QFilter copy() {
        QFilter f = new QFilter(property, cp, value);
        for (QFilterNest n : nests) {
            f.nests.add(new QFilterNest(n.and, n.filter.copy()));
        }
        return f;
    }

    /**
     * The filter as a SQL condition with '?' for every value, added to params in order; column maps
     * a property name to its column expression.
     */
    public String toSql(Function<String, String> column, List<Object> params) {
        StringBuilder sb = new StringBuilder("(").append(term(column, params));
        for (QFilterNest n : nests) {
            sb.append(n.and ? " AND " : " OR ").append(n.filter.toSql(column, params));
        }
        return sb.append(")").toString();
    }

    private String term(Function<String, String> column, List<Object> params) {
        String col = column.apply(property);
        Object v = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        switch (cp) {
            case "is null":
            case "is not null":
                return col + " " + cp;
            case "in":
            case "not in":
                List<Object> items = items(v);
                if (items.isEmpty()) {
                    return "in".equals(cp) ? "1=0" : "1=1";
                }
                StringBuilder sb = new StringBuilder(col).append(" ").append(cp).append(" (");
                for (int i = 0; i < items.size(); i++) {
                    sb.append(i == 0 ? "?" : ",?");
                    params.add(items.get(i));
                }
                return sb.append(")").toString();
            case "match":
            case "ftlike":
                params.add("%" + v + "%");
                return col + " LIKE ?";
            case "like":
            case "not like":
                params.add(v);
                return col + " " + cp + " ?";
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
                if (v instanceof QEmptyValue || v == null) {
                    // compared as text, so that a number column can be tested against the empty value too
                    return "=".equals(cp) ? "(" + col + " IS NULL OR CAST(" + col + " AS VARCHAR) = '')"
                            : "(" + col + " IS NOT NULL AND CAST(" + col + " AS VARCHAR) <> '')";
                }
                params.add(v);
                return col + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
            default:
                throw new IllegalArgumentException("Unknown compare type: " + cp);
        }
    }

    private static List<Object> items(Object v) {
        List<Object> items = new ArrayList<>();
        if (v instanceof Collection) {
            items.addAll((Collection<?>) v);
        } else if (v instanceof Object[]) {
            items.addAll(Arrays.asList((Object[]) v));
        } else if (v instanceof long[]) {
            for (long l : (long[]) v) {
                items.add(l);
            }
        } else if (v instanceof int[]) {
            for (int i : (int[]) v) {
                items.add(i);
            }
        } else if (v != null) {
            items.add(v);
        }
        items.replaceAll(o -> o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
        return items;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("p", property);
        o.put("cp", cp);
        o.put("v", value);
        JSONArray arr = new JSONArray();
        for (QFilterNest n : nests) {
            JSONObject jn = new JSONObject();
            jn.put("and", n.and);
            jn.put("f", n.filter.toJson());
            arr.add(jn);
        }
        o.put("nests", arr);
        return o;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject o) {
        QFilter f = new QFilter(o.getString("p"), o.getString("cp"), o.get("v"));
        JSONArray arr = o.getJSONArray("nests");
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                JSONObject jn = arr.getJSONObject(i);
                f.nests.add(new QFilterNest(jn.getBooleanValue("and"), fromJson(jn.getJSONObject("f"))));
            }
        }
        return f;
    }

    /**
     * The filter as an expression over field names with its compare type as the filter keeps it and its values
     * written in, e.g. "name like '%x%'".
     */
    @Override
    public String toString() {
        List<Object> params = new ArrayList<>();
        String sql = toSql(p -> p, params);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (ch == '?' && next < params.size()) {
                Object v = params.get(next++);
                sb.append(v instanceof Number ? v.toString() : "'" + String.valueOf(v).replace("'", "''") + "'");
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
