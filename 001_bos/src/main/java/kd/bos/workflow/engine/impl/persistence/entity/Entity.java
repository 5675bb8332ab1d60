package kd.bos.workflow.engine.impl.persistence.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A persistent engine object kept in a DynamicObject of its entity type.
 */
public interface Entity {

    Long getId();

    void setId(Long id);

    DynamicObject getDynamicObject();

    String getDynObjTypeName();

    Object getPersistentState();

    boolean isDeleted();

    void setDeleted(boolean isDeleted);
}
