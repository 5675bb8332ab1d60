/*
 * Exposes getters for a relation's origin and no setters.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Links a resource made by an import or a redeploy to the resource, model and version it came from.
 */
public interface ResourceRelationEntity extends Entity {

    Long getOriginalResourceId();

    Long getOriginalModelId();

    String getOriginalVersion();
}
