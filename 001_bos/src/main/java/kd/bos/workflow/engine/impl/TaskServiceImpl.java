/*
 * Serves the engine's task operations: withdrawing, transferring, circulating, coordinating,
 * reminding, completing and rejecting tasks, plus reads of tasks, comments, approval records,
 * feedback and task-center lists. Almost every method builds a command object or a lambda and runs
 * it through commandExecutor, which ServiceImpl supplies and which gives the code a CommandContext
 * with the entity managers. Some methods combine others: getNameFormatByTaskIdAndUserId reads
 * links through getIdentityLinkEntitiesByTaskIdUserIdType, buildConvertOpParameter calls
 * getTargetEntityInfoByTaskId once per task, and completeUserTaskById goes through complete. Batch
 * methods split two ways: batchWithdrawProcess and getApproversMapByBusinessKeys loop inside one
 * command, while batchCompleteCompositeTasks and updateHicommentsData run one command per task or
 * per batch. The class keeps no state beyond the inherited executor.
 */
package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import java.util.Date;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.cmd.task.SkipTaskAndContinueCmd;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.impl.cmd.execution.RemoveJointAuditParticipantsCmd;
import kd.bos.workflow.engine.impl.cmd.task.FindTaskByIdAndTypeCmd;
import kd.bos.workflow.engine.impl.cmd.task.ApprovalRecordCmd;
import kd.bos.workflow.engine.impl.cmd.task.SetDynParticipantVariCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCirculateForBatchCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCirculationCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateReplyCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateRequestCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateRequestWithdrawCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateWithdrawCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskRejectToInnerNodeCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskRemindersCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskRemindersForBatchCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskTransferCmd;
import kd.bos.workflow.engine.impl.cmd.task.UpdateBillAndCompleteCmd;
import kd.bos.workflow.engine.impl.cmd.task.UpdateBillAndCompleteForBatchCmd;
import kd.bos.workflow.engine.impl.cmd.task.UpdateTrdCommentCmd;
import kd.bos.workflow.engine.impl.cmd.task.UpdateTrdRelatedProcComment;
import kd.bos.workflow.engine.impl.cmd.task.WithdrawTransferTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantGetEntityNumbersCmd;
import kd.bos.workflow.engine.impl.cmd.task.updateTaskInfoAndParticipantCmd;
import kd.bos.workflow.engine.impl.cmd.task.upgrade.UpgradeWithdrawTaskCmd;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.ThirdCommentInfo;
import java.util.List;
import java.util.Map;
import kd.bos.workflow.engine.impl.cmd.task.CompleteTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetDynProcessContentCmd;
import kd.bos.workflow.engine.impl.cmd.task.SetUpTaskHandleContextCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.IDynamicResourceItem;
import kd.bos.workflow.engine.impl.cmd.task.JudgeForkTaskCanRejectCmd;
import kd.bos.workflow.engine.impl.cmd.task.RevoteCompositeTaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetSensitiveFieldInfoCmd;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import kd.bos.workflow.engine.impl.cmd.task.RepairTaskBusinessFieldCmd;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.cmd.execution.AddJointAuditParticipantsCmd;
import kd.bos.workflow.engine.impl.cmd.precomputation.GetPrecomputatorWithHistoryCmd;
import kd.bos.workflow.engine.impl.cmd.precomputation.impl.DefaultPrecomputatorCmd;
import kd.bos.workflow.engine.impl.cmd.startup.GetWfAssignPersonsCmd;
import kd.bos.workflow.engine.impl.cmd.task.AdminTransferTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.ApprovalRecordSupportAllCmd;
import kd.bos.workflow.engine.impl.cmd.task.CanWithdrawTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetCommentForPrintByTypeCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetCommentForPrintCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetNextUseableUserTaskNodeCmd;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.AllApprovalRecordCmd;
import kd.bos.workflow.engine.impl.cmd.task.SetUpAgentTaskHandleContextCmd;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.cmd.task.TaskAddSignClearByAdminCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskAddSignCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskGetRejectInnerNodesCmd;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantGetCountCmd;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.task.TaskQuery;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCenterDataCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetToHandleTasksDataCmd;
import java.util.LinkedHashMap;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantGetApplyedTasksCmd;
import java.util.Collections;
import kd.bos.workflow.engine.impl.cmd.task.CompleteTaskWithCheckCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetLastNodesCommentsCmd;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cmd.task.GetApprovalDecisionOptionsCmd;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.cmd.model.FindBillSubjectByEntityNumberCmd;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.context.RequestContext;
import kd.bos.workflow.engine.impl.cmd.task.AddTrdCommentCmd;
import kd.bos.workflow.engine.impl.cmd.task.ApplyTaskRuleToExistTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetAuditAllowModifiedFieldsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetMCNavigationDataCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTasksByIdsBatchCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCenterDataCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd;
import kd.bos.workflow.engine.impl.cmd.task.BatchComplateCustomTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.AllTasksAllowCirculateCmd;
import kd.bos.workflow.engine.impl.cmd.task.AllTasksAllowTransferCmd;
import kd.bos.workflow.engine.impl.cmd.task.TasksTransferCmd;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.cmd.startup.EnterSensitiveFieldChangeCmd;
import kd.bos.workflow.engine.impl.variable.ValueFields;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.calculator.BillSubjectCalculatorUtil;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.exception.WFEngineException;
import java.util.Set;
import kd.bos.workflow.engine.impl.cmd.task.GetTCBillInfoCmd;
import kd.bos.workflow.engine.impl.cmd.task.WithdrawTransferCoordinateTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.CloseTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCenterSubListCmd;

/**
 * Each TaskService method is a thin entry point: arguments go into a command unchanged unless a
 * method builds filters, maps or defaults itself.
 */
public class TaskServiceImpl extends ServiceImpl implements TaskService {
    /**
     * The configuration goes up to ServiceImpl; the commandExecutor that every method here uses
     * comes from there.
     */
    public TaskServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public TaskEntity getTask(Long taskId) {
        // The lambda runs as a command, so the lookup uses the TaskEntityManager of that command's
        // context, which reads the running-task table.
        return commandExecutor.execute(commandContext -> commandContext.getTaskEntityManager().findById(taskId));
    }

    @Override
    public HistoricTaskInstanceEntity getHistoricTask(Long taskId) {
        // Reads the history table rather than the running tasks, so a task that has already ended
        // can still be found here.
        return commandExecutor.execute(
                commandContext -> commandContext.getHistoricTaskInstanceEntityManager().findById(taskId));
    }

    @Override
    public void skipTaskAndContinue(ExecutionEntity execution, Long curUserId, Map<String, Object> variables, boolean isSuspendProcess) {
        // The execution, acting user, variables and the suspend flag all pass to the command as
        // given.
        commandExecutor.execute(new SkipTaskAndContinueCmd(execution, curUserId, variables, isSuspendProcess));
    }

    @Override
    public void withdrawProcess(String businessKey, String operationName) {
        // Withdraws by bill key, not by task. batchWithdrawProcess runs this same command once per
        // key, but all of them inside one shared command.
        commandExecutor.execute(new UpgradeWithdrawTaskCmd(businessKey, operationName));
    }

    @Override
    public void withdrawTask(Long taskId, Long executionId) {
        // The command takes the execution id first and the task id second, the reverse of this
        // method's parameter order.
        commandExecutor.execute(new UpgradeWithdrawTaskCmd(executionId, taskId));
    }

    @Override
    public void withdrawTask(Long taskId, Long executionId, Long userId) {
        // As the two-argument form, with the acting user handed to the command as well.
        commandExecutor.execute(new UpgradeWithdrawTaskCmd(executionId, taskId, userId));
    }

    @Override
    public Map<String, Object> withdrawTansferTask(Long taskId, Long ownerId) {
        // The map the command returns is passed back unchanged to the caller.
        return commandExecutor.execute(new WithdrawTransferTaskCmd(taskId, ownerId));
    }

    @Override
    public void updateTaskInfoAndParticipant(TaskInfo taskinfo, List<Long> userIds) {
        commandExecutor.execute(new updateTaskInfoAndParticipantCmd(taskinfo, userIds));
    }

    @Override
    public void updateTrdRelatedProcComment(String relationValue, Comment comment) {
        commandExecutor.execute(new UpdateTrdRelatedProcComment(relationValue, comment));
    }

    @Override
    public void updateTrdComment(ThirdCommentInfo thirdCommentInfo) {
        commandExecutor.execute(new UpdateTrdCommentCmd(thirdCommentInfo));
    }

    @Override
    public List<IApprovalRecordGroup> queryApprovalRecordForApi(Long processInstanceId, String businessKey) {
        // Builds the API scene of the approval record with no current task id (null); the plain
        // overload below uses the command's two-argument constructor.
        return commandExecutor.execute(
                new ApprovalRecordCmd(processInstanceId, businessKey, null, ApprovalRecordCmd.SCENE_API));
    }

    @Override
    public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businessKey) {
        // Two-argument constructor. The three- and four-argument overloads further down also pass
        // a current task id and a new-record flag.
        return commandExecutor.execute(new ApprovalRecordCmd(processInstanceId, businessKey));
    }

    @Override
    public void taskTransfer(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe,
            Long ownerId, boolean checkOwner) {
        // Without dynamic info the command gets null as its last argument. The seven-argument
        // overload below passes a caller's map in that place.
        commandExecutor.execute(new TaskTransferCmd(taskId, transfererId, transferOpinion, transferSubscribe, ownerId,
                checkOwner, null));
    }

    @Override
    public void taskTransfer(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe,
            Long ownerId, boolean checkOwner, Map<String, Object> dynInfo) {
        commandExecutor.execute(new TaskTransferCmd(taskId, transfererId, transferOpinion, transferSubscribe, ownerId,
                checkOwner, dynInfo));
    }

    @Override
    public Map<String, Object> taskCirculation(Long taskId, List<Long> userIds, ILocaleString circulationMsg,
            Long senderUserId) {
        // One task circulated to many users. taskCirculateForBatch takes several task ids and
        // returns a BatchOperateResult instead of a map.
        return commandExecutor.execute(new TaskCirculationCmd(taskId, userIds, circulationMsg, senderUserId));
    }

    @Override
    public BatchOperateResult taskCirculateForBatch(List<Long> taskIds, List<Long> circulationUserIds,
            Long senderUserId, ILocaleString circulationMsg) {
        // The batch command takes the sender before the message, the reverse of taskCirculation's
        // order.
        return commandExecutor.execute(
                new TaskCirculateForBatchCmd(taskIds, circulationUserIds, senderUserId, circulationMsg));
    }

    @Override
    public String taskCoordinateRequest(Long taskId, boolean isTaskCoordinate, List<Long> userIds,
            ILocaleString coordinateMsg, Long ownerId, Boolean isPublic) {
        // isTaskCoordinate and isPublic go to the command as given; the string it returns is this
        // method's result.
        return commandExecutor.execute(
                new TaskCoordinateRequestCmd(taskId, isTaskCoordinate, userIds, coordinateMsg, ownerId, isPublic));
    }

    @Override
    public String taskCoordinateRequest(Long taskId, boolean isTaskCoordinate, List<Long> userIds,
            ILocaleString coordinateMsg, Long ownerId, Boolean isPublic, Map<String, Object> dynInfo) {
        // Same request with the caller's dynamic info map added as the last constructor argument.
        return commandExecutor.execute(new TaskCoordinateRequestCmd(taskId, isTaskCoordinate, userIds, coordinateMsg,
                ownerId, isPublic, dynInfo));
    }

    @Override
    public String taskCoordinateRequestWithdraw(Long taskId, List<Long> coordinaterIds) {
        // Takes back the request from the listed coordinators only.
        return commandExecutor.execute(new TaskCoordinateRequestWithdrawCmd(taskId, coordinaterIds));
    }

    @Override
    public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, Map<String, Object> variables) {
        // Reply without a user id; the four-argument overload below names the replying user
        // explicitly.
        commandExecutor.execute(new TaskCoordinateReplyCmd(taskId, taskCoordinateOpinion, variables));
    }

    @Override
    public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, Map<String, Object> variables,
            Long userId) {
        commandExecutor.execute(new TaskCoordinateReplyCmd(taskId, taskCoordinateOpinion, variables, userId));
    }

    @Override
    public String taskCoordinateWithdrawNewCmd(Long historicTaskId, Long userId) {
        // Works from a historic task id, whereas taskCoordinateWithdraw further down passes a
        // plain task id to another constructor of the same command.
        return commandExecutor.execute(new TaskCoordinateWithdrawCmd(historicTaskId, userId));
    }

    @Override
    public Map<String, Object> taskReminders(Long processInstanceId, ILocaleString reminderMsg, String type) {
        // Reminds on a process instance with the message and the reminder type;
        // taskAssigneeReminders adds the user.
        return commandExecutor.execute(new TaskRemindersCmd(processInstanceId, reminderMsg, type));
    }

    @Override
    public Map<String, Object> taskAssigneeReminders(Long processInstanceId, ILocaleString reminderMsg, String type,
            Long userId) {
        return commandExecutor.execute(new TaskRemindersCmd(processInstanceId, reminderMsg, type, userId));
    }

    @Override
    public BatchOperateResult taskReminders(Long[] processInstanceIds, ILocaleString reminderMsg) {
        // The array form builds a batch command with no type argument and returns a
        // BatchOperateResult.
        return commandExecutor.execute(new TaskRemindersForBatchCmd(processInstanceIds, reminderMsg));
    }

    @Override
    public void setDynParticipantVari(Long taskId, List<Map<String, String>> list) {
        // Each map in the list is one dynamic-participant entry; assignNextParticipant builds such
        // a list from a node-to-users map.
        commandExecutor.execute(new SetDynParticipantVariCmd(taskId, list));
    }

    /** The transfers of the task that the user gave or received, oldest first. */
    @Override
    public List<kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity> getUserTaskTransferLogs(
            Long taskId, Long userId) {
        // The owner/assignee pair is combined with or first and then joined with and, so the query
        // reads: this task, type "transfer", and the user on either side of the transfer.
        QFilter filter = new QFilter("taskid", "=", taskId).and(new QFilter("type", "=", "transfer"))
                .and(new QFilter("ownerid", "=", userId).or(new QFilter("assigneeid", "=", userId)));
        // Only the listed fields are selected, so other fields of the returned entities are not
        // filled; "createdate asc" gives the oldest transfer first.
        return commandExecutor.execute(commandContext -> commandContext.getTaskHandleLogEntityManager()
                .findByQueryFilters(new QFilter[] {filter}, "id,type,taskid,processinstanceid,activityid,activityname,"
                        + "ownerid,owner,ownerformat,assigneeid,assignee,assigneeformat,note,opinion,createdate",
                        "createdate asc"));
    }

    @Override
    public List<Map<String, Object>> processAssisantGetEntityNumbers(Long userId, String type) {
        return commandExecutor.execute(new ProcessAssistantGetEntityNumbersCmd(userId, type));
    }

    @Override
    public String updateBillAndComplete(Long taskId, Long userId, Map<String, Object> variables) {
        return commandExecutor.execute(new UpdateBillAndCompleteCmd(taskId, userId, variables));
    }

    @Override
    public String updateBillAndCompleteForBatch(String taskIds, ILocaleString opinion, Map<String, Object> variables) {
        // The batch takes the task ids as one string together with one opinion for all of them.
        return commandExecutor.execute(new UpdateBillAndCompleteForBatchCmd(taskIds, opinion, variables));
    }

    @Override
    public void removeJointAuditParticipants(String businessKey, String nodeId, List<Long> userIds) {
        commandExecutor.execute(new RemoveJointAuditParticipantsCmd(businessKey, nodeId, userIds));
    }

    @Override
    public void rejectToInnerNode(Long taskId, Long userId, String decOptionNumber, String auditMessage,
            List<String> innerNodeIds, boolean skipPath, Map<String, Object> variables) {
        // The decision number, message, target inner nodes and the skipPath flag all pass straight
        // to the reject command.
        commandExecutor.execute(new TaskRejectToInnerNodeCmd(taskId, userId, decOptionNumber, auditMessage,
                innerNodeIds, skipPath, variables));
    }

    @Override
    public void complete(Long taskId, Long userId, Map<String, Object> variables) {
        // Plain completion. completeUserTaskById and batchCompleteCompositeTasks both end in this
        // same CompleteTaskCmd.
        commandExecutor.execute(new CompleteTaskCmd(taskId, userId, variables));
    }

    @Override
    public List<IDynamicResourceItem> getDynProcessContent(Long taskId, String dynResourceType) {
        return commandExecutor.execute(new GetDynProcessContentCmd(taskId, dynResourceType));
    }

    @Override
    public boolean judgeForkTaskCanReject(Long processInstanceId, String nodeId) {
        // Answers whether the node of this process instance can be rejected; the boolean comes
        // from the command.
        return commandExecutor.execute(new JudgeForkTaskCanRejectCmd(processInstanceId, nodeId));
    }

    @Override
    public void revoteCompositeTaskId(List<Long> compositeTaskIds) {
        commandExecutor.execute(new RevoteCompositeTaskIdCmd(compositeTaskIds));
    }

    /**
     * The sensitive fields of the task's node that the approval changes; the category of the task
     * does not change the check.
     */
    @Override
    public SensitiveFieldInfo getSensitiveFieldInfo(String entityNumber, DynamicObject dataEntity, String operationKey,
            String category, Long taskId) {
        return commandExecutor.execute(new GetSensitiveFieldInfoCmd(entityNumber, dataEntity, operationKey, taskId));
    }

    @Override
    public void repairTaskBusinessField(String entityNumbers) {
        commandExecutor.execute(new RepairTaskBusinessFieldCmd(entityNumbers));
    }

    @Override
    public Map<String, String> adminTransferTasks(String taskIds, String transferIds, ILocaleString suggestion, boolean subscribe) {
        return commandExecutor.execute(new AdminTransferTaskCmd(taskIds, transferIds, suggestion, subscribe));
    }

    @Override
    public List<Map<String, Object>> getNextUserTaskNode(String businessKey) {
        return commandExecutor.execute(commandContext -> {
            // The open tasks of the bill are read inside the command, so the lookup and the node
            // computation share one context.
            List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTasksByBusinessKey(businessKey);
            // A bill with no open task has no next node, so an empty list is returned and no
            // command runs.
            if (tasks == null || tasks.isEmpty()) {
                return new ArrayList<>();
            }
            // Only the first open task is used. A bill with several parallel tasks gets the next
            // nodes of that one task only.
            TaskEntity task = tasks.get(0);
            Map<String, Object> variables = new HashMap<>();
            // an approval node is computed for its default decision, as getNextUseableUserAndScope hands a decision over
            FlowElement current = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(),
                    task.getTaskDefinitionKey());
            // A node that is not an AuditTask, or an AuditTask with no default decision, leaves
            // the variables empty.
            DecisionOption decision = current instanceof AuditTask ? WfUtils.getDefaultDecision((AuditTask) current) : null;
            if (decision != null) {
                variables.put("auditNumber", decision.getNumber());
                variables.put("auditType", decision.getAuditType());
            }
            // The command's execute is called directly with this context instead of going through
            // the executor, so it runs inside the current command.
            return new GetNextUseableUserTaskNodeCmd(businessKey, task, variables).execute(commandContext);
        });
    }

    @Override
    public List<Map<String, Object>> getNextUserTaskNode(UserTask userTask, TaskEntity task, Map<String, Object> variables) {
        // Caller gives the node, the task and the variables; no default decision is added here,
        // unlike the one-argument overload.
        return commandExecutor.execute(new GetNextUseableUserTaskNodeCmd(userTask, task, variables));
    }

    @Override
    public Map<String, List<String>> canWithdraw(DynamicObject[] objs) {
        return commandExecutor.execute(new CanWithdrawTaskCmd(objs));
    }

    @Override
    public List<Map<String, String>> getCommentForPrint(String businessKey) {
        return commandExecutor.execute(new GetCommentForPrintCmd(businessKey));
    }

    @Override
    public Collection<Map<String, String>> getPrintCommentWithParam(String businessKey, String type, Map<String, Object> printParam) {
        return commandExecutor.execute(new GetCommentForPrintByTypeCmd(businessKey, type, printParam));
    }

    @Override
    public Map<String, Object> getWfAssignPersons(String formId, String opKey, DynamicObject dataEntity, Map<String, Object> param) {
        return commandExecutor.execute(new GetWfAssignPersonsCmd(formId, opKey, dataEntity, param));
    }

    @Override
    public Map<String, Integer> getTaskCountForProcessAssistant(String userId) {
        return commandExecutor.execute(new ProcessAssistantGetCountCmd(userId));
    }

    @Override
    public String addSign(Long taskId, AddSignInfo addSignInfo) {
        // Add-sign on a task; addSignByAdmin uses the same command class, addressed by process
        // instance and activity instead.
        return commandExecutor.execute(new TaskAddSignCmd(taskId, addSignInfo));
    }

    @Override
    public String addSignByAdmin(Long procInstId, String activityId, AddSignInfo addSignInfo) {
        // The admin form needs no task: the process instance and activity id name the node to add
        // the sign on.
        return commandExecutor.execute(new TaskAddSignCmd(procInstId, activityId, addSignInfo));
    }

    @Override
    public String addSignClear(Long taskId, String type) {
        return commandExecutor.execute(commandContext -> {
            // The task is read only for its process instance and node; clearing itself runs
            // through DynProcessProcessorHelper inside the same command.
            TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            if (task == null) {
                // An unknown task id ends the command with a task-not-found error instead of
                // returning a value.
                throw ExceptionUtil.createWFMessageServiceException(null, null, WFErrorCode.taskNotFound());
            }
            // The string that clearDynProcess returns is this method's result.
            return DynProcessProcessorHelper.clearDynProcess(task.getProcessInstanceId(), task.getTaskDefinitionKey(), type);
        });
    }

    @Override
    public String addSignClearByAdmin(Long procInstId, String activityId) {
        // The admin form needs no task, only the process instance and activity id.
        return commandExecutor.execute(new TaskAddSignClearByAdminCmd(procInstId, activityId));
    }

    @Override
    public IPreComputorRecord getPreComputorRecord(Long procInstId) {
        return commandExecutor.execute(new DefaultPrecomputatorCmd(procInstId));
    }

    @Override
    public void addJointAuditParticipants(String businessKey, String nodeId, List<Long> userIds, Map<String, String> variables) {
        commandExecutor.execute(new AddJointAuditParticipantsCmd(businessKey, nodeId, userIds, variables));
    }

    @Override
    public List<Map<String, Object>> getProcessWindow(String businessKey) {
        // Two overloads of the same command: by bill key here, and by process definition with the
        // bill object below.
        return commandExecutor.execute(new GetPrecomputatorWithHistoryCmd(businessKey));
    }

    @Override
    public List<Map<String, Object>> getProcessWindow(Long procDefId, DynamicObject billObj) {
        return commandExecutor.execute(new GetPrecomputatorWithHistoryCmd(procDefId, billObj));
    }

    @Override
    public List<Map<String, Object>> getRejectInnerNodes(Long procInstId, String activityId) {
        return commandExecutor.execute(new TaskGetRejectInnerNodesCmd(procInstId, activityId));
    }

    @Override
    public List<IApprovalRecordGroup> getAllApprovalRecordInclCoordinate(String businessKey) {
        // true and null go to the command as its second and third arguments.
        return commandExecutor.execute(new ApprovalRecordSupportAllCmd(businessKey, true, null));
    }

    @Override
    public Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
        // A null result from the manager passes straight back to the caller.
        return commandExecutor.execute(
                commandContext -> commandContext.getTaskEntityManager().findTaskIdByBusinessKeyAndUserId(businessKey, userId));
    }

    @Override
    public List<TaskEntity> findTasksByFilter(QFilter[] filters) {
        // Filters are used as given, with no ordering or limit; the three-argument overload
        // further down adds both.
        return commandExecutor.execute(commandContext -> commandContext.getTaskEntityManager().findByQueryFilters(filters));
    }

    @Override
    public TaskQuery createTaskQuery() {
        // Nothing is run here: the query object keeps the executor and runs its own command when
        // it is executed.
        return new TaskQueryImpl(commandExecutor);
    }

    @Override
    public DynamicObjectCollection getCommentsByTaskId(Long taskId) {
        return commandExecutor.execute(commandContext -> {
            CommentEntityManager manager = commandContext.getCommentEntityManager();
            // Reads the rows straight through QueryServiceHelper with the comment entity's name
            // and select fields, ordered by "time", oldest first.
            return QueryServiceHelper.query(manager.getEntityName(), manager.getSelectFields(),
                    new QFilter[] {new QFilter("taskid", "=", taskId)}, "time");
        });
    }

    @Override
    public void addComment(Comment comment) {
        commandExecutor.execute(commandContext -> {
            // a comment on a task belongs to the task's process instance and node
            CommentEntity entity = (CommentEntity) comment;
            // A comment with no task id skips the lookup, and so keeps whatever process instance
            // and activity it already has.
            TaskEntity task = entity.getTaskId() == null ? null
                    : commandContext.getTaskEntityManager().findById(entity.getTaskId());
            // Only missing values are filled, so a process instance or activity set by the caller
            // is kept even when the task says otherwise.
            if (task != null && entity.getProcessInstanceId() == null) {
                entity.setProcessInstanceId(task.getProcessInstanceId());
            }
            if (task != null && entity.getActivityId() == null) {
                entity.setActivityId(task.getTaskDefinitionKey());
            }
            // The insert comes after the fill-in, so the stored row carries the task's process
            // instance and node id.
            commandContext.getCommentEntityManager().insert(entity);
            return null;
        });
    }

    @Override
    public void addCommentWithAttachment(Comment comment, Map<String, Object> variables) {
        commandExecutor.execute(commandContext -> {
            // The comment is inserted first and the attachment after it, both inside one command.
            commandContext.getCommentEntityManager().insert((CommentEntity) comment);
            // The task helper files the attachment with the comment and the caller's variables.
            commandContext.getTaskHelper().addHiAttachment(comment, variables);
            return null;
        });
    }

    @Override
    public List<Long> getApproverByBusinessKey(String businessKey) {
        // The single-key form shares findApprovers with the map form below.
        return commandExecutor.execute(commandContext -> findApprovers(commandContext, businessKey));
    }

    @Override
    public Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businessKeys) {
        return commandExecutor.execute(commandContext -> {
            // One command serves all keys; a key given twice is computed twice and the map keeps
            // one entry for it.
            Map<String, List<Long>> approvers = new HashMap<>(businessKeys.length);
            for (String businessKey : businessKeys) {
                approvers.put(businessKey, findApprovers(commandContext, businessKey));
            }
            return approvers;
        });
    }

    /**
     * The approvers of a bill are the participants of its open tasks, each user once.
     */
    private List<Long> findApprovers(CommandContext commandContext, String businessKey) {
        // A list, not a set, keeps the users in the order their tasks and links are read.
        List<Long> userIds = new ArrayList<>();
        for (TaskEntity task : commandContext.getTaskEntityManager().findTasksByBusinessKey(businessKey)) {
            // Only links of type "participant" count; other link types on the same task are
            // ignored.
            for (IdentityLinkEntity link : commandContext.getIdentityLinkEntityManager()
                    .findIdentityLinkByTaskIdAndType(task.getId(), "participant")) {
                // Links without a user id are skipped, and contains keeps a user who takes part in
                // two tasks to one entry; two tasks with users 5,7 and 7,9 give [5, 7, 9].
                if (link.getUserId() != null && !userIds.contains(link.getUserId())) {
                    userIds.add(link.getUserId());
                }
            }
        }
        return userIds;
    }

    @Override
    public Long findCurTaskByBusinessKeyAndNodeId(String businessKey, String nodeId, Long userId, boolean checkUser) {
        return commandExecutor.execute(commandContext -> {
            // Tasks come back in the manager's order; the first one that passes the check decides
            // the result.
            for (TaskEntity task : commandContext.getTaskEntityManager().findTaskIdByBusinessKeyAndNodeId(businessKey, nodeId)) {
                // With checkUser false the first task of the node is returned at once; with true a
                // task counts only if the user has a participant link on it.
                if (!checkUser || !commandContext.getIdentityLinkEntityManager()
                        .findIdentityLinkByTaskUserAndType(task.getId(), userId, "participant").isEmpty()) {
                    return task.getId();
                }
            }
            // No open task on the node, or none where the user takes part, gives null.
            return null;
        });
    }

    @Override
    public ILocaleString getProcessSubjectByBusinessKey(String businessKey) {
        return commandExecutor.execute(commandContext -> {
            // The latest historic process instance of the bill is used, whether it is still
            // running or has ended.
            HistoricProcessInstanceEntity procInst = (HistoricProcessInstanceEntity) commandContext
                    .getHistoricProcessInstanceEntityManager().findLatestHistoricProcessInstanceByBusinessKey(businessKey);
            // A bill that never started a process yields null instead of an error.
            return procInst == null ? null : procInst.getSubject();
        });
    }

    @Override
    public List<OperationLogEntity> getOperationLogs(Long processInstanceId, String type) {
        // The filter is built before the command. A null or empty type reads logs of every type,
        // and any other type is added as a further condition.
        QFilter filter = new QFilter("procinstid", "=", processInstanceId);
        if (type != null && !type.isEmpty()) {
            filter.and(new QFilter("type", "=", type));
        }
        // Both log methods share findOperationLogs, so the logs come back in the same order by
        // creation date.
        return commandExecutor.execute(commandContext -> findOperationLogs(commandContext, filter));
    }

    @Override
    public List<OperationLogEntity> getOperationLogByTaskId(Long taskId) {
        return commandExecutor.execute(commandContext -> findOperationLogs(commandContext, new QFilter("taskid", "=", taskId)));
    }

    private List<OperationLogEntity> findOperationLogs(CommandContext commandContext, QFilter filter) {
        OperationLogEntityManager manager = commandContext.getOperationLogEntityManager();
        // The entity's own select fields are read, sorted by "createdate", oldest first.
        return manager.findByQueryFilters(new QFilter[] {filter}, manager.getSelectFields(), "createdate");
    }

    @Override
    public Long getLatestHiTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
        // Only tasks the user was assignee of and that have an end time count, so a still-open
        // task of the user is never returned.
        QFilter[] filters = new QFilter[] {new QFilter("businessKey", "=", businessKey),
                new QFilter("assigneeId", "=", userId), new QFilter("endTime", "is not null", null)};
        return commandExecutor.execute(commandContext -> {
            List<HistoricTaskInstanceEntity> hiTasks = commandContext.getHistoricTaskInstanceEntityManager()
                    .findByQueryFilters(filters, "id,endTime", "endTime desc");
            // A null or empty result gives null; otherwise the id of the first row, the newest
            // finished task.
            return hiTasks == null || hiTasks.isEmpty() ? null : hiTasks.get(0).getId();
        });
    }

    @Override
    public DynamicObjectCollection getHistoryTasksDataForApi(int start, int limit, String uid, String filterSql, String showType,
            List<Object> params, String orderBy) {
        // The two null arguments leave those parameters of the manager unset; start and limit page
        // the rows.
        return commandExecutor.execute(commandContext -> commandContext.getHistoricTaskInstanceEntityManager()
                .getHandledTasksByAssigneeid(uid, null, null, start, limit, filterSql, showType, params, orderBy));
    }

    @Override
    public DynamicObjectCollection getApplyTasksDataForApi(int start, int limit, String uid, String filterSql, List<Object> params) {
        // Reads the process instances the user started, paged by start and limit, with the same
        // null placeholders.
        return commandExecutor.execute(commandContext -> commandContext.getHistoricProcessInstanceEntityManager()
                .getHiProinstanceByStartuserid(uid, null, null, start, limit, filterSql, params, null));
    }

    @Override
    public List<WFDecisionOption> getApprovalDecisionOptions(Long taskId) {
        // A null decision number asks the command for every decision option of the task.
        return commandExecutor.execute(new GetApprovalDecisionOptionsCmd(taskId, null));
    }

    @Override
    public List<WFRejectNodesModel> getRejectNode(Long taskId, String decisionOptionNumber) {
        // With a number, only the options matching it are expected; the first one's reject targets
        // are used.
        List<WFDecisionOption> options = commandExecutor.execute(new GetApprovalDecisionOptionsCmd(taskId, decisionOptionNumber));
        // No matching option gives an empty list rather than null.
        return options.isEmpty() ? new ArrayList<>() : options.get(0).getRejectOptions();
    }

    @Override
    public List<Long> getAutoCoorinateUsers(Long taskId) {
        return commandExecutor.execute(commandContext -> {
            // An unknown task gives an empty list and nothing is calculated.
            TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            if (task == null) {
                return new ArrayList<>();
            }
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
            // The node is read from the model of the task's definition and instance and cast to
            // UserTask, so the task's node must be one.
            UserTask userTask = (UserTask) bpmnModel.getFlowElement(task.getTaskDefinitionKey());
            // The auto coordinators are worked out for the task's own execution, task and node.
            return TaskBehaviorUtil.calcAutoCoordinatorIds(commandContext, task.getExecution(), task, userTask);
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> getPageVariables(Long taskId) {
        return commandExecutor.execute(commandContext -> {
            TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            // The page parameters live as the task-local variable "pageParameter"; an unknown task
            // or an unset variable both end in an empty map.
            Object pageParameter = task == null ? null : task.getVariableLocal("pageParameter");
            if (pageParameter == null) {
                return new HashMap<>();
            }
            // The stored value is turned into text and read as JSON into a map, e.g.
            // {"formId":"x"} becomes a map with key formId.
            return (Map<String, Object>) SerializationUtils.fromJsonString(pageParameter.toString(), Map.class);
        });
    }

    @Override
    public String completeWithCheck(Long taskId, Long userId, Map<String, Object> variables) {
        return commandExecutor.execute(new CompleteTaskWithCheckCmd(taskId, userId, variables));
    }

    @Override
    public List<Comment> getGetLastNodesCommentsByBusinesskey(String businessKey) {
        // The one key is wrapped in a one-element list for the batch command and its entry picked
        // out; a key absent from the result map gives null.
        return commandExecutor.execute(new GetLastNodesCommentsCmd(Collections.singletonList(businessKey))).get(businessKey);
    }

    @Override
    public Map<String, List<Comment>> getGetLastNodesCommentsByBusinesskeys(List<String> businessKeys) {
        return commandExecutor.execute(new GetLastNodesCommentsCmd(businessKeys));
    }

    @Override
    public List<Map<String, Object>> getApplyedTaskForProcessAssistant(Long userId, Integer start, Integer limit,
            String starterOrSubjectFilter, String timeFilter, String entityFilter, String beginDate, String endDate,
            String entityName) {
        // The rows come from the same command as getApplyedProcessAssistantCollection, which this
        // method wraps.
        DynamicObjectCollection rows = getApplyedProcessAssistantCollection(userId, start, limit, starterOrSubjectFilter,
                timeFilter, entityFilter, beginDate, endDate, entityName);
        // Each row becomes a plain map of eight named fields; other columns of the row are left
        // out.
        List<Map<String, Object>> applyedTasks = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> applyedTask = new HashMap<>();
            // Field names are read with this casing, so the command's result rows must carry these
            // names.
            for (String field : new String[] {"procInstId", "billId", "entityNumber", "billNo", "billName", "subject",
                    "createDate", "endTime"}) {
                applyedTask.put(field, row.get(field));
            }
            applyedTasks.add(applyedTask);
        }
        return applyedTasks;
    }

    @Override
    public DynamicObjectCollection getApplyedProcessAssistantCollection(Long userId, Integer start, Integer limit,
            String starterOrSubjectFilter, String timeFilter, String entityFilter, String beginDate, String endDate,
            String entityName) {
        return commandExecutor.execute(new ProcessAssistantGetApplyedTasksCmd(userId, start, limit, starterOrSubjectFilter,
                timeFilter, entityFilter, beginDate, endDate, entityName));
    }

    /**
     * The nodes whose comments a bill type can print: each business identify key found on its
     * comments once, with the name of its node.
     */
    @Override
    public Collection<Map<String, String>> getBizIdentifyKeyByEntityNumber(String entityNumber) {
        return commandExecutor.execute(commandContext -> {
            // Only comments of the bill type with a business identify key are read, in "time"
            // order.
            QFilter[] filters = new QFilter[] {new QFilter("entityNumber", "=", entityNumber),
                    new QFilter("bizidentifykey", "is not null", null)};
            // The LinkedHashMap keeps keys in the order they first appear and gives each key once.
            Map<String, Map<String, String>> keys = new LinkedHashMap<>();
            for (DynamicObject row : QueryServiceHelper.query(commandContext.getCommentEntityManager().getEntityName(),
                    "bizidentifykey,activityName", filters, "time")) {
                String bizIdentifyKey = row.getString("bizidentifykey");
                // Empty keys are skipped, and a key seen before keeps the node name of its first,
                // oldest comment.
                if (bizIdentifyKey.isEmpty() || keys.containsKey(bizIdentifyKey)) {
                    continue;
                }
                Map<String, String> key = new HashMap<>(2);
                key.put("bizIdentifyKey", bizIdentifyKey);
                key.put("activityName", row.getString("activityName"));
                keys.put(bizIdentifyKey, key);
            }
            // The map's values are returned directly, one small map per key with "bizIdentifyKey"
            // and "activityName".
            return keys.values();
        });
    }

    @Override
    public long getTaskCenterDataCount(String uid, String type, String entityNumber, String filterSql, List<Object> params) {
        // The count covers the same user, type, entity and filter as the task-center list; the
        // command returns it as a long.
        return commandExecutor.execute(new GetTaskCenterDataCountCmd(uid, type, entityNumber, filterSql, params));
    }

    @Override
    public DynamicObjectCollection getTasksDataForApi(int start, int limit, String uid, String filterSql, String terminalType,
            List<Object> params, String orderBy) {
        return commandExecutor.execute(new GetToHandleTasksDataCmd(start, limit, uid, filterSql, terminalType, params, orderBy));
    }

    /**
     * The newest open tasks of a user, at most topCount of them, each row as a map.
     */
    @Override
    public List<Map<String, Object>> getToHandleTasksMessage(Long userId, Integer topCount) {
        // Reads page one (start 0) with topCount rows: the user id as text, no filter SQL, no
        // terminal type, no params and no order.
        DynamicObjectCollection rows = commandExecutor.execute(new GetToHandleTasksDataCmd(0, topCount,
                String.valueOf(userId), null, null, Collections.emptyList(), null));
        // Each row is cut down to ten fields in a fresh map; a row lacking a field gets whatever
        // row.get returns for it.
        List<Map<String, Object>> tasks = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> task = new HashMap<>();
            for (String field : new String[] {"id", "businesskey", "entitynumber", "billno", "processinstanceid",
                    "createdate", "subject", "entityname", "name", "receivedate"}) {
                task.put(field, row.get(field));
            }
            tasks.add(task);
        }
        return tasks;
    }

    /**
     * Withdraws the running process of each bill in one command, so one refusal stops the batch.
     */
    @Override
    public void batchWithdrawProcess(String[] businessKeys, String operationName) {
        // All bills are withdrawn in one command, so they share one context and one run of the
        // executor.
        commandExecutor.execute(commandContext -> {
            for (String businessKey : businessKeys) {
                // Each command's execute is called directly with the shared context, in the order
                // of the array.
                new UpgradeWithdrawTaskCmd(businessKey, operationName).execute(commandContext);
            }
            return null;
        });
    }

    @Override
    public BillSubjectModelEntity findBillSubjectByEntityNumber(String entityNumber) {
        return commandExecutor.execute(new FindBillSubjectByEntityNumberCmd(entityNumber));
    }

    /** Completes each composite task with its own variables, each in its own command. */
    @Override
    public void batchCompleteCompositeTasks(Map<Long, Map<String, Object>> variables) {
        // The current request's user acts on every task in the batch.
        Long userId = RequestContext.get().getCurrUserId();
        // One command per task: when one fails the loop stops, and the tasks before it were
        // already completed in their own commands.
        for (Map.Entry<Long, Map<String, Object>> entry : variables.entrySet()) {
            // The map key is the task id and its value that task's own variables.
            commandExecutor.execute(new CompleteTaskCmd(entry.getKey(), userId, entry.getValue()));
        }
    }

    @Override
    public void addTrdComment(ThirdCommentInfo thirdCommentInfo) {
        commandExecutor.execute(new AddTrdCommentCmd(thirdCommentInfo));
    }

    @Override
    public void executeTaskRule(Long userId, Long ruleId, boolean async) {
        // Applies the rule with the given id to the user's existing tasks.
        commandExecutor.execute(new ApplyTaskRuleToExistTasksCmd(userId, ruleId));
    }

    /** A folder is a task-center rule of type folder: its tasks are filed the way a rule files them. */
    @Override
    public void executeFodler(Long userId, Long folderId, boolean async) {
        commandExecutor.execute(new ApplyTaskRuleToExistTasksCmd(userId, folderId));
    }

    @Override
    public Map<String, Object> enterSensitiveFieldCmd(String entityId, DynamicObject[] dataEntities,
            String operationKey, Map<String, Object> wfVar, String category, boolean fromApi) {
        // The six arguments go to the command as given; its map is the result.
        return commandExecutor.execute(
                new EnterSensitiveFieldChangeCmd(entityId, dataEntities, operationKey, wfVar, category, fromApi));
    }

    @Override
    public List<Map<String, String>> getAuditAllowModifiedFields(Long taskId, String type) {
        return commandExecutor.execute(new GetAuditAllowModifiedFieldsCmd(taskId, type));
    }

    /**
     * For each next node the approval under the audit number reaches: the ids of the users it would
     * go to ("users").
     */
    @Override
    public Map<String, Map<String, List<Long>>> getNextUseableUserAndScope(Long taskId, String auditNumber) {
        return commandExecutor.execute(commandContext -> {
            // A LinkedHashMap keeps the next nodes in the order the command returns them.
            Map<String, Map<String, List<Long>>> result = new LinkedHashMap<>();
            TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            // An unknown task gives an empty map without computing anything.
            if (task == null) {
                return result;
            }
            Map<String, Object> variables = new HashMap<>();
            // The audit number always goes in. The audit type is added only when the number
            // matches a decision of an approval node.
            variables.put("auditNumber", auditNumber);
            FlowElement current = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(),
                    task.getTaskDefinitionKey());
            // an approval node is computed for the decision's type, as the approval page hands it over
            DecisionOption decision = current instanceof AuditTask ? WfUtils.getDecisionOption((AuditTask) current, auditNumber) : null;
            if (decision != null) {
                variables.put("auditType", decision.getAuditType());
            }
            // Runs the next-node command directly inside this command's context, as
            // getNextUserTaskNode(businessKey) does.
            List<Map<String, Object>> nodes = new GetNextUseableUserTaskNodeCmd(task.getBusinessKey(), task, variables)
                    .execute(commandContext);
            for (Map<String, Object> node : nodes) {
                Object nextNode = node.get("nextNode");
                // Entries whose "nextNode" is not a FlowElement are dropped, so they never get a
                // key in the result.
                if (!(nextNode instanceof kd.bos.workflow.bpmn.model.FlowElement)) {
                    continue;
                }
                List<Long> userIds = new ArrayList<>();
                Object users = node.get("users");
                // "users" that is not a DynamicObjectCollection leaves the node with an empty user
                // list rather than skipping it.
                if (users instanceof DynamicObjectCollection) {
                    for (DynamicObject user : (DynamicObjectCollection) users) {
                        userIds.add(user.getLong("id"));
                    }
                }
                Map<String, List<Long>> scope = new HashMap<>(2);
                scope.put("users", userIds);
                // Keyed by the next node's id. A command that returned node "n2" with users 3 and
                // 4 yields {"n2": {"users": [3, 4]}}.
                result.put(((kd.bos.workflow.bpmn.model.FlowElement) nextNode).getId(), scope);
            }
            return result;
        });
    }

    /** Node id to user ids, kept as the task's dynamic participants ({nodeId, userIds} with ids joined by ","). */
    @Override
    public void assignNextParticipant(Long taskId, Map<String, List<String>> dynParticipants) {
        // An empty list still reaches the command when dynParticipants is null.
        List<Map<String, String>> list = new ArrayList<>();
        if (dynParticipants != null) {
            for (Map.Entry<String, List<String>> entry : dynParticipants.entrySet()) {
                Map<String, String> item = new HashMap<>(2);
                item.put("nodeId", entry.getKey());
                // A null user list becomes "", and ["1","2"] becomes "1,2".
                item.put("userIds", entry.getValue() == null ? "" : String.join(",", entry.getValue()));
                list.add(item);
            }
        }
        // The list is handed to the same command as setDynParticipantVari.
        commandExecutor.execute(new SetDynParticipantVariCmd(taskId, list));
    }

    @Override
    public HashMap<String, List<TaskCenterNavigationEntity>> getMCNavigationData(long userId) {
        return commandExecutor.execute(new GetMCNavigationDataCmd(userId));
    }

    @Override
    public List<TaskCenterRuleEntity> getNoFolderTaskCenterRulesByUserId(Long userId) {
        // Reads the user's task-center rules that are not folders.
        return commandExecutor.execute(
                commandContext -> commandContext.getTaskCenterRuleEntityManager().getNoFolderTaskCenterRulesByUserId(userId));
    }

    @Override
    public Map<String, String> tasksTransfer(List<Long> taskIds, Long transferer, ILocaleString transferOpinion,
            Boolean transferSubscribe, Long ownerId) {
        // Many tasks in one command; the string map is the per-task result the command returns.
        return commandExecutor.execute(new TasksTransferCmd(taskIds, transferer, transferOpinion, transferSubscribe, ownerId));
    }

    /** The running task for the to-handle list, else the task from the history. */
    @Override
    public TaskInfo findTaskByIdAndType(Long taskId, String type) {
        return commandExecutor.execute(new FindTaskByIdAndTypeCmd(taskId, type));
    }

    @Override
    public TaskHandleContext setUpTaskHandleContext(TashHandleParam param) {
        return commandExecutor.execute(new SetUpTaskHandleContextCmd(param));
    }

    @Override
    public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion,
            List<HistoricAttachmentEntity> taskCoordinateAttachmentInfos) {
        // Overload of the coordinate reply that passes the attachments in place of variables.
        commandExecutor.execute(new TaskCoordinateReplyCmd(taskId, taskCoordinateOpinion, taskCoordinateAttachmentInfos));
    }

    @Override
    public List<TaskInfo> getTasksByIdsBatchCmd(List<Long> taskIds, String type) {
        return commandExecutor.execute(new GetTasksByIdsBatchCmd(taskIds, type));
    }

    @Override
    public boolean isAllTasksAllowCirculate(List<Long> taskIds) {
        return commandExecutor.execute(new AllTasksAllowCirculateCmd(taskIds));
    }

    @Override
    public boolean isAllTasksAllowCirculate(List<Long> taskIds, List<TaskInfo> tasks) {
        // The preloaded task list goes along with the ids in this overload.
        return commandExecutor.execute(new AllTasksAllowCirculateCmd(taskIds, tasks));
    }

    @Override
    public boolean isAllTasksAllowTransfer(List<Long> taskIds, List<TaskInfo> tasks) {
        return commandExecutor.execute(new AllTasksAllowTransferCmd(taskIds, tasks));
    }

    @Override
    public DynamicObjectCollection findTaskCategorysByTaskIds(Long[] taskIds) {
        return commandExecutor.execute(commandContext -> commandContext.getTaskEntityManager().findTaskCategorysByTaskIds(taskIds));
    }

    @Override
    public String taskCoordinateWithdraw(Long taskId) {
        // Plain task-id form; taskCoordinateWithdrawNewCmd uses a historic task id with a user.
        return commandExecutor.execute(new TaskCoordinateWithdrawCmd(taskId));
    }

    /** The user's name and avatar; empty if there is no such user. */
    @Override
    public Map<String, Object> getUserInfosByUserId(Long userId) {
        // TaskUtils returns null for an unknown user; an empty map is returned in that case so
        // callers need no null check.
        Map<String, Object> userInfo = TaskUtils.getUserInfo(userId);
        return userInfo == null ? new HashMap<>() : userInfo;
    }

    /** The node of the process (a task node of its model) with the given id, null if there is none. */
    @Override
    public kd.bos.workflow.bpmn.model.Task getBPMNTaskInfoByProcessInstanceIdAndActId(Long processInstanceId,
            Long processDefinitionId, String actId) {
        return commandExecutor.execute(commandContext -> {
            // The definition id and the instance id together pick the model the activity id is
            // looked up in.
            FlowElement element = ProcessDefinitionUtil.getFlowElement(processDefinitionId, processInstanceId, actId);
            // Any element that is not a Task, such as a gateway, gives null as an unknown id does.
            return element instanceof kd.bos.workflow.bpmn.model.Task ? (kd.bos.workflow.bpmn.model.Task) element : null;
        });
    }

    @Override
    public List<IdentityLinkEntity> getIdentityLinkEntitiesByTaskIdUserIdType(Long taskId, Long userId, String type) {
        return commandExecutor.execute(new GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd(taskId, userId, type));
    }

    /** The user's name as the task's participant row formats it; null if the user takes no part in the task. */
    @Override
    public ILocaleString getNameFormatByTaskIdAndUserId(Long taskId, Long userId) {
        // Goes through the public three-argument lookup, so it runs as its own command.
        List<IdentityLinkEntity> links = getIdentityLinkEntitiesByTaskIdUserIdType(taskId, userId, "participant");
        // Only the first participant link is read; its user name formatter is the result.
        return links == null || links.isEmpty() ? null : links.get(0).getUserNameFormatter();
    }

    @Override
    public String batchCompleteCustomTask(List<Long> taskIds, Long userId, ILocaleString opinion, boolean verify,
            Map<String, Object> variables) {
        // The verify flag and the shared opinion go to the command for the whole list.
        return commandExecutor.execute(new BatchComplateCustomTasksCmd(taskIds, userId, opinion, verify, variables));
    }

    @Override
    public DynamicObjectCollection getTaskCenterData(int start, int limit, String uid, String billType, String entityNumber,
            String type, String filterSql, List<Object> params, String orderBy) {
        return commandExecutor.execute(new GetTaskCenterDataCmd(start, limit, uid, billType, entityNumber, type, filterSql,
                params, orderBy));
    }










    @Override
    public List<CommentEntity> getTaskCommentsBetweenTime(Date startTime, Date endTime, String orderBy, int limit,
            boolean onlyTaskComments) {
        // Both bounds are inclusive: a comment at exactly startTime or endTime is returned.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("time", ">=", startTime));
        filters.add(new QFilter("time", "<=", endTime));
        if (onlyTaskComments) {
            // Comments not tied to a task carry task id 0, so this condition keeps only comments
            // on a task.
            filters.add(new QFilter("taskid", "!=", 0L));
        }
        return commandExecutor.execute(commandContext -> {
            CommentEntityManager manager = commandContext.getCommentEntityManager();
            // orderBy is passed straight to the query and decides which rows survive the cut
            // below.
            List<CommentEntity> comments = manager.findByQueryFilters(filters.toArray(new QFilter[0]),
                    manager.getSelectFields(), orderBy);
            // The limit is applied after reading every match. With 10 rows and limit 3 the first
            // three are copied into a new list; limit 0 gives an empty one.
            return comments.size() > limit ? new ArrayList<>(comments.subList(0, limit)) : comments;
        });
    }

    @Override
    public List<HistoricTaskInstanceEntity> getHistoricTasks(List<Long> taskIds) {
        // Empty or null ids return at once, so no "in" query with no values is run.
        if (taskIds == null || taskIds.isEmpty()) {
            return new ArrayList<>();
        }
        // The ids are copied into a fresh ArrayList for the "in" condition.
        QFilter[] filters = { new QFilter("id", "in", new ArrayList<>(taskIds)) };
        return commandExecutor
                .execute(commandContext -> commandContext.getHistoricTaskInstanceEntityManager().findByQueryFilters(filters));
    }

    @Override
    public List<HistoricIdentityLinkEntity> getParticipantInfoByTaskIds(List<Long> taskIds) {
        // Same guard as getHistoricTasks: no ids, no query.
        if (taskIds == null || taskIds.isEmpty()) {
            return new ArrayList<>();
        }
        QFilter[] filters = { new QFilter("taskId", "in", new ArrayList<>(taskIds)) };
        return commandExecutor.execute(
                commandContext -> commandContext.getHistoricIdentityLinkEntityManager().findByQueryFilters(filters));
    }

    @Override
    public void updateHicommentsData(List<CommentEntity> comments, int batchSize) {
        // A batch size of zero or below is treated as one, so the loop always moves forward.
        int size = Math.max(batchSize, 1);
        // Each slice is updated in its own command: 5 comments with size 2 give slices [0,2),
        // [2,4) and [4,5) and three commands.
        for (int from = 0; from < comments.size(); from += size) {
            // subList is a view of the caller's list, so that list must not change in size while
            // this loop runs.
            List<CommentEntity> batch = comments.subList(from, Math.min(from + size, comments.size()));
            commandExecutor.execute(commandContext -> {
                CommentEntityManager manager = commandContext.getCommentEntityManager();
                // Each comment of the slice is updated one by one inside that slice's command.
                batch.forEach(manager::update);
                return null;
            });
        }
    }

    @Override
    public List<TaskEntity> findTasksByFilter(QFilter[] filters, String orderBy, int limit) {
        return commandExecutor.execute(commandContext -> {
            TaskEntityManager manager = commandContext.getTaskEntityManager();
            // The builder applies the filters, the order and the row limit in the query itself,
            // unlike getTaskCommentsBetweenTime, which trims afterwards.
            return manager.findByQueryBuilder(manager.createQueryBuilder().addFilters(filters).orderBy(orderBy).setLimit(limit));
        });
    }

    @Override
    public List<TaskEntity> getTasksByProcessInstanceId(Long processInstanceId) {
        return commandExecutor.execute(commandContext -> commandContext.getTaskEntityManager().findTasksByProcessInstanceId(processInstanceId));
    }

    @Override
    public List<HistoricIdentityLinkEntity> getHiParticipantByTaskId(Long taskId) {
        return commandExecutor.execute(commandContext -> commandContext.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskId(taskId));
    }

    /**
     * The value of the named variable of the process instance as text, or null when it has none.
     */
    @Override
    public String findVariableInstancesByExecutionAndNames(Long processInstanceId, String name) {
        return commandExecutor.execute(commandContext -> {
            // Only the one name is asked for, so the first match is that variable.
            List<ValueFields> variables = commandContext.getVariableInstanceEntityManager()
                    .findVariableInstancesByProcessInstanceId(processInstanceId, new String[] {name});
            Object value = variables.isEmpty() ? null : variables.get(0).getValue();
            // A missing variable and a null value both give null; any other value is returned as
            // its toString text.
            return value == null ? null : value.toString();
        });
    }

    @Override
    public Map<String, Object> taskReminders(Long processInstanceId, ILocaleString reminderMsg, String type,
            Long taskId) {
        return commandExecutor.execute(new TaskRemindersCmd(processInstanceId, reminderMsg, type));
    }

    @Override
    public List<TaskHandleLogEntity> getTaskHandleLogEntitiesByTaskIdAndType(Long taskId, String type) {
        return commandExecutor.execute(
                commandContext -> commandContext.getTaskHandleLogEntityManager().findEntitiesByTaskIdAndType(taskId, type));
    }

    @Override
    public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businessKey, String curTaskId,
            Boolean isNewApprovalRecord) {
        // Four-argument form: the current task id and the new-record flag go to the command as
        // well.
        return commandExecutor.execute(
                new ApprovalRecordCmd(processInstanceId, businessKey, curTaskId, isNewApprovalRecord));
    }

    @Override
    public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businessKey, String curTaskId) {
        return commandExecutor.execute(new ApprovalRecordCmd(processInstanceId, businessKey, curTaskId));
    }

    @Override
    public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, String richTextMessage,
            Map<String, Object> variables) {
        // Overload of the coordinate reply that carries a rich-text message before the variables.
        commandExecutor.execute(new TaskCoordinateReplyCmd(taskId, taskCoordinateOpinion, richTextMessage, variables));
    }

    @Override
    public List<AuditPointInstanceEntity> getAuditPointInstancesByTaskId(Long taskId) {
        return commandExecutor.execute(commandContext ->
                commandContext.getAuditPointInstanceEntityManager().findAuditPointInstancesByTaskId(taskId));
    }

    /** The finished subtasks of a parent task (e.g. the votes of a countersign), one map per subtask. */
    @Override
    public List<Map<String, Object>> getApprovalRecordItemsByParentTaskId(Long parentTaskId) {
        return commandExecutor.execute(commandContext -> {
            List<Map<String, Object>> items = new ArrayList<>();
            // The parent is read from history only to learn its process instance, which the
            // subtask lookup also needs.
            HistoricTaskInstanceEntity parent = commandContext.getHistoricTaskInstanceEntityManager().findById(parentTaskId);
            if (parent == null) {
                // An unknown parent gives an empty list and no subtask lookup runs.
                return items;
            }
            for (HistoricTaskInstanceEntity child : commandContext.getHistoricTaskInstanceEntityManager()
                    .findApprovedTaskByParentTaskId(parent.getProcessInstanceId(), parentTaskId)) {
                Map<String, Object> item = new HashMap<>();
                // The id is stored as text, while userId keeps the assignee's id type.
                item.put("taskId", String.valueOf(child.getId()));
                item.put("userId", child.getAssigneeId());
                // A missing assignee name gives null instead of failing on getLocaleValue.
                item.put("assignee", child.getAssignee() == null ? null : child.getAssignee().getLocaleValue());
                item.put("time", child.getEndTime());
                // "result" is the subtask's handle state and "time" its end time.
                item.put("result", child.getHandleState());
                items.add(item);
            }
            return items;
        });
    }

    /** The execution the task runs in (with its variables); null for an unknown task. */
    @Override
    public VariableScope getTaskExecutionById(Long taskId) {
        return commandExecutor.execute(commandContext -> {
            TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            // An unknown task gives null rather than an error; otherwise the task's execution is
            // returned as the VariableScope.
            return task == null ? null : task.getExecution();
        });
    }

    /** The bill's subject by the subject model of its entity, for the PC or the mobile page. */
    @Override
    public ILocaleString getSubjectValue(String businessKey, String entityNumber, Boolean subjectForPC) {
        // A BusinessModelVariableScope for the bill lets the subject expression read the bill's
        // fields; subjectForPC chooses the PC or the mobile subject.
        return commandExecutor.execute(commandContext -> BillSubjectCalculatorUtil.getSubjectValue(businessKey,
                entityNumber, new BusinessModelVariableScope(businessKey, entityNumber),
                commandContext.getBillSubjectModelEntityManager(), subjectForPC));
    }

    /** The participants recorded under a parent task (e.g. all voters of a countersign). */
    @Override
    public List<HistoricIdentityLinkEntity> getHiParticipantByParentTaskId(Long parentTaskId) {
        // Reads historic identity links by parent task rather than by one task id.
        return commandExecutor.execute(commandContext -> commandContext.getHistoricIdentityLinkEntityManager()
                .findHistoricIdentityLinksByParentTaskId(parentTaskId));
    }

    /** The open ids of the users that have one. */
    @Override
    public List<String> getUserOpenIdsByIds(List<Long> userIds) {
        List<String> openIds = new ArrayList<>();
        // No ids means no query and an empty list.
        if (userIds == null || userIds.isEmpty()) {
            return openIds;
        }
        // Reads only the open id field of the bos_user rows for the given ids.
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "useropenid",
                new QFilter[] {new QFilter("id", "in", userIds)})) {
            String openId = user.getString("useropenid");
            // Users without an open id, null or empty, are skipped, so the list may be shorter
            // than the id list.
            if (openId != null && !openId.isEmpty()) {
                openIds.add(openId);
            }
        }
        return openIds;
    }

    /** As the three-argument form, reading only the given fields of the links. */
    @Override
    public List<IdentityLinkEntity> getIdentityLinkEntitiesByTaskIdUserIdType(Long taskId, Long userId, String type,
            String selectFields) {
        // Runs as its own query with the three conditions joined by and, and with no ordering
        // (null).
        return commandExecutor.execute(commandContext -> commandContext.getIdentityLinkEntityManager()
                .findByQueryFilters(new QFilter[] {new QFilter("taskid", "=", taskId),
                    new QFilter("userid", "=", userId), new QFilter("type", "=", type)}, selectFields, null));
    }

    @Override
    public List<IApprovalRecordItem> getCoordinatorRecordCmd(Long taskId) {
        // The task id is passed as text with false; getAutoCoordinateRecordCmd passes a group id
        // with true instead.
        return commandExecutor.execute(
                commandContext -> CoordinateRecordUtil.getCoordinateRecords(String.valueOf(taskId), false));
    }

    @Override
    public List<IApprovalRecordItem> getCoordinatorRecordByTaskIdsCmd(List<Long> taskIds) {
        // One command serves all task ids; records are appended task after task in the order of
        // the list.
        return commandExecutor.execute(commandContext -> {
            List<IApprovalRecordItem> records = new ArrayList<>();
            for (Long taskId : taskIds) {
                records.addAll(CoordinateRecordUtil.getCoordinateRecords(String.valueOf(taskId), false));
            }
            return records;
        });
    }

    @Override
    public List<IApprovalRecordItem> getAutoCoordinateRecordCmd(Long groupId) {
        // Group id as text, with true selecting the auto-coordinate records.
        return commandExecutor.execute(
                commandContext -> CoordinateRecordUtil.getCoordinateRecords(String.valueOf(groupId), true));
    }

    @Override
    public AgentTaskHandleContext setUpAgentTaskHandleContext(TashHandleParam param) {
        return commandExecutor.execute(new SetUpAgentTaskHandleContextCmd(param));
    }

    @Override
    public List<ApprovalRecordItem> queryAllApprovalRecord(Long processInstanceId, String businessKey) {
        return commandExecutor.execute(new AllApprovalRecordCmd(processInstanceId, businessKey));
    }

    @Override
    public List<Map<String, Object>> getNextUserTaskNode(UserTask userTask, TaskInfo task, Map<String, Object> variables) {
        // Overload taking a TaskInfo rather than a TaskEntity; the one below takes a bill key and
        // task id.
        return commandExecutor.execute(new GetNextUseableUserTaskNodeCmd(userTask, task, variables));
    }

    @Override
    public List<Map<String, Object>> getNextUserTaskNode(UserTask userTask, String businessKey, Long taskId,
            Map<String, Object> variables) {
        return commandExecutor.execute(new GetNextUseableUserTaskNodeCmd(userTask, businessKey, taskId, variables));
    }

    /**
     * The feedback given on the process instance, newest first: id, message, who gave it (id, name,
     * avatar) and when.
     */
    @Override
    public List<Map<String, Object>> getFeedbackInfosByProcessInstanceId(String processInstanceId) {
        List<Map<String, Object>> infos = new ArrayList<>();
        // Null or empty text returns an empty list and no command runs.
        if (WfUtils.isEmpty(processInstanceId)) {
            return infos;
        }
        List<FeedbackEntity> feedbacks = commandExecutor.execute(commandContext -> {
            FeedbackEntityManager manager = commandContext.getFeedbackEntityManager();
            return manager.findByQueryFilters(
                    new QFilter[] {new QFilter("processinstanceid", "=", Long.valueOf(processInstanceId))},
                    manager.getSelectFields(), "createdate desc");
        });
        // The user details are read after the command has ended, one TaskUtils lookup per
        // feedback.
        for (FeedbackEntity feedback : feedbacks) {
            Map<String, Object> info = new HashMap<>();
            // The id is returned as text, while creatorid keeps its numeric type.
            info.put("id", String.valueOf(feedback.getId()));
            info.put("feedbackmsg", feedback.getFeedbackMsg());
            info.put("creatorid", feedback.getCreatorId());
            info.put("createdate", feedback.getCreateDate());
            Map<String, Object> user = TaskUtils.getUserInfo(feedback.getCreatorId());
            // A creator that TaskUtils cannot find leaves username and avatar null and keeps the
            // entry.
            info.put("username", user == null ? null : user.get("username"));
            info.put("avatar", user == null ? null : user.get("avatar"));
            infos.add(info);
        }
        return infos;
    }

    /** Saves the feedback ("feedbackMsg") of the current user on the bill and process instance. */
    @Override
    public void saveFeedbackInfo(Map<String, Object> feedbackInfo) {
        commandExecutor.execute(commandContext -> {
            FeedbackEntityManager manager = commandContext.getFeedbackEntityManager();
            FeedbackEntity feedback = manager.create();
            // The keys are read with these exact spellings ("businesskey" in lower case), and each
            // value must already have the cast type or the command fails with ClassCastException.
            feedback.setBusinessKey((String) feedbackInfo.get("businesskey"));
            feedback.setProcessInstanceId((Long) feedbackInfo.get("processInstanceId"));
            feedback.setFeedbackMsg((ILocaleString) feedbackInfo.get("feedbackMsg"));
            // The creator and the date come from the request and the clock, not from the map.
            feedback.setCreatorId(RequestContext.get().getCurrUserId());
            feedback.setCreateDate(new Date());
            // The entity is inserted before the history record, so the history gets a feedback
            // with its id set.
            manager.insert(feedback);
            commandContext.getHistoryManager().recordFeedbackEntityCreated(feedback);
            return null;
        });
    }

    @Override
    public void deleteFeedbackInfoById(String feedbackId) {
        // The id text is parsed before any command, so bad text fails without touching storage.
        Long id = Long.valueOf(feedbackId);
        commandExecutor.execute(commandContext -> {
            // The row and its history record are removed in one command, the delete first.
            commandContext.getFeedbackEntityManager().delete(id);
            commandContext.getHistoryManager().recordFeedbackEntityDelete(id);
            return null;
        });
    }

    /**
     * The subtasks of a countersign parent task: how many were given out ("participant") and how
     * many are done ("approver").
     */
    @Override
    public Map<String, Integer> getSignParticipantAndApproverCount(Long parentTaskId) {
        return commandExecutor.execute(commandContext -> {
            Map<String, Integer> counts = new HashMap<>();
            // Subtasks are read from history, so both finished and open ones are counted.
            List<HistoricTaskInstanceEntity> subTasks = commandContext.getHistoricTaskInstanceEntityManager()
                    .findByQueryFilters(new QFilter[] {new QFilter("parentTaskId", "=", parentTaskId)});
            int approver = 0;
            for (HistoricTaskInstanceEntity subTask : subTasks) {
                // A subtask counts as approved once it has an end time: 3 subtasks with 2 ended
                // give participant 3 and approver 2.
                if (subTask.getEndTime() != null) {
                    approver++;
                }
            }
            counts.put("participant", subTasks.size());
            counts.put("approver", approver);
            return counts;
        });
    }

    /** The link that opens the task, on the mobile side in the given page (else the task's own). */
    @Override
    public String getWebPageUrlByTaskId(Long taskId, String processingMobilePage) {
        return commandExecutor.execute(commandContext -> {
            TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            if (task == null) {
                // An unknown task ends the command with a task-not-found error.
                throw ExceptionUtil.createWFMessageServiceException(null, null, WFErrorCode.taskNotFound());
            }
            // A null or empty page falls back to the task's own mobile processing page.
            String mobilePage = WfUtils.isEmpty(processingMobilePage) ? task.getProcessingMobilePage() : processingMobilePage;
            // The activity instance id of the task goes into the link.
            Long activityId = commandContext.getHistoricActivityInstanceEntityManager().findActivityIdByTask(taskId);
            // The link is built from the task's PC page, the chosen mobile page, the bill key,
            // whether the category is a user task only, and both captions.
            return MessageServiceUtil.buildWebPageUrl(task.getProcessingPage(), mobilePage, activityId,
                    task.getBusinessKey(), BpmnModelUtil.instanceofUserTaskOnly(task.getCategory()), task.getId(), null,
                    MessageServiceUtil.getPCCaption(task), MessageServiceUtil.getMBCaption(task));
        });
    }

    /**
     * Completes the task of the current user once the bill it asks for is saved; the saved bill's
     * key goes along as the variable "businessKey".
     */
    @Override
    public void completeUserTaskById(Long taskId, String businessKey) {
        Map<String, Object> variables = new HashMap<>();
        // A null or empty key leaves the variable out, so the task completes with an empty map.
        if (WfUtils.isNotEmpty(businessKey)) {
            variables.put("businessKey", businessKey);
        }
        // Goes through complete, so the task is completed by the current request's user in its own
        // command.
        complete(taskId, RequestContext.get().getCurrUserId(), variables);
    }

    /**
     * The bill a bill task asks for ("entityNumber": the bill of the task's node) and the bill it
     * starts from ("sourceEntityNumber", "sourceBillId": the bill the process runs on).
     */
    @Override
    public Map<String, Object> getTargetEntityInfoByTaskId(Long taskId) {
        return commandExecutor.execute(commandContext -> {
            TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            if (task == null) {
                // An unknown task ends the command with a task-not-found error.
                throw ExceptionUtil.createWFMessageServiceException(null, null, WFErrorCode.taskNotFound());
            }
            Map<String, Object> info = new HashMap<>();
            // The node of the task is looked up in the model of its definition and instance.
            FlowElement node = ProcessDefinitionUtil.getFlowElement(
                    task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getTaskDefinitionKey());
            // Only a UserTask node names a target bill; any other node type gives null for
            // "entityNumber".
            info.put("entityNumber", node instanceof UserTask ? ((UserTask) node).getEntityNumber() : null);
            info.put("sourceEntityNumber", task.getEntityNumber());
            info.put("sourceBillId", task.getBusinessKey());
            return info;
        });
    }

    /** The push of the bills of bill tasks (all of one node) to the bill their node asks for. */
    @Override
    public ConvertOpParameter buildConvertOpParameter(List<Long> taskIds) {
        // An empty task list returns a parameter with an empty id list and no entity numbers set.
        ConvertOpParameter parameter = new ConvertOpParameter();
        List<Object> sourceBillIds = new ArrayList<>();
        for (Long taskId : taskIds) {
            // One command per task: getTargetEntityInfoByTaskId runs its own command each time,
            // and an unknown task stops the loop with an error.
            Map<String, Object> info = getTargetEntityInfoByTaskId(taskId);
            // Each pass sets the target and source numbers again, so the parameter keeps those of
            // the last task in the list.
            parameter.setTargetEntityNumber((String) info.get("entityNumber"));
            parameter.setSourceEntityNumber((String) info.get("sourceEntityNumber"));
            // The bill ids are collected in the order of the task ids.
            sourceBillIds.add(info.get("sourceBillId"));
        }
        parameter.setSourceBillIds(sourceBillIds);
        return parameter;
    }

    @Override
    public DynamicObjectCollection getTaskCenterCustomData(int start, int limit, long folderId, String type,
            String filterSql, List<Object> params, String orderBy) {
        // Passing start and limit picks the list form of the command, and its result is cast to a
        // row collection.
        return (DynamicObjectCollection) commandExecutor.execute(new GetTaskCenterSubListCmd(GetTaskCenterSubListCmd.CUSTOM,
                start, limit, String.valueOf(folderId), type, filterSql, params, orderBy));
    }

    @Override
    public long getTaskCenterCustomCount(long folderId, String type, String filterSql, List<Object> params) {
        // Without start and limit the command returns a count; it is cast to Long and unboxed to
        // long.
        return (Long) commandExecutor.execute(new GetTaskCenterSubListCmd(GetTaskCenterSubListCmd.CUSTOM,
                String.valueOf(folderId), type, filterSql, params));
    }

    @Override
    public DynamicObjectCollection getTaskCenterTransferData(int start, int limit, String uid, String type,
            String filterSql, List<Object> params, String orderBy) {
        // TRANSFER mode of the same command, keyed by user id instead of folder id.
        return (DynamicObjectCollection) commandExecutor.execute(new GetTaskCenterSubListCmd(
                GetTaskCenterSubListCmd.TRANSFER, start, limit, uid, type, filterSql, params, orderBy));
    }

    @Override
    public int getTaskCenterTransferCount(String uid, String type, String filterSql, List<Object> params) {
        // intValue narrows the long count to this method's int return type.
        return ((Long) commandExecutor.execute(new GetTaskCenterSubListCmd(GetTaskCenterSubListCmd.TRANSFER, uid, type,
                filterSql, params))).intValue();
    }

    @Override
    public DynamicObjectCollection getTaskCenterDelegateData(int start, int limit, String uid, String type,
            String filterSql, List<Object> params, String orderBy) {
        // DELEGATE mode, list form, paged by start and limit.
        return (DynamicObjectCollection) commandExecutor.execute(new GetTaskCenterSubListCmd(
                GetTaskCenterSubListCmd.DELEGATE, start, limit, uid, type, filterSql, params, orderBy));
    }

    @Override
    public int getTaskCenterDelegateCount(String uid, String type, String filterSql, List<Object> params) {
        // DELEGATE count, cast from the command's result and narrowed to int as the transfer count
        // is.
        return ((Long) commandExecutor.execute(new GetTaskCenterSubListCmd(GetTaskCenterSubListCmd.DELEGATE, uid, type,
                filterSql, params))).intValue();
    }

    @Override
    public void closeTasks(List<Long> taskIds) {
        commandExecutor.execute(new CloseTasksCmd(taskIds));
    }

    @Override
    public void withdrawTransferCoordinateTask(Long taskId, Long ownerId) {
        commandExecutor.execute(new WithdrawTransferCoordinateTaskCmd(taskId, ownerId));
    }

    @Override
    public Map<String, String> getBillForTaskCenter(Long taskId, String type) {
        return commandExecutor.execute(new GetTCBillInfoCmd(taskId, type));
    }

    private static String getTargetEntityNumber(TaskEntity task) {
        // The model is looked up only by process instance here, not by definition and instance as
        // elsewhere in this class.
        BpmnModel model = ProcessDefinitionUtil.getBpmnModelByProcInstId(task.getProcessInstanceId());
        FlowElement element = model == null ? null : model.getFlowElement(task.getTaskDefinitionKey());
        // No model, or no element for the task's node, gives null.
        if (element == null) {
            return null;
        }
        Set<String> entityNumbers = BpmnModelUtil.getTargetEntityNumber(element);
        // Only the first of the node's target entity numbers is taken, in the set's iteration
        // order; an empty set gives null.
        return entityNumbers.isEmpty() ? null : entityNumbers.iterator().next();
    }

    @Override
    public String contentParser(String content, DynamicObject billData, VariableScope scope, boolean userFormat) {
        // Parsing runs inside a command so the calculator has a command context; the bill data,
        // scope and userFormat flag are passed through.
        return commandExecutor.execute(
                commandContext -> ExpressionCalculatorUtil.contentParser(content, billData, scope, userFormat));
    }
}
