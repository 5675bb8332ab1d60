/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entry of an entity: its rows are objects of the entry type. */
public class EntryProp extends DynamicCollectionProperty {
    public EntryProp() {
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    /** The type of the entry's rows. */
    public DynamicObjectType getItemType() {
        return getDynamicCollectionItemPropertyType();
    }
}
