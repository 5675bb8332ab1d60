/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

/** A click that carries parameters from the client. */
public class ClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> paramsMap;

    public ClickEvent(Object source, Map<String, Object> paramsMap) {
        super(source);
        this.paramsMap = paramsMap;
    }

    public Map<String, Object> getParamsMap() {
        return paramsMap;
    }
}
