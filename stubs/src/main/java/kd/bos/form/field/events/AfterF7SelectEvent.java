/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.field.events;

import java.util.EventObject;

/** A value was picked in a base data field's pick list. */
public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object value;

    public AfterF7SelectEvent(Object source, Object value) {
        super(source);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
