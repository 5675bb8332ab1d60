/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.orm.query;

import java.util.Collection;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import java.util.ArrayList;
import java.util.List;

/** One condition on a property: field, compare type ("=", "in", "like", ...) and value. */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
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

    /** Whether a row meets this condition. */
    public boolean test(DynamicObject row) {
        Object v = row.get(property);
        String op = cp.trim().toLowerCase();
        switch (op) {
            case "=":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case "in":
                if (value instanceof Collection) {
                    return ((Collection<?>) value).stream().anyMatch(x -> same(v, x));
                }
                if (value instanceof Object[]) {
                    for (Object x : (Object[]) value) {
                        if (same(v, x)) {
                            return true;
                        }
                    }
                    return false;
                }
                return same(v, value);
            case "like":
                if (v == null || value == null) {
                    return false;
                }
                String regex = ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return Pattern.compile(regex, Pattern.DOTALL).matcher(v.toString()).matches();
            default:
                throw new IllegalArgumentException("compare type not supported: " + cp);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toFlag(a).equals(toFlag(b));
        }
        return a.toString().equals(b.toString());
    }

    private static String toFlag(Object o) {
        String s = o.toString();
        return "true".equalsIgnoreCase(s) || "1".equals(s) ? "1" : "0";
    }

    private final List<QFilter> ands = new ArrayList<>();

    private final List<QFilter> ors = new ArrayList<>();

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter or(QFilter filter) {
        ors.add(filter);
        return this;
    }

    public List<QFilter> getAnds() {
        return ands;
    }

    public List<QFilter> getOrs() {
        return ors;
    }

    /** Values of an "in" term as a collection. */
    public static Collection<?> asCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return java.util.Arrays.asList((Object[]) value);
        }
        List<Object> one = new ArrayList<>();
        one.add(value);
        return one;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands) + (ors.isEmpty() ? "" : " or " + ors);
    }
}
