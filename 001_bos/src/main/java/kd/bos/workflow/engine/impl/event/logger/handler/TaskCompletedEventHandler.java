/*
 * Builds the event log entry for a completed task. Completions flagged through the transient
 * variable syncTaskComplete are skipped. Before logging, rule-task relations are removed for every
 * user linked to the task except the assignee. The entry data holds the common task fields and the
 * time from task creation to the event timestamp. Variables from the event go under
 * "localVariables" or "variables" depending on their scope. The type text is formatted from the
 * event type with the type code and the task id, and the element id is the task definition key.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityWithVariablesEvent;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class TaskCompletedEventHandler extends AbstractTaskEventHandler {

	@Override
	public EventLogEntryEntity generateEventLogEntry(CommandContext commandContext) {
		ActivitiEntityEvent activitiEntityEvent = (ActivitiEntityEvent) event;
		TaskEntity task = (TaskEntity) activitiEntityEvent.getEntity();

		Object syncTaskComplete = task.getTransientVariable("syncTaskComplete");
		// The transient value is cast to Boolean, so only a true value skips logging. A
		// non-Boolean value makes the cast fail.
		if (syncTaskComplete != null && ((Boolean) syncTaskComplete).booleanValue())
			return null;

		List<IdentityLinkEntity> participants = commandContext.getIdentityLinkEntityManager()
				.findIdentityLinksByTaskId(task.getId());
		if (participants != null && !participants.isEmpty()) {
			Long assigneeId = task.getAssigneeId();
			List<Long> others = new ArrayList<>();
			for (IdentityLinkEntity i : participants) {
				Long uid = i.getUserId();
				// Empty user ids and the assignee are left out. A user linked to the task more
				// than once is added once per link.
				if (WfUtils.isNotEmpty(uid) && !uid.equals(assigneeId))
					others.add(uid);
			}
			// The delete runs only when at least one non-assignee user was found.
			if (!others.isEmpty())
				commandContext.getRuleTaskRelationEntityManager()
						.deleteEntitiesByTaskIdAndUid(task.getId(), others);
		}

		Map<String, Object> data = this.handleCommonTaskFields(task);
		// The duration is in milliseconds. For example, a task created at 10:00:00 and completed
		// at 10:00:05 gives 5000.
		long duration = timeStamp.getTime() - task.getCreateDate().getTime();
		this.putInMapIfNotNull(data, "duration", duration);
		if (event instanceof ActivitiEntityWithVariablesEvent) {
			ActivitiEntityWithVariablesEvent activitiEntityWithVariablesEvent = (ActivitiEntityWithVariablesEvent) event;
			if (activitiEntityWithVariablesEvent.getVariables() != null && !activitiEntityWithVariablesEvent.getVariables().isEmpty()) {
				Map<String, Object> variableMap = new HashMap<>();
				for (Object variableName : activitiEntityWithVariablesEvent.getVariables().keySet()) {
					// Variable keys are cast to String, so the event's variable map must use
					// String names.
					this.putInMapIfNotNull(variableMap, (String) variableName, activitiEntityWithVariablesEvent.getVariables().get(variableName));
				}

				// The scope flag only picks the key that the copied variables are stored under.
				if (activitiEntityWithVariablesEvent.isLocalScope()) {
					this.putInMapIfNotNull(data, "localVariables", variableMap);
				} else {
					this.putInMapIfNotNull(data, "variables", variableMap);
				}
			}
		}

		EventLogEntryEntity ret = this.createEventLogEntry(task.getProcessDefinitionId(),
				task.getProcessInstanceId(), task.getExecutionId(), task.getId(), task.getBusinessKey(), data);
		// The event type's name is the format pattern, filled with the type code and then the task
		// id.
		String type = String.format(((ActivitiEntityEvent) event).getType().getName(),
				((ActivitiEntityEvent) event).getType().getCode(), task.getId());
		ret.setType(type);
		ret.setElementId(task.getTaskDefinitionKey());
		return ret;
	}

}
