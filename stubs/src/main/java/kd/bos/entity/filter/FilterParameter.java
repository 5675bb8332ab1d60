/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.orm.query.QFilter;

/** A filter as a list receives it: filters kept in their serialized form. */
public class FilterParameter {
    private List<String> filters = new ArrayList<>();

    public FilterParameter() {
    }

    public FilterParameter(List<QFilter> qFilters) {
        for (QFilter filter : qFilters) {
            filters.add(filter.toSerializedString());
        }
    }

    /** Sets the one filter, in serialized form. */
    @JSONField(serialize = false, deserialize = false)
    public void setQFilter(String qFilter) {
        filters.clear();
        filters.add(qFilter);
    }

    public List<String> getFilters() {
        return filters;
    }

    public void setFilters(List<String> filters) {
        this.filters = filters;
    }

    @JSONField(serialize = false, deserialize = false)
    public List<QFilter> getQFilters() {
        List<QFilter> list = new ArrayList<>();
        for (String text : filters) {
            list.add(QFilter.fromSerializedString(text));
        }
        return list;
    }
}
