/*
 * Declares how history attachment rows are looked up and bulk deleted by the task they belong to,
 * on top of the generic entity manager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface HistoricAttachmentEntityManager extends EntityManager<HistoricAttachmentEntity> {

    List<HistoricAttachmentEntity> findAttachmentsByTaskId(Long taskId);

    void deleteAttachmentsByTaskId(Long taskId);
}
