/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

/**
 * Turns the conditions of a filter panel into filters. A condition is a map with the field names
 * ("FieldName"), the compare type ("Compare", "=" when missing) and the values ("Value"); more values
 * than one mean "in".
 */
public class FilterModel {
    public FilterParameter getCommonFilterParameter(List<Map<String, List<Object>>> conditions) {
        return toParameter(conditions);
    }

    public FilterParameter getSchemeFilterParameter(List<Map<String, List<Object>>> conditions) {
        return toParameter(conditions);
    }

    public FilterParameter getFastFilterParameter(List<Map<String, List<Object>>> conditions) {
        return toParameter(conditions);
    }

    private static FilterParameter toParameter(List<Map<String, List<Object>>> conditions) {
        List<QFilter> filters = new ArrayList<>();
        if (conditions != null) {
            for (Map<String, List<Object>> condition : conditions) {
                QFilter filter = toFilter(condition);
                if (filter != null) {
                    filters.add(filter);
                }
            }
        }
        return new FilterParameter(filters);
    }

    private static QFilter toFilter(Map<String, List<Object>> condition) {
        List<Object> fields = condition.get("FieldName");
        List<Object> values = condition.get("Value");
        if (fields == null || fields.isEmpty() || values == null || values.isEmpty()) {
            return null;
        }
        List<Object> compares = condition.get("Compare");
        String cp = compares == null || compares.isEmpty() ? "=" : String.valueOf(compares.get(0));
        QFilter result = null;
        for (Object field : fields) {
            QFilter filter = values.size() == 1 ? new QFilter(String.valueOf(field), cp, values.get(0))
                    : new QFilter(String.valueOf(field), "in", values);
            result = result == null ? filter : result.or(filter);
        }
        return result;
    }
}
