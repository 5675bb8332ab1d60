/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

/** The rows of a list were read for export; a plugin may change their values. */
public class AfterQueryOfExportEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final DynamicObject[] queryValues;

    public AfterQueryOfExportEvent(Object source, DynamicObject[] queryValues) {
        super(source);
        this.queryValues = queryValues;
    }

    public DynamicObject[] getQueryValues() {
        return queryValues;
    }
}
