/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

/** Before a filter panel's field opens its pick list: parameters to pass it, which a plugin may add to. */
public class BeforeFilterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public BeforeFilterF7SelectEvent(Object source) {
        super(source);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
