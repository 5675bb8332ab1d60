/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.serialization;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Reads objects from XML. An element named after a class of the binder is an object of that
 * class; its attributes and plain child elements set its properties through setters; a child
 * element named after a property whose children are objects fills that property's list. The
 * element "Id" of an object in a collection is skipped when collection keys are ignored. A list
 * item of no bound class is a data object of the entity its element names.
 */
public class DcxmlSerializer {
    private final DcBinder binder;
    private boolean colloctionIgnorePKValue;

    public DcxmlSerializer(DcBinder binder) {
        this.binder = binder;
    }

    public void setColloctionIgnorePKValue(boolean colloctionIgnorePKValue) {
        this.colloctionIgnorePKValue = colloctionIgnorePKValue;
    }

    /** The object of the root element; with a base object given its properties are set instead. */
    public Object deserializeFromString(String content, Object baseObject) {
        try {
            Document doc = DocumentHelper.parseText(content);
            Element root = doc.getRootElement();
            return baseObject == null ? read(root, false) : fill(baseObject, root, false);
        } catch (DocumentException e) {
            throw new IllegalArgumentException("Not readable XML: " + e.getMessage(), e);
        }
    }

    private Object read(Element element, boolean inCollection) {
        Class<?> type = binder.bindToType(element.getName());
        if (type == null && inCollection) {
            return readDataEntity(element);
        }
        if (type == null) {
            throw new IllegalArgumentException("No class is bound to the element " + element.getName());
        }
        try {
            return fill(type.getDeclaredConstructor().newInstance(), element, inCollection);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    /** A list item of no bound class: a data object of the entity its element names, one value per child. */
    private DynamicObject readDataEntity(Element element) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(element.getName()));
        for (Element child : element.elements()) {
            obj.set(child.getName(), child.getText());
        }
        return obj;
    }

    private Object fill(Object obj, Element element, boolean inCollection) {
        for (Attribute attribute : element.attributes()) {
            setText(obj, attribute.getName(), attribute.getValue(), inCollection);
        }
        for (Element child : element.elements()) {
            if (binder.bindToType(child.getName()) != null) {
                add(obj, child.getName(), read(child, false));
            } else if (!child.elements().isEmpty()) {
                for (Element item : child.elements()) {
                    add(obj, child.getName(), read(item, true));
                }
            } else {
                setText(obj, child.getName(), child.getText(), inCollection);
            }
        }
        return obj;
    }

    private static Method method(Object obj, String prefix, String property, int params) {
        String name = (prefix + property).toLowerCase(Locale.ROOT);
        for (Method m : obj.getClass().getMethods()) {
            if (m.getName().toLowerCase(Locale.ROOT).equals(name) && m.getParameterCount() == params) {
                return m;
            }
        }
        return null;
    }

    private void setText(Object obj, String property, String text, boolean inCollection) {
        if (inCollection && colloctionIgnorePKValue && "id".equalsIgnoreCase(property)) {
            return;
        }
        Method setter = method(obj, "set", property, 1);
        if (setter == null) {
            return;
        }
        invoke(setter, obj, convert(text, setter.getParameterTypes()[0]));
    }

    @SuppressWarnings("unchecked")
    private static void add(Object obj, String property, Object value) {
        Method getter = method(obj, "get", property, 0);
        if (getter != null && Collection.class.isAssignableFrom(getter.getReturnType())) {
            Collection<Object> items = (Collection<Object>) invoke(getter, obj);
            if (items == null) {
                items = new ArrayList<>();
                Method setter = method(obj, "set", property, 1);
                if (setter != null) {
                    invoke(setter, obj, items);
                }
            }
            items.add(value);
            return;
        }
        Method setter = method(obj, "set", property, 1);
        if (setter == null) {
            setter = method(obj, "set", value.getClass().getSimpleName(), 1);
        }
        if (setter != null) {
            invoke(setter, obj, value);
        }
    }

    private static Object invoke(Method m, Object obj, Object... args) {
        try {
            return m.invoke(obj, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot call " + m, e);
        }
    }

    private static Object convert(String text, Class<?> type) {
        if (type == String.class || type == Object.class) {
            return text;
        }
        if (text == null || text.isEmpty()) {
            return type.isPrimitive() ? convert("0", type) : null;
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text.trim());
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(text.trim());
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text.trim());
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text.trim());
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(text.trim());
        }
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equalsIgnoreCase(text.trim())) {
                    return constant;
                }
            }
        }
        throw new IllegalArgumentException("Cannot read " + text + " as " + type.getName());
    }
}
