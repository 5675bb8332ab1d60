/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.orm.query;

import java.util.Collection;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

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
}
