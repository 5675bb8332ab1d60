/*
 * Gives each engine entity an id, a wrapped data row, a type name, a deleted flag and a
 * persistent-state value that can be compared to see whether the entity changed.
 */
package kd.bos.workflow.engine.impl.persistence.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An engine entity: a typed view over the data row (DynamicObject) it reads and writes.
 */
public interface Entity {
    Long getId();

    void setId(Long id);

    DynamicObject getDynamicObject();

    void setDynamicObject(DynamicObject dynamicObject);

    /**
     * The stored values that tell whether the entity changed.
     */
    Object getPersistentState();

    String getDynObjTypeName();

    boolean isDeleted();

    void setDeleted(boolean isDeleted);

}
