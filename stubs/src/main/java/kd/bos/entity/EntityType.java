/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entity type of the model: a main entity or one of its entries. */
public class EntityType extends DynamicObjectType {
    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }
}
