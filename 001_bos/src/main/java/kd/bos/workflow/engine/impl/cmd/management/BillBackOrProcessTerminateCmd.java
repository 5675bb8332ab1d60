/*
 * Handles a bill execution in a workflow process instance that hits a bill exception or is
 * terminated. execute inspects the child executions under the bill execution and then either
 * abandons the whole flow through AbandonProcessCmd or ends only the bill's own branch. Ending a
 * branch runs endCurrentTask on each active executing child, which abandons a called sub process
 * and, for user tasks, deletes the current task, its to-do and pending jobs. endCurrentTask also
 * marks the execution with a billExceptionDelayHandle variable, which endCurrentBillExecution
 * reads to decide whether to delete or deactivate it. For a terminate scene an operation log is
 * written and execution listeners fire. When recovery is requested and the target bill is gone,
 * the source bill's node is reactivated and its task restored or created, guarded by a distributed
 * lock plus a cache entry held until the command context closes.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * 1、删除
 * 执行流路径上除目标结点外的流程实例
 * 2、激活目标节点
 * 激活目标单据执行实例
 * 删除目标单据“转换记录”
 * <p>
 * 3、如终止了流经会签节点的执行子流程实例（即子流程的执行实例全部结束），则（不包括执行提交操作后的第一个节点，目标节点的NoConverted属性除外)
 * 之前已转换过的节点生成代办并置为未转换
 */
public class BillBackOrProcessTerminateCmd implements Command<Void> {

    protected static Log logger = LogFactory.getLog(BillBackOrProcessTerminateCmd.class);

    /**
     * Only SCENE_TERMINATE is compared in the code; every other scene value, including
     * SCENE_BILLEXCEPTION, takes the exception path.
     */
    public static final String SCENE_TERMINATE = "terminate";
    public static final String SCENE_BILLEXCEPTION = "billException";

    private ExecutionEntity billExecution;//开始结束节点

    /**
     * Reason text passed to every AbandonProcessCmd and stored as the opinion of the terminate
     * operation log.
     */
    private ILocaleString cause;

    /**
     * Defaults to the exception scene, so commands built with the recovery constructor always take
     * the exception path.
     */
    private String scene = "billException";

    /**
     * Compared case-insensitively with a BillTask's entity number in recoverSourceTask; source
     * nodes for any other entity are skipped.
     */
    private String entityNumber;

    /**
     * When true and the target bill no longer exists, execute restores the task at the source
     * bill's node.
     */
    private boolean tryRecoverTask;

    /**
     * Only the values "delete" and "unsubmit" change behaviour: "delete" allows executions to be
     * removed, and "unsubmit" deletes call-activity children instead of abandoning their sub
     * process.
     */
    private String operation;

    /**
     * Bill-exception constructor with recovery control; scene keeps its default, so the command
     * never runs the terminate listeners.
     */
    public BillBackOrProcessTerminateCmd(ExecutionEntity billExecution, String entityNumber,
                                         ILocaleString cause, boolean recoveryTask, String operation) {
        this.billExecution = billExecution;
        this.entityNumber = entityNumber;
        this.cause = cause;
        this.tryRecoverTask = recoveryTask;
        this.operation = operation;
    }

    /**
     * Scene-aware constructor; tryRecoverTask stays false and operation stays null, so no task is
     * recovered and executions are only deactivated, never deleted.
     */
    public BillBackOrProcessTerminateCmd(ExecutionEntity billExecution, String entityNumber,
                                         ILocaleString cause, String scene) {
        this.billExecution = billExecution;
        this.entityNumber = entityNumber;
        this.cause = cause;
        this.scene = scene;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        try {
            // The process instance id also identifies the top-level execution, which is why the
            // loop below skips the execution whose id equals it.
            Long procinstId = billExecution.getProcessInstanceId();
            Long currentBillExeId = billExecution.getId();
            logger.info(String.format("执行单据例外，procInstid[%s], billExecutionId[%s]", procinstId, currentBillExeId));
            ExeConversionEntityManager exeConversionMgr = commandContext.getExeConversionEntityManager();
            ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
            //找到当前单据的执行实例
            List<ExecutionEntity> executions = executionMgr.findChildExecutionsByProcessInstanceId(procinstId);
            // Collects direct children of the bill execution whether active or not;
            // abandonWholeBizFlow needs the inactive call-activity ones too.
            List<ExecutionEntity> executeExecutions = new ArrayList<>(executions.size());
            // Collects active executions one or two levels under the bill execution; its size
            // decides whether the whole flow is abandoned.
            List<ExecutionEntity> activeExes = new ArrayList<>(16);
            for (ExecutionEntity e : executions) {
                if (e.getId().equals(procinstId)) {//排除顶层实例
                    continue;
                }
                // Because of short-circuiting, e.getParent() is read only when the parent is not
                // the bill execution. Example: with bill execution 10, an active child whose
                // parent is 10 counts, and so does an active child of a multi-instance root whose
                // parent is 10.
                if (e.isActive() && (e.getParentId().equals(currentBillExeId) ||//普通任务
                        e.getParent().isMultiInstanceRoot() && e.getParent().getParentId().equals(currentBillExeId))) {//多实例任务
                    activeExes.add(e);
                }
                if (e.getParentId().equals(currentBillExeId)) {//当前单据执行实例的直接子实例
                    executeExecutions.add(e);
                }
            }
            // A single active child means the bill is the only running activity; with several, the
            // whole flow is abandoned only when every one is a multi-instance child under a root
            // below the bill, so one direct child of the bill execution keeps the parallel path.
            boolean isAbandonProcess = activeExes.size() == 1;
            // Example: two active children under a multi-instance root below bill 10 keep the flag
            // true. If another active child has parent 10 itself, the flag becomes false and only
            // the bill branch is ended.
            if (activeExes.size() > 1) {
                isAbandonProcess = true;
                for (ExecutionEntity e : activeExes) {
                    if (currentBillExeId.equals(e.getParentId())) {
                        isAbandonProcess = false;
                        break;
                    }
                }
            }
            //异常单据的源单据，可能有多个。
            List<ExeConversionEntity> conversions = exeConversionMgr.getSourceExeConversionEntities(procinstId,
                    billExecution.getEntityNumber(), billExecution.getBusinessKey());

            // Any scene other than "terminate", including the default, is treated as a bill
            // exception.
            boolean billException = !SCENE_TERMINATE.equals(scene);//例外和终止是有区别的
            //只剩单据一个活动，或者是正在执行会签提交操作
            if (isAbandonProcess && billException && executeExecutions != null && !executeExecutions.isEmpty() && conversions.isEmpty()) {
                this.abandonWholeBizFlow(commandContext, executionMgr, executeExecutions);
                return null;
            }
            //流程实例活动并行
            this.endCurrentBillExecution(commandContext, procinstId, currentBillExeId, conversions);

            // The terminate scene writes an operation log before firing execution listeners with
            // the "billterminate" event on the bill execution.
            if (!billException) {
                this.executeBillExecutionTerminateListeners(commandContext, "billterminate");
            }
            // Checks whether the target bill record still exists; a surviving bill blocks both
            // task recovery and deletion of the relation data.
            boolean targetExist = WfUtils.exist(billExecution.getEntityNumber(), billExecution.getBusinessKey());
            if (tryRecoverTask && !targetExist) {
                // Duplicate source execution ids collapse in the set, so the recovery loop checks
                // each source branch once.
                Set<Long> srcExecutionIds = new HashSet<>(conversions.size());
                for (ExeConversionEntity c : conversions) {
                    srcExecutionIds.add(c.getSrcExecutionId());//平台流程，源单据只有一个
                }
                //恢复源单据当前节点，如果没有真正的提交，也由源单据恢复，不由目标单据恢复
                logger.info(String.format("节点回溯，目标实例%s", WfUtils.listToString(srcExecutionIds, ",")));
                if (!srcExecutionIds.isEmpty()) {//有一个就可以了
                    this.recoverSourceTask(commandContext, procinstId, executionMgr, srcExecutionIds);
                }
            } else {
                logger.info(String.format("目标单entityEntity[%s]pk[%s]还存在，不生成代办任务。",
                        billExecution.getEntityNumber(), billExecution.getBusinessKey()));
            }

            if (!targetExist) {
                // 删除关联关系表的单据任务记录
                BizFlowUtil.deleteBizRelationData(commandContext, billExecution.getBusinessKey());
            }

            // Runs on both the recovery and non-recovery paths, after the bill branch has been
            // ended.
            BPMNUtil.updateActivityName(billExecution);

        } catch (Exception e) {
            // The exception is logged with its stack trace and rethrown unchanged, so the caller's
            // transaction sees the failure.
            logger.info(String.format("BillBackOrProcessTerminate error %s", WfUtils.getExceptionStacktrace(e)));
            throw e;
        } finally {
            // 移除现有正在执行jobhandler
            WfCacheHelper.
                    removeExecutingJobGYEntityOfCurrentBusiness(billExecution.getBusinessKey(), billExecution.getEntityNumber());
        }
        return null;
    }

    //只剩单据一个活动的异常处理
    private void abandonWholeBizFlow(CommandContext commandContext,
                                     ExecutionEntityManager executionMgr, List<ExecutionEntity> executeExecutions) {
        // Default target is the last direct child; it is replaced below when a waiting call
        // activity owns a sub-execution for this bill.
        ExecutionEntity executeExecution = executeExecutions.get(executeExecutions.size() - 1);
        /*单据生成流程并等待的场景*/
        Long executeExecutionId = null;
        // An inactive child sitting on a CallActivity means the bill started a sub process and is
        // waiting on it, so the abandon must go through that sub process's execution.
        for (ExecutionEntity e : executeExecutions) {
            if (!e.isActive() && e.getCurrentFlowElement() instanceof CallActivity) {
                // Takes the id of the inactive call-activity child that matched, so the
                // sub-executions searched are those of that child.
                executeExecutionId = e.getId();
                break;
            }
        }
        if (WfUtils.isNotEmpty(executeExecutionId)) {//单据的子流程，排除第一个参数是当前执行的实例id
            // Among the call activity's sub-executions, the one whose business key equals the
            // bill's is the execution that belongs to this bill.
            List<ExecutionEntity> subExes = executionMgr.findChildExecutionsByParentExecutionId(executeExecutionId);
            ExecutionEntity callActivitySubExe = null;
            for (ExecutionEntity se : subExes) {
                if (se.getBusinessKey().equals(billExecution.getBusinessKey())) {
                    callActivitySubExe = se;
                    break;
                }
            }
            // When no sub-execution matches, the log reports it and the last direct child is
            // abandoned instead.
            if (null == callActivitySubExe) {
                logger.info(String.format("找不到节点%s执行实例%s的子流程多实例", executeExecution.getActivityId(), executeExecutionId));
            } else {
                executeExecution = callActivitySubExe;
            }
        }
        logger.info(String.format("终止整个流程，执行实例%s", executeExecution.getId()));
        // Abandons the whole process from the chosen execution, using the reason code
        // "billExcepAbort" shared with the sub-process abandons in endCurrentTask.
        new AbandonProcessCmd(cause, "billExcepAbort", null, executeExecution).execute(commandContext);

        // Repeats the relation cleanup of execute because the early return skips it there.
        boolean targetExist = WfUtils.exist(billExecution.getEntityNumber(), billExecution.getBusinessKey());
        if (!targetExist) {
            // 删除关联关系表的单据任务记录
            BizFlowUtil.deleteBizRelationData(commandContext, billExecution.getBusinessKey());
        }
    }

    /**
     * Ends every executing child of the bill execution, then deletes or deactivates it depending
     * on the operation, the scene and any downstream conversions. Source conversion records are
     * deleted only if an execution was deleted.
     */
    private void endCurrentBillExecution(CommandContext commandContext, Long procinstId, Long currentBillExeId, List<ExeConversionEntity> conversions) {
        ExeConversionEntityManager exeConversionMgr = commandContext.getExeConversionEntityManager();
        ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
        // The first source conversion's node id is where the source bill was converted. With no
        // conversions it is an empty string, which cannot match a non-empty activity id.
        String sourceBillConvertNodeId = WfUtils.isEmptyForCollection(conversions) ? "" : conversions.get(0).getActivityId();
        List<ExecutionEntity> executeExecutions = executionMgr.
                findExecuteExecutionByBillExecutionIdAndPk(currentBillExeId, billExecution.getBusinessKey());//可以是1个，也可以是0个
        // Conversions whose source is this bill execution show that the bill has already been
        // converted onward; if any exist, executions are only deactivated.
        List<ExeConversionEntity> tarConversions = exeConversionMgr.findByQueryFilters(new QFilter[]{new QFilter("procinstid", "=",
                procinstId).and("srcexecutionid", "=", billExecution.getId())});
        boolean billException = !SCENE_TERMINATE.equals(scene);
        boolean deleteExecution = false;
        if (executeExecutions != null && !executeExecutions.isEmpty()) {
            for (ExecutionEntity e : executeExecutions) {
                //处理当前节点任务
                if (e == null || e.getCurrentFlowElement() == null) {
                    // An executing child without a current flow element cannot be ended, so the
                    // whole command fails with a localized error naming the business key.
                    throw new WFException(WFErrorCode.billExceptionError(),
                            String.format(ResManager.loadKDString("数据错误，没有businesskey为%s的执行实例", "BillBackOrProcessTerminateCmd_1", "bos-wf-engine"),
                                    billExecution.getBusinessKey()));
                }
                // Multi-instance roots are inactive yet still own children, so they are ended too.
                // The flag tells endCurrentTask that the error sits at the source bill's
                // conversion node, in which case the task and jobs are kept.
                if (e.isActive() || e.isMultiInstanceRoot()) {
                    this.endCurrentTask(commandContext, procinstId, e, sourceBillConvertNodeId.equals(e.getCurrentActivityId()));
                }
                String currentNodeId = e.getCurrentActivityId();
                //tarConversions.isEmpty()是结果
                if (tarConversions.isEmpty() && billException && !currentNodeId.equals(e.getVariableLocal("billExceptionDelayHandle"))
                            && "delete".equals(operation)) {//异常流程和发送操作，发送操作在重复提交时可能流经单据节点生成流程实例
                        // Deletes both the executing child and the bill execution itself; this
                        // only happens when the operation is "delete", the scene is an exception,
                        // and nothing was converted from this bill.
                        deleteExecution = true;
                        executionMgr.delete(e);
                        executionMgr.delete(billExecution);
                        logger.info(String.format("删除执行实例billExec:[%s],exec[%s]", billExecution.getId(), e.getId()));
                } else {
                    // Unmarked executions become inactive rather than deleted, keeping the record
                    // for later conversions or recovery.
                    if (!currentNodeId.equals(e.getVariableLocal("billExceptionDelayHandle"))) {
                        e.setActive(false);
                        logger.info(String.format("操作为[%s]或后续存在转换记录，执行实例billExec:[%s],exec[%s]置为非活动", operation,
                                billExecution.getId(), e.getId()));
                    }
                }
            }
        }
        // Conversion records are removed only after an execution deletion, so records remain for
        // executions that were merely deactivated.
        if (deleteExecution) {
            for (ExeConversionEntity ec : conversions) {
                exeConversionMgr.delete(ec);
                logger.info(String.format("删除转换记录原单%s-%s,目标单%s-%s",
                        ec.getSrcBusinesskey(), ec.getSrcEntityNumber(), ec.getTagBusinesskey(), ec.getTagEntityNumber()));
            }
        }
    }

    /**
     * Ends the work at one execution's current node and writes the end of its historic activity. A
     * call activity or user task first has its sub process abandoned or its sub-executions
     * deleted. When errorAtCovertNode is true the task, jobs, timer jobs and event subscriptions
     * are kept.
     */
    private void endCurrentTask(CommandContext commandContext, Long procinstId, ExecutionEntity executeExecution, boolean errorAtCovertNode) {
        ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
        FlowElement currentNode = executeExecution.getCurrentFlowElement();//当前节点
        String currentNodeId = currentNode.getId();
        Long currentExeId = executeExecution.getId();
        logger.info(String.format("结束当前节点%s，executeExecution=%s", currentNodeId, currentExeId));
        if (currentNode instanceof CallActivity) {
            // For "unsubmit" the call activity's children are deleted outright and the root flag
            // cleared, instead of abandoning a running sub process.
            if ("unsubmit".equals(operation)) {
                executeExecution.setMultiInstanceRoot(false);
                List<ExecutionEntity> mcExecutions = executionMgr.findChildExecutionsByParentExecutionId(executeExecution.getId());
                if (null != mcExecutions) {
                    for (ExecutionEntity e : mcExecutions) {
                        logger.info(String.format("delete callactivity subExecutuion %s", e.getId()));
                        executionMgr.delete(e);
                    }
                }
            } else {
                List<ExecutionEntity> multiProcessExes = executionMgr.findChildExecutionsByParentExecutionId(currentExeId);
                Long subParentExecutionId = null;
                // Picks the multi-instance child whose business key equals the bill's; that child
                // is the super execution of this bill's sub process.
                if (!multiProcessExes.isEmpty()) {
                    for (ExecutionEntity e : multiProcessExes) {
                        if (e.getBusinessKey().equals(billExecution.getBusinessKey())) {
                            subParentExecutionId = e.getId();
                            break;
                        }
                    }
                } else {
                    logger.info(String.format("找不到节点%s执行实例%s的子流程多实例", currentNode.getId(), currentExeId));
                }
                ExecutionEntity subProcessInst = null;
                // The assignment inside the condition runs only when a matching child was found. A
                // missing child or a missing sub process both raise the same localized error.
                if (subParentExecutionId == null || (subProcessInst = executionMgr.findSubProcessInstanceBySuperExecutionId(subParentExecutionId)) == null) {
                    throw new WFException(WFErrorCode.billExceptionError(),
                            String.format(ResManager.loadKDString("找不到节点%1$s执行实例%2$s的子流程多实例", "BillBackOrProcessTerminateCmd_2", "bos-wf-engine"),
                                    currentNode.getId(), currentExeId));
                }
                logger.info(String.format("终止子流程%s", subProcessInst.getProcessInstanceId()));
                new AbandonProcessCmd(subProcessInst.getProcessInstanceId(), cause, "billExcepAbort").execute(commandContext);
                // The marker stops endCurrentBillExecution from deleting or deactivating this
                // execution, and the scene is stored beside it.
                executeExecution.setVariableLocal("billExceptionDelayHandle", currentNodeId);//标记下吧
                executeExecution.setVariableLocal("exceptionScense", scene);//标记下吧
            }
        } else if (BpmnModelUtil.instanceofUserTask(currentNode.getType())) {
            // A user task may also have started a sub process for the bill; it is abandoned unless
            // the operation is "unsubmit".
            ExecutionEntity subProcessExe = executionMgr.findSubProcessInstanceBySuperExecutionId(currentExeId);
            if (subProcessExe != null && !"unsubmit".equals(operation)) {//终止单据子流程
                logger.info(String.format("终止单据子流程%s", subProcessExe.getProcessInstanceId()));
                new AbandonProcessCmd(subProcessExe.getProcessInstanceId(), cause, "billExcepAbort").execute(commandContext);
                executeExecution.setVariableLocal("billExceptionDelayHandle", currentNodeId);//标记下吧
                executeExecution.setVariableLocal("exceptionScense", scene);//标记下吧
            }
            Long taskId = executeExecution.getCurrentTaskId();
            // The task and its to-do are kept when the error is at the source conversion node or
            // no current task id is set.
            if (!errorAtCovertNode && WfUtils.isNotEmpty(taskId)) {
                logger.info(String.format("删除任务%s和代办", taskId));
                commandContext.getTaskHelper().deleteTask(taskId, "billExcepAbort", false);
                BizFlowUtil.deleteToDoMsg(commandContext, taskId);//结束代办
            } else {
                logger.info(String.format("这种情况一定要记录!exec:[%s]", executeExecution.getId()));
            }
        }
        // The end record is made before the deletes because its execution and activity ids build
        // the job filters below.
        HistoricActivityInstanceEntity currentActInst = BizFlowUtil.makeEndActInst(commandContext, executeExecution);
        // Dead-letter jobs of the execution are deleted in every case, including at the conversion
        // node.
        commandContext.getDeadLetterJobEntityManager().deleteByFilters(new QFilter[]{new QFilter("executionId", "=", currentExeId)});
        if (!errorAtCovertNode) {
            logger.info("删除job，timerjob，事件订阅，异常信息表");
            QFilter exeQf = new QFilter("executionId", "=", currentActInst.getExecutionId());
            QFilter actQf = new QFilter("elementId", "=", currentActInst.getActivityId());
            // Jobs and timer jobs must match both the execution and the element, so jobs of the
            // same execution on other nodes stay.
            commandContext.getJobEntityManager().deleteByFilters(new QFilter[]{exeQf, actQf});
            commandContext.getTimerJobEntityManager().deleteByFilters(new QFilter[]{exeQf, actQf});
            commandContext.getEventSubscriptionEntityManager().deleteByFilters(new QFilter[]{
                    new QFilter("processInstanceId", "=", procinstId).and("executionId", "=", currentExeId).and("activityId", "=", currentNodeId)});
        }
    }

    /**
     * Writes the terminate operation log first, then fires the process definition's execution
     * listeners for the given event type on the bill execution.
     */
    protected void executeBillExecutionTerminateListeners(CommandContext commandContext, String eventType) {
        saveOperationLog(commandContext);
        Process process = ProcessDefinitionUtil.getProcess(billExecution.
                getProcessDefinitionId(), billExecution.getProcessInstanceId());
        commandContext.getProcessEngineConfiguration().
                getListenerNotificationHelper().executeExecutionListeners(process, billExecution, eventType);
    }

    /**
     * Records a "terminal_f" log entry with the engine clock's current time, the bill's current
     * task and instance, the requesting user and the cause as opinion.
     */
    private void saveOperationLog(CommandContext commandContext) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setCreateDate(date);
        operationLog.setTaskId(billExecution.getCurrentTaskId());
        operationLog.setProcInstId(billExecution.getProcessInstanceId());
        operationLog.setType("terminal_f");
        Long userId = RequestContext.get().getCurrUserId();
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        operationLog.setNOpinion(cause);
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }

    /**
     * 类似节点回溯流经单据节点恢复单据代办，但校验进行了过滤
     */
    private void recoverSourceTask(CommandContext commandContext, Long procinstId, ExecutionEntityManager executionMgr, Set<Long> srcExecutionIds) {
        HistoricActivityInstanceEntityManager actinstMgr = commandContext.getHistoricActivityInstanceEntityManager();
        TaskEntityManager taskMgr = commandContext.getTaskEntityManager();
        List<ExecutionEntity> executions = executionMgr.findChildExecutionsByProcessInstanceId(procinstId);
        Process process = ProcessDefinitionUtil.getProcessByProcInstId(procinstId);
        for (ExecutionEntity e : executions) {
            // Only children of the source executions named in the conversion records are
            // considered.
            if (srcExecutionIds.contains(e.getParentId())) {
                String cActivityId = e.getActivityId();
                logger.info(String.format("exec[%s],activityid:[%s]", e.getId(), cActivityId));
                FlowElement elem = process.getFlowElement(cActivityId);
                BillTask bt;
                if (elem instanceof BillTask) {
                    bt = (BillTask) elem;
                    /**
                     * 四表一单
                     * 单据例外时，未提交的修改目标单不生成任务
                     */
                    if (!bt.getEntityNumber().equalsIgnoreCase(this.entityNumber)) {
                        logger.info(String.format("exec[%s],activityid:[%s] is billtask,but targetentity[%s] is not equals [%s]",
                                e.getId(), cActivityId, bt.getEntityNumber(), this.entityNumber));
                        continue;
                    }
                    // The parent is updated as well as the execution itself, so both rows reflect
                    // the reactivation.
                    if (!e.isActive()) {//激活单据
                        e.setActive(true);
                        executionMgr.update(e);
                        executionMgr.update(e.getParent());
                        logger.info(String.format("激活单据时%s,执行实例%s", e.getId(), e.getParentId()));

                        HistoricActivityInstanceEntity hiActInst = actinstMgr.findById(e.getCurrentActInstId());
                        // If the current historic record is a sequence flow, the node's own record
                        // already ended. A new historic activity is created, the execution and its
                        // parent point at it, and the flow's target is set to the new id.
                        if (BpmnModelUtil.instanceofSequenceFlow(hiActInst.getActivityType())) {//流转连线，之前创建连线结束了
                            //使用历史activity支持前向回溯（impact），否则当前执行实例就要拿到历史节点名称
                            HistoricActivityInstanceEntity newActInst = commandContext.getHistoryManager().createHistoricActivityInstanceEntity(e);
                            Long newId = newActInst.getId();
                            e.setCurrentActInstId(newId);
                            e.getParent().setCurrentActInstId(newId);
                            hiActInst.setTargetElementId(newId);
                            actinstMgr.update(hiActInst);
                        } else {
                            //恢复活动实例，到节点
                            hiActInst.setEndTime(null);//endTime真的结束了的，在手工发送时，发现没有例外，例外单据在终止整个流程时要删除这些历史表
                            // Zero durations and a null end time make the historic activity look
                            // open again.
                            hiActInst.setDurationInMillis(0L);
                            hiActInst.setRealDurationInMillis(0L);
                            hiActInst.setTargetElementId(null);//代办要是取到这个字段有问题
                            actinstMgr.update(hiActInst);
                            logger.info(String.format("恢复活动实例%s=%s", hiActInst.getId(), hiActInst.getActivityId()));
                        }
                    }
                    Long taskId = e.getCurrentTaskId();//恢复源单据当前任务
                    if (WfUtils.isNotEmpty(taskId)) {
                        // A cheap check before locking: the task is restored only if it no longer
                        // exists in the task table and no other command has put a cache entry for
                        // it.
                        boolean noConverteTask = taskMgr.findById(taskId) == null && WfUtils.isEmpty(WfCacheHelper.getBillExceptionCreateTaskCache(String.valueOf(taskId)));
                        if (noConverteTask) {
                            // The lock key is shared with createConvertTask, which uses the
                            // business key instead of the task id. The lock is released when the
                            // try block exits, whether or not it was acquired.
                            try (DLock lock = DLock.create(String.format("wf/billExceptionCreateTask/%s", taskId),
                                    ResManager.loadKDString("创建补偿任务", "WfJobHandler_1", "bos-wf-engine")).fastMode()) {
                                // Waits up to 60,000 ms, then rechecks under the lock, because
                                // another command may have restored the task between the first
                                // check and the lock.
                                if (lock.tryLock(60 * 1000)) {
                                    noConverteTask = taskMgr.findById(taskId) == null && WfUtils.isEmpty(WfCacheHelper.getBillExceptionCreateTaskCache(String.valueOf(taskId)));
                                    if (noConverteTask) {
                                        // The cache entry outlives the lock and is removed only
                                        // when the command context closes, so other commands still
                                        // see the task as taken until then.
                                        WfCacheHelper.putBillExceptionCreateTaskCache(String.valueOf(taskId), String.valueOf(taskId));
                                        logger.info(String.format("恢复任务%s", taskId));
                                        HistoricTaskInstanceEntity historicTask = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
                                        historicTask.setEndTime(null);
                                        historicTask.setDurationInMillis(0L);
                                        historicTask.setRealDurationInMillis(0L);
                                        historicTask.setHandleState("unConverted");
                                        // Restores the task from its history with the handle state
                                        // "unConverted", then clears the assignee.
                                        TaskEntity task = taskMgr.recoverTask(historicTask);
                                        taskMgr.changeTaskAssignee(task, null, null);
                                        //目标单未提交，源单据回撤代办未删除，此处进行容错
                                        if (bt.isAllowSendTodo()) {
                                            // If the BillTask allows to-dos, the to-do is deleted
                                            // and created again for the restored task id.
                                            commandContext.getMessageService().deleteDealToDoAndCreateToDo(task.getId());//重新推送代办，不然会有问题
                                        }
                                    }
                                }
                            } finally {
                                // Registered in every case, so the cache entry for this task id is
                                // removed whether the command context closes normally or with a
                                // failure.
                                commandContext.addCloseListener(new DefaultCommandContextCloseListener("recoverBillExceptionTask") {
                                    @Override
                                    public void closed(CommandContext commandContext) {
                                        super.closed(commandContext);
                                        WfCacheHelper.removeBillExceptionCreateTaskCache(String.valueOf(taskId));
                                    }

                                    @Override
                                    public void closeFailure(CommandContext commandContext) {
                                        super.closeFailure(commandContext);
                                        WfCacheHelper.removeBillExceptionCreateTaskCache(String.valueOf(taskId));
                                    }
                                });
                            }
                        } else {
                            logger.info(String.format("task %s is recovered by others", taskId));
                        }
                    } else {
                        createConvertTask(commandContext, e, bt);
                    }
                } else {
                    logger.info(String.format("exec[%s],activityid:[%s] is not billtask", e.getId(), cActivityId));
                }
            }
        }
    }

    /**
     * 考虑到单据终止和例外都必须创建目标单任务
     */
    private void createConvertTask(CommandContext commandContext, ExecutionEntity e, BillTask bt) {
        // Stays 0 unless a task id is generated under the lock; only then is it logged and used.
        Long taskId = 0L;
        ParticipantCalculator participantCalculator = Context.getProcessEngineConfiguration().getParticipantCalculator();
        HistoricActivityInstanceEntityManager actinstMgr = commandContext.getHistoricActivityInstanceEntityManager();
        TaskEntityManager taskMgr = commandContext.getTaskEntityManager();
        String businesskey = e.getBusinessKey();
        String activityId = bt.getId();
        // A task for this business key and node already in the table, or a cache entry for the
        // key, means another command has handled it.
        boolean noConverteTask = taskMgr.findTaskIdByBusinessKeyAndNodeId(businesskey, activityId).isEmpty() &&
                WfUtils.isEmpty(WfCacheHelper.getBillExceptionCreateTaskCache(businesskey));
        if (noConverteTask) {
            try (DLock lock = DLock.create(String.format("wf/billExceptionCreateTask/%s", businesskey),
                    ResManager.loadKDString("创建补偿任务", "WfJobHandler_1", "bos-wf-engine")).fastMode()) {
                // Waits up to 60,000 ms for the lock, then repeats both checks, since the first
                // check ran without it.
                if (lock.tryLock(60 * 1000)) {
                    if (taskMgr.findTaskIdByBusinessKeyAndNodeId(businesskey, activityId).isEmpty() &&
                            WfUtils.isEmpty(WfCacheHelper.getBillExceptionCreateTaskCache(businesskey))) {
                        taskId = ORM.create().genLongId("wf_task");
                        // The cache is filled before the task is built, so concurrent callers are
                        // blocked even before the insert commits.
                        WfCacheHelper.putBillExceptionCreateTaskCache(businesskey, String.valueOf(taskId));
                        TaskEntity task = TaskBehaviorUtil.buildTaskEntity(e, bt);
                        task.setId(taskId);
                        commandContext.getTaskEntityManager().changeTaskExecutionType(task, "manualpush");
                        String cbk = e.getBusinessKey();
                        // Participants are computed for the node, the business key and this
                        // execution; an empty list means no task is inserted.
                        List<Long> userIds = participantCalculator.getUserIds(e.getProcessInstanceId(), activityId, cbk, e, true);
                        task.setSubject(TaskBehaviorUtil.getTaskSubject(bt, task, cbk, e.getEntityNumber()));
                        task.setHandleState("unConverted");
                        task.setBizTraceNo(e.getBizTraceNo());
                        if (!userIds.isEmpty()) {
                            // The execution's current task is set before the insert, and its
                            // current task id after it.
                            e.setCurrentTask(task);
                            taskMgr.insert(task, e);//保存之前设置用户代码编码为空
                            e.setCurrentTaskId(taskId);//设置成当前的taskId
                            for (Long userId : userIds) {
                                task.addUserIdentityLink(userId, "participant");
                            }
                            if (bt.isAllowSendTodo()) {//代办的消息和附言通过ToDoInfo携带。理论带上附言，但用户丝毫无感。
                                commandContext.getMessageService().createToDo(taskId);
                            }
                            //更新活动实例验证IM什么的
                            HistoricActivityInstanceEntity hiActInst = actinstMgr.findById(e.getCurrentActInstId());
                            // Links the current historic activity to the new task id, which is
                            // read from the execution set above.
                            hiActInst.setTaskId(e.getCurrentTaskId());
                            actinstMgr.update(hiActInst);
                            // afterCreate task listeners fire only after the task, its
                            // participants and the to-do exist.
                            commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeAfterTaskListeners(task, "afterCreate");
                        }
                        logger.info(String.format("生成节点%s的任务%s，参与人%s", task.getTaskDefinitionKey(), task.getId(), WfUtils.listToString(userIds, ",")));
                    } else {
                        logger.info(String.format("节点%s单据%s已经被其他例外生成了任务", activityId, businesskey));
                    }
                } else {
                    logger.info(String.format("单据实例%s,目标单 %s 例外生成节点%s,原单%s任务时未获取到锁",
                            billExecution.getId(), billExecution.getBusinessKey(), activityId, businesskey));
                }
            } finally {
                // Registered whether or not the lock was acquired, so the business-key cache entry
                // is removed on normal or failed close of the command context.
                commandContext.addCloseListener(new DefaultCommandContextCloseListener("createBillExceptionTask") {
                    @Override
                    public void closed(CommandContext commandContext) {
                        super.closed(commandContext);
                        WfCacheHelper.removeBillExceptionCreateTaskCache(businesskey);
                    }

                    @Override
                    public void closeFailure(CommandContext commandContext) {
                        super.closeFailure(commandContext);
                        WfCacheHelper.removeBillExceptionCreateTaskCache(businesskey);
                    }
                });
            }
        }
    }
}
