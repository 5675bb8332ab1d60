/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

/** A list's filter panel is set up: its common filter columns, which a plugin may change. */
public class FilterContainerInitEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
