/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterModel;

/** The user searched in a filter panel: the conditions by area (custom, scheme, fast). */
public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private final FilterModel filterModel = new FilterModel();

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public FilterModel getFilterModel() {
        return filterModel;
    }
}
