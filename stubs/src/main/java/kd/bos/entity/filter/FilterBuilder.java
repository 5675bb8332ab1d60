/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Turns a filter condition into a QFilter on the entity: rows join by their logic, brackets group
 * them; a row on a field the entity does not have fails.
 */
public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** Builds the filter; with ignoreUnknownFields rows on unknown fields are skipped instead. */
    public void buildFilter(boolean ignoreUnknownFields) {
        List<QFilter> groups = new ArrayList<>();
        List<String> logics = new ArrayList<>();
        QFilter current = null;
        for (SimpleFilterRow row : condition == null ? new ArrayList<SimpleFilterRow>() : condition.getFilterRow()) {
            String field = row.getFieldName();
            String root = field == null ? null : field.split("\\.")[0];
            if (root == null || entityType.findProperty(root) == null) {
                if (ignoreUnknownFields) {
                    continue;
                }
                throw new IllegalArgumentException("The entity " + entityType.getName() + " has no field " + field);
            }
            for (int i = 0; i < count(row.getLeftBracket(), '('); i++) {
                groups.add(current);
                logics.add(row.getLogic());
                current = null;
            }
            QFilter f = toFilter(row);
            current = join(current, f, row.getLogic());
            for (int i = 0; i < count(row.getRightBracket(), ')') && !groups.isEmpty(); i++) {
                QFilter outer = groups.remove(groups.size() - 1);
                current = join(outer, current, logics.remove(logics.size() - 1));
            }
        }
        qFilter = current;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    private static int count(String text, char c) {
        return text == null ? 0 : (int) text.chars().filter(ch -> ch == c).count();
    }

    private static QFilter join(QFilter left, QFilter right, String logic) {
        if (left == null) {
            return right;
        }
        return "1".equals(logic) ? left.or(right) : left.and(right);
    }

    private static QFilter toFilter(SimpleFilterRow row) {
        String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
        if (cp.startsWith("is ")) {
            return new QFilter(row.getFieldName(), cp);
        }
        List<Object> values = new ArrayList<>();
        for (FilterValue v : row.getValue()) {
            values.add(v.getValue());
        }
        if (cp.endsWith("in")) {
            return new QFilter(row.getFieldName(), cp, values);
        }
        return new QFilter(row.getFieldName(), cp, values.isEmpty() ? null : values.get(0));
    }
}
