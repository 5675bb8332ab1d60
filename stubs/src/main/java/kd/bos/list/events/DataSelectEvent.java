/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.list.events;

import java.util.EventObject;

public class DataSelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    
    public DataSelectEvent(Object source) {
        super(source);
    }
}
