/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

/** The rows a typed text found in a base data field, which a listener may trim. */
public class BasedataFuzzySearchEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Object> queryData;

    public BasedataFuzzySearchEvent(Object source, List<Object> queryData) {
        super(source);
        this.queryData = queryData;
    }

    public List<Object> getQueryData() {
        return queryData;
    }
}
