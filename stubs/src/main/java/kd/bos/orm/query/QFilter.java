/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

/**
 * A query condition: a property, a compare type and a value, with the terms joined by and/or.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] { "and", filter });
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] { "or", filter });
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

    /**
     * The joined terms in order, each as {"and"|"or", QFilter}.
     */
    public List<Object[]> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.append(')').toString();
    }
}
