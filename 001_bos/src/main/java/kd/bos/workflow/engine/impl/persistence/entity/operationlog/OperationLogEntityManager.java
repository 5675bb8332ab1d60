/*
 * Declares the operation log manager, which adds computing a process instance's next log step.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface OperationLogEntityManager extends EntityManager<OperationLogEntity> {

    int calculateLogStep(Long procInstId);
}
