package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A stored resource (a model's design or a deployed file).
 */
public interface ResourceEntity extends Entity {
}
