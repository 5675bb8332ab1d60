/*
 * Static helpers for the business-flow runtime. They clean up a task's to-do messages and a bill's
 * relation rows, build the start signal and the business trace number, mount a bill on a running
 * flow as a parked bill execution with an active child, end activity instances, and decide when a
 * bill task closes. They also search backwards through the model for the nearest bill node, detect
 * nodes skipped at boot, and open the relation graph form. The class keeps no state: every helper
 * works through the CommandContext it is given or the one in Context, so it must run inside a
 * command.
 */
package kd.bos.workflow.bizflow.util;

import kd.bos.workflow.engine.impl.context.Context;
import java.util.Deque;
import java.util.ArrayDeque;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.bpmn.model.BillCloseConfig;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import java.util.Date;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.BillCirculateRelationConstants;
import java.util.Collection;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class BizFlowUtil {

    /**
     * Removes the task's to-do message for every user linked to the task; nothing for an empty
     * task id or a task without users.
     */
    public static void deleteToDoMsg(CommandContext commandContext, Long taskId) {
        if (WfUtils.isEmpty(taskId)) {
            return;
        }
        List<IdentityLinkEntity> identityLinks = commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskId(taskId);
        // The list is sized to the links up front; every linked user is collected, and a user
        // linked more than once is sent twice.
        List<Long> userIds = new ArrayList<>(identityLinks.size());
        for (IdentityLinkEntity identityLink : identityLinks) {
            userIds.add(identityLink.getUserId());
        }
        // Without any linked user the message service is not called at all.
        if (!userIds.isEmpty()) {
            commandContext.getMessageService().deleteToDo(taskId, userIds);
        }
    }

    /**
     * Removes the bill's circulate relations, the business-flow trace of the bill.
     */
    public static void deleteBizRelationData(CommandContext commandContext, String businessKey) {
        if (WfUtils.isEmpty(businessKey)) {
            return;
        }
        // The filter holds only the business key, so the bill's relation rows go whatever process
        // instance wrote them.
        commandContext.getCirculateRelationEntityManager().deleteByFilters(new QFilter("businesskey", "=", businessKey));
    }

    /**
     * The signal that starts a process: its number, and for a business flow, which several bills
     * can start, the number joined with the starting bill's entity.
     */
    public static String getSignalEvent(String processType, String procNumber, String entityNumber) {
        // For example, process type BizFlow, procNumber "proc01" and entityNumber "bill_a" give
        // "proc01_bill_a"; any other type, or an empty entity number, gives plain "proc01".
        if (ModelType.BizFlow.name().equals(processType) && WfUtils.isNotEmpty(entityNumber)) {
            return procNumber + "_" + entityNumber;
        }
        return procNumber;
    }

    /**
     * Ids of the bills the bill was directly converted from, whatever their entity; none for a
     * business key that is not a bill id number.
     */
    public static Set<String> getDirectSourceBillIds(String entityNumber, String businessKey) {
        Set<String> ids = new HashSet<>();
        // Only all-digit keys go on, so "12a" or "-5" yields an empty set; a digit string beyond
        // the long range still reaches Long.valueOf and throws NumberFormatException.
        if (WfUtils.isEmpty(businessKey) || !businessKey.matches("\\d+")) {
            return ids;
        }
        // The tracker's result is grouped by source entity; the groups are merged and the entity
        // dropped, and an id found under two entities is kept once by the set.
        Map<String, HashSet<Long>> sources = BFTrackerServiceHelper.findSourceBills(entityNumber, new Long[] {Long.valueOf(businessKey)});
        if (sources != null) {
            for (Set<Long> billIds : sources.values()) {
                for (Long billId : billIds) {
                    ids.add(String.valueOf(billId));
                }
            }
        }
        return ids;
    }

    public static boolean isBizFlow(BpmnModel bpmnModel) {
        return bpmnModel != null && bpmnModel.getMainProcess() != null
                && ModelType.BizFlow.name().equals(bpmnModel.getMainProcess().getProcessType());
    }

    /**
     * Gives the process started by the job a business trace number: the one passed in, else the
     * job's, else, for a business flow, the bill's own.
     */
    public static void setBizTraceNo(CommandContext commandContext, String entityNumber, String businessKey,
            Map<String, Object> payload, AbstractJobEntity job, boolean bizFlow) {
        // Precedence is the payload's own value, then the job's, then one derived from the bill;
        // payload and job must not be null.
        String bizTraceNo = (String) payload.get("biztraceno");
        if (WfUtils.isEmpty(bizTraceNo)) {
            bizTraceNo = job.getBizTraceNo();
        }
        if (WfUtils.isEmpty(bizTraceNo) && bizFlow && WfUtils.isNotEmpty(businessKey)) {
            bizTraceNo = WfUtils.getBizTraceNo(entityNumber, businessKey);
        }
        // The number found is written to both the payload and the job so the two agree; when none
        // is found neither is touched.
        if (WfUtils.isNotEmpty(bizTraceNo)) {
            payload.put("biztraceno", bizTraceNo);
            job.setBizTraceNo(bizTraceNo);
        }
    }

    /**
     * The batch number of the bill: the flow's batch number expression evaluated on the bill.
     */
    public static String parseBatchNumberValue(BusinessModelVariableScope bizScope, String batchNumberExpr) {
        if (WfUtils.isEmpty(batchNumberExpr)) {
            return null;
        }
        // The model and the variable scope both come from bizScope, so the expression is read
        // against the bill the scope wraps.
        return ExpressionCalculatorUtil.contentParser(batchNumberExpr, bizScope.getModel(), bizScope, false);
    }

    /**
     * Mounts the bill on the running business flow: a bill execution at the node under the process
     * instance and a child execution of it that continues from the node.
     */
    public static ExecutionEntity createBillExecutionAndContinue(CommandContext commandContext, ExecutionEntity processInstance,
            FlowNode target, String entityNumber, String businessKey) {
        ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
        // The bill execution only marks where the bill stands: it is flagged as a bill execution,
        // left inactive and parked on the target, and findBillExecution later finds it by walking
        // up from the child.
        ExecutionEntity billExecution = executionMgr.createChildExecution(processInstance);
        billExecution.setEntityNumber(entityNumber);
        billExecution.setBusinessKey(businessKey);
        billExecution.setBillNo(TaskBehaviorUtil.getTaskBillNo(entityNumber, businessKey));
        billExecution.setBillExecution(Boolean.TRUE);
        billExecution.setActive(Boolean.FALSE);
        billExecution.setCurrentFlowElement(target);
        billExecution.setActivityId(target.getId());
        // The child does the actual work; its current element must be set before planning, because
        // the continue operation starts from it.
        ExecutionEntity execution = executionMgr.createChildExecution(billExecution);
        execution.setCurrentFlowElement(target);
        // The operation is only queued on the agenda, so the returned child has not yet moved when
        // this method returns.
        commandContext.getAgenda().planContinueProcessOperation(execution);
        return execution;
    }

    /** Ends the activity instance of the execution's current node, keeping its execution type. */
    public static HistoricActivityInstanceEntity makeEndActInst(CommandContext commandContext, ExecutionEntity execution) {
        return makeEndActInst(commandContext, execution, null);
    }

    /**
     * Ends the activity instance of the execution's current node (the latest unfinished one, else
     * the latest one): end time now, duration from its creation, and the given execution type.
     */
    public static HistoricActivityInstanceEntity makeEndActInst(CommandContext commandContext, ExecutionEntity execution,
            String executionType) {
        HistoricActivityInstanceEntityManager actInstManager = commandContext.getHistoricActivityInstanceEntityManager();
        List<HistoricActivityInstanceEntity> unfinished = actInstManager
                .findUnfinishedHistoricActivityInstancesByExecutionAndActivityId(execution.getId(), execution.getCurrentActivityId());
        // The last unfinished instance in the list is taken; only when none is unfinished does the
        // latest instance of the execution, finished or not, get ended again.
        HistoricActivityInstanceEntity actInst = (unfinished == null || unfinished.isEmpty())
                ? actInstManager.findLatestActivityByExecution(execution) : unfinished.get(unfinished.size() - 1);
        if (actInst == null) {
            return null;
        }
        Date endTime = WfUtils.now();
        actInst.setEndTime(endTime);
        // For example, created at 10:00:00.000 and ended at 10:00:05.000 gives a duration of 5000
        // ms; without a create date the end time is still set but the duration is left as it was.
        if (actInst.getCreateDate() != null) {
            actInst.setDurationInMillis(endTime.getTime() - actInst.getCreateDate().getTime());
        }
        // A null or empty type leaves the recorded execution type unchanged, which is how the
        // two-argument overload keeps it.
        if (WfUtils.isNotEmpty(executionType)) {
            actInst.setExecutionType(executionType);
        }
        actInstManager.update(actInst);
        return actInst;
    }

    /**
     * The display name of an entity, kept in the given map so each entity is looked up once; the
     * number itself when the entity has no metadata.
     */
    public static String getEntityName(Map<String, String> entityMap, String entityNumber) {
        String name = entityMap.get(entityNumber);
        // The map belongs to the caller and serves as its cache; an entity without metadata is
        // stored under its own number, so it is not looked up again either.
        if (name == null) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            name = entityType != null && entityType.getDisplayName() != null
                    ? entityType.getDisplayName().getLocaleValue() : entityNumber;
            entityMap.put(entityNumber, name);
        }
        return name;
    }

    /**
     * The business keys as numbers, for entities whose primary key is a long.
     */
    public static List<Long> getLongBusinessKeys(Collection<String> businessKeys) {
        // Order follows the collection's iteration; a key that is not a number throws
        // NumberFormatException and stops the conversion.
        List<Long> keys = new ArrayList<>(businessKeys.size());
        for (String businessKey : businessKeys) {
            keys.add(Long.valueOf(businessKey));
        }
        return keys;
    }

    /**
     * Whether the bill task may be closed when its bill moves on along the flow: a close condition
     * on the flow's source bill node decides; without one, leaving the node closes it.
     */
    public static boolean canCloseTask(TaskEntity task, SequenceFlow flow) {
        return canCloseTask(task.getExecution(), flow);
    }

    public static boolean canCloseTask(ExecutionEntity execution, SequenceFlow flow) {
        // Missing input never blocks closing: a null execution or flow answers true.
        if (execution == null || flow == null) {
            return true;
        }
        FlowElement source = flow.getSourceFlowElement();
        // A flow not yet linked to its nodes is resolved through the process definition and
        // instance by its source id.
        if (source == null) {
            source = ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(),
                    execution.getProcessInstanceId(), flow.getSourceRef());
        }
        if (source instanceof BillTask) {
            BillCloseConfig config = ((BillTask) source).getBillCloseConfig();
            ConditionalRuleEntity closeCondition = config == null ? null : config.getBillCloseCondition();
            if (closeCondition != null) {
                // The label uses the same format as isMeetBillCloseCondition, so both paths
                // evaluate a node's condition under one name.
                return ConditionUtil.hasTrueCondition(closeCondition, execution,
                        String.format("bizFlow-billCloseCondition-%s", source.getId()));
            }
        }
        return true;
    }

    /**
     * Completes the bill task of the execution while the flow goes on elsewhere (by conversion): the
     * task is removed as completed, the node's activity instance ends, and the execution with its
     * children stops.
     */
    public static void completeBillTaskNotContinue(CommandContext commandContext, ExecutionEntity execution,
            TaskEntity task) {
        // Order matters: the task goes first, then the activity instance is ended while the
        // execution still points at the node (makeEndActInst looks it up by the current activity
        // id), then the children are removed and the execution is marked inactive.
        commandContext.getTaskEntityManager().deleteTask(task, "completed", false, true);
        makeEndActInst(commandContext, execution);
        commandContext.getExecutionEntityManager().deleteChildrenExecutions(execution.getId());
        execution.setActive(false);
    }

    /**
     * The business-flow rule for leaving a bill node whose target bills already exist: the node may
     * close unless the relation waits for an operation on the target bills.
     */
    public static boolean canCloseTask(ExecutionEntity execution, BillRelationshipModel convInfo) {
        // For example, a relation whose after-operation is empty, or no relation at all, gives
        // true; any after-operation value gives false.
        return convInfo == null || WfUtils.isEmpty(convInfo.getAfteroperation());
    }

    /**
     * The id of the nearest bill node before the flow (the flow's source or a node further back),
     * searched in the execution's process model; null when there is none.
     */
    public static String findClosestBillTaskId(Long executionId, SequenceFlow flow) {
        if (flow == null) {
            return null;
        }
        // Reads the execution through the command context held in Context, so this must run inside
        // a command; an unknown id gives null.
        ExecutionEntity execution = Context.getCommandContext().getExecutionEntityManager().findById(executionId);
        if (execution == null) {
            return null;
        }
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(),
                execution.getSchemeId(), execution.getProcessInstanceId());
        if (bpmnModel == null) {
            return null;
        }
        // A breadth-first walk against the flow direction, so the bill node found is the one the
        // fewest flows away; the visited set stops it from looping on cycles.
        Deque<String> toVisit = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        toVisit.add(flow.getSourceRef());
        while (!toVisit.isEmpty()) {
            String id = toVisit.poll();
            if (id == null || !visited.add(id)) {
                continue;
            }
            // Ids that are not in the model give null and add nothing; any other non-bill node
            // passes the search on through its incoming flows.
            FlowElement element = bpmnModel.getFlowElement(id);
            if (element instanceof BillTask) {
                return id;
            }
            if (element instanceof FlowNode && ((FlowNode) element).getIncomingFlows() != null) {
                for (SequenceFlow incoming : ((FlowNode) element).getIncomingFlows()) {
                    toVisit.add(incoming.getSourceRef());
                }
            }
        }
        return null;
    }

    /**
     * Closes the bill task of the execution: the task is removed as closed, the node's activity
     * instance ends, and the execution with its children stops.
     */
    public static void closeUserTask(CommandContext commandContext, ExecutionEntity execution, TaskEntity task) {
        // Same steps and order as completeBillTaskNotContinue; only the reason the task is deleted
        // with differs, "closed" instead of "completed".
        commandContext.getTaskEntityManager().deleteTask(task, "closed", false, true);
        makeEndActInst(commandContext, execution);
        commandContext.getExecutionEntityManager().deleteChildrenExecutions(execution.getId());
        execution.setActive(false);
    }

    /** The bill execution the execution runs under (itself or its nearest parent marked as one); null when none. */
    public static ExecutionEntity findBillExecution(ExecutionEntity execution) {
        // The starting execution itself counts, so a bill execution passed in is returned as it
        // is.
        for (ExecutionEntity current = execution; current != null; current = current.getParent()) {
            if (current.isBillExecution()) {
                return current;
            }
        }
        return null;
    }

    /** Opens the bill relation graph of the business flow instance, on the given bill. */
    public static void showBillRelation(Long procInstId, IFormView view, String businessKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_billrelationgraph");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The instance id goes in both the custom and the client parameters; a null id is passed
        // as the text "null" by String.valueOf.
        parameter.setCustomParam("procInstId", String.valueOf(procInstId));
        parameter.setCustomParam("businessKey", businessKey);
        parameter.setClientParam("procInstId", String.valueOf(procInstId));
        view.showForm(parameter);
    }

    /**
     * Whether the bill node lies before the node the business flow was booted on ("bootNodeId";
     * the nodes before it are in "bootNodePrevNodeIds"): such a node is passed over when the flow
     * boots, and its activity is recorded as skipped.
     */
    public static boolean ifSkipWhenBootThenRecordExecutionType(DelegateExecution execution, BillTask billTask) {
        // The variable is accepted either as a collection of node ids or as one comma-separated
        // string; any other type, or no variable, means no skip.
        Object prevNodeIds = execution.getVariable("bootNodePrevNodeIds");
        boolean skip;
        if (prevNodeIds instanceof Collection) {
            skip = ((Collection<?>) prevNodeIds).contains(billTask.getId());
        } else {
            // For example, "taskA,taskB" with node id "taskB" skips; the parts are not trimmed, so
            // "taskA, taskB" does not match "taskB".
            skip = prevNodeIds instanceof String && WfUtils.isNotEmpty((String) prevNodeIds)
                    && java.util.Arrays.asList(((String) prevNodeIds).split(",")).contains(billTask.getId());
        }
        if (skip) {
            // The cast requires the delegate to be an ExecutionEntity whenever the node is
            // skipped.
            Context.getCommandContext().getHistoryManager().recordActivityExecutionType((ExecutionEntity) execution,
                    "skip", null);
        }
        return skip;
    }

    /** Whether the bill node is not the one the business flow was booted on (its bill already stands there). */
    public static boolean isNonBootNode(ExecutionEntity execution, BillTask billTask) {
        // The comparison ignores case; with no bootNodeId variable equalsIgnoreCase(null) is
        // false, so every node counts as a non-boot node.
        return !billTask.getId().equalsIgnoreCase((String) execution.getVariable("bootNodeId"));
    }

    /** Whether the bill node's close condition holds for the execution; false when it has none. */
    public static boolean isMeetBillCloseCondition(BillTask billTask, ExecutionEntity execution) {
        BillCloseConfig config = billTask.getBillCloseConfig();
        ConditionalRuleEntity closeCondition = config == null ? null : config.getBillCloseCondition();
        // Unlike canCloseTask, a node without a close condition gives false here.
        return closeCondition != null && ConditionUtil.hasTrueCondition(closeCondition, execution,
                String.format("bizFlow-billCloseCondition-%s", billTask.getId()));
    }

}
