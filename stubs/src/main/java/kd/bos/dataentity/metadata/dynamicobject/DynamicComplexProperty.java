/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

/** A property whose value is one object of another type (a reference). */
public class DynamicComplexProperty extends DynamicProperty {
    private DynamicObjectType complexType;

    public DynamicComplexProperty() {
    }

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name, DynamicObject.class);
        this.complexType = complexType;
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
