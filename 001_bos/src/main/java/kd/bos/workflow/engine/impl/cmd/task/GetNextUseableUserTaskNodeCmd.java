package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Gateway;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.AuditRuleForYzjUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfAfterAuditUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.WarpGatewayActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaNotifyActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaSequentialMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cmd.GetLastAuditCountCmd;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 预计算下一个可用的节点及其参与人
 */
public class GetNextUseableUserTaskNodeCmd implements Command<List<Map<String, Object>>>, Serializable {

    private static final long serialVersionUID = 2486837981335247483L;

    /**
     * Values for the "type" entry of a reason map, returned instead of node maps when no next node
     * can be offered; several values may be joined by commas when a dynamic reject drops more than
     * one option.
     */
    public static final String REASON_TYPE_HASNOTREJECTNODE = "hasNotRejectNode";
    public static final String REASON_TYPE_NOTFINDNODE = "notFindNode";

    public static final String REASON_TYPE_PLUGININFLOW = "pluginInFlow";

    public static final String REASON_TYPE_NOPERSION = "noPersion";
    public static final String REASON_TYPE_SKIPNODE = "skipNode";
    public static final String REASON_TYPE_AUTOAUDITNODE = "autoAuditNode";
    /**
     * Key of the human-readable explanation in a reason map; the same map carries "type" and, for
     * dynamic rejects, "nextNodeId".
     */
    public static final String REASON = "reason";
    public static final String ACTID = "actId";
    /**
     * 决策项编码
     */
    public static final String AUDITNUMBER = "auditNumber";
    public static final String BOS_USER = "bos_user";

    public static final String NEXTNODEID = "nextNodeId";

    /**
     * Node type whose result map leaves out the "users" entry, though the per-user display values
     * are still added.
     */
    private static final String SSCApprove = "SSCApprove";

    /**
     * Receives only the message of an exception raised while evaluating outgoing flow conditions.
     */
    private final Log log = LogFactory.getLog(this.getClass());

    /**
     * 当前审批的节点
     */
    protected UserTask currentNode;

    /**
     * Business key of the bill, passed to participant rules and to the participant display lookup.
     */
    protected String businessKey;

    /**
     * Used to load the task only when no TaskInfo was handed in.
     */
    protected Long taskId;

    /**
     * Request variables; the command reads "auditType", "auditNumber" and "throwException" from it
     * and sets the whole map as transient local variables on the task.
     */
    protected Map<String, Object> variables;

    /**
     * Both are loaded in execute from the task's process definition and instance; the walk looks
     * nodes up in process, while predecessor lookups use bpmnModel.
     */
    protected kd.bos.workflow.bpmn.model.Process process;
    protected BpmnModel bpmnModel;
    private ExecutionEntity execution;

    /**
     * Taken from the engine configuration in execute; used for any node whose task has not been
     * built and cached in nextTasks.
     */
    protected ParticipantCalculator participantCalculator;
    /**
     * 各节点的决策项编码
     */
    protected Map<String, String> nodeIdMapAuditNumber = new HashMap<String, String>();
    /**
     * Audit type under which each result node was reached; getUsersAndFormatData treats "reject"
     * specially when picking between historical and freshly computed participants.
     */
    private Map<String, String> nodeIdMapLastNodeAuditType = new HashMap<String, String>();
    /**
     * Node id to comma-joined approver ids, newest first for history; skipped and auto-approved
     * nodes map to "", and the map is narrowed to a target's predecessors before each step of the
     * walk.
     */
    protected Map<String, String> nodeIdMapAgreePersonId = new HashMap<String, String>();
    /**
     * Node id to how the node is treated in this computation: "byHand" for the current node,
     * "byAuto" for automatic or auto-approved nodes, and "skip" for skipped ones; passed to
     * condition macros and participant rules.
     */
    protected Map<String, String> nodeIdMapExecutionType = new HashMap<String, String>();

    /**
     * 用来缓存下一个节点的taskentity，取节点用户时，规则计算会用，只在内存中存在，不需要入库
     */
    private Map<String, TaskEntity> nextTasks = new HashMap<String, TaskEntity>();

    /**
     * Starts as the current node id and is moved to an audit node found with a repeat approver.
     */
    protected String lastNodId;
    /**
     * The approver used by condition macros and participant rules; starts as the current user and
     * is replaced when a node is auto-approved for a repeat approver.
     */
    protected String lastAssign;

    // 传入的任务信息
    protected TaskInfo taskInfo = null;

    /**
     * Kept so vote-count and countersign rules invoked deep in the walk can run other commands in
     * the same context.
     */
    private CommandContext commandContextForCurrent;

    /**
     * Returned as the single element of the result when no node was found; if nothing filled it,
     * execute adds a default "notFindNode" reason.
     */
    private Map<String, Object> reasonMap = new HashMap<>();

    /**
     * 后置审批的预计算记录，首次使用时加载
     */
    private IPreComputorRecord preComputorRecord = null;

    /**
     * 紧邻节点人员
     */
    private List<Long> adjacentNodeUserIds = new ArrayList<>(1);

    /**
     * The current node is given directly; the task itself is loaded by id in execute.
     */
    public GetNextUseableUserTaskNodeCmd(UserTask userTask, String businessKey, Long taskId,
                                         Map<String, Object> variables) {
        this.currentNode = userTask;
        this.businessKey = businessKey;
        this.taskId = taskId;
        this.variables = variables;
    }

    /**
     * Leaves currentNode null; execute resolves it from the task's definition key.
     */
    public GetNextUseableUserTaskNodeCmd(String businessKey, TaskInfo task, Map<String, Object> variables) {
        this.businessKey = businessKey;
        this.taskId = task.getId();
        taskInfo = task;
        this.variables = variables;
    }

    /**
     * Takes the business key from the task; execute will cast the TaskInfo to TaskEntity.
     */
    public GetNextUseableUserTaskNodeCmd(UserTask userTask, TaskInfo task, Map<String, Object> variables) {
        this.currentNode = userTask;
        this.businessKey = task.getBusinessKey();
        this.taskId = task.getId();
        this.variables = variables;
        taskInfo = task;
    }

    /**
     * Returns one map per next node, a single reason map when none is found, or an empty list for
     * an AuditTask without "auditType". Any exception is rethrown only when "throwException"
     * parses as true; otherwise the list built so far is returned. The task's original execution
     * is restored in finally whichever way the method exits.
     */
    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        this.commandContextForCurrent = commandContext;
        commandContext.setGetNextNodeCmd(true);
        List<Map<String, Object>> list = new ArrayList<>();
        // Marks the context so that other code can tell it runs inside next-node computation, then
        // prefers the passed-in task and loads by id only when none was given.
        TaskEntity task = (TaskEntity) taskInfo;
        if (task == null) {
            task = commandContext.getTaskEntityManager().findById(taskId);
        }
        if (null == task) {
            throw ExceptionUtil.createWFMessageServiceException(null, null, WFErrorCode.taskNotFound());
        } else {
            ExecutionEntity originalExecution = task.getExecution();
            try {
                task.setTransientVariablesLocal(variables);
                // A missing "auditType" ends the computation at once for an AuditTask, becomes ""
                // for a plain user task, and stays null for other categories.
                String auditType = (String) this.variables.get("auditType");
                if (auditType == null) {
                    if (BpmnModelUtil.instanceofAuditTask(task.getCategory())) {
                        return list;
                    }

                    if (BpmnModelUtil.instanceofUserTaskOnly(task.getCategory())) {
                        auditType = "";
                    }
                }

                Long procdefId = task.getProcessDefinitionId();
                Long procinstid = task.getProcessInstanceId();
                // The model is resolved per definition and instance, so a per-instance model is
                // used when one exists.
                this.bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(),
                        task.getProcessInstanceId());
                this.process = this.bpmnModel.getMainProcess();
                if (this.currentNode == null) {
                    this.currentNode = (UserTask) this.process.getFlowElement(task.getTaskDefinitionKey());
                }

                if (task.getExecution() instanceof ExecutionEntityImpl) {
                    this.execution = new PreComputatorExecutionEntityImpl((ExecutionEntityImpl) task.getExecution());
                } else {
                    this.execution = new PreComputatorExecutionEntityImpl((PreComputatorExecutionEntityImpl) task.getExecution());
                }
                // 标识场景为getNextNode
                this.execution.setTransientVariable("scene", "getNextNode");
                // Puts the current decision into execution variables so the current node's
                // outgoing flow conditions can test it; getNodeOutgoingSequences clears them again
                // after evaluating the flows.
                setTaskResultVariable(this.currentNode, this.getDecisionNumber(this.currentNode, auditType, (String) this.variables.get("auditNumber")));
                task.setExecution(this.execution);
                this.participantCalculator = commandContext.getProcessEngineConfiguration().getParticipantCalculator();
                String actid = task.getTaskDefinitionKey();
                String category = task.getCategory();
                // On approval the current task's participants, or its parent task's when it is a
                // sub-task, become the adjacent-node users used by repeat-approver checks.
                if ("approve".equals(auditType)) {
                    TaskEntity parentTask = task.getParentTaskInstance();
                    if (parentTask == null) {
                        // 紧邻节点处理人集合
                        adjacentNodeUserIds.addAll(task.getParticipants());

                    } else {
                        adjacentNodeUserIds.addAll(parentTask.getParticipants());
                    }
                }
                // Must run before the walk: it loads earlier approvers and decision numbers from
                // history that condition macros and repeat-approver checks rely on.
                this.getAgreePersonId(procinstid, auditType, procdefId, actid, category);
                this.lastNodId = this.currentNode.getId();
                this.lastAssign = RequestContext.get().getUserId();
                // The current node is marked handled by hand so rules using execution type see it
                // that way.
                this.nodeIdMapExecutionType.put(this.currentNode.getId(), "byHand");
                // 被驳回的标记，如果是，则不再计算下面了
                boolean isBackRejectedActivity = false;
                List<FlowNode> finalUserTaskNodes = new ArrayList<>();
                // Fills finalUserTaskNodes when a dismissed task returns to the rejecting node;
                // the flag it returns stops the normal walk below.
                isBackRejectedActivity = getNextNodeForRejectBackToNode(commandContext, task, auditType, isBackRejectedActivity, finalUserTaskNodes);
                Map<String, Object> rejectReasonMap = new HashMap<>();
                // 动态驳回
                if (this.isDynamicReject(auditType, this.currentNode)) {
                    finalUserTaskNodes = getDynamicReject(finalUserTaskNodes, this.currentNode, task, rejectReasonMap);
                    if (finalUserTaskNodes.isEmpty()) {
                        // 返回没有可驳回节点的原因
                        list.add(rejectReasonMap);
                        return list;
                    }
                } else if (!isBackRejectedActivity) {
                    // 驳回回到驳回节点时已经计算出后置节点了，不需要再计算
                    finalUserTaskNodes = getNextUseableUserTaskNodes(this.currentNode, task, auditType, finalUserTaskNodes);
                }
                // Only reached with an empty list when the regular or reject-return computation
                // found nothing.
                if (finalUserTaskNodes.isEmpty()) {
                    // 返回未找到节点的原因
                    if (reasonMap.isEmpty()) {
                        reasonMap.put(REASON, ResManager.loadKDString("没有预计算到节点，请联系管理员查看。", "GetNextUseableUserTaskNodeCmd_6", "bos-wf-engine", new Object[0]));
                        reasonMap.put("type", REASON_TYPE_NOTFINDNODE);
                    }
                    list.add(reasonMap);
                    return list;
                }
                // Builds the per-node maps with users; this is the only normal path where the
                // result has more than one entry.
                list = getUsersAndFormatData(finalUserTaskNodes, commandContext);
            } catch (Exception e) {
                Object throwExceptionObj = this.variables.get("throwException");
                if (null != throwExceptionObj && Boolean.parseBoolean(throwExceptionObj.toString())) {
                    throw e;
                }
            } finally {
                task.setExecution(originalExecution);
            }
            return list;
        }
    }

    /**
     * Only for non-reject submissions of a task in state "dismissed". If the node is set to go
     * back to the rejecting node, that node is added directly. If the reject-record rule holds,
     * the walk starts from the rejecting node as an AuditTask and its successors are computed,
     * except at a fork node whose branches must all pass again after an inner reject. The incoming
     * flag is returned true when either path fired.
     */
    private boolean getNextNodeForRejectBackToNode(CommandContext commandContext, TaskEntity task, String auditType, boolean isBackRejectedActivity, List<FlowNode> finalUserTaskNodes) {
        // 非驳回时，处理被驳回后提交回到驳回节点的情形
        if (!"reject".equals(auditType)) {
            TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
            // 获取当前节点id
            String curNodeId = task.getTaskDefinitionKey();
            Long processInstanceId = task.getProcessInstanceId();
            Long currentActInstId = task.getExecution().getCurrentActInstId();
            // 取驳回记录的节点信息
            String rejectNodeId = taskHelper.getRejectNodeId(processInstanceId, currentActInstId);
            FlowNode rejectNode = (FlowNode) process.getFlowElement(rejectNodeId);
            // 存在驳回后回到驳回节点的配置，且逻辑成立
            boolean isRejectBackToNode = taskHelper.isRejectBackToNode(commandContext, task);
            // Outside the dismissed state nothing is added and the incoming flag is returned
            // unchanged.
            if ("dismissed".equals(task.getHandleState())) {
                UserTask userTask = (UserTask) process.getFlowElement(curNodeId);

                // 节点配置了回到驳回节点，下一节点即为驳回节点
                if (userTask.isBackRejectedActivity()) {
                    isBackRejectedActivity = true;
                    finalUserTaskNodes.add(rejectNode);
                }
                // 分支节点内部驳回后需全部通过时，不按回到驳回节点处理
                if (ForkJoinUtils.isForkNode(userTask) && "all".equals(userTask.getPassTypeAfterInnerReject())) {
                    isRejectBackToNode = false;
                }
                // When the reject record gave no node id, a second lookup finds the node to return
                // to before its successors are computed.
                if (isRejectBackToNode) {
                    // 已计算出后置节点，不再常规计算
                    isBackRejectedActivity = true;
                    if (WfUtils.isEmpty(rejectNodeId)) {
                        rejectNodeId = taskHelper.getRejectIdForRejectBackToNode(commandContext, task);
                        rejectNode = (FlowNode) process.getFlowElement(rejectNodeId);
                    }
                    getNextUseableUserTaskNodesForAuditTask(auditType, rejectNode, finalUserTaskNodes, this.currentNode);
                }
            }
        }
        return isBackRejectedActivity;
    }

    /**
     * Loads the approval history needed by condition macros and repeat-approver checks. Activity
     * instances that have tasks are grouped by node, newest step first, for example "11,9" for a
     * node run twice. Only the current node and its predecessors are kept, and their "approve"
     * comments fill nodeIdMapAgreePersonId and nodeIdMapAuditNumber. The current node gets the
     * submitting user as an approver when approving, and the request's "auditNumber" as its
     * decision.
     */
    private void getAgreePersonId(Long proinstId, String auditType, Long prodefid, String currentNodeId, String category) {
        String findActinstSql = "SELECT a.FACTID actId, a.FTASKID taskId, a.FSTEP step, a.FCYCLE cycle FROM t_wf_hiactinst a WHERE a.FPROCINSTID = ? AND a.FTASKID != 0 ORDER BY a.FSTEP DESC";
        Object[] finActinstParams = new Object[]{proinstId};
        Map<String, String> taskDefKeyMapTaskId = new HashMap<String, String>();
        try (DataSet ds = DB.queryDataSet("wf_task.getApprovalUser", DBRoute.workflow, findActinstSql, finActinstParams)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row r = iter.next();
                // Repeated rows for one node are appended, so a node's entry lists all of its task
                // ids, newest step first.
                String taskDefKeyMapTaskIdValue = taskDefKeyMapTaskId.get(r.getString("actId"));
                if (WfUtils.isNotEmpty(taskDefKeyMapTaskIdValue)) {
                    taskDefKeyMapTaskId.put(r.getString("actId"),
                            taskDefKeyMapTaskIdValue + "," + r.getLong("taskId"));
                } else {
                    taskDefKeyMapTaskId.put(r.getString("actId"), r.getString("taskId"));
                }
            }
        }
        // No history at all: only the current node is recorded. When "auditNumber" is absent,
        // string concatenation stores the text "null".
        if (taskDefKeyMapTaskId.isEmpty()) {
            if ("approve".equals(auditType)) {
                nodeIdMapAgreePersonId.put(this.currentNode.getId(), RequestContext.get().getUserId());
            }
            nodeIdMapAuditNumber.put(this.currentNode.getId(), this.variables.get("auditNumber") + "");
            return;
        }
        // 先获取当前节点得所有前置节点
        StringBuilder taskIds = new StringBuilder();
        taskIds.append('(');
        // Predecessors are taken from the model of this definition and instance; the current node
        // is added so its own earlier approvals count too.
        List<FlowElement> elements = BpmnModelUtil.getPreviousNodes(
                ProcessDefinitionUtil.getBpmnModel(prodefid, proinstId), currentNodeId);
        elements.add(this.currentNode);
        for (FlowElement key : elements) {
            if (WfUtils.isNotEmpty(taskDefKeyMapTaskId.get(key.getId())))
                taskIds.append(taskDefKeyMapTaskId.get(key.getId())).append(',');
        }
        // Only "(" was appended, so no predecessor has history; a Yunzhijia node then does not
        // record the submitting user as an approver.
        if (taskIds.length() < 2) {
            if ("approve".equals(auditType) && !"YunzhijiaTask".equals(category)) {
                nodeIdMapAgreePersonId.put(this.currentNode.getId(), RequestContext.get().getUserId());
            }
            nodeIdMapAuditNumber.put(this.currentNode.getId(), this.variables.get("auditNumber") + "");
            return;
        }
        // Drops the trailing comma: "(11,9,4," becomes "(11,9,4)" for the IN clause.
        String inTasks = taskIds.substring(0, taskIds.length() - 1) + ")";
        String sql = "SELECT a.FUSERID assigneeId, a.FRESULTNUMBER, a.FGROUPID groupid, a.FACTIVITYID actId, a.FTIME FROM t_wf_hicomment a WHERE a.FTASKID in " + inTasks + " AND a.FDECISIONTYPE = 'approve' ORDER BY a.FTIME DESC ";
        Object[] params = new Object[]{};
        try (DataSet ds1 = DB.queryDataSet("wf_task.getApprovalUser", DBRoute.workflow, sql, params)) {
            Iterator<Row> iter = ds1.iterator();
            while (iter.hasNext()) {
                Row r = iter.next();
                Long assigneeId = r.getLong("assigneeId");
                String actId = r.getString("actId");
                if (assigneeId == null) {
                    continue;
                }
                // Rows come newest first, so putIfAbsent keeps each node's most recent decision
                // number.
                nodeIdMapAuditNumber.putIfAbsent(r.getString("actId"), r.getString("FRESULTNUMBER"));

                // Every approver of the node is kept, newest first (the members of a joint audit, add
                // signers, earlier rounds), as the run counts each of them as a repeat approver.
                String nodeIdMapAgreePersonIdValue = nodeIdMapAgreePersonId.get(actId);
                if (WfUtils.isNotEmpty(nodeIdMapAgreePersonIdValue)) {
                    nodeIdMapAgreePersonId.put(actId, nodeIdMapAgreePersonIdValue + "," + assigneeId);
                } else {
                    nodeIdMapAgreePersonId.put(actId, assigneeId + "");
                }
            }
        }
        // The submitting user is appended after the historical approvers of the current node, for
        // example "5,8" becomes "5,8,12".
        if ("approve".equals(auditType)) {
            if (nodeIdMapAgreePersonId.containsKey(this.currentNode.getId())) {
                String currentAgreePerson = nodeIdMapAgreePersonId.get(this.currentNode.getId());
                nodeIdMapAgreePersonId.put(this.currentNode.getId(),
                        String.format("%s,%s", currentAgreePerson, RequestContext.get().getUserId()));
            } else {
                nodeIdMapAgreePersonId.put(this.currentNode.getId(), RequestContext.get().getUserId());
            }
        }
        // The request's decision number always overrides any historical one for the current node.
        nodeIdMapAuditNumber.put(this.currentNode.getId(), this.variables.get("auditNumber") + "");
    }

    /**
     * EndEvent, AutoTask, NotifyTask, Gateway and CallActivity nodes produce a map holding only
     * "nextNode". UserTask nodes, including their subtypes, also get "users", which are bos_user
     * rows with id and name in participant order, and one entry per user id holding its display
     * value. Any other node type produces no entry.
     */
    private List<Map<String, Object>> getUsersAndFormatData(List<FlowNode> finalUserTaskNodes, CommandContext commandContext) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (FlowNode flowNode : finalUserTaskNodes) {
            if (!(flowNode instanceof EndEvent) && !(flowNode instanceof AutoTask) && !this.isNotifyTaskGatewayCallActivity(flowNode)) {
                if (flowNode instanceof UserTask) {
                    UserTask userTask = (UserTask) flowNode;
                    List<Long> userIds = new ArrayList<>(2);
                    List<Long> userIdsForHis = new ArrayList<>(2);
                    List<Long> userIdsForNow = new ArrayList<>(2);
                    // 计算处理人
                    userIdsForNow = getNodeParticipants(userTask.getId());
                    // For a node reached by a reject, history wins when the fresh list is empty or
                    // contains every historical participant. For example, fresh [1,2,3] and
                    // history [2] give [2]; fresh [1,3] and history [2] give [1,3]. Yunzhijia
                    // nodes always use the fresh list.
                    if (WfUtils.isNotEmpty(nodeIdMapLastNodeAuditType.get(flowNode.getId())) && nodeIdMapLastNodeAuditType.get(flowNode.getId()).equals("reject")) {
                        userIdsForHis = ParticipantHelper.getUserIdsForParticipantFromHiActivity(
                                commandContext, this.execution.getProcessInstanceId(),
                                flowNode.getId());
                        // 驳回回退到制单人且不是云之家节点时，避免制单多人按原来逻辑回到原来所有参与人。历史节点审批人和现在算出来的包含，就取历史节点的，避免回到加签
                        if (!userIdsForHis.isEmpty() && !"YunzhijiaTask".equals(flowNode.getType())) {
                            if (userIdsForNow.isEmpty()) {
                                // 预计算没有取到处理人，就取历史的
                                userIds = userIdsForHis;
                            } else {
                                // 预计算取到的包含历史的，则历史的回到
                                if (userIdsForNow.containsAll(userIdsForHis)) {
                                    userIds = userIdsForHis;
                                } else {
                                    userIds = userIdsForNow;
                                }
                            }
                        } else {
                            // 不满足条件用现在算出来的
                            userIds = userIdsForNow;
                        }
                    } else {
                        // 如果计算后置节点在第一个导航节点有多人的时候取历史的，不包括驳回到制单人场景，避免回到撤回人节点之后的节点
                        if (isFirstNodeByModel(flowNode)) {
                            userIdsForHis = ParticipantHelper.getUserIdsForParticipantFromHiActivity(
                                    commandContext, this.execution.getProcessInstanceId(),
                                    flowNode.getId());
                            userIds = userIdsForHis;
                        } else {
                            // 不需要特殊处理的直接取预计算的处理人
                            userIds = userIdsForNow;
                        }
                    }
                    // Re-sorted into the order of userIds, so the "users" list follows the
                    // participant order chosen above.
                    DynamicObjectCollection users = this.queryUser(userIds);
                    Map<String, Object> map = new HashMap<>();
                    map.put("nextNode", userTask);
                    if (!SSCApprove.equals(flowNode.getType())) {
                        map.put("users", users);
                    }
                    String entityNumber = userTask.getEntityNumber();
                    String displayInfo = null;
                    ParticipatantModel participant = userTask.getParticipant();
                    if (participant != null) {
                        displayInfo = participant.getDisplayInfo();
                    }
                    // 获取用户信息
                    String lang = RequestContext.get().getLang().toString();
                    // This second query covers the same ids and feeds only the display values;
                    // each user's value is stored under the id as a string.
                    DynamicObjectCollection userCollection = QueryServiceHelper.query(
                            "bos_user",
                            "id,name,entryentity.position,entryentity.dpt,simplepinyin,fullpinyin,number,usertype,phone,email",
                            new QFilter[]{new QFilter("id", "in", userIds)});
                    boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
                    for (DynamicObject user : userCollection) {
                        Long userId = user.getLong("id");
                        RepositoryService repositoryService = ServiceFactory.getService(WorkflowService.class)
                                .getRepositoryService();
                        Object expression = repositoryService
                                .getParticipantDisplayValue(user, this.execution, lang,
                                        displayInfo, entityNumber, this.businessKey,
                                        isDisplaySetting);
                        map.put(String.valueOf(userId), expression);
                    }
                    list.add(map);
                }
            } else {
                // Non-user nodes carry no participants; the caller sees only the node.
                Map<String, Object> map = new HashMap<>();
                map.put("nextNode", flowNode);
                list.add(map);
            }
        }
        return list;
    }

    /**
     * 获取节点所有参与人
     */
    private List<Long> getNodeParticipants(String nodeId) {

        /*
         * 当前参与人缓存在节点任务中，先取缓存，没有再根据规则计算
         */
        List<Long> userIdsForNow = new ArrayList<>(2);
        // A cached task is trusted even when its participant string is empty, in which case an
        // empty list is returned without asking the calculator.
        TaskEntity nextTask = nextTasks.get(nodeId);
        if (nextTask != null) {
            String currentParticipants = (String) nextTask.getTransientVariable("currentParticipant");
            if (WfUtils.isNotEmpty(currentParticipants)) {
                Collection<Long> col = WfUtils
                        .stringToCollection(currentParticipants, "\\,");
                if (col != null && !col.isEmpty()) {
                    for (Long participantId : col) {
                        if (WfUtils.isNotEmpty(participantId)) {
                            userIdsForNow.add(participantId);
                        }
                    }
                }
            }
        } else {
            // The calculator sees the decision, approver and execution-type maps as they stand at
            // this moment of the walk, so results depend on which nodes were visited earlier.
            userIdsForNow = this.participantCalculator.getNextTaskUsers(
                    this.execution.getProcessDefinitionId(), execution.getProcessInstanceId(), nodeId,
                    this.businessKey, this.execution, this.nodeIdMapAuditNumber,
                    this.nodeIdMapAgreePersonId, this.lastAssign,
                    this.nodeIdMapExecutionType);
        }
        return userIdsForNow;
    }

    /**
     * True only when at least one non-dynamic incoming flow exists and every one seen comes from a
     * StartEvent; the first flow from anything else ends the loop with false. Null and dynamic
     * flows are ignored, and a node with no incoming flows yields false.
     */
    private boolean isFirstNodeByModel(FlowNode flowNode) {
        boolean first = false;
        if (flowNode.getIncomingFlows() != null) {
            List<SequenceFlow> tmp = flowNode.getIncomingFlows();
            for (SequenceFlow seq : tmp) {
                if (seq != null && !seq.isDynamic()) {
                    if (seq.getSourceFlowElement() instanceof StartEvent) {
                        first = true;
                    } else {
                        first = false;
                        break;
                    }
                }
            }
        }
        return first;
    }

    /**
     * These node types are listed without participants in the result.
     */
    private boolean isNotifyTaskGatewayCallActivity(FlowNode flowNode) {
        return flowNode instanceof NotifyTask || flowNode instanceof Gateway || flowNode instanceof CallActivity;
    }

    /**
     * For ids [7,3] with rows returned as 3 then 7, the result is 7 then 3. Ids with no row are
     * dropped, and a repeated id adds the same row again.
     */
    private DynamicObjectCollection queryUser(List<Long> userIds) {
        ORM orm = ORM.create();
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", userIds)};
        DynamicObjectCollection resultDisorders = orm.query("bos_user", "id,name", qFilters);
        DynamicObjectCollection resultOrderlys = new DynamicObjectCollection();
        for (Long userId : userIds) {
            for (DynamicObject resultDisorder : resultDisorders) {
                if (userId.equals(resultDisorder.getLong("id"))) {
                    resultOrderlys.add(resultDisorder);
                    break;
                }
            }
        }

        return resultOrderlys;
    }

    // 获取动态驳回可驳回节点，如果无节点，则停留在原节点
    private List<FlowNode> getDynamicReject(List<FlowNode> finalUserTaskNodes, FlowNode flowNode, TaskEntity task, Map<String, Object> hasnotNodeReason) {
        // Only an AuditTask whose stored "auditNumber" matches a decision option is handled;
        // otherwise the list comes back unchanged and hasnotNodeReason stays empty, which execute
        // reports as its empty reason map.
        if (flowNode instanceof AuditTask) {
            List<DecisionOption> options = ((AuditTask) flowNode).getDecisionOptions();
            String number = (String) task.getVariable("auditNumber");
            if (number != null) {
                for (DecisionOption option : options) {
                    if (option.getNumber() != null && option.getNumber().equals(number)) {
                        List<SelectNodesModel> rejectOptions = option.getRejectOptions();
                        if (rejectOptions == null || 0 == rejectOptions.size()) {
                            // 没合适的设置驳回，应该停留在原节点
                            hasnotNodeReason.put(REASON, ResManager.loadKDString("没有设置可驳回节点。", "GetNextUseableUserTaskNodeCmd_5", "bos-wf-engine", new Object[0]));
                            hasnotNodeReason.put("type", REASON_TYPE_HASNOTREJECTNODE);
                        } else {
                            SelectNodesModel map = null;
                            // Options are walked from last to first and each accepted one is
                            // inserted at index 0, so the result keeps the configured order. For
                            // example, options [A,B,C] give [A,B,C].
                            for (int i = rejectOptions.size() - 1; i >= 0; i--) {
                                map = rejectOptions.get(i);
                                Task userTask = this.process.findFlowElementsOfTypeAndId(Task.class, map.getItemId(), false);
                                // A node already in the list, or one without participants that is
                                // set to skip in that case, is reported as having no participant.
                                // The reason text grows by concatenation, for example "A（无参与人)"
                                // then "A（无参与人)B（无参与人）", while "type" is reset to "noPersion" and
                                // "nextNodeId" holds the last excluded node.
                                if (finalUserTaskNodes.contains(userTask) || hasNotParticipant(userTask)) {
                                    Object reason = hasnotNodeReason.get(REASON);
                                    if (reason == null) {
                                        reason = String.format(ResManager.loadKDString("%1$s（无参与人)", "GetNextUseableUserTaskNodeCmd_3", "bos-wf-engine", new Object[0]), userTask.getName());
                                    } else {
                                        reason = String.format(ResManager.loadKDString("%1$s%2$s（无参与人）", "GetNextUseableUserTaskNodeCmd_4", "bos-wf-engine", new Object[0]), reason, userTask.getName());
                                    }
                                    hasnotNodeReason.put("type", REASON_TYPE_NOPERSION);
                                    hasnotNodeReason.put(REASON, reason);
                                    hasnotNodeReason.put("nextNodeId", userTask.getId());
                                } else if (userTask instanceof UserTask && isSkipTask((UserTask) userTask)) {
                                    // 可驳回节点会被跳过
                                    Object reason = hasnotNodeReason.get(REASON);
                                    String type = (String) hasnotNodeReason.get("type");
                                    if (reason == null) {
                                        reason = String.format(ResManager.loadKDString("%1$s（跳过）", "GetNextUseableUserTaskNodeCmd_1", "bos-wf-engine", new Object[0]), userTask.getName());
                                        type = REASON_TYPE_SKIPNODE;
                                    } else {
                                        type = type + "," + REASON_TYPE_SKIPNODE;
                                        reason = String.format(ResManager.loadKDString("%1$s%2$s（跳过）", "GetNextUseableUserTaskNodeCmd_11", "bos-wf-engine", new Object[0]), reason, userTask.getName());
                                    }
                                    hasnotNodeReason.put(REASON, reason);
                                    hasnotNodeReason.put("type", type);
                                    hasnotNodeReason.put("nextNodeId", userTask.getId());
                                } else if (userTask instanceof AuditTask && isAutoAuditTask((AuditTask) userTask)) {
                                    // 可驳回节点会被自动审批
                                    Object reason = hasnotNodeReason.get(REASON);
                                    String type = (String) hasnotNodeReason.get("type");
                                    if (reason == null) {
                                        type = REASON_TYPE_AUTOAUDITNODE;
                                        reason = String.format(ResManager.loadKDString("%1$s（自动审批）", "GetNextUseableUserTaskNodeCmd_2", "bos-wf-engine", new Object[0]), userTask.getName());
                                    } else {
                                        type = type + "," + REASON_TYPE_AUTOAUDITNODE;
                                        reason = String.format(ResManager.loadKDString("%1$s%2$s（自动审批）", "GetNextUseableUserTaskNodeCmd_12", "bos-wf-engine", new Object[0]), reason, userTask.getName());
                                    }
                                    hasnotNodeReason.put("type", type);
                                    hasnotNodeReason.put(REASON, reason);
                                    hasnotNodeReason.put("nextNodeId", userTask.getId());
                                } else {
                                    nodeIdMapLastNodeAuditType.put(userTask.getId(), "reject");
                                    // Marked as reached by reject so getUsersAndFormatData
                                    // considers the historical participants of the target node.
                                    finalUserTaskNodes.add(0, userTask);
                                }
                            }
                        }
                        // Only the first option whose number matches the decision is used.
                        break;
                    }
                }
            }
        }
        return finalUserTaskNodes;
    }

    /**
     * 递归获取后置节点人处理人
     *
     * @param variableScope
     * @param auditType
     * @param nodes
     * @return
     */
    protected List<FlowNode> getNextUseableUserTaskNodes(FlowNode flowNode, VariableScope variableScope,
                                                                String auditType, List<FlowNode> nodes) {
        // 全部到达才进入的汇聚节点有多条非动态进入线时，计算到此为止
        if (flowNode != this.currentNode && flowNode.getIncomingFlows().size() > 1 && this.isEnterWhenAllArrive(flowNode)) {
            // 去掉动态驳回的进入线再判断是否大于1个
            int dynamics = 0;
            // The counter tallies only the non-dynamic incoming flows, so a join entered by one
            // design flow plus dynamic reject flows is still passed through.
            for (SequenceFlow s : flowNode.getIncomingFlows()) {
                if (!s.isDynamic()) {
                    dynamics++;
                }
            }
            // The join itself becomes a result node and nothing beyond it is computed, because
            // other branches must arrive first.
            if (dynamics > 1) {
                nodes.add(flowNode);
                return nodes;
            }
        }


        //当前节点的后续节点，考虑网关 ParallelGateway
        List<SequenceFlow> sequenceFlows = getNodeOutgoingSequences(flowNode, variableScope, auditType);
        // 非全部满足才离开的分支节点，只允许一条出线
        if (sequenceFlows.size() > 1 && (flowNode.getFork() == null || !flowNode.getFork() || !"leavewhenallmeet".equals(
                flowNode.getOutSet()))) {
            // More than one chosen outgoing flow is allowed only on a fork set to leave when all
            // are met; any other node with two chosen flows is treated as a design error naming
            // the node.
            throw new KDException(WFErrorCode.getNextNodeErrorProcessDesigenEr(), new Object[]{flowNode.getId()});
        }
        // Each chosen flow is followed depth-first; the shared maps and the execution's current
        // element change as recursion goes on, so later siblings see what earlier branches
        // recorded.
        for (SequenceFlow s : sequenceFlows) {
            String nextNodeId = s.getTargetRef();
            //获得下一个节点的人工任务
            this.filterNodeIdMapAgreePersonId(nextNodeId);
            // The execution points at the target, without a current task, so condition and
            // participant evaluation run in the target's context.
            FlowNode nextFlowNode = this.process.findFlowElementsOfTypeAndId(FlowNode.class, nextNodeId, false);
            this.execution.setCurrentFlowElement(nextFlowNode);
            this.execution.setCurrentTask(null);
            // Every case except "EndNoneEvent" either adds the node through addNodes or recurses
            // into it; recursion into automatic nodes passes a null audit type, which
            // getNodeOutgoingSequences reads as no decision.
            switch (nextFlowNode.getType()) {
                case "CallActivity":
                    CallActivity callActivity = (CallActivity) nextFlowNode;
                    // A skipped call activity is treated as automatic and walked through;
                    // otherwise it is a result node.
                    if (isSkipTask(callActivity, this.execution)) {
                        this.nodeIdMapExecutionType.put(nextFlowNode.getId(), "skip");
                        getNextUseableUserTaskNodes(nextFlowNode, this.execution, null, nodes);
                    } else {
                        this.addNodes(auditType, nodes, nextFlowNode);
                    }
                    break;
                // 自动执行的节点，继续计算后置节点
                case "WaitTask":
                case "BroadcastTask":
                case "AutoTask":
                case "RPATask":
                    // Automatic node types produce no result entry and are walked through
                    // immediately.
                    this.nodeIdMapExecutionType.put(nextFlowNode.getId(), "byAuto");
                    getNextUseableUserTaskNodes(nextFlowNode, this.execution, null, nodes);
                    break;
                case "NotifyTask":
                    this.nodeIdMapExecutionType.put(nextFlowNode.getId(), "byAuto");
                    getNextUseableUserTaskNodes(nextFlowNode, this.execution, null, nodes);
                    break;
                case "AuditTask":
                    // Audit nodes have their own chain of skip and auto-approval checks.
                    getNextUseableUserTaskNodesForAuditTask(auditType, nextFlowNode, nodes, flowNode);
                    break;

                case "UserTask":
                    UserTask userTask = (UserTask) nextFlowNode;

                    // Built before the skip check because skip conditions are evaluated against
                    // this task; it is cached in nextTasks for later participant lookups.
                    TaskEntity nodeTask = this.getNodeTask(nextFlowNode);

                    if (isSkipTask(userTask)) {// 跳过检测事件

                        // A skipped node has no approvers or decision of its own; the walk goes on
                        // with the node's default audit type as if that decision were taken.
                        this.nodeIdMapAgreePersonId.put(userTask.getId(), "");
                        this.nodeIdMapAuditNumber.put(userTask.getId(), "");
                        this.nodeIdMapExecutionType.put(userTask.getId(), "skip");
                        String defaultAuditType = getDefaultAuditType(userTask);
                        getNextUseableUserTaskNodes(nextFlowNode, nodeTask, defaultAuditType, nodes);
                    } else {
                        this.addNodes(auditType, nodes, nextFlowNode);
                    }
                    break;

                case "InclusiveGateway":// 包容网关
                    this.nodeIdMapExecutionType.put(nextFlowNode.getId(), "byAuto");
                    getNextUseableUserTaskNodes(nextFlowNode, this.execution, null, nodes);
                    break;
                case "YunzhijiaTask":
                    YunzhijiaTask yzjTask = (YunzhijiaTask) nextFlowNode;
                    TaskEntity task = this.getNodeTask(nextFlowNode);
                    // 相较于UserTask，多了参与人不存在时跳过此节点的逻辑
                    if (withoutParticipantSkipThisNode(yzjTask, nextFlowNode, nodes)) {
                        break;
                    }

                    if (isSkipTask(yzjTask)) {// 跳过检测事件
                        this.nodeIdMapAgreePersonId.put(yzjTask.getId(), "");
                        this.nodeIdMapAuditNumber.put(yzjTask.getId(), "");
                        this.nodeIdMapExecutionType.put(yzjTask.getId(), "skip");
                        String defaultAuditType = getDefaultAuditType(yzjTask);
                        getNextUseableUserTaskNodes(nextFlowNode, task, defaultAuditType, nodes);
                    } else {
                        /*
                         * 云之家节点，有以下几种自动审批的规则在预计算中也需考虑 1、配置了审批人和发起人是同一个人时自动审批
                         * 2、无需协同审批且规则满足时，自动审批 3、重复审批人自动审批且规则满足时，自动审批
                         */
                        boolean isAddNode = true; // 是否节点加入到预计算结果
                        // Three rules may auto-approve a Yunzhijia node: the starter is also an
                        // approver, approval needs no countersign, or a repeat approver is
                        // approved automatically. Each is checked only when its setting is on, and
                        // in that order, so the first rule that applies decides.
                        boolean isAutoAuditWhenSamePerson =
                                Boolean.TRUE.equals(process.getAutoAuditWhenSamePerson());
                        boolean isNoNeedCountersign =
                                "approve".equals(auditType) && yzjTask.isNoNeedCountersign();
                        boolean isRepeaterAndApproval =
                                yzjTask.isRepeaterbtn() && "auto".equals(yzjTask.getRepeaterModel());
                        // Participants are computed once here and shared by all three rules.
                        if (isAutoAuditWhenSamePerson || isNoNeedCountersign || isRepeaterAndApproval) {
                            List<Long> userIds = getNodeParticipants(yzjTask.getId());
                            if (isAutoAuditWhenSamePerson) {
                                // The starter rule needs a default decision; when none exists and
                                // the starter would be auto-approved, a KDException naming the
                                // node is raised.
                                DecisionOption defaultDecision = WfUtils.getDefaultDecision(yzjTask);
                                if (isStarterSameAsYzjAuditor(execution.getStartUserId(),
                                        yzjTask,
                                        defaultDecision, userIds)) {
                                    if (defaultDecision == null) {
                                        // 如果无默认决策项直接抛异常
                                        throw new KDException(WFErrorCode.withoutDefaultDecisionError(),
                                                new Object[]{yzjTask.getId()});
                                    } else {
                                        isAddNode = false;
                                        setTaskResultVariable(yzjTask, defaultDecision.getNumber());
                                        // After the starter's automatic approval, only the starter
                                        // counts as an adjacent-node user for later repeat checks.
                                        adjacentNodeUserIds.clear();
                                        adjacentNodeUserIds.add(execution.getStartUserId());
                                        addNodesWhenAutoAudit(flowNode, nodes, nextFlowNode, yzjTask,
                                                defaultDecision.getAuditType(), defaultDecision.getNumber(),
                                                auditType);
                                    }
                                }
                            } else if (AuditRuleForYzjUtil.isAutoAuditForNoNeedCountersign(execution,
                                    yzjTask, null == userIds ? 0 : userIds.size(),
                                    this.commandContextForCurrent, null)) {
                                // Walks on from the node with "Consent" as its result, keeping the
                                // incoming audit type.
                                isAddNode = false;
                                setTaskResultVariable(yzjTask, "Consent");
                                this.getNextUseableUserTaskNodes(nextFlowNode, task,
                                        auditType, nodes);
                            } else if (isRepeaterAndApproval) {
                                // Builds the ids of users already approving: with adjacent-only
                                // set, the adjacent users plus the previous node's approvers;
                                // otherwise every approver of nodes whose decision is "Consent".
                                List<String> userIdList = new ArrayList<>();
                                if (yzjTask.isAdjacentnodeonly()) {
                                    for (Long id : adjacentNodeUserIds) {
                                        userIdList.add(id.toString());
                                    }
                                    // 前一节点的同意人也算作紧邻节点人员
                                    String user = nodeIdMapAgreePersonId.get(flowNode.getId());
                                    if (WfUtils.isNotEmpty(user)) {
                                        userIdList.addAll(Arrays.asList(user.split("\\,")));
                                    }
                                } else {
                                    // 获取同意过的审批人
                                    for (Map.Entry<String, String> tmp : this.nodeIdMapAuditNumber.entrySet()) {
                                        if ("Consent".equals(tmp.getValue())) {
                                            String user = this.nodeIdMapAgreePersonId.get(tmp.getKey());
                                            if (WfUtils.isNotEmpty(user)) {
                                                userIdList.addAll(Arrays.asList(user.split("\\,")));
                                            }
                                        }
                                    }
                                }
                                // Counts the participants found among those approvers and keeps
                                // their ids. For example, participants [4,5,6] and approvers
                                // ["5","9"] give a count of 1 and [5].
                                int countForAudit = 0;
                                // 统计已审批过的参与人
                                List<Long> particIds = new ArrayList<>(16);
                                for (Long userId : userIds) {
                                    boolean canCount = false;
                                    String partic = userId.toString();
                                    for (String userIdL : userIdList) {
                                        if (userIdL.equals(partic)) {
                                            canCount = true;
                                            particIds.add(Long.valueOf(partic));
                                            break;
                                        }
                                    }
                                    if (canCount) {
                                        countForAudit++;
                                    }
                                }
                                // An empty participant list never passes; otherwise the
                                // countersign rule decides with the count of participants who
                                // already approved.
                                boolean isPass = false;
                                if (userIds != null && !userIds.isEmpty()) {
                                    isPass = AuditRuleForYzjUtil.isAutoAuditForNoNeedCountersign(particIds,
                                            this.execution, yzjTask, userIds.size(),
                                            commandContextForCurrent, countForAudit, true, null);
                                }
                                if (isPass) {
                                    isAddNode = false;
                                    // 存在连续节点直接交给下个节点计算
                                    this.nodeIdMapAgreePersonId.put(yzjTask.getId(),
                                            WfUtils.listToString(particIds, ","));
                                    // List.toString gives the bracketed form, for example "[5]",
                                    // which then serves as the last approver for macros.
                                    this.lastAssign = particIds.toString();
                                    // 预计算
                                    String nextFlowNodeAuditType = "approval";
                                    // Looks up a decision number on this node with "Consent" as
                                    // the preferred number and "approval" as the fallback audit
                                    // type; the number is stored for the node and on its task
                                    // before the walk continues.
                                    String decisionNumber = this.getDecisionNumber(yzjTask,
                                            nextFlowNodeAuditType, "Consent");
                                    this.nodeIdMapAuditNumber.put(yzjTask.getId(), decisionNumber);
                                    this.nodeIdMapExecutionType.put(yzjTask.getId(), "byAuto");
                                    task.setTransientVariableLocal("auditNumber", decisionNumber);
                                    setTaskResultVariable(yzjTask, "Consent");
                                    this.getNextUseableUserTaskNodes(nextFlowNode,
                                            task,
                                            nextFlowNodeAuditType, nodes);
                                }
                            }
                        }
                        // 未自动审批时加入预计算结果
                        if (isAddNode) {
                            // Reached when no auto rule applied or an applied rule did not approve
                            // the node.
                            this.addNodes(auditType, nodes, nextFlowNode);
                        }
                    }
                    break;
                case "EndNoneEvent":// 结束节点
                    // An end event is added once however many branches reach it, without recording
                    // an audit type.
                    if (!nodes.contains(nextFlowNode)) {
                        nodes.add(nextFlowNode);
                    }
                    break;
                default:
                    this.addNodes(auditType, nodes, nextFlowNode);
                    break;
            }

        }
        // The same list object passed in is filled and returned, so recursion and callers share
        // one result list.
        return nodes;
    }

    /**
     * 是否为全部到达才进入的汇聚节点
     *
     * @param flowNode
     * @return
     */
    protected boolean isEnterWhenAllArrive(FlowNode flowNode) {
        // Both a true join flag and the "enterwhenallarrive" entry setting are required; a null
        // join flag counts as false.
        return flowNode.getJoin() != null && flowNode.getJoin() && "enterwhenallarrive".equals(flowNode.getInSet());
    }

    // AuditTask需要人工处理，属于人工任务节点
    private void getNextUseableUserTaskNodesForAuditTask(String auditType, FlowNode nextFlowNode,
                                                         List<FlowNode> nodes, FlowNode flowNode) {
        // Checks run in a fixed order and the first that applies decides: skip without
        // participants, skip condition, starter equals approver, auto-approval condition, batch
        // after-audit, repeat approver skip, repeat approver auto, process-level skip,
        // process-level auto, and otherwise the node is added as a result.
        AuditTask auditTask = (AuditTask) nextFlowNode;
        TaskEntity nodeTask = this.getNodeTask(nextFlowNode);
        // 相较于UserTask，多了参与人不存在时跳过此节点的逻辑
        if (withoutParticipantSkipThisNode(auditTask, nextFlowNode, nodes)) {
            return;
        }
        if (isSkipTask(auditTask)) {
            this.nodeIdMapAgreePersonId.put(auditTask.getId(), "");
            this.nodeIdMapAuditNumber.put(auditTask.getId(), "");
            this.nodeIdMapExecutionType.put(auditTask.getId(), "skip");
            String defaultAuditType = getDefaultAuditType(auditTask);
            // A skipped audit node is treated as agreed: "Consent" is set as its decision number
            // before its outgoing flows are evaluated.
            nodeTask.setTransientVariableLocal("auditNumber", "Consent");
            getNextUseableUserTaskNodes(nextFlowNode, nodeTask, defaultAuditType, nodes);
        } else if (isStarterSameAsAuditor(nodeTask)) {
            // A starter who is also a participant gets the default decision; without one a
            // KDException naming the node is raised.
            DecisionOption defaultDecision = WfUtils.getDefaultDecision(auditTask);
            if (defaultDecision == null) {
                throw new KDException(WFErrorCode.withoutDefaultDecisionError(),
                        new Object[]{auditTask.getId()});
            }
            setTaskResultVariable(auditTask, defaultDecision.getNumber());
            // Only the starter then counts as an adjacent-node user.
            adjacentNodeUserIds.clear();
            adjacentNodeUserIds.add(nodeTask.getStarterId());
            this.addNodesWhenAutoAudit(flowNode, nodes, nextFlowNode, auditTask,
                    defaultDecision.getAuditType(), defaultDecision.getNumber(), auditType);
        } else if (isAutoAuditTask(auditTask)) {
            // The audit type comes from the decision option matching the configured automatic
            // decision, and it decides how addNodesWhenAutoAudit continues, for example end,
            // dynamic reject or normal successors.
            String nextFlowNodeAuditType = this.getAutoAuditAuditType(auditTask);
            String auditNumber = auditTask.getAutoAudit().getAutoDecisionWhenMatch();
            setTaskResultVariable(auditTask, auditNumber);
            // 自动审批场景，根据配置设置紧邻节点人包含所有参与人
            if (auditTask.getAutoAudit().getParticipantAsAutoAuditor()) {
                // With this setting, all participants of the auto-approved node count as
                // adjacent-node users for later repeat checks.
                adjacentNodeUserIds = getNodeParticipants(auditTask.getId());
            }

            /*
             * 节点自动审批，预计算时跳过该节点计算后置节点
             */
            this.addNodesWhenAutoAudit(flowNode, nodes, nextFlowNode, auditTask,
                    nextFlowNodeAuditType, auditNumber, auditType);
        } else if (canDoAfterAudit(auditType, nextFlowNode, nodes, auditTask, nodeTask)){
            // Participants are needed for the after-audit record lookup, which is keyed by the
            // first one.
            List<Long> userIds = getNodeParticipants(auditTask.getId()); //参与人
            if (isAfterAuditTask(auditType, auditTask, nodeTask, userIds)) {
                doAfterAuditSkip(nextFlowNode, nodes, auditTask, nodeTask);
            } else {
                this.addNodes(auditType, nodes, nextFlowNode);
            }
        } else if (auditTask.isRepeaterbtn() && "skip".equals(auditTask.getRepeaterModel())) {
            // Repeat approver set to skip: the node is skipped when repeat approvers are allowed
            // for these participants and one of them has already approved.
            List<Long> userIds = new ArrayList<>(2);
            // 计算处理人
            userIds = this.getNodeParticipants(auditTask.getId());
            boolean allowRepeaters = WfConfigurationUtil.getRepeaterApprovalConfig(userIds);
            if (CollectionUtil.isNotEmpty(userIds) && allowRepeaters) {
                boolean hasRepeater = false; // 是否存在重复审批人
                // 比流程级配置判断优先级
                if (auditTask.isAdjacentnodeonly()) {
                    // Adjacent-only checks the adjacent-node users first, then the approvers of
                    // the node the walk came from, for each participant in turn; the first hit
                    // ends the loop.
                    for (Long userId : userIds) {
                        if (adjacentNodeUserIds.contains(userId)) {
                            hasRepeater = true;
                            break;
                        }
                        // 前一节点的同意人也算作紧邻节点人员
                        String user = nodeIdMapAgreePersonId.get(flowNode.getId());
                        if (WfUtils.isNotEmpty(user) && Arrays.asList(user.split("\\,"))
                                .contains(userId.toString())) {
                            hasRepeater = true;
                            break;
                        }
                    }
                } else {
                    // Without adjacent-only, an approver of any node in the narrowed approver map
                    // counts.
                    hasRepeater = this.checkRepeater(userIds);
                }
                if (hasRepeater) {
                    this.nodeIdMapAgreePersonId.put(auditTask.getId(), "");
                    this.nodeIdMapAuditNumber.put(auditTask.getId(), "");
                    this.nodeIdMapExecutionType.put(auditTask.getId(), "skip");

                    String defaultAuditType = getDefaultAuditType(auditTask);
                    // 设置同意
                    String decisionNumber = getDecisionNumber(auditTask, "approve", null);
                    nodeTask.setTransientVariableLocal("auditNumber", decisionNumber);
                    getNextUseableUserTaskNodes(nextFlowNode, nodeTask, defaultAuditType, nodes);
                } else {
                    this.addNodes(auditType, nodes, nextFlowNode);
                }
            } else {
                this.addNodes(auditType, nodes, nextFlowNode);
            }
        } else if (auditTask.isRepeaterbtn() && "auto".equals(auditTask.getRepeaterModel())) {
            // Repeat approver set to auto: the node is approved automatically when a participant
            // already approved with one of this node's approve-type decision numbers.
            List<Long> userIds = new ArrayList<>(2);
            // 计算处理人
            userIds = this.getNodeParticipants(auditTask.getId());
            boolean allowRepeaters = WfConfigurationUtil.getRepeaterApprovalConfig(userIds);
            if (CollectionUtil.isNotEmpty(userIds) && allowRepeaters) {
                List<String> approvelNumbers = new ArrayList<>();
                for (DecisionOption op : auditTask.getDecisionOptions()) {
                    if ("approve".equals(op.getAuditType())) {
                        approvelNumbers.add(op.getNumber());
                    }
                }
                // Defaults to the first participant; replaced below by the participant actually
                // found as a repeat approver.
                String partic = userIds.get(0).toString();
                String repeaterKey = "";
                boolean abort = false;
                // 比流程级配置判断优先级
                if (auditTask.isAdjacentnodeonly()) {
                    // In adjacent-only mode any adjacent-node user among the participants is
                    // enough, without checking that user's decision; the adjacent list is reduced
                    // to that user.
                    for (Long userId : userIds) {
                        if (adjacentNodeUserIds.contains(userId)) {
                            lastNodId = auditTask.getId();
                            abort = true;
                            repeaterKey = this.currentNode.getId();
                            // 将以前的清除
                            adjacentNodeUserIds.clear();
                            adjacentNodeUserIds.add(userId);
                            partic = userId.toString();
                            break;
                        }
                    }

                } else {
                    // For each node's approvers, the last participant found sets repeaterKey and
                    // partic. After each node, the walk stops when repeaterKey's decision number
                    // is one of this node's approve-type numbers. For example, node A "9" with
                    // decision "Consent" and participants [9] stops at A with partic "9".
                    for (Map.Entry<String, String> entry : this.nodeIdMapAgreePersonId.entrySet()) {
                        String agreePersonIdsStr = entry.getValue();
                        if (WfUtils.isNotEmpty(agreePersonIdsStr)) {
                            String[] agreePersonIds = agreePersonIdsStr.split(",");
                            for (int i = 0; i < agreePersonIds.length; i++) {
                                if (userIds.contains(Long.valueOf(agreePersonIds[i]))) {
                                    lastNodId = auditTask.getId();
                                    // 一个人可能同时参与两个节点，两个节点审批结果不同，那么选这最后一个跟当前的审批结果对比
                                    repeaterKey = entry.getKey();
                                    partic = agreePersonIds[i];
                                }
                            }
                        }

                        if (WfUtils.isNotEmpty(repeaterKey)
                                && approvelNumbers.contains(nodeIdMapAuditNumber.get(repeaterKey))) {
                            abort = true;
                            break;
                        }
                    }
                }
                // 重复审批人已同意过，本节点自动审批并继续计算后置节点
                if (abort) {
                    // The repeat approver becomes this node's approver and the last approver for
                    // conditions further on.
                    nodeIdMapAgreePersonId.put(auditTask.getId(), partic);
                    this.lastAssign = partic;
                    // 预计算
                    String nextFlowNodeAuditType = "approve";
                    // The repeater's earlier decision number is reused when this node has an
                    // option with that number; otherwise the first "approve" option is taken.
                    String decisionNumber = this.getDecisionNumber(auditTask,
                            nextFlowNodeAuditType,
                            this.nodeIdMapAuditNumber.get(repeaterKey));
                    this.nodeIdMapAuditNumber.put(auditTask.getId(), decisionNumber);
                    this.nodeIdMapExecutionType.put(auditTask.getId(), "byAuto");
                    nodeTask.setTransientVariableLocal("auditNumber", decisionNumber);
                    setTaskResultVariable(auditTask, decisionNumber);
                    this.getNextUseableUserTaskNodes(nextFlowNode, nodeTask,
                            nextFlowNodeAuditType, nodes);
                } else {
                    this.addNodes(auditType, nodes, nextFlowNode);
                }
            } else {
                this.addNodes(auditType, nodes, nextFlowNode);
            }
        } else if ("skip".equals(this.process.getProcessMode())) {
            // 获取节点的所有参与人
            List<Long> userIds = this.getNodeParticipants(auditTask.getId());
            // Process-level skip mode applies only when the current user is the node's sole
            // participant.
            if (userIds != null && userIds.size() == 1 && RequestContext.get().getUserId()
                    .equals(userIds.get(0) + "")) {
                this.nodeIdMapAgreePersonId.put(auditTask.getId(), "");
                this.nodeIdMapAuditNumber.put(auditTask.getId(), "");
                this.nodeIdMapExecutionType.put(auditTask.getId(), "skip");
                String defaultAuditType = getDefaultAuditType(auditTask);
                // Recurses on the same node as nextFlowNode, so the walk continues from its
                // outgoing flows.
                this.getNextUseableUserTaskNodes(auditTask, nodeTask, defaultAuditType, nodes);
            } else {
                this.addNodes(auditType, nodes, nextFlowNode);
            }
        } else if ("auto".equals(this.process.getProcessMode())) {
            List<Long> userIds = this.getNodeParticipants(auditTask.getId());
            if (userIds != null && userIds.size() == 1 && RequestContext.get().getUserId()
                    .equals(userIds.get(0) + "")) {
                // Process-level auto mode records the current user as approver and the first
                // approve-type decision, then continues with "approve".
                this.nodeIdMapAgreePersonId.put(auditTask.getId(), userIds.get(0) + "");
                String defaultAuditType = "approve";
                this.nodeIdMapExecutionType.put(auditTask.getId(), "byAuto");

                // 取第一个同意类型的决策项
                this.nodeIdMapAuditNumber.put(auditTask.getId(), this.getDecisionNumber(auditTask,
                        defaultAuditType, null));
                this.getNextUseableUserTaskNodes(auditTask, nodeTask, defaultAuditType, nodes);
            } else {
                this.addNodes(auditType, nodes, nextFlowNode);
            }
        } else {
            this.addNodes(auditType, nodes, nextFlowNode);
        }
    }

    /**
     * 能否应用预计算实现批量审批
     *
     * @param auditType
     * @param nextFlowNode
     * @param nodes
     * @param auditTask
     * @param nodeTask
     */
    protected boolean canDoAfterAudit(String auditType, FlowNode nextFlowNode, List<FlowNode> nodes,
                                            AuditTask auditTask, TaskEntity nodeTask) {
        // Besides the helper's check on participants and process, nodes with add-sign enabled
        // never take part in batch after-audit.
        List<Long> userIds = getNodeParticipants(auditTask.getId());
        Set<Long> participants = new HashSet<>(userIds);
        return !auditTask.isAddSign() && WfAfterAuditUtil.canDoAfterAudit(participants, this.process);
    }

    /**
     * 预计算的结果用于本节点是否被预批量审批
     *
     * @param auditType
     * @param auditTask
     * @param nodeTask
     * @param userIds
     * @return
     */
    private boolean isAfterAuditTask(String auditType, AuditTask auditTask, TaskEntity nodeTask, List<Long> userIds) {
        // The record is loaded on first use with the current node's decision rebuilt from this
        // request; a null result is fetched again on the next call. The current node is cast to
        // AuditTask here.
        if (preComputorRecord == null) {
            // 构建当前审批的决策项
            DecisionOption decisonOption = new DecisionOption();
            decisonOption.setAuditType(auditType);
            decisonOption.setNumber(
                    this.getDecisionNumber(this.currentNode, auditType, (String) this.variables.get("auditNumber")));
            preComputorRecord = PreComputorHelper.getPreComputorRecordFromApprovalPageForAfterAudit(
                    this.execution.getProcessInstanceId(), decisonOption, (AuditTask) this.currentNode, nodeTask);
        }
        if (preComputorRecord != null) {
            // Only the first participant is looked up, so the participant list must not be empty.
            IPreComputorRecordItem item = PreComputorHelper.getNextAfterAuditNode(preComputorRecord,
                    auditTask.getId(), userIds.get(0));// 取第一个参与人
            if (item != null) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 被预批量审批的节点跳过，继续计算后置节点
     *
     * @param nextFlowNode
     * @param nodes
     * @param auditTask
     * @param nodeTask
     */
    private void doAfterAuditSkip(FlowNode nextFlowNode, List<FlowNode> nodes, AuditTask auditTask,
                                  TaskEntity nodeTask) {
        // Same handling as a skipped node: no approver, empty decision, "Consent" on the node
        // task, then the default audit type.
        this.nodeIdMapAgreePersonId.put(auditTask.getId(), "");
        this.nodeIdMapAuditNumber.put(auditTask.getId(), "");
        this.nodeIdMapExecutionType.put(auditTask.getId(), "skip");
        String defaultAuditType = getDefaultAuditType(auditTask);
        nodeTask.setTransientVariableLocal("auditNumber", "Consent");
        getNextUseableUserTaskNodes(nextFlowNode, nodeTask, defaultAuditType, nodes);
    }

    /**
     * 参与人中是否有已同意过的人
     *
     * @param userIds
     * @return
     */
    private boolean checkRepeater(List<Long> userIds) {
        // True when any participant appears in any node's comma-joined approver list. For example,
        // participants [7,8] and entries ["3","8,12"] give true. Empty strings for skipped nodes
        // never match.
        boolean hasRepeater = false;
        // An entry holds a node's approver ids joined by commas, such as "101,102"; each of them
        // counts.
        Collection<String> agreePersonIds = this.nodeIdMapAgreePersonId.values();
        if (!agreePersonIds.isEmpty()) {
            for (Long userId : userIds) {
                if (agreePersonIds.stream().anyMatch(ids -> ids != null
                        && Arrays.asList(ids.split(",")).contains(userId.toString()))) {
                    hasRepeater = true;
                }
            }
        }
        return hasRepeater;
    }

    /**
     * 参与人为空时跳过节点检测
     *
     * @param auditTask
     * @param nodes
     */
    private boolean withoutParticipantSkipThisNode(AuditTask auditTask, FlowNode nextFlowNode,
                                                   List<FlowNode> nodes) {
        // Only nodes set to skip when they have no participants are affected; the caller stops
        // checking when this returns true.
        ParticipatantModel pm = auditTask.getParticipant();
        if (pm != null && pm.isSkipNodeWithoutPart()) {
            List<Long> uids = this.getNodeParticipants(auditTask.getId());
            if (uids.isEmpty()) {
                this.nodeIdMapAgreePersonId.put(auditTask.getId(), "");
                this.nodeIdMapAuditNumber.put(auditTask.getId(), "");
                this.nodeIdMapExecutionType.put(auditTask.getId(), "skip");
                String defaultAuditType = getDefaultAuditType(auditTask);
                getNextUseableUserTaskNodes(nextFlowNode, this.getNodeTask(nextFlowNode),
                        defaultAuditType, nodes);
                // Tells the caller the node was handled and walked past.
                return true;
            }
        }
        return false;
    }

    protected void addNodesWhenAutoAudit(FlowNode flowNode, List<FlowNode> nodes, FlowNode nextFlowNode,
                                         AuditTask auditTask, String nextFlowNodeAuditType, String auditNumber, String auditType) {
        // 节点为全部到达才进入的汇聚节点时，直接加入结果
        if (nextFlowNode.getJoin() != null && nextFlowNode.getJoin() && "enterwhenallarrive".equals(nextFlowNode.getInSet())) {
            // An all-arrive join is added as a result even though its decision is automatic, since
            // other branches must still arrive.
            this.addNodes(auditType, nodes, nextFlowNode);
        } else {
            // The auto-approved node keeps its decision number but no approver.
            this.nodeIdMapAgreePersonId.put(auditTask.getId(), "");
            this.nodeIdMapAuditNumber.put(auditTask.getId(), auditNumber);
            this.nodeIdMapExecutionType.put(auditTask.getId(), "byAuto");
            // An automatic "terminate" decision sends the flow to the first EndEvent of the
            // process.
            if ("terminate".equals(nextFlowNodeAuditType)) {
                List<EndEvent> ends = this.process.findFlowElementsOfType(EndEvent.class);
                nodes.add(ends.get(0));
            } else if (this.isDynamicReject(nextFlowNodeAuditType, auditTask)) {
                // For an automatic dynamic reject, each reject option is handled like a target:
                // already present or without participants is ignored, skipped or auto-approved
                // nodes are walked through, an AutoTask is walked through, and anything else is
                // added with audit type "reject".
                List<DecisionOption> options = auditTask.getDecisionOptions();
                for (DecisionOption d : options) {
                    if (auditNumber.equals(d.getNumber())) {
                        List<SelectNodesModel> rejectOptions = d.getRejectOptions();
                        // With this configuration, nodes the instance has not flowed through are
                        // removed from the options first.
                        if (WfConfigurationUtil.isIgnoreNoThroughNode()) {
                            rejectOptions = TaskHelper.filterUnFlowThrough(rejectOptions,
                                    this.execution.getProcessInstanceId());
                        }
                        if (rejectOptions != null) {
                            SelectNodesModel map = null;
                            // Options are walked from last to first, as in getDynamicReject.
                            for (int i = rejectOptions.size() - 1; i >= 0; i--) {
                                map = rejectOptions.get(i);
                                Task userTask = this.process.findFlowElementsOfTypeAndId(Task.class, map.getItemId(), false);
                                if (nodes.contains(userTask) || hasNotParticipant(userTask)) {
                                    continue;
                                }

                                if (userTask instanceof UserTask && this.isSkipTask((UserTask) userTask)) {
                                    this.nodeIdMapAgreePersonId.put(userTask.getId(), "");
                                    this.nodeIdMapAuditNumber.put(userTask.getId(), "");
                                    this.nodeIdMapExecutionType.put(auditTask.getId(), "skip");
                                    String defaultAuditType = this.getDefaultAuditType((UserTask) userTask);
                                    getNextUseableUserTaskNodes(userTask, this.getNodeTask(userTask), defaultAuditType, nodes);
                                } else if (userTask instanceof AuditTask && this.isAutoAuditTask((AuditTask) userTask)) {
                                    // 驳回到的节点自动审批
                                    this.nodeIdMapAgreePersonId.put(userTask.getId(), "");
                                    String autoAuditType = this.getAutoAuditAuditType((AuditTask) userTask);
                                    this.nodeIdMapAuditNumber.put(userTask.getId(),
                                            this.getDecisionNumber((UserTask) userTask, autoAuditType, null));
                                    this.nodeIdMapExecutionType.put(auditTask.getId(), "byAuto");
                                    getNextUseableUserTaskNodes(userTask, this.getNodeTask(userTask), autoAuditType, nodes);
                                } else if (userTask instanceof AutoTask) {
                                    getNextUseableUserTaskNodes(userTask, this.getNodeTask(userTask), null, nodes);
                                } else {
                                    // 不是跳过节点，不是自动节点，加入预计算结果
                                    this.addNodes("reject", nodes, userTask);
                                }
                            }


                        }
                        break;
                    }

                }
            } else {
                // Normal case: the automatic decision number is set on the node task, then its
                // outgoing flows are followed with the automatic audit type.
                VariableScope variableScope = this.getNodeTask(nextFlowNode);
                variableScope.setTransientVariableLocal("auditNumber",
                        auditNumber);
                getNextUseableUserTaskNodes(nextFlowNode, variableScope, nextFlowNodeAuditType, nodes);
            }
        }
    }

    /**
     * 只保留前置节点的审批结果
     */
    protected void filterNodeIdMapAgreePersonId(String actId) {
        // Keeps only entries of predecessors of the given node, so approvals on parallel or later
        // branches do not count. For example, with flow A→B→C and a branch D, filtering for C
        // keeps A and B and drops D.
        List<FlowElement> elements =
                BpmnModelUtil
                        .getPreviousNodes(this.bpmnModel, actId);
        Map<String, String> newNodeIdMapAgreePersonId = new HashMap<>(elements.size());
        for (FlowElement f : elements) {
            if (this.nodeIdMapAgreePersonId.get(f.getId()) != null) {
                newNodeIdMapAgreePersonId.put(f.getId(),
                        this.nodeIdMapAgreePersonId.get(f.getId()));
            }

        }
        // The field now points at a new map; the current node's entry survives only when the model
        // lists it as a predecessor.
        this.nodeIdMapAgreePersonId = newNodeIdMapAgreePersonId;
    }

    protected void addNodes(String auditType, List<FlowNode> nodes, FlowNode nextFlowNode) {
        // The audit type is overwritten even when the node is already in the list, so the last
        // branch reaching a node decides its recorded type.
        this.nodeIdMapLastNodeAuditType.put(nextFlowNode.getId(), auditType);
        if (!nodes.contains(nextFlowNode)) {
            nodes.add(nextFlowNode);
        }
    }

    /**
     * 审批节点配置自动审批
     *
     * @param auditTask
     * @return
     */
    protected String getAutoAuditAuditType(AuditTask auditTask) {

        // Returns "" when the node has no decision options; a missing match for the configured
        // automatic decision raises a KDException naming the node.
        String autoDecision = auditTask.getAutoAudit().getAutoDecisionWhenMatch();
        String nextFlowNodeAuditType = "";
        List<DecisionOption> options = auditTask.getDecisionOptions();
        if (options != null) {
            for (DecisionOption d : options) {
                if (autoDecision.equals(d.getNumber())) {
                    nextFlowNodeAuditType = d.getAuditType();
                    break;
                }
            }
        } else {
            return nextFlowNodeAuditType;
        }

        if (WfUtils.isEmpty(nextFlowNodeAuditType)) {
            throw new KDException(WFErrorCode.withoutDefaultDecisionError(),
                    new Object[]{auditTask.getId()});
        }
        return nextFlowNodeAuditType;
    }

    /**
     * 获取UserTask（人工任务）节点的默认决策项
     *
     * @param userTask
     * @return
     */
    protected String getDefaultAuditType(UserTask userTask) {
        // The default decision's audit type wins; without one, the first option's type is used,
        // and no options at all raise a KDException naming the node.
        List<DecisionOption> options = userTask.getDecisionOptions();
        for (DecisionOption d : options) {
            if (d.isDefaultDecision()) {
                return d.getAuditType();
            }
        }
        // 没有默认决策项时取第一个
        if (options != null && !options.isEmpty()) {
            return options.get(0).getAuditType();
        }
        throw new KDException(WFErrorCode.withoutDefaultDecisionError(),
                new Object[]{userTask.getId()});
    }

    protected List<SequenceFlow> getNodeOutgoingSequences(FlowNode flowNode,
                                                                VariableScope variableScope, String auditType) {
        // Picks the outgoing flows the current variables would take. Dynamic flows are ignored. A
        // flow whose macro-expanded expression holds is taken unless it is the default flow. A
        // flow without a rule is always taken, and one whose rule has no expression is evaluated
        // as a rule, for example through its plugin.
        List<SequenceFlow> sequenceFlows = new ArrayList<>();
        String defaultSequenceFlowId = flowNode.getDefaultFlow();
        SequenceFlow defaultSequenceFlow = null;
        try {
            for (SequenceFlow sequenceFlow : flowNode.getOutgoingFlows()) {
                if (sequenceFlow.isDynamic()) {
                    continue;
                }

                String expression = "";
                if (sequenceFlow.getConditionalRule() != null && WfUtils.isNotEmpty(
                        sequenceFlow.getConditionalRule().getExpression())) {
                    expression = ConditionUtil.handleMacroForCalculateNextNode(
                            sequenceFlow.getConditionalRule().getExpression(), this.nodeIdMapAuditNumber,
                            this.nodeIdMapAgreePersonId, this.lastAssign, this.nodeIdMapExecutionType,
                            variableScope);
                }
                // 条件成立的非默认线
                if (WfUtils.isNotEmpty(expression) && ConditionUtil
                        .hasTrueCondition(expression, variableScope, null)
                        && (defaultSequenceFlowId == null || !defaultSequenceFlowId.equals(sequenceFlow.getId()))) {
                    sequenceFlows.add(sequenceFlow);
                } else if (defaultSequenceFlowId != null && sequenceFlow.getId().equals(defaultSequenceFlowId)) {
                    // The default flow is only remembered here; it is used below when no other
                    // flow was chosen.
                    defaultSequenceFlow = sequenceFlow;// 记录默认线
                } else if (WfUtils.isEmpty(expression)) {
                    if (sequenceFlow.getConditionalRule() == null) {
                        // 条件为空
                        sequenceFlows.add(sequenceFlow);
                    } else if (ConditionUtil.hasTrueCondition(sequenceFlow.getConditionalRule(), variableScope,
                            "")) {
                        sequenceFlows.add(sequenceFlow);
                    }
                }
            }
        } catch (Exception e) {
            // 条件计算异常只记录日志，继续走默认逻辑
            log.info(e.getMessage());
        }
        // The default flow is the fallback, but for an audit node only when a decision audit type
        // is known.
        if (sequenceFlows.size() <= 0 && (defaultSequenceFlow != null && (!(flowNode instanceof AuditTask) || WfUtils.isNotEmpty(
                auditType)))) {
            sequenceFlows.add(defaultSequenceFlow);
        }
        // 分支节点内部驳回后，只保留驳回相关的分支
        if (flowNode.getFork() != null && flowNode.getFork() && "leavewhenallmeet".equals(
                flowNode.getOutSet()) && "reject".equals(
                flowNode.getPassTypeAfterInnerReject())) {
            // Fork nodes whose branches continue by reject after an inner reject keep only the
            // branches tied to that reject, looked up for the fork's current entry cycle.
            String forkNodeId = flowNode.getId();
            ExecutionEntity proinst = this.execution.getProcessInstance();
            int cycle = ForkJoinUtils.getEnterForkCycle(forkNodeId, proinst);
            // 获取汇聚节点对应的驳回节点
            String joinRejectKey = ForkJoinUtils.getJoinNodeRejectKey(flowNode.getId(), cycle, proinst);
            if (cycle > 0 && WfUtils.isNotEmpty(joinRejectKey)) {
                List<SequenceFlow> outgoingSequenceFlowsClone = new ArrayList<>();
                Iterator<SequenceFlow> iter = sequenceFlows.iterator();
                Map<String, NodeForkJoinModel> models = this.process.getForkJoinModels();
                FlowNode rejectNode = (FlowNode)process.getFlowElement(joinRejectKey);
                // A reject key naming a real node keeps flows whose targets share that node's fork
                // structure; otherwise only branches whose recorded result is "reject" are kept.
                if (!joinRejectKey.startsWith("JOIN_") && (rejectNode != null)) {
                    NodeForkJoinModel rejectNodeModel = models.get(joinRejectKey);
                    // 只保留与驳回节点同一分支结构的出线
                    String targetStructure = rejectNodeModel.getForkStructure();
                    while (iter.hasNext()) {
                        SequenceFlow s = iter.next();
                        outgoingSequenceFlowsClone.add(s);
                        String tmpId = s.getTargetFlowElement().getId();
                        if (models.get(tmpId) == null || !targetStructure.equals(
                                models.get(tmpId).getForkStructure())) {
                            iter.remove();
                        }
                    }
                } else {
                    while (iter.hasNext()) {
                        SequenceFlow s = iter.next();
                        outgoingSequenceFlowsClone.add(s);
                        // 只保留结果为驳回的分支
                        String val = ForkJoinUtils.getItemForkResult(forkNodeId,
                                s.getTargetFlowElement().getId(), cycle, proinst);
                        if (!"reject".equals(val)) {
                            iter.remove();
                        }
                    }
                }
                // If filtering removed every flow, all flows considered are restored.
                if (sequenceFlows.isEmpty() && !outgoingSequenceFlowsClone.isEmpty()) {
                    // 没有符合的分支时，所有分支都算上
                    sequenceFlows = outgoingSequenceFlowsClone;
                }
            }
        }
        // Clears the decision variables so the result of one node cannot leak into the conditions
        // of the next.
        removeTaskResultVariable();
        return sequenceFlows;
    }

    /**
     * 获取节点对应的预计算任务，已构建的直接取缓存
     *
     * @param flowNode
     * @return
     */
    protected TaskEntity getNodeTask(FlowNode flowNode) {
        // One task per node is built and cached; node types without a supported behavior return
        // null and are not cached.
        if (this.nextTasks.containsKey(flowNode.getId())) {
            return this.nextTasks.get(flowNode.getId());
        } else {
            // Gateway wrappers are unwrapped so the behavior inside decides which task to build.
            Object behavior = flowNode.getBehavior();
            if (behavior instanceof WarpGatewayActivityBehavior) {
                behavior = ((WarpGatewayActivityBehavior) flowNode.getBehavior()).getActivityBehavior();
            }
            // Yunzhijia notify nodes get no task, so conditions and participant lookups for them
            // run without one.
            if (behavior instanceof YunzhijiaNotifyActivityBehavior) {
                return null;
            } else if (behavior instanceof UserTaskActivityBehavior) {
                // 当前节点类型为用户任务，生成对应任务
                TaskEntity task = TaskBehaviorUtil.buildTaskEntityWithParticipant(this.execution,
                        (UserTask) flowNode, this.nodeIdMapAuditNumber, this.nodeIdMapAgreePersonId,
                        this.lastAssign, this.nodeIdMapExecutionType);
                // Cached before the execution's approver variable is set, so getNodeParticipants
                // reads this task's participant string from then on.
                this.nextTasks.put(flowNode.getId(), task);
                setCurrentApprover(task);
                return task;
                // 多人参与节点并行串行预计算
            } else if (behavior instanceof YunzhijiaParallelMultiInstanceBehavior) {
                TaskEntity task = TaskBehaviorUtil.buildTaskEntityWithParticipant(this.execution,
                        (YunzhijiaTask) flowNode, this.nodeIdMapAuditNumber, this.nodeIdMapAgreePersonId,
                        this.lastAssign, this.nodeIdMapExecutionType);
                this.nextTasks.put(flowNode.getId(), task);
                setCurrentApprover(task);
                return task;
            } else if (behavior instanceof YunzhijiaSequentialMultiInstanceBehavior) {
                TaskEntity task = TaskBehaviorUtil.buildTaskEntityWithParticipant(this.execution,
                        (YunzhijiaTask) flowNode, this.nodeIdMapAuditNumber, this.nodeIdMapAgreePersonId,
                        this.lastAssign, this.nodeIdMapExecutionType);
                this.nextTasks.put(flowNode.getId(), task);
                setCurrentApprover(task);
                return task;
            }
        }
        return null;
    }

    /**
     * Requires a dynamic-reject AuditTask and the audit type "reject"; the audit type is
     * dereferenced only when the node check passes.
     */
    protected boolean isDynamicReject(String auditType, FlowNode flowNode) {
        // 动态驳回节点必须为AuditTask,且审批类型为驳回
        return flowNode instanceof AuditTask && ((AuditTask) flowNode).isDynamicReject()
                && auditType.equals("reject");

    }

    /**
     * 节点没有参与人且配置了无参与人时跳过
     *
     * @param flowNode 驳回节点的可选节点之一
     * @return true表示没有参与人，并且选择无参与人跳过当前节点
     */
    protected boolean hasNotParticipant(FlowNode flowNode) {
        // An AutoTask never counts as lacking participants; for other nodes, an empty participant
        // list counts only when the node is set to skip in that case, and the node is cast to
        // UserTask for that check.
        if (flowNode instanceof AutoTask) {// 自动任务无需考虑无参与人
            return false;
        }
        List<Long> userIds = getNodeParticipants(flowNode.getId());
        if (userIds == null || userIds.isEmpty()) {
            return isSkipNodeWithoutPart(flowNode);
        }
        return false;
    }

    /**
     * 判断节点无参与人时是否跳过
     *
     * @param flowNode
     * @return true为跳过
     */
    private boolean isSkipNodeWithoutPart(FlowNode flowNode) {
        return ((UserTask) flowNode).getParticipant() != null
                && ((UserTask) flowNode).getParticipant().isSkipNodeWithoutPart();
    }

    /**
     * 节点是否跳过
     *
     * @param userTask
     * @return
     */
    protected boolean isSkipTask(UserTask userTask) {
        // A process variable keyed by the current node id may hold a reject into a fork branch;
        // its second "-" separated part names the target node. Every other node is skipped unless
        // this request is itself a reject.
        String key = String.format("%s_%s", this.currentNode.getId(),
                "rejectToForkInnerAndSkip");
        String rejectInnerInfo =
                (String) this.execution.getProcessInstance().getVariable(key);
        if (WfUtils.isNotEmpty(rejectInnerInfo)) {
            String[] nodes = rejectInnerInfo.split("\\-");
            // 不是驳回的目标节点则跳过
            if (!userTask.getId().equals(nodes[1])) {
                if (variables == null || !"reject".equals(this.variables.get("auditType"))) {
                    return true;
                }
            }
        }
        // 本节点满足跳过条件
        if (ConditionUtil.isConditionAvailable(userTask.getSkipCondition())) {
            // Skip conditions are evaluated against the node's task: a plugin condition runs even
            // without a task, while an expression condition needs one and is false when none is
            // built.
            TaskEntity te = this.getNodeTask(userTask);
            if (WfUtils.isNotEmpty(userTask.getSkipCondition().getPlugin())) {
                return ConditionUtil.hasTrueCondition(userTask.getSkipCondition(), te, "");
            } else {
                if (te == null) {
                    return false;
                }
                if (ConditionUtil.hasTrueCondition(ConditionUtil.handleMacroForCalculateNextNode(
                        userTask.getSkipCondition().getExpression(), this.nodeIdMapAuditNumber,
                        this.nodeIdMapAgreePersonId, this.lastAssign, this.nodeIdMapExecutionType, te),
                        te, null)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 子流程节点是否跳过
     *
     * @param callActivity
     * @return
     */
    protected boolean isSkipTask(CallActivity callActivity, ExecutionEntity te) {
        // Same fork-reject rule as for user tasks, but applied whatever the request's audit type;
        // conditions use the given execution instead of a node task.
        String key = String.format("%s_%s", this.currentNode.getId(),
                "rejectToForkInnerAndSkip");
        String rejectInnerInfo =
                (String) this.execution.getProcessInstance().getVariable(key);
        if (WfUtils.isNotEmpty(rejectInnerInfo)) {
            String[] nodes = rejectInnerInfo.split("\\-");

            // 不是驳回的目标节点则跳过
            if (!callActivity.getId().equals(nodes[1])) {
                return true;
            }
        }
        // 本节点满足跳过条件
        if (ConditionUtil.isConditionAvailable(callActivity.getSkipCondition())) {
            if (WfUtils.isNotEmpty(callActivity.getSkipCondition().getPlugin())) {
                return ConditionUtil.hasTrueCondition(callActivity.getSkipCondition(), te, "");
            } else {
                if (ConditionUtil.hasTrueCondition(ConditionUtil.handleMacroForCalculateNextNode(
                        callActivity.getSkipCondition().getExpression(), this.nodeIdMapAuditNumber,
                        this.nodeIdMapAgreePersonId, this.lastAssign, this.nodeIdMapExecutionType, te),
                        te, null)) {
                    return true;
                }
            }
        }
        return false;
    }


    /*
     * 是否满足自动审批条件：表达式条件成立且配置了自动决策项，或插件条件成立
     */
    protected boolean isAutoAuditTask(AuditTask auditTask) {
        // A matching expression with an automatic decision wins first; otherwise a plugin
        // condition decides, and an expression condition without a node task is false.
        TaskEntity te = this.getNodeTask(auditTask);
        if (auditTask.getAutoAudit() != null && auditTask.getAutoAudit().isAutoAuditWhenMatch()
                && auditTask.getAutoAudit().getAutoAuditCondition() != null
                && WfUtils.isNotEmpty(auditTask.getAutoAudit().getAutoAuditCondition().getExpression())
                && WfUtils.isNotEmpty(auditTask.getAutoAudit().getAutoDecisionWhenMatch())
        ) {

            if (te == null) {
                return false;
            }
            if (ConditionUtil.hasTrueCondition(ConditionUtil.handleMacroForCalculateNextNode(
                    auditTask.getAutoAudit().getAutoAuditCondition().getExpression(),
                    this.nodeIdMapAuditNumber, this.nodeIdMapAgreePersonId, this.lastAssign,
                    this.nodeIdMapExecutionType, te), te, null)) {
                return true;//表达式为条件
            }
        }
        if (auditTask.getAutoAudit() != null && auditTask.getAutoAudit().isAutoAuditWhenMatch()
                && auditTask.getAutoAudit().getAutoAuditCondition() != null
                && WfUtils.isNotEmpty(auditTask.getAutoAudit().getAutoAuditCondition().getPlugin())) {
            //插件
            return ConditionUtil.hasTrueCondition(auditTask.getAutoAudit().getAutoAuditCondition(),
                    te, "");
        }
        return false;
    }

    /**
     * Returns the passed number when it belongs to the node, otherwise the first option of the
     * given audit type, otherwise null. For example, with options Consent/approve and
     * Reject/reject, ("approve", "X") gives "Consent" and ("reject", "Reject") gives "Reject". An
     * empty audit type or null node always gives null.
     */
    protected String getDecisionNumber(UserTask userTask, String auditType, String auditNumber) {
        String decisionNumber = null;
        if (WfUtils.isNotEmpty(auditType) && userTask != null) {
            if (WfUtils.isNotEmpty(auditNumber)) {
                // 校验传入的决策项编码是否属于节点当前的决策项
                for (DecisionOption d : userTask.getDecisionOptions()) {
                    if (auditNumber.equals(d.getNumber())) {
                        decisionNumber = d.getNumber();
                        break;
                    }
                }
            }
            if (WfUtils.isEmpty(decisionNumber)) {
                for (DecisionOption d : userTask.getDecisionOptions()) {
                    if (auditType.equals(d.getAuditType())) {
                        decisionNumber = d.getNumber();
                        break;
                    }
                }
            }
        }
        return decisionNumber;
    }

    /*
     * 流程配置了发起人与审批人相同时自动审批，且发起人是节点参与人
     */
    public boolean isStarterSameAsAuditor(TaskEntity task) {
        // Requires the process-level flag, a non-empty participant list and a starter id contained
        // in it.
        if (Boolean.TRUE.equals(this.process.getAutoAuditWhenSamePerson())) {
            List<Long> userIds = getNodeParticipants(task.getTaskDefinitionKey());
            if (userIds == null || userIds.isEmpty()) {
                return false;
            }
            if (WfUtils.isNotEmpty(task.getStarterId()) && userIds.contains(task.getStarterId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 发起人是云之家节点参与人时，按节点的审批规则判断能否自动通过
     *
     * @param starterId
     * @param yzjTask
     * @param decision
     * @param userIds
     * @return
     */
    public boolean isStarterSameAsYzjAuditor(Long starterId, YunzhijiaTask yzjTask,
                                             DecisionOption decision, List<Long> userIds) {
        // Decides whether the starter's default decision alone would complete the node under its
        // voting rule; false when the starter is not a participant.
        if (WfUtils.isNotEmptyForCollection(userIds) && WfUtils.isNotEmpty(starterId)
                && userIds.contains(starterId)) {
            switch (yzjTask.getBusinessModel()) {
                // 一人通过即通过
                case "passByOne":
                    // One passes, all pass: an approving default decision or a sole participant is
                    // enough.
                    if ("approve".equals(decision.getAuditType()) || userIds.size() == 1) {
                        return true;
                    }
                    break;
                // 一票否决
                case "oneVoteVeto":
                    // One-vote veto: a sole participant or a rejecting default decision settles
                    // the node.
                    if ((userIds.size() == 1) || "reject".equals(decision.getAuditType())) {
                        return true;
                    }
                    break;
                case "voteOnProportion":
                    // Counts prior decisions on the node plus this one. For example, 3
                    // participants and 1 earlier decision give 2, so 2*100/3.0 is about 66.7,
                    // checked against the node's vote percentage.
                    int nrOfInstances = userIds.size();
                    if (nrOfInstances <= 0) {
                        return false;
                    }
                    // 已审批数加上本次
                    int nrOfCompletedInstances =
                            new GetLastAuditCountCmd(this.execution.getProcessInstanceId(), yzjTask.getId(),
                                    null).execute(this.commandContextForCurrent) + 1;
                    double vp = nrOfCompletedInstances * 100/ Double.parseDouble(String.valueOf(nrOfInstances));
                    if (vp >= yzjTask.getVotePercentage()) {
                        // Approvals so far, plus one when the default decision approves, are
                        // compared by the helper against the completed count.
                        int approveResult = new GetLastAuditCountCmd(this.execution.getProcessInstanceId(), yzjTask.getId(),
                                "approve").execute(this.commandContextForCurrent);
                        if ("approve".equals(decision.getAuditType())) {
                            approveResult = approveResult + 1;
                        }
                        return AuditRuleForYzjUtil.isThroughVotePercentage(approveResult,
                                nrOfCompletedInstances, yzjTask, decision.getAuditType());
                    }
                    break;
                case "allVote":
                    // 只剩一人且同意时通过
                    if (userIds.size() == 1 && ("approve".equals(decision.getAuditType()))) {
                        return true;
                    }
                    break;
                case "voteByPassProportion":
                    // Evaluated as one vote out of all participants.
                    return AuditRuleForYzjUtil.isThroughPassPercent(1, userIds.size(),
                            yzjTask, decision.getAuditType());
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * 按决策项编码设置审批结果变量
     *
     * @param ut
     * @param auditNumber
     */
    public void setTaskResultVariable(UserTask ut, String auditNumber) {
        // Writes the matching option's number, name, audit type and name as message into the
        // execution; an unknown number leaves the variables unchanged.
        List<DecisionOption> options = ut.getDecisionOptions();
        for (DecisionOption option : options) {
            if (option.getNumber().equals(auditNumber)) {
                this.execution.setVariable("auditNumber", auditNumber);
                this.execution.setVariable("auditName", option.getName());
                this.execution.setVariable("auditType", option.getAuditType());
                this.execution.setVariable("auditMessage", option.getName());
                break;
            }
        }
    }

    /**
     * Empties all four decision variables written by setTaskResultVariable.
     */
    public void removeTaskResultVariable() {
        this.execution.setVariable("auditNumber", "");
        this.execution.setVariable("auditName", "");
        this.execution.setVariable("auditType", "");
        this.execution.setVariable("auditMessage", "");
    }

    /**
     * 任务计算时设置当前审批人
     */
    public void setCurrentApprover(TaskEntity task) {
        task.setExecution(this.execution);
        String uid = (String) task.getTransientVariable("currentParticipant");
        if (WfUtils.isNotEmpty(uid)) {
            List<Long> userIds = new ArrayList<>();
            for (String u : uid.split("\\,")) {
                if (WfUtils.isNotEmpty(u)) {
                    userIds.add(Long.valueOf(u));
                }
            }
            this.execution.setVariable("currentApprover", userIds);
        } else {
            this.execution.setVariable("currentApprover", new ArrayList());
        }
    }

}
