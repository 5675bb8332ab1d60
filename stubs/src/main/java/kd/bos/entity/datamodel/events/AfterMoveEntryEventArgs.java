/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterMoveEntryEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    
    public AfterMoveEntryEventArgs(Object source) {
        super(source);
    }
}
