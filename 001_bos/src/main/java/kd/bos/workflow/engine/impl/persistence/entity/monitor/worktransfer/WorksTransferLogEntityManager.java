/*
 * Declares the manager of work transfer log records, adding one method that writes a log entry
 * from the details of a transfer.
 */
package kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface WorksTransferLogEntityManager extends EntityManager<WorksTransferLogEntity> {

    void insertWorksTransferLog(Long origAuditorId, String newAuditorIds, Long taskId, Long procDefId, Long roleId, String activityId, String transferType);
}
