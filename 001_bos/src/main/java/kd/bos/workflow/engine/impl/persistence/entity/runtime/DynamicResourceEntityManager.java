/*
 * Declares lookups of dynamic resources beyond the generic entity operations: all changes of one
 * process instance, or those of one activity within it.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface DynamicResourceEntityManager extends EntityManager<DynamicResourceEntity> {

    List<DynamicResourceEntity> findByProcessInstanceId(Long processInstanceId);

    List<DynamicResourceEntity> findByActivityId(Long processInstanceId, String activityId);
}
