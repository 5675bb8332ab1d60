/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A filter term (field, compare type, value) with its and/or terms. */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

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
