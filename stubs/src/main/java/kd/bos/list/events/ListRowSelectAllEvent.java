/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.list.events;

import java.util.EventObject;

/** All rows of a list were selected. */
public class ListRowSelectAllEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public ListRowSelectAllEvent(Object source) {
        super(source);
    }
}
