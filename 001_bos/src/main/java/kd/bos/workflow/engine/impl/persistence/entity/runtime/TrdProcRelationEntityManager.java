/*
 * Declares the store for outside-process links, with one lookup by relation value and type.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface TrdProcRelationEntityManager extends EntityManager<TrdProcRelationEntity> {

    List<TrdProcRelationEntity> findTrdProcRelationByRelationValAndType(String relationValue, String relationType);
}
