/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.designer.property.alias;

import java.util.HashMap;
import java.util.Map;

/** A converter that keeps the context it is given for its conversion. */
public abstract class AbstractPropertyConverter implements IPropertyConverter {

    private Map<String, Object> context = new HashMap<>();
    private Object item;

    @Override
    public void setContext(Map<String, Object> context, Object item) {
        this.context = context != null ? context : new HashMap<>();
        this.item = item;
    }

    protected Map<String, Object> getContext() {
        return context;
    }

    protected Object getItem() {
        return item;
    }

    protected String itemId;

    @Override
    public void setContext(Map<String, Object> context, String itemId) {
        this.context = context;
        this.itemId = itemId;
    }

}
