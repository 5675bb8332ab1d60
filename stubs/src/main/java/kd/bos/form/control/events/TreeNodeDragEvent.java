/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** A tree node was dragged. */
public class TreeNodeDragEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public TreeNodeDragEvent(Object source) {
        super(source);
    }
}
