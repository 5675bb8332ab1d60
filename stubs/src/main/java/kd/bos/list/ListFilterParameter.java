/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The filter a list opens with: one main filter and more filters, all and-ed, and the fields it reads. */
public class ListFilterParameter {
    private QFilter filter;
    private List<QFilter> qFilters = new ArrayList<>();
    private List<String> selectFields = new ArrayList<>();

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields == null ? new ArrayList<>() : selectFields;
    }

    /** The main filter followed by the others. */
    public List<QFilter> getAllFilters() {
        List<QFilter> all = new ArrayList<>();
        if (filter != null) {
            all.add(filter);
        }
        all.addAll(qFilters);
        return all;
    }
}
