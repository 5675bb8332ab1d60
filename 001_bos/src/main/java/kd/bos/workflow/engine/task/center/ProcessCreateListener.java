/*
 * Raises the "to apply" message quantity summary by one when an execution is created. onEvent
 * accepts only entity events that carry an ExecutionEntity and ignores every other event. The
 * summary service builds the summary rows for that execution with QuantitySummary.PLUS, then
 * writes them in a second call.
 */
package kd.bos.workflow.engine.task.center;

import java.util.List;

import kd.bos.message.channel.model.QuantitySummaryInfo;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummary;

/**
 * 流程创建监听器（待申请，+1）
 */
public class ProcessCreateListener implements ActivitiEventListener {

	@Override
	public void onEvent(ActivitiEvent event) {
		if (event instanceof ActivitiEntityEvent) {
			ActivitiEntityEvent activitiEvent = (ActivitiEntityEvent) event;
			Object entity = activitiEvent.getEntity();
			
			if (entity instanceof ExecutionEntity) {
				updateExecutionUpdateQuantitySummary((ExecutionEntity) entity);
			}
		}
	}
	
	/**
	 * 流程创建时，更新待申请消息列表
	 * 
	 * @param executionEntity
	 */
	private void updateExecutionUpdateQuantitySummary(ExecutionEntity executionEntity) {
		MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
		// The same service instance gathers the rows and then applies them, so the list built here
		// for PLUS goes to the update call unchanged.
		List<QuantitySummaryInfo> quantitySummaryInfos = service.gatherQuantitySummaryOfToApply(executionEntity, QuantitySummary.PLUS);
		service.updateQuantitySummary(quantitySummaryInfos);
	}

	@Override
	public boolean isFailOnException() {
		// Returning false keeps an exception thrown here from failing the engine operation that
		// fired the event, so a summary error does not stop process creation.
		return false;
	}

}
