/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    
    public SearchClickEvent(Object source) {
        super(source);
    }
}
