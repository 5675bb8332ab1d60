package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The circulate relations of business-flow bills (wf_circulaterelation).
 */
public interface CirculateRelationEntityManager extends EntityManager<CirculateRelationEntity> {
}
