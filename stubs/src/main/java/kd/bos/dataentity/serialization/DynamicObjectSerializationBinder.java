/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** How data objects of one type are written: all properties or only stored ones, empty values or not. */
public class DynamicObjectSerializationBinder extends DcBinder {
    private final DynamicObjectType type;
    private boolean onlyDbProperty = true;
    private boolean serializeDefaultValue;

    public DynamicObjectSerializationBinder(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean isOnlyDbProperty() {
        return onlyDbProperty;
    }

    public void setOnlyDbProperty(boolean onlyDbProperty) {
        this.onlyDbProperty = onlyDbProperty;
    }

    public boolean isSerializeDefaultValue() {
        return serializeDefaultValue;
    }

    public void setSerializeDefaultValue(boolean serializeDefaultValue) {
        this.serializeDefaultValue = serializeDefaultValue;
    }
}
