/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.list.events;

import java.util.EventObject;

/** The selection of a list was cleared. */
public class ClearSelectionEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public ClearSelectionEvent(Object source) {
        super(source);
    }
}
