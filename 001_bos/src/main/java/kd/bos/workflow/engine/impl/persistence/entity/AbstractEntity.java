/*
 * Wraps one DynamicObject row as a workflow entity. The id and all other saved state live in that
 * row, while the deleted flag lives only in the Java object. Entity managers read and swap the row
 * through getDynamicObject and setDynamicObject, and set the deleted flag when they remove the
 * row.
 */
package kd.bos.workflow.engine.impl.persistence.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the entity's values in its DynamicObject. An entity made without one gets an empty row of
 * its type (getDynObjTypeName); the entity manager gives it its table when it is inserted.
 */
public abstract class AbstractEntity implements Entity, Serializable {
    private static final long serialVersionUID = 1L;

    protected DynamicObject dynamicObject;

    public AbstractEntity() {
        // The type is built from getDynObjTypeName, which is null here unless a subclass overrides
        // it; insert later copies such a row into a row of the manager's entity.
        this.dynamicObject = new DynamicObject(new DynamicObjectType(getDynObjTypeName()));
    }

    public AbstractEntity(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    /**
     * The entity name of the row; null when only the entity manager knows it.
     */
    public String getDynObjTypeName() {
        return null;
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

    @Override
    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    /**
     * The id alone; entities with more state override this.
     */
    @Override
    public Object getPersistentState() {
        return getId();
    }

    /**
     * An id of 0 (the value of an unset reference) reads as null.
     */
    protected Long normalizeId(Long id) {
        // Callers therefore need only a null check; a stored 42 comes back as 42.
        if (id == null || id.longValue() == 0L) {
            return null;
        }
        return id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dynamicObject + "]";
    }

    /**
     * Kept outside the row, so it is never saved, and an entity built from a freshly loaded row
     * starts as false.
     */
    protected boolean isDeleted;

    @Override
    public boolean isDeleted() {
        return isDeleted;
    }

    @Override
    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

}
