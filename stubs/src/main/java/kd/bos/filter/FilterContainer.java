/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;

/** A filter panel bound to the entity whose fields it filters; it tells its listeners of set-up and search. */
public class FilterContainer extends Control {
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<SearchClickListener> searchListeners = new ArrayList<>();
    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchListeners.add(listener);
    }

    /** The panel is set up with its common filter columns. */
    public void init(List<FilterColumn> commonFilterColumns) {
        FilterContainerInitEvent event = new FilterContainerInitEvent(this, commonFilterColumns);
        for (FilterContainerInitListener listener : new ArrayList<>(initListeners)) {
            listener.filterContainerInit(event);
        }
    }

    /** The user searches with the given conditions by area. */
    public void search(Map<String, List<Map<String, List<Object>>>> filterValues) {
        SearchClickEvent event = new SearchClickEvent(this, filterValues);
        for (SearchClickListener listener : new ArrayList<>(searchListeners)) {
            listener.search(event);
        }
    }
}
