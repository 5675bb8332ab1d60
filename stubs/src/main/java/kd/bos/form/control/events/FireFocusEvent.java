/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** An input got the focus. */
public class FireFocusEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public FireFocusEvent(Object source) {
        super(source);
    }
}
