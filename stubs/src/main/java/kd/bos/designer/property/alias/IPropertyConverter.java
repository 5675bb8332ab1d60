/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.designer.property.alias;

import java.util.Map;

/** Turns a designer property value into the text shown for it. */
public interface IPropertyConverter {

    Object convert(Object value);

    void setContext(Map<String, Object> context, Object item);

    void setContext(Map<String, Object> context, String itemId);

}
