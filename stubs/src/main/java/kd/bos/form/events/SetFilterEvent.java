/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Raised before a list loads its rows: the plugins add the filters the rows must meet. */
public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> qFilters;

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
