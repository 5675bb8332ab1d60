package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Base of the entities: the values live in the wrapped DynamicObject under the field names the
 * manager selects.
 */
public abstract class AbstractEntity implements Entity {

    protected DynamicObject dynamicObject;

    protected boolean isDeleted;

    public AbstractEntity() {
        this.dynamicObject = new DynamicObject(getDynObjTypeName());
    }

    public AbstractEntity(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    /**
     * An unsaved id reads as 0 from the row; it stands for no id.
     */
    protected Long normalizeId(Long id) {
        return id == null || id.longValue() == 0L ? null : id;
    }

    @Override
    public Long getId() {
        return normalizeId(dynamicObject.getLong("id"));
    }

    @Override
    public void setId(Long id) {
        dynamicObject.set("id", id);
    }

    @Override
    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    /**
     * The entity type of the row; subclasses name it when they are created without a row.
     */
    @Override
    public String getDynObjTypeName() {
        return dynamicObject == null ? null : dynamicObject.getTypeName();
    }

    @Override
    public Object getPersistentState() {
        Map<String, Object> state = new HashMap<>();
        state.put("id", getId());
        return state;
    }

    @Override
    public boolean isDeleted() {
        return isDeleted;
    }

    @Override
    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
}
