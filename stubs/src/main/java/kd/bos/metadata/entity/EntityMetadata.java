/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.Field;

/** The design of an entity: the head entity, whose items are its fields and entries. */
public class EntityMetadata extends AbstractMetadata {
    private BillEntity rootEntity = new BillEntity();

    public BillEntity getRootEntity() {
        return rootEntity;
    }

    public void setRootEntity(BillEntity rootEntity) {
        this.rootEntity = rootEntity;
    }

    /** Every item: the head entity, its fields and entries, and the entries' fields. */
    public List<EntityItem<?>> getItems() {
        List<EntityItem<?>> all = new ArrayList<>();
        all.add(rootEntity);
        collect(rootEntity, all);
        return all;
    }

    private static void collect(Entity<?> entity, List<EntityItem<?>> all) {
        for (EntityItem<?> item : entity.getItems()) {
            all.add(item);
            if (item instanceof Entity) {
                collect((Entity<?>) item, all);
            }
        }
    }

    public EntityItem<?> getItemById(String id) {
        for (EntityItem<?> item : getItems()) {
            if (item.getId() != null && item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    public Field<?> getFieldById(String id) {
        EntityItem<?> item = getItemById(id);
        return item instanceof Field ? (Field<?>) item : null;
    }
}
