/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.designer.property.alias;

import java.util.Map;

/** Turns a designer property's value into the text shown for it, knowing the context it is shown in. */
public interface IPropertyConverter {
    void setContext(Map<String, Object> context, String itemId);

    Object convert(Object value);
}
