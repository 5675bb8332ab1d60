/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

/**
 * A query condition: a property, a compare type and a value, with the terms joined by and/or.
 */
public class QFilter {

    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest(true, filter));
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest(false, filter));
        return this;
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

    /**
     * The joined terms in order; deep also lists the terms joined to them, each after its own.
     */
    public List<QFilterNest> getNests(boolean deep) {
        if (!deep) {
            return nests;
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            all.addAll(nest.getFilter().getNests(true));
        }
        return all;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (QFilterNest nest : nests) {
            sb.append(nest.isAnd() ? " and " : " or ").append(nest.getFilter());
        }
        return sb.append(')').toString();
    }

    /**
     * A term joined to a filter by and or by or.
     */
    public static class QFilterNest {

        private final boolean and;
        private final QFilter filter;

        public QFilterNest(boolean and, QFilter filter) {
            this.and = and;
            this.filter = filter;
        }

        public boolean isAnd() {
            return and;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
