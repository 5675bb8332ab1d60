/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** A field of an entity, stored in a column. */
public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {
    public FieldProp() {
    }

    public FieldProp(String name, Class<?> propertyType) {
        super(name, propertyType, null);
    }
}
