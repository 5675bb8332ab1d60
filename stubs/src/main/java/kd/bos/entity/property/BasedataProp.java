/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * A reference to one base data object of the entity getBaseEntityId(): the object in the property
 * itself and its id in the property getRefIdProp() (name + "_id", stored in the column).
 */
public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {
    private String baseEntityId;
    private String displayProp = "name";
    private DynamicSimpleProperty refIdProp;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The property of the referenced object that is shown. */
    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public DynamicSimpleProperty getRefIdProp() {
        if (refIdProp == null) {
            LongProp id = new LongProp(getName() + "_id");
            id.setAlias(getAlias());
            refIdProp = id;
        }
        return refIdProp;
    }

    public void setRefIdProp(DynamicSimpleProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    /** A new id property for this reference: a whole number stored in the reference's column. */
    public DynamicSimpleProperty createRefIDProp() {
        LongProp id = new LongProp(getName() + "_id");
        id.setAlias(getAlias());
        return id;
    }

    public void setRefIdPropName(String refIdPropName) {
        getRefIdProp().setName(refIdPropName);
    }
}
