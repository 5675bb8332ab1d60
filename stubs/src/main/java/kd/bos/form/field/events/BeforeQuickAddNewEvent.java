/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeQuickAddNewEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    
    public BeforeQuickAddNewEvent(Object source) {
        super(source);
    }
}
