package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * An entity edited in the designer: its design is kept as a resource, and it belongs to a
 * business entity.
 */
public interface DesignerEntity extends Entity {
    Long getResourceId();

    void setResourceId(Long resourceId);

    String getEntityId();
}
