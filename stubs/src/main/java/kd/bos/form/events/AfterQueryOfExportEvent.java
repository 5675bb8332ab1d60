/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.events;

import java.util.EventObject;

public class AfterQueryOfExportEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    
    public AfterQueryOfExportEvent(Object source) {
        super(source);
    }
}
