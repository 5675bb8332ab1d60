/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.svc.control.events;

import java.util.EventObject;
import java.util.Map;

/** A click on the home page's sidebar, with the arguments the client sent (such as "controlKey"). */
public class HomePageSideBarEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> args;

    public HomePageSideBarEvent(Object source, Map<String, Object> args) {
        super(source);
        this.args = args;
    }

    public Map<String, Object> getArgs() {
        return args;
    }
}
