/*
 * Root of the model elements. It gives each element an id and defaults of null for name and
 * number. It also copies settings from another element by reflection and reads a bean property by
 * name.
 */
package kd.bos.workflow.bpmn.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.commons.beanutils.PropertyUtils;

public abstract class BaseElement {

    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The element's name; the kinds that carry one (flow elements, processes, ...) override it. */
    public String getName() {
        return null;
    }

    /** The element's number; the kinds that carry one override it. */
    public String getNumber() {
        return null;
    }

    /**
     * Takes every setting of the other element that this element's class also declares; subclasses
     * copy their lists and sub models afresh after this.
     */
    public void setValues(BaseElement otherElement) {
        // Walks up from the runtime class to, but not including, Object. It copies a level's
        // fields only when the other element is an instance of that level. When a UserTask copies
        // an AuditTask, only the fields declared at UserTask and above are copied.
        for (Class<?> type = getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            if (!type.isInstance(otherElement)) {
                continue;
            }
            for (Field field : type.getDeclaredFields()) {
                // Skipping static and final fields leaves constants and serial ids untouched.
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    // Assigns references, so lists and sub models are shared by both elements
                    // until they are replaced.
                    field.set(this, field.get(otherElement));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The value of the element's readable property of that name; null when it has none. */
    public Object getPropertyValue(String propertyName) {
        if (propertyName == null || propertyName.isEmpty() || !PropertyUtils.isReadable(this, propertyName)) {
            return null;
        }
        try {
            // PropertyUtils reads through the public getter. Fields without a getter, such as
            // content in AuditComment, are not readable and give null at the check above.
            return PropertyUtils.getProperty(this, propertyName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
