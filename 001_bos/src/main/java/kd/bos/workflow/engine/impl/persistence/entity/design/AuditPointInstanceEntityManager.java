/*
 * Adds to the generic entity manager a lookup of one task's audit points.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface AuditPointInstanceEntityManager extends EntityManager<AuditPointInstanceEntity> {

    /** The audit points of a task in the order they are configured on its node. */
    List<AuditPointInstanceEntity> findAuditPointInstancesByTaskId(Long taskId);
}
