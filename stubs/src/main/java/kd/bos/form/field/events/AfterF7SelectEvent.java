/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    
    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
