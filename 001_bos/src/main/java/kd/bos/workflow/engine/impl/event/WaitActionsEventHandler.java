/*
 * Handles "waitactions" event subscriptions, which decide whether a waiting child execution may
 * move on. The subscribed execution and its parent bill execution are loaded, and the child is
 * flagged with the transient variable satisfiesWaitActionsCondition. If both sit on the same
 * activity, the child is triggered at once. Otherwise the target entity numbers of the two
 * activities' flow elements are compared: when the child's set adds nothing to the bill's set, the
 * child is triggered, but only if the subscription belongs to the child's current activity. In
 * every other case, a convert operation is planned along the sequence flow found through activity
 * history.
 */
package kd.bos.workflow.engine.impl.event;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 事件类型：waitactions
 * 等待动作驱动前进事件的处理
 */
public class WaitActionsEventHandler extends AbstractEventHandler {

    @Override
    public void handleEvent(EventSubscriptionEntity eventSubscription, Object payload,
                            CommandContext commandContext) {
        logger.info(String.format("WaitActionsEventHandler handleEvent... %s %s",
                eventSubscription.getId(), payload));

        ExecutionEntity execution = commandContext.getExecutionEntityManager()
                .findById(eventSubscription.getExecutionId());
        // The execution found by the subscription's execution id must have a parent, whose
        // activity is compared with the child's.
        ExecutionEntity billExecution = execution.getParent();
        String executionActId = execution.getActivityId();
        String billExecutionActId = billExecution.getActivityId();
        // 等待节点处于满足态
        execution.setTransientVariable("satisfiesWaitActionsCondition", true);
        logger.info(String.format(
                "WaitActionsEventHandler handleEvent... executionActId: %s billExecutionActId: %s",
                executionActId, billExecutionActId));
        // Same activity on both: trigger directly, with no model lookup.
        if (executionActId.equals(billExecutionActId)) {
            commandContext.getAgenda().planTriggerExecutionOperation(execution);
        } else {
            // The model is resolved from the definition, scheme and process instance ids, so
            // per-instance models are honoured.
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(
                    execution.getProcessDefinitionId(), execution.getSchemeId(),
                    execution.getProcessInstanceId());
            FlowElement childExecutionElement = bpmnModel.getFlowElement(execution.getActivityId());
            FlowElement billExecutionElement = bpmnModel.getFlowElement(billExecution.getActivityId());
            // Sets.difference is empty when every entity number of the child's element also
            // appears in the bill's element; for example, {A} against {A, B} is empty, while {A,
            // C} against {A, B} leaves {C}.
            Set<String> childExecutionEntities = BpmnModelUtil.getTargetEntityNumber(childExecutionElement);
            Set<String> billExecutionEntities = BpmnModelUtil.getTargetEntityNumber(billExecutionElement);
            logger.info(String.format(
                    "WaitActionsEventHandler handleEvent... childExecEntities: %s billExecEntities: %s",
                    childExecutionEntities, billExecutionEntities));

            // 从路径实体模型与主路径实体模型的差集为空时直接触发，否则转入连线处理
            if (Sets.difference(childExecutionEntities, billExecutionEntities).isEmpty()) {

                // A subscription recorded for a different activity than the one the execution now
                // occupies is only logged and dropped.
                if (eventSubscription.getActivityId().equals(executionActId)) {
                    logger.info(String.format(
                            "trigger. executionActId: %s, billExecActId: %s, executionId: %s, businessKey: %s,"
                                    + " event: %s",
                            executionActId, billExecutionActId, execution.getId(),
                            execution.getBusinessKey(), eventSubscription.getEventName()));
                    commandContext.getAgenda().planTriggerExecutionOperation(execution);
                } else {
                    logger.info(String.format("Entity consistency, discard.  evtSubScrId: %s",
                            eventSubscription.getId()));
                }

            } else {
                HistoricActivityInstanceEntityManager actInstManager = commandContext
                        .getHistoricActivityInstanceEntityManager(); 
                // The current activity instance comes from history; if it is a SequenceFlow its
                // activity id is the flow id, otherwise the flow is looked up through the
                // instance's source element.
                HistoricActivityInstanceEntity actInst = actInstManager.findById(execution.getCurrentActInstId());
                String sequenceFlowId = actInst.getActivityId();
                if (!"SequenceFlow".equals(actInst.getActivityType())) {
                    HistoricActivityInstanceEntity sequenceActInst = actInstManager.findById(
                            actInst.getSourceElementId(), "activityId");
                    sequenceFlowId = sequenceActInst.getActivityId();
                }
                // The execution is converted along that sequence flow instead of being triggered.
                commandContext.getAgenda().planExecutionConvertOperation(execution, sequenceFlowId);
            }

        }

    }

    @Override
    public String getEventHandlerType() {
        // Key that ties this handler to subscriptions of type "waitactions".
        return "waitactions";
    }


}
