/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import com.alibaba.fastjson.annotation.JSONField;

/** The filters of a list query. */
public class FilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Sets the one filter, given in its serialized form. */
    public void setQFilter(String serializedFilter) {
        qFilters.clear();
        qFilters.add(QFilter.fromSerializedString(serializedFilter));
    }

    private List<String> filters = new ArrayList<>();

    public FilterParameter() {
    }

    public FilterParameter(List<QFilter> qFilters) {
        this.qFilters.addAll(qFilters);
        for (QFilter filter : qFilters) {
            filters.add(filter.toSerializedString());
        }
    }

    public List<String> getFilters() {
        return filters;
    }

    public void setFilters(List<String> filters) {
        this.filters = filters;
    }

}
