/*
 * Stores and removes attachment history rows of the wf_hiattachment entity through the inherited
 * query and delete helpers. Attachments are looked up per task with the newest first.
 * deleteAttachmentsByTaskId reuses that lookup and deletes each row. When the event dispatcher is
 * enabled, it also sends an ENTITY_DELETED event for each row, carrying the owning task's
 * execution, process instance and process definition ids.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.task.Attachment;
import kd.bos.workflow.engine.task.Task;

public class HistoricAttachmentEntityManagerImpl extends AbstractEntityManager<HistoricAttachmentEntity>
        implements HistoricAttachmentEntityManager {
    public HistoricAttachmentEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricAttachmentEntity> getManagedEntityClass() {

        return HistoricAttachmentEntityImpl.class;
    }

    @Override
    public String getEntityName() {

        return "wf_hiattachment";
    }

    @Override
    public String getSelectFields() {

        // Columns that findAttachmentsByTaskId loads; fields left out of this list are not
        // selected.
        return "id,userId,name,description,type,taskId,urlId,processInstanceId,contentId,createDate,modifyDate";
    }

    @Override
    public List<HistoricAttachmentEntity> findAttachmentsByTaskId(Long taskId) {
        // Matches only the rows of this task, and createDate desc puts the attachment created last
        // at the head of the list.
        QFilter q = new QFilter("taskId", "=", taskId);
        QFilter[] qFilters = new QFilter[] {q};
        String orderby = " createDate desc";
        return this.findByQueryFilters(qFilters, this.getSelectFields(), orderby);
    }

    @Override
    public void deleteAttachmentsByTaskId(Long taskId) {
        List<HistoricAttachmentEntity> attachments = findAttachmentsByTaskId(taskId);
        // The task is looked up only when events will be sent, because its ids are used for
        // nothing else in this method.
        boolean dispatchEvents = getEventDispatcher().isEnabled();
        Long processInstanceId = null;
        Long processDefinitionId = null;
        Long executionId = null;
        if (dispatchEvents) {
            Task task = getTaskEntityManager().findById(taskId);
            // If the task row is not found, the three ids stay null and the events are still
            // dispatched with those nulls.
            if (task != null) {
                processDefinitionId = task.getProcessDefinitionId();
                processInstanceId = task.getProcessInstanceId();
                executionId = task.getExecutionId();
            }
        }
        if (attachments != null && !attachments.isEmpty()) {
            for (Attachment attachment : attachments) {
                // The loop variable has the Attachment interface type, so it is cast back to the
                // managed entity type for delete. Every event from one call carries the same
                // task-level ids, not per-attachment ones.
                delete((HistoricAttachmentEntity) attachment);
                if (dispatchEvents) {
                    getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(
                            ActivitiEventType.ENTITY_DELETED, attachment, executionId, processInstanceId, processDefinitionId));
                }
            }
        }
    }
}
