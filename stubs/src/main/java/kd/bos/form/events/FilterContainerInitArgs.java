/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

/** The list plugin's view of a filter panel being set up. */
public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(Object source, FilterContainerInitEvent filterContainerInitEvent) {
        super(source);
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return filterContainerInitEvent.getCommonFilterColumns();
    }
}
