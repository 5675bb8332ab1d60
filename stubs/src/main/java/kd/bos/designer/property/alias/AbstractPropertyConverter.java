/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.designer.property.alias;

import java.util.Map;

/** Base of property converters: keeps the context and the element they convert for. */
public abstract class AbstractPropertyConverter implements IPropertyConverter {
    protected Map<String, Object> context;
    protected String itemId;

    @Override
    public void setContext(Map<String, Object> context, String itemId) {
        this.context = context;
        this.itemId = itemId;
    }
}
