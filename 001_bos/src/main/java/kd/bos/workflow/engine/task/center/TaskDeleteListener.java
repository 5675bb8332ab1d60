/*
 * Adjusts message quantity summaries when tasks are deleted. For a runtime TaskEntity it calls the
 * shared deal routine with TASK_DELETED, except when a process instance withdraw also deletes the
 * execution. For a HistoricTaskInstanceEntity that has an assignee, it lowers that assignee's
 * "handled" count for the task's bill type by one.
 */
package kd.bos.workflow.engine.task.center;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.model.QuantitySummaryInfo;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryUtils;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummary;

/**
 * 待办任务删除监听器
 *
 */
public class TaskDeleteListener implements ActivitiEventListener {
	private Log logger = LogFactory.getLog(getClass());

	@Override
	public void onEvent(ActivitiEvent event) {
		if (event instanceof ActivitiEntityEvent) {
			ActivitiEntityEvent activitiEvent = (ActivitiEntityEvent) event;
			Object entity = activitiEvent.getEntity();
			if (entity instanceof TaskEntity) {
				updateTaskQuantitySummary((TaskEntity) entity);
			}else if(entity instanceof HistoricTaskInstanceEntity) {
				//历史已办删除时，处理人的已办数量减一
				HistoricTaskInstanceEntity historicTaskInstanceEntity = (HistoricTaskInstanceEntity) entity;
				// A historic task with no assignee has no user count to lower, so nothing is sent.
				if (historicTaskInstanceEntity.getAssigneeId() != null) {
					logger.info(String.format("TaskDeleteListener_delete_hitaskinst[%s]",
							historicTaskInstanceEntity.getId()));
					MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
					List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
	 				Long assigneeId = historicTaskInstanceEntity.getAssigneeId();					
					String billType = historicTaskInstanceEntity.getBillType();
					// One row is built from the assignee, the "handled" category, the bill type
					// and MINUS's value, and it is sent in a single update call.
					quantitySummaryInfos.add(new QuantitySummaryInfo(assigneeId, "handled", billType, QuantitySummary.MINUS.getValue()));
					service.updateQuantitySummary(quantitySummaryInfos);
				}
			}
		}
	}

	private void updateTaskQuantitySummary(TaskEntity taskEntity) {
		Object deleteReason = taskEntity.getTransientVariable("deleteReason");
		Object deleteExcution = taskEntity.getTransientVariable("processInstanceWithdrawDeleteExcution");
		// The skip needs both transient values: the reason "process instance withdraw" and a true
		// flag. If the reason matches but the flag is missing or false, the summary is still
		// updated. The null check keeps the Boolean cast from unboxing null.
		if (deleteReason != null && "process instance withdraw".equals(deleteReason)) {
			if (deleteExcution != null && (Boolean) deleteExcution) {
				return;
			}
		}
		// The same routine as task completion, told apart only by the TASK_DELETED event type.
		MessageQuantitySummaryUtils.updateTaskQuantitySummaryWhenDeal(taskEntity, ActivitiEventType.TASK_DELETED);
	}
	
	@Override
	public boolean isFailOnException() {
		return false;
	}

}
