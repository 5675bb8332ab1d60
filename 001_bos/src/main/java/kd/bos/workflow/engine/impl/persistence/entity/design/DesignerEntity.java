/*
 * Contract for an entity edited in the designer: it points to a resource by id and names the
 * entity it belongs to.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * An entity edited in the designer: its diagram is kept in a resource.
 */
public interface DesignerEntity extends Entity {

    Long getResourceId();

    String getEntityId();

    void setResourceId(Long resourceId);

}
