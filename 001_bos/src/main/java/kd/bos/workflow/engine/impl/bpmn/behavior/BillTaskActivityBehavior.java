/*
 * Runs a workflow node bound to a business document, deciding whether it creates a to-do task,
 * hands off to a call activity, stays suspended, or leaves. execute first asks whether the node is
 * skipped at boot and stores the answer in the transient local variable "skipWhenBoot"; leave
 * reads that variable back. A node that is not skipped registers a wait-actions event subscription
 * when a numbered close event is configured, then picks one branch. getIncomingFlow finds the flow
 * that entered the node and is used by execute and by canCreateTodo. leave holds the execution at
 * the node until the close condition, a waited operation or the close event allows it to go on.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BillCloseConfig;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.WaitActions;
import kd.bos.workflow.bpmn.model.WaitCloseEvent;
import kd.bos.workflow.bpmn.model.WaitCloseOperation;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 单据UserTask默认行为
 */
public class BillTaskActivityBehavior extends UserTaskActivityBehavior {

    private static final long serialVersionUID = 1L;
    /**
     * Node model, also handed to the superclass; the close config, operation list and call
     * activity are read from it.
     */
    protected BillTask billTask;

    public BillTaskActivityBehavior(BillTask billTask) {
        super(billTask);
        this.billTask = billTask;
    }

    @Override
    public void execute(DelegateExecution exec) {

        // The result is kept on the execution because leave() checks it again and skips the
        // close-condition checks for a node skipped at boot.
        boolean skip = BizFlowUtil.ifSkipWhenBootThenRecordExecutionType(exec, billTask);
        exec.setTransientVariableLocal("skipWhenBoot", Boolean.valueOf(skip));

        // A node skipped at boot leaves at once, with no event subscription, task or operation
        // check.
        if (skip) {
            leaveByRightWay(exec);
            return;
        }

        ExecutionEntity execution = (ExecutionEntity) exec;

        // Registered before any branch, so it also happens on the paths that suspend or delegate
        // to a call activity.
        insertWaitActionsEventSubscription(execution);

        // 执行正常的执行行为，生成待办，等待推单事件
        SequenceFlow incomingFlow = getIncomingFlow(execution);
        logger.info(String.format("sequenceFlow[%s]", incomingFlow == null ? null : incomingFlow.getNumber()));
        // Null when no incoming flow is found, which makes newTask false and sends control to the
        // else branch.
        BillRelationshipModel conversion = incomingFlow == null ? null : incomingFlow.getBillRelationshipModel();
        // With node id "billtask1" the key is "conversionTask.billtask1". It is read with
        // getVariable but written with setVariableLocal after a task is created.
        String stateKey = String.format("%s.%s", "conversionTask", billTask.getId());
        // A task is created only when all of these hold: the incoming flow converts to target
        // bills, the mode is manual push or manual draw, nothing is recorded under stateKey yet,
        // and the node is not the boot node.
        boolean newTask = conversion != null && "botpTargetBills".equals(conversion.getRelationType())
            && ("manualpush".equals(conversion.getConversionMode())
                || "manualdraw".equals(conversion.getConversionMode()))
            && execution.getVariable(stateKey) == null && BizFlowUtil.isNonBootNode(execution, billTask);
        logger.info(String.format("bk[%s],stateKey[%s]-RelationType[%s]-isNonBootNode[%s]", execution.getBusinessKey(),
            execution.getVariable(stateKey), conversion == null ? "" : conversion.getRelationType(),
            Boolean.valueOf(BizFlowUtil.isNonBootNode(execution, billTask))));
        if (newTask) {
            // The superclass builds the task, so the current task is read from the execution only
            // after this call.
            super.execute(execution);
            TaskEntity task = execution.getCurrentTask();
            setTaskExecutionType(task, incomingFlow);
            // Recording the task id under stateKey makes the stateKey test in newTask fail when
            // the node executes again.
            execution.setVariableLocal(stateKey, task.getId());
        } else {
            // 如果是子流程节点
            CallActivity callActivity = billTask.getCallActivity();
            if (callActivity != null) {

                // With node "billtask1" and activity instance 12345 the key is "billtask1.12345",
                // so every activity instance of this node gets its own value.
                String bizCallActivityCode = String.format("%s.%s", billTask.getId(), execution.getCurrentActInstId());

                execution.setVariable("bizFlowCallActivityKey", bizCallActivityCode);

                ActivityBehavior activityBehavior = (ActivityBehavior)callActivity.getBehavior();
                // Control passes to the call activity's behavior on the same execution, and this
                // method does not leave the node itself.
                activityBehavior.execute(execution);
            } else {
                // 单据执行需判断操作是否匹配，不匹配时可能需挂起
                if (execution.getParent() != null && execution.getParent().isBillExecution()) {
                    String op = (String)execution.getParent().getVariableLocal("_operation_");
                    if (WfUtils.isNotEmpty(op)) {
                        // True when the node lists no operations, or when the exact operation is
                        // in the comma list. For example, "submit,audit" with op "audit"
                        // continues.
                        boolean continueFlow = WfUtils.isEmpty(billTask.getOperationStr()) || (WfUtils.isNotEmpty(billTask.getOperationStr())
                            && Arrays.asList(billTask.getOperationStr().split(",")).contains(op));

                        if (!continueFlow) {
                            // 手动拉单或手动推单的单据转换，或当前节点为启动节点，操作不满足时，保持挂起
                            String converionMode = conversion == null ? null : conversion.getConversionMode();
                            String convertType = (String)execution.getParent().getVariableLocal("convertType");
                            String bootNodeId = (String)execution.getVariable("bootNodeId");
                            // && binds tighter than ||, so wait is (manual push/draw mode and
                            // convertType "manualMountMultiSrcsBillCalculate") or (this node is
                            // the boot node).
                            boolean wait = ("manualpush".equalsIgnoreCase(converionMode)
                                || "manualdraw".equalsIgnoreCase(converionMode))
                                && "manualMountMultiSrcsBillCalculate".equalsIgnoreCase(convertType)
                                || billTask.getId().equalsIgnoreCase(bootNodeId);
                            if (wait) {
                                // The flag is set and the method returns without leaving, so the
                                // execution stays at the node.
                                execution.setVariableLocal("MountOperationNotMatch", Boolean.TRUE);
                                logger.info(String.format("operation is not match[%s-%s]", execution.getBusinessKey(),
                                    execution.getEntityNumber()));
                                return;
                            }
                        }
                    }
                }
                // Reached when there is no bill parent, the operation is empty or matched, or it
                // mismatched without meeting the wait rule.
                leaveByRightWay(execution);
            }
        }
    }

    /**
     * This uses the same test as hasEvent in leave: a close event exists and has a non-empty
     * number.
     */
    private void insertWaitActionsEventSubscription(ExecutionEntity execution) {
        WaitCloseEvent closeEvent = getWaitCloseEvent();
        if (closeEvent != null && WfUtils.isNotEmpty(closeEvent.getNumber())) {
            Context.getCommandContext().getEventSubscriptionEntityManager().insertWaitActionsEventSubscription(
                execution, billTask.getId(), closeEvent.getNumber());
        }
    }

    /**
     * Returns null unless both the close config and its close condition are present, the same
     * check leave uses before it looks at wait actions.
     */
    private WaitCloseEvent getWaitCloseEvent() {
        WaitCloseEvent closeEvent = null;
        BillCloseConfig billCloseConfig = billTask.getBillCloseConfig();
        if (billCloseConfig != null && billCloseConfig.getBillCloseCondition() != null) {
            WaitActions waitActions = billCloseConfig.getWaitActions();
            if (waitActions != null) {
                closeEvent = waitActions.getCloseEvent();
            }
        }
        return closeEvent;
    }

    /**
     * The mode maps as manualpush to "manualpush", manualdraw to "manualdraw", and anything else
     * to "byHand". The only caller in execute has already required manual push or draw.
     */
    private void setTaskExecutionType(TaskEntity task, SequenceFlow incomingFlow) {
        if (incomingFlow != null && incomingFlow.getBillRelationshipModel() != null) {
            String conversionMode = incomingFlow.getBillRelationshipModel().getConversionMode();
            String executionType = "byHand";
            if ("manualpush".equals(conversionMode)) {
                executionType = "manualpush";
            } else if ("manualdraw".equals(conversionMode)) {
                executionType = "manualdraw";
            }
            CommandContext commandContext = Context.getCommandContext();
            commandContext.getTaskEntityManager().changeTaskExecutionType(task, executionType);
        }
    }

    /**
     * When the node has exactly one incoming flow, that flow is returned without any history
     * lookup. Otherwise the method walks back through historic activity instances.
     */
    private SequenceFlow getIncomingFlow(ExecutionEntity execution) {
        try {
            List<SequenceFlow> seqs = billTask.getIncomingFlows();
            if (seqs != null && seqs.size() == 1) {
                return seqs.get(0);
            }
            CommandContext commandContext = Context.getCommandContext();
            HistoricActivityInstanceEntityManager actInstMgr =
                commandContext.getHistoricActivityInstanceEntityManager();
            String curActId = execution.getActivityId();
            Long curActInstId = execution.getCurrentActInstId();
            int max = 0;
            SequenceFlow flow = null;
            HistoricActivityInstanceEntity actInst = null, sequenceActInst = null;
            // 沿历史活动实例向前回溯，查找进入当前节点的连线
            for (int index = 0; index < max || max == 0; index++) {
                actInst = actInstMgr.findById(curActInstId);
                if (max == 0) {
                    max = actInst.getStep();
                }
                sequenceActInst = actInstMgr.findById(actInst.getSourceElementId(), "activityId");
                if (sequenceActInst != null) {
                    FlowElement element = ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(),
                        execution.getProcessInstanceId(), sequenceActInst.getActivityId());
                    if (element instanceof SequenceFlow) {
                        flow = (SequenceFlow)element;
                        // The source instance is a sequence flow, so that is the flow that entered
                        // the node.
                        return flow;
                    } else if (element instanceof FlowNode && !element.getId().equalsIgnoreCase(curActId)) {
                        // flow is still null here, so a path that arrived from another node yields
                        // no incoming flow.
                        return flow;
                    } else if (element.getId().equalsIgnoreCase(curActId)) {
                        // The source is this same node re-entered, so the walk moves one step
                        // further back.
                        curActInstId = actInst.getSourceElementId();
                    }
                }
            }
            return flow;
        } catch (RuntimeException e) {
            // Any runtime failure during the walk is rethrown as WFEngineException, with the
            // activity id in the message.
            throw new WFEngineException(String.format(
                ResManager.loadKDString("单据节点[%s]计算入口线失败，请关注数据正确性。", "BillTaskActivityBehavior_1", "bos-wf-engine", new Object[0]),
                execution.getActivityId()), e);
        }
    }

    @Override
    public TaskEntity buildTaskEntity(DelegateExecution execution) {
        // The base task is built first, then its starter and sender are replaced with the bill's
        // creator when that creator can be read.
        TaskEntity task = super.buildTaskEntity(execution);
        try {
            // 根据业务对象创建人填充任务创建人
            DynamicObject billInfo = WfUtils.findBusinessObject(execution.getBusinessKey(), execution.getEntityNumber(),
                "creator");
            long creator = billInfo.getLong("creator_id");
            ILocaleString createName = WfUtils.findUserName(creator);
            ILocaleString createNameFormat = ParticipantHelper.getUserNameFormatValue(Long.valueOf(creator), (ExecutionEntity)execution, null);
            task.setStarterId(creator);
            task.setStartName(createName);
            task.setStartNameFormat(createNameFormat);
            task.setSenderId(String.valueOf(creator));
            task.setSenderName(createName);
            task.setSenderNameFormat(createNameFormat);
        } catch (Exception exception) {
            logger.info("bill has no creator field...");
        }

        // 填充发送者
        if (WfUtils.isEmpty(task.getSenderId())) {
            Long startUserId = execution.getStartUserId();
            task.setSenderId(String.valueOf(startUserId));
            task.setSenderName(WfUtils.findUserName(startUserId));
        }

        // An empty state or "willHandled" becomes "unConverted", and any other state is kept.
        if (WfUtils.isEmpty(task.getHandleState()) || "willHandled".equalsIgnoreCase(task.getHandleState())) {
            task.setHandleState("unConverted");
        }

        // 填充表单标识
        task.setFormKey(task.getEntityNumber());

        return task;
    }

    @Override
    public void leave(DelegateExecution execution) {
        // This check comes first, so a node skipped at boot leaves even if close conditions are
        // configured.
        if (Boolean.TRUE.equals(execution.getTransientVariableLocal("skipWhenBoot"))) {
            logger.info(String.format("%s is skipped when boot. executionId: %s", billTask.getId(), execution.getId()));
            super.leave(execution);
            return;
        }
        BillCloseConfig billCloseConfig = billTask.getBillCloseConfig();
        // With no close condition configured, the node always leaves.
        if (billCloseConfig == null || billCloseConfig.getBillCloseCondition() == null) {
            super.leave(execution);
            return;
        }
        ExecutionEntity executionEntity = (ExecutionEntity)execution;
        if (BizFlowUtil.isMeetBillCloseCondition(billTask, executionEntity)) {
            logger.info(String.format("Meet the closing conditions, leave. executionId: %s, actId: %s", execution.getId(),
                billTask.getId()));
            super.leave(execution);
            return;
        }
        // Close condition not met and nothing to wait for, so the node still leaves.
        WaitActions waitActions = billCloseConfig.getWaitActions();
        if (waitActions == null) {
            super.leave(execution);
            return;
        }
        WaitCloseEvent closeEvent = waitActions.getCloseEvent();
        List<WaitCloseOperation> operations = waitActions.getOperations();
        boolean hasOperation = operations != null && !operations.isEmpty();
        boolean hasEvent = closeEvent != null && WfUtils.isNotEmpty(closeEvent.getNumber());
        // Wait actions without operations and without a numbered event leave right away.
        if (!hasOperation && !hasEvent) {
            super.leave(execution);
            return;
        }
        // Operations are checked before the event, and either one is enough to leave.
        if (hasOperation && canLeaveByOperation(executionEntity, operations)) {
            super.leave(executionEntity);
            return;
        }
        if (hasEvent && canLeaveByEvent(executionEntity, closeEvent)) {
            super.leave(executionEntity);
            return;
        }
        // super.leave is not called, so the execution stays at the node until leave runs again and
        // a check passes.
        logger.info(
            String.format("conditions or event are not met, wait... executionId: %s, actId: %s, hasOperation: %s, hasEvent: %s ",
                execution.getId(), billTask.getId(), Boolean.valueOf(hasOperation), Boolean.valueOf(hasEvent)));
    }

    private boolean canLeaveByOperation(DelegateExecution execution, List<WaitCloseOperation> operations) {
        // Numbers of the operations that release the node, where any one of them is enough.
        Set<String> opers = new HashSet<>(operations.size());
        for (WaitCloseOperation operation : operations) {
            opers.add(operation.getNumber());
        }

        DelegateExecution billExecution = execution.getParent();
        String operation = null;
        // Only the last entry of the parent's comma list counts. For example, "save,submit" gives
        // "submit", and this is a different variable from "_operation_" read in execute.
        String oper = (String)billExecution.getVariableLocal("_operations_");
        if (oper != null) {
            String[] os = oper.split(",");
            operation = os[os.length - 1];
        }
        if (operation != null && opers.contains(operation)) {
            logger.info(String.format("Operation matching, leave. executionId: %s, actId: %s, operation: %s",
                execution.getId(), billTask.getId(), operation));
            return true;
        }
        logger.info(String.format("Waiting operations are not met. executionId: %s, actId: %s, operation: %s",
            execution.getId(), billTask.getId(), operation));
        return false;
    }

    private boolean canLeaveByEvent(DelegateExecution execution, WaitCloseEvent closeEvent) {
        // The event's condition is tested first and is labelled by node. For example,
        // "billtask1-billCloseConfig-closeEvent-condition".
        if (closeEvent.getCondition() != null && ConditionUtil.hasTrueCondition(closeEvent.getCondition(), execution,
            String.format("%s-billCloseConfig-closeEvent-condition", billTask.getId()))) {
            logger.info(String.format("CloseEvent Condition is true, leave. executionId: %s, actId: %s", execution.getId(),
                billTask.getId()));
            return true;
        }
        // Otherwise the transient flag "satisfiesWaitActionsCondition" decides; it is read with
        // getTransientVariable rather than the local form.
        if (Boolean.TRUE.equals(execution.getTransientVariable("satisfiesWaitActionsCondition"))) {
            logger.info(String.format("Event matching, leave. executionId: %s, actId: %s, event: %s", execution.getId(),
                billTask.getId(), closeEvent.getNumber()));
            return true;
        }
        logger.info(String.format("Waiting conditions are not met. executionId: %s, actId: %s", execution.getId(),
            billTask.getId()));
        return false;
    }

    @Override
    protected boolean canCreateTodo(CommandContext commandContext, String taskId, DelegateExecution execution) {
        String type = "";
        // This calls getIncomingFlow again, which may walk activity history once more.
        SequenceFlow incomingFlow = getIncomingFlow((ExecutionEntity)execution);
        if (incomingFlow != null) {
            BillRelationshipModel conversionInfo = incomingFlow.getBillRelationshipModel();
            if (conversionInfo != null) {
                type = conversionInfo.getConversionMode();
            }
            // Automatic conversion suppresses the to-do. A missing flow, a missing relationship or
            // any other mode allows it.
            if ("auto".equals(type)) {
                return false;
            }
        }
        return true;
    }
}
