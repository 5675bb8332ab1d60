/*
 * Handles "waitevent" subscriptions for an execution waiting on a WaitTask. The subscription is
 * ignored if the execution has since left the subscribed activity. A "params" entry in a map
 * payload is moved onto the process instance as a transient variable. The task's event conditions
 * are then checked unless the execution's eventNumber already equals the task's timing event. Only
 * after the execution has been planned to continue asynchronously is the subscription deleted, so
 * every early return leaves it in place.
 */
package kd.bos.workflow.engine.impl.event;

import java.util.Map;

import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.event.util.WaitEventUtil;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * 事件类型：waitevent
 */
public class WaitEventHandler extends AbstractEventHandler {

	@Override
	public void handleEvent(EventSubscriptionEntity eventSubscription, Object payload, CommandContext commandContext) {
		logger.info(String.format("WaitEventHandler handleEvent... %s %s", eventSubscription.getId(), payload));
		
		ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(eventSubscription.getExecutionId());
		// A mismatch means the execution moved on; nothing is planned or deleted.
		if (!eventSubscription.getActivityId().equals(execution.getCurrentActivityId())) {
			logger.info(String.format("当前节点为 %s，与 EventSubscriptionEntity中节点 %s 不一致，可能被跳转，不做任何处理！", execution.getCurrentActivityId(), eventSubscription.getActivityId()));
			return;
		}
		// The cast requires the current element to be a WaitTask.
		WaitTask waitTask = (WaitTask)execution.getCurrentFlowElement();
		
		Object params = null;
		Map<String, Object> data = null;
		String variableKey = WaitEventUtil.getEventParamsVariableKey(waitTask);
		if (payload instanceof Map) {
			data = (Map<String, Object>)payload;
			// remove takes "params" out of the map, so the data passed to the condition check no
			// longer holds it; it is stored under the key derived from the task.
			if (data == null || (params = data.remove("params")) == null)
				{}
			else 
				execution.getProcessInstance().setTransientVariable(variableKey, params);
		}
		
		String evtNumber = (String) execution.getVariable("eventNumber");
		// A case-insensitive match with the timing event skips the condition check; any other
		// value, including null, requires a true condition, and a non-map payload passes null
		// data.
		if (!waitTask.getTimingModel().getEvent().equalsIgnoreCase(evtNumber)) {
			if (!WaitEventUtil.hasTrueEventCondition(waitTask, execution, data)) {
				logger.info(String.format("条件不满足！ Execution: %s  WaitTask: %s", execution.getId(), waitTask.getId()));
				return;
			}
		}
		
		TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
		taskHelper.planExecutionOperationAsync(commandContext, execution);
		
		logger.info("WaitEventHandler delete handled EventSubscription...");
		// Deleting after planning means the subscription fires at most once.
		commandContext.getEventSubscriptionEntityManager().delete(eventSubscription.getId());

	}

	@Override
	public String getEventHandlerType() {
		return "waitevent";
	}


}
