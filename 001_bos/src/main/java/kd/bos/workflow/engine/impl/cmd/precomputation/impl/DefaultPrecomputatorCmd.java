/*
 * Predicts the path a workflow will take, either from the live executions of a process instance or
 * from a process definition plus bill data, without running any real task. execute() seeds a queue
 * of ContinueOperation items, and startPrecomputation() works through them. A "through" step hands
 * the node to a computator chosen by stencil type, which records a result item and may halt the
 * path. A following "leave" step resolves the outgoing flows and queues the target nodes. Join
 * nodes are held back by a per-join count of branches still expected, and they are queued only
 * when the last branch arrives. Sub-computators share the queue, counters and result list with the
 * driver, and everything ends up in one PreComputorRecord, with failures stored as abnormal items.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.model.AfterAuditModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.InclusiveGateway;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfAfterAuditUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cmd.precomputation.IPercomputator;
import kd.bos.workflow.engine.impl.cmd.precomputation.NodeTempVariable;
import kd.bos.workflow.engine.impl.cmd.precomputation.PercomputatorUtils;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorRecord;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorRecordItem;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHelper;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
 * Serves as both the command that drives the whole run and the fallback computator for node types
 * that have no dedicated subclass.
 */
public class DefaultPrecomputatorCmd implements Command<IPreComputorRecord>, IPercomputator {

    protected static final Log logger = LogFactory.getLog(DefaultPrecomputatorCmd.class);
    /**
     * When non-empty, execute() starts from this running instance and ignores procDefId; otherwise
     * procDefId plus billDym must be given.
     */
    protected Long procInstId;
    // 流程定义
    protected Long procDefId;
    /**
     * If still null when initByProcDef runs, it is resolved from procDefId and the bill's
     * variables.
     */
    protected Long schemeId;
    // 单据数据
    protected DynamicObject billDym;
    /**
     * Holds one of the MODEL_ constants. A null value matches none of them, so every check in this
     * class treats it like the default mode.
     */
    protected String model;
    public static final String MODEL_DEFAULT = "default";
    public static final String MODEL_STOPWHENFIRSTAPPROVE = "stopWhenFirstApprove";
    public static final String MODEL_AFTERAUDIT = "afteraudit";

    /**
     * Set by either init method. The after-audit check in execute() dereferences it, so a failed
     * init surfaces there as a caught exception.
     */
    protected kd.bos.workflow.bpmn.model.Process process;
    // 缓存处理下一个节点
    protected LinkedList<ContinueOperation> agenda = new LinkedList<>();
    protected CommandContext commandContext;

    // 缓存子类处理，在前序运行时能共享
    protected Map<String, DefaultPrecomputatorCmd> percomputators = new HashMap<>();

    // 缓存汇聚计数，能在汇聚节点上校验过程中以及前序路由匹配前序处理
    protected Map<String, Integer> flownodeIndexMap = new HashMap<>();
    /**
     * Join nodes that already have a count, so getNextNodes does not recompute one when a branch
     * flows into them.
     */
    protected Set<String> joinNodeIds = new HashSet<>();
    /**
     * Counts how many through steps each node has received. startPrecomputation stops a node once
     * it exceeds five.
     */
    protected Map<String, Integer> nodeCounterTimeMap = new HashMap<>();
    // 停止计算的节点
    protected Map<String, FlowNode> stopKey = new HashMap<>();
    /**
     * Activity ids of the instance's current executions, gathered in initByProcInst. They
     * de-duplicate start points, are exempt from stopCalculator, and bypass the call-activity skip
     * rule.
     */
    protected Set<String> prepareNode = new HashSet<>();
    protected PreComputorRecord pcRecord = new PreComputorRecord();
    /**
     * One pending step of the simulation. For duplicate checks only flowNode and type count, never
     * the execution.
     */
    static class ContinueOperation {

        protected FlowNode flowNode;
        protected ExecutionEntity execution;
        protected String type;


        public ContinueOperation(FlowNode flowNode, ExecutionEntity execution, String type) {
            this.flowNode = flowNode;
            this.execution = execution;
            this.type = type;
        }
    }

    /********* 结果缓存 **********/
    public static final String NODETYPE_NODE = "node";
    public static final String NODETYPE_EDGE = "edge";
    public static final String STATUS_CURRENT = "current";
    public static final String STATUS_THROUGH = "through";
    public static final String STATUS_SKIP = "skip";
    public static final String STATUS_AUTONODE = "autonode";
    /**
     * Ordered log of every node, flow and error item. leave() locates a node's item by its
     * position, so the order in which items are appended matters.
     */
    protected List<IPreComputorRecordItem> result = new ArrayList<>();

    /**
     * Set false by stopContinue to keep the current node from leaving. It is reset to true
     * whenever a computator is handed out.
     */
    protected boolean canLeave = true;

    /**
     * In after-audit mode, holds the persons resolved from the key auditors, or just 0L when the
     * person range is not "auditor".
     */
    protected Set<Long> keyAuditorSet = new HashSet<>();

    /**
     * In after-audit mode, any outgoing flow whose condition expression contains one of these
     * strings stops the path in getNextNodes.
     */
    protected Set<String> afterAuditNodeSet = new HashSet<>();

    protected DecisionOption decisionOption;

    /**
     * Loaded lazily by getNodeName on first use.
     */
    protected JSONObject resourceMultiLangData = null;

    /**
     * Value of ContinueOperation.type: through runs the node's computator, and leave resolves its
     * outgoing flows.
     */
    public static final String OPERATION_TYPE_THROUGH = "through";
    public static final String OPERATION_TYPE_LEAVE = "leave";

    /**
     * 构造函数
     *
     * @param procinstId 流程实例id
     */
    public DefaultPrecomputatorCmd(Long procinstId) {
        // No bill is given, so this run must start from the instance's live executions.
        this.procInstId = procinstId;
        this.model = MODEL_DEFAULT;
    }

    /**
     * 构造函数
     *
     * @param procinstId 流程实例id
     * @param model      计算模式，计算到何时停止
     */
    public DefaultPrecomputatorCmd(Long procinstId, String model) {
        this.procInstId = procinstId;
        this.model = model;
    }

    /**
     * 构造函数
     *
     * @param procdefId 流程定义id
     * @param dym       单据数据
     */
    public DefaultPrecomputatorCmd(Long procdefId, DynamicObject dym) {
        // Starts from the definition's initial element, using the bill for condition evaluation.
        this.procDefId = procdefId;
        this.billDym = dym;
        this.model = MODEL_DEFAULT;
    }

    /**
     * 构造函数
     *
     * @param procdefId 流程定义id
     * @param schemeId  方案id
     * @param dym       单据数据
     */
    public DefaultPrecomputatorCmd(Long procdefId, Long schemeId, DynamicObject dym) {
        // Leaves model null, which behaves like MODEL_DEFAULT in this class.
        this.procDefId = procdefId;
        this.schemeId = schemeId;
        this.billDym = dym;
    }

    /**
     * 构造函数
     *
     * @param procdefId 流程定义id
     * @param dym       单据数据
     * @param model     计算模式，计算到何时停止
     */
    public DefaultPrecomputatorCmd(Long procdefId, DynamicObject dym, String model) {
        this.procDefId = procdefId;
        this.billDym = dym;
        this.model = model;
    }

    /**
     * 构造函数
     *
     * @param procdefId 流程定义id
     * @param procinstId 流程实例id
     * @param dym       单据数据
     * @param model     计算模式，计算到何时停止
     */
    public DefaultPrecomputatorCmd(Long procdefId, Long procinstId, DynamicObject dym, String model) {
        // procinstId wins in execute() when it is non-empty, and the definition id and bill then
        // only supply names and business data.
        this.procInstId = procinstId;
        this.procDefId = procdefId;
        this.billDym = dym;
        this.model = model;
    }

    /**
     * 构造函数
     *
     * @param procinstId    流程实例id
     * @param model         计算模式，计算到何时停止
     * @param decisonOption 决策项
     */
    public DefaultPrecomputatorCmd(Long procinstId, String model, DecisionOption decisonOption) {
        this.procInstId = procinstId;
        this.model = model;
        this.decisionOption = decisonOption;
    }

    /**
     * 停止后续计算
     */
    protected void stopContinue() {
        // Affects only the object it is called on. getPercomputator resets the flag before that
        // object is handed out again.
        this.canLeave = false;
    }

    @Override
    public Boolean isCanLeave() {
        return canLeave;
    }

    /**
     * 初始化子类属性
     *
     * @param defaultPrecomputatorCmd 其他对象将自身属性赋值给子类
     */
    protected void initPercomputatorProps(DefaultPrecomputatorCmd defaultPrecomputatorCmd) {
        // Copies references, not contents, so queue, counters and results changed by a subclass
        // are seen by the driver and by every other computator. canLeave is reset so a halt at the
        // previous node does not carry over.
        this.agenda = defaultPrecomputatorCmd.agenda;
        this.commandContext = defaultPrecomputatorCmd.commandContext;
        this.percomputators = defaultPrecomputatorCmd.percomputators;
        this.process = defaultPrecomputatorCmd.process;
        this.procInstId = defaultPrecomputatorCmd.procInstId;
        this.result = defaultPrecomputatorCmd.result;
        this.flownodeIndexMap = defaultPrecomputatorCmd.flownodeIndexMap;
        this.joinNodeIds = defaultPrecomputatorCmd.joinNodeIds;
        this.nodeCounterTimeMap = defaultPrecomputatorCmd.nodeCounterTimeMap;
        this.stopKey = defaultPrecomputatorCmd.stopKey;
        this.model = defaultPrecomputatorCmd.model;
        this.prepareNode = defaultPrecomputatorCmd.prepareNode;
        this.pcRecord = defaultPrecomputatorCmd.pcRecord;
        this.keyAuditorSet = defaultPrecomputatorCmd.keyAuditorSet;
        this.afterAuditNodeSet = defaultPrecomputatorCmd.afterAuditNodeSet;
        this.canLeave = true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public IPreComputorRecord execute(CommandContext commandContext) {
        // Failures in both phases below are caught and stored as abnormal result items, so
        // execute() returns a record rather than throwing.
        logger.info(String.format("开始流程预测procInstid=%s,procdefId=%s,单据%s", this.procInstId, this.procDefId, this.billDym == null ? "kong" : this.billDym.getPkValue()));
        // 初始化
        this.commandContext = commandContext;
        try {
            if (this.billDym != null) {
                // Makes the supplied bill the context's parsed business object before any node or
                // condition is evaluated.
                commandContext.setParsedBusinessObject(this.billDym);
            }

            // An instance id takes priority even when a definition id and bill are also supplied.
            if (WfUtils.isNotEmpty(this.procInstId)) {
                initByProcInst();
            } else if (WfUtils.isNotEmpty(this.procDefId) && this.billDym != null) {
                initByProcDef();
            } else {
                // 流程异常，需要重新引导流程
                @SuppressWarnings("deprecation")
                ILocaleString lString = WfUtils.getPromptWordLocaleString("流程数据异常，需提供流程实例id或流程定义id、单据数据。", "DefaultPrecomputatorCmd_0", "bos-wf-engine");
                // With neither source present the queue stays empty, so the computation phase adds
                // nothing beyond this error item.
                addErrNodeResult(null, "data", lString, "");
                logger.info("数据异常，需提供流程实例id或流程定义id+单据数据。");
            }
        } catch (Exception e) {
            // 提示初始化失败
            @SuppressWarnings("deprecation")
            ILocaleString lString = WfUtils.getPromptWordLocaleString("初始化失败，请检查数据，异常信息：", "DefaultPrecomputatorCmd_1", "bos-wf-engine");
            // Computation still runs afterwards on whatever queue was built before the exception.
            addErrNodeResult(null, "initialize", lString, e.getMessage());
            logger.info("初始化失败，请检查数据，异常信息：" + WfUtils.getExceptionStacktrace(e));
        }


        try {
            // Falls back to default mode when after-audit is switched off in the process, or when
            // the "auditor" range yields no key auditor person.
            if (MODEL_AFTERAUDIT.equals(this.model)) {
                AfterAuditModel afterAuditModel = this.process.getAfterAudit();
                if (afterAuditModel == null || !afterAuditModel.getAfterAuditbtn()) {
                    this.model = MODEL_DEFAULT;
                } else if ("auditor".equals(afterAuditModel.getPersonRange())) {
                    // 获取关键审核人 没有关键审核人或者无人，则不走后审
                    List<Long> keyAuditor = afterAuditModel.getKeyAuditor();
                    // Key auditor ids that resolve to no person count as none.
                    if (keyAuditor == null || keyAuditor.isEmpty() || WfAfterAuditUtil.getPersonByKeyAuditor(keyAuditor).isEmpty()) {
                        this.model = MODEL_DEFAULT;
                    } else {
                        this.keyAuditorSet = WfAfterAuditUtil.getPersonByKeyAuditor(afterAuditModel.getKeyAuditor());
                    }
                } else {
                    // Adds 0L instead of real person ids for any person range other than
                    // "auditor".
                    this.keyAuditorSet.add(0L);
                }
            }
            // 从当前节点往下一直计算
            startPrecomputation(commandContext);

        } catch (Exception e) {
            // 预计算提示
            @SuppressWarnings("deprecation")
            ILocaleString lString = WfUtils.getPromptWordLocaleString("预计算运算异常，异常信息：", "DefaultPrecomputatorCmd_2", "bos-wf-engine");
            addErrNodeResult(null, "computor", lString, e.getMessage());
            logger.info("预计算运算异常，异常信息：" + WfUtils.getExceptionStacktrace(e));
        }

        // In stop-when-first-approve mode the run may halt before branches reach their joins, so
        // leftover join counts are not reported there.
        if (!MODEL_STOPWHENFIRSTAPPROVE.equals(this.model)) {
            for (Map.Entry<String, Integer> entry : this.flownodeIndexMap.entrySet()) {
                // A value above zero means some branches never reached this join during the run.
                if (entry.getValue() > 0) {
                    String nodeId = entry.getKey();
                    FlowNode flowNode = (FlowNode) this.process.getFlowElementMap().get(nodeId);
                    // FlowNode无法计算所有入口线
                    @SuppressWarnings("deprecation")
                    ILocaleString lString = formatTips(flowNode, WfUtils.getPromptWordLocaleString("未能计算到所有入口线。", "DefaultPrecomputatorCmd_4", "bos-wf-engine"));
                    addErrNodeResult(flowNode, "missinedge", lString, "");
                    logger.info("汇聚节点" + flowNode.getName() + "(" + flowNode.getNumber() + ")" + "未能计算到所有入口线。");
                }
            }
        }
        // The record header was filled earlier by setExecutionRuntimeAttribute; here the collected
        // items are attached.
        pcRecord.setPcrData(result);
        return this.pcRecord;
    }

    /**
     * Builds one synthetic execution placed at the process's initial element and queues it as the
     * only start point.
     */
    private void initByProcDef() {
        // 从流程定义开始计算
        VariableScope variableScope = new BusinessModelVariableScope(this.billDym);
        if (this.schemeId == null) {
            // Chooses the scheme by evaluating the definition's schemes against a variable scope
            // built from the bill.
            this.schemeId = BpmnModelUtil.filterSchemeByProcdefId(this.commandContext, this.procDefId,
                    variableScope);
        }
        // Prefers the scheme's model and falls back to the definition's process when the scheme
        // yields none.
        BpmnModel bpmnModel = ProcessDefinitionUtil
                .getBpmnModelBySchemeId(this.schemeId);
        if (bpmnModel != null) {
            this.process = bpmnModel.getMainProcess();
        } else {
            this.process = ProcessDefinitionUtil.getProcessByProcDefId(this.procDefId);
        }
        DynamicObject dym = this.billDym;

        PreComputatorExecutionEntityImpl preExecution = new PreComputatorExecutionEntityImpl();
        // procInstId is empty on this path, so the synthetic execution carries no real instance
        // id.
        preExecution.setProcessInstanceId(this.procInstId);
        preExecution.setParentId(this.procInstId);
        preExecution.setSchemeId(this.schemeId);
        preExecution.setProcessDefinitionId(this.procDefId);
        preExecution.setSuperExecutionId(0L);
        preExecution.setRootProcessInstanceId(this.procInstId);
        String activityId = this.process.getInitialFlowElement().getId();
        //预测主流程
        preExecution.setActivityId(activityId);
        String key = BpmnModelUtil.getActivityNameMultiKey(activityId);
        ILocaleString nodeName = BpmnModelUtil.getMultiLangFieldValue(this.procInstId, key,
                this.process.getInitialFlowElement().getName());
        preExecution.setActivityName(nodeName);
        preExecution.setActive(Boolean.TRUE);
        preExecution.setBillExecution(Boolean.FALSE);
        preExecution.setScope(Boolean.FALSE);
        preExecution.setEventScope(Boolean.FALSE);
        preExecution.setMultiInstanceRoot(Boolean.FALSE);
        preExecution.setSuspensionState("1");
        preExecution.setCreateDate(WfUtils.now());
        // The current request user is recorded as both creator and starter.
        preExecution.setCreatorId(Long.valueOf(RequestContext.get().getUserId()));
        preExecution.setStartUserId(Long.valueOf(RequestContext.get().getUserId()));
        preExecution.setCountEnabled(Boolean.FALSE);
        preExecution.setEventSubscriptionCount(0);
        preExecution.setTaskCount(0);
        preExecution.setJobCount(0);
        preExecution.setTimerJobCount(0);
        preExecution.setSuspendedJobCount(0);
        preExecution.setDeadLetterJobCount(0);
        preExecution.setVariableCount(0);
        preExecution.setIdentityLinkCount(0);
        DynamicObjectType type = dym.getDynamicObjectType();
        // Stays blank when the bill has no dynamic object type.
        String entityNumber = "";
        if (type != null) {
            entityNumber = dym.getDynamicObjectType().getName();
        }
        preExecution.setEntityNumber(entityNumber);
        preExecution.setTransientBill(dym);
        // A bill without a primary key gets no business key.
        if (dym.getPkValue() != null) {
            preExecution.setBusinessKey(dym.getPkValue().toString());
        }
        preExecution.setMainOrgId(0L);
        preExecution.setTestingPlanId(0L);
        preExecution.setBillNo(TaskBehaviorUtil.getTaskBillNo(entityNumber, dym));

        FlowNode flowNode = (FlowNode) this.process.getFlowElement(activityId);

        // Exposes the execution's temp variable map to evaluation code under this transient name.
        preExecution.setTransientVariable("percomputation_ctx", preExecution.getTempVariableMap());
        ContinueOperation throughOperation = new ContinueOperation(flowNode, preExecution, OPERATION_TYPE_THROUGH);
        // On this path the queue is empty, so the start operation is always added.
        if (!isContainsAgenda(throughOperation)) {
            agenda.add(throughOperation);
        }
        ProcessInstanceHelper processInstanceHelper = commandContext.getProcessEngineConfiguration().getProcessInstanceHelper();
        // Process-level variables are initialised by the engine's helper, as for a real start.
        preExecution.setVariablesLocal(
                processInstanceHelper.processVariables(this.process.getVariables(), preExecution));
        // The synthetic execution acts as its own process instance, so the variable reads and
        // writes in leave() go to it.
        preExecution.setProcessInstance(preExecution);
        // Fills the record header from the synthetic execution.
        setExecutionRuntimeAttribute(preExecution);
    }

    /**
     * 从流程实例开始计算
     */
    private void initByProcInst() {
        this.process = ProcessDefinitionUtil.getProcessByProcInstId(this.procInstId);
        // Every child execution of the instance is a candidate start point for the simulation.
        List<ExecutionEntity> tmpExes = this.commandContext.getExecutionEntityManager()
                .findChildExecutionsByProcessInstanceId(this.procInstId);
        List<HistoricActivityInstanceEntity> cancelActInsts = this.commandContext.getHistoricActivityInstanceEntityManager()
                .findByQueryFilters(new QFilter[]{new QFilter("processInstanceId", "=", this.procInstId).and("executionType", "=", "cancel")}, "executionid,activitytype", null);
        Set<Long> cancelExe = new HashSet<>(16);
        if (cancelActInsts != null) {
            for (HistoricActivityInstanceEntity i : cancelActInsts) {
                cancelExe.add(i.getExecutionId());
                if ("YunzhijiaTask".equals(i.getActivityType())) {
                    ExecutionEntity e = this.commandContext.getExecutionEntityManager().findById(i.getExecutionId());
                    if (e != null) {
                        cancelExe.add(e.getParentId());
                    }
                }
            }

        }

        Map<String, NodeForkJoinModel> models = this.process.getForkJoinModels();
        Map<String, NodeTempVariable> tempVariableMap = new HashMap<>();
        ExecutionEntity procinst = null;
        // Each surviving execution either adjusts a join counter or becomes a queued start point.
        for (int i = 0; i < tmpExes.size(); i++) {
            ExecutionEntity e = tmpExes.get(i);
            // The root execution, whose id equals the instance id, supplies the record header.
            if (WfUtils.isNotEmpty(e.getId()) && e.getId().equals(e.getProcessInstanceId())) {
                setExecutionRuntimeAttribute(e);
            }
            // Scope executions and cancelled ones are never start points.
            if (e.isScope() || cancelExe.contains(e.getId())) {
                continue;
            }

            // 1.跳过当前节点及非节点的
            String actId = e.getActivityId();

            FlowNode flowNode = (FlowNode) process.getFlowElement(actId);
            // Elements that are not flow nodes, plus boundary events, auto tasks and inclusive
            // gateways, are not used as start points.
            if (flowNode == null || flowNode instanceof BoundaryEvent || flowNode instanceof AutoTask
                    || flowNode instanceof InclusiveGateway) {
                continue;
            }
            // An inactive audit task, other than a Yunzhijia task, is not a start point, nor an arrival left at a join.
            if (!e.isActive() && (!(flowNode instanceof YunzhijiaTask) && flowNode instanceof AuditTask
                    || ForkJoinUtils.isJoinNode(flowNode) && WfUtils.isEmpty(e.getCurrentTaskId()))) {
                continue;
            }
            // 跳过重复的节点
            if (!prepareNode.add(actId)) {
                continue;
            }
            // 洗汇聚节点的枝线，根据前驱节点、当前节点的汇聚情况，计算该节点的计数值
            NodeForkJoinModel fjModel = models.get(actId);
            // Works on a copy of the execution. The auditNumber variable is preset to Consent
            // there, so conditions that read it see Consent.
            PreComputatorExecutionEntityImpl preExecution = new PreComputatorExecutionEntityImpl(
                    (ExecutionEntityImpl) e);
            preExecution.setVariable("auditNumber", "Consent");
            if (fjModel != null) {
                String latestForkNodeId = fjModel.getLatestForkNode();
                // 如果该节点位于分支内部，则计算最近的汇聚节点的计数
                if (WfUtils.isNotEmpty(latestForkNodeId)) {
                    // A node inside a branch overwrites the count of its nearest enclosing join
                    // with the branches still expected there.
                    flownodeIndexMap.put(fjModel.getLatestJoinNode(),
                            getNoOfShouldSurvive(fjModel.getLatestJoinNode(),
                                    (FlowNode) process.getFlowElement(latestForkNodeId), preExecution, actId));
                    joinNodeIds.add(fjModel.getLatestJoinNode());
                }
                // 如果该节点是分支节点，则计算该节点成对的汇聚节点
                if (fjModel.isForkNode()) {
                    // A fork that is a current node seeds its paired join's count, but does not
                    // replace one already set.
                    flownodeIndexMap.putIfAbsent(fjModel.getPairJoinNodeId(),
                            getNoOfShouldSurvive(fjModel.getPairJoinNodeId(),
                                    (FlowNode) process.getFlowElement(actId), preExecution, actId));
                    joinNodeIds.add(fjModel.getPairJoinNodeId());
                }
                // 如果该节点是汇聚节点，则计算该节点应该通过的节点数目，判断是否具备统计条件
                if (fjModel.isJoinNode()
                        && (WfUtils.isEmpty(e.getCurrentTaskId()) || e.getCurrentTask() == null)) {
                    flownodeIndexMap.putIfAbsent(actId,
                            getNoOfShouldSurvive(actId,
                                    (FlowNode) process.getFlowElement(fjModel.getPairForkNodeId()), preExecution,
                                    actId));
                    joinNodeIds.add(actId);
                    continue;
                }
            }

            preExecution.setTransientBill(this.billDym);
            // All start points share one temp variable map, so predecessor records from every path
            // meet in the same map.
            preExecution.setTempVariableMap(tempVariableMap);
            preExecution.setTransientVariable("percomputation_ctx", preExecution.getTempVariableMap());
            // The first start point's process instance is reused for every later one, so instance
            // variables are shared across paths.
            if (procinst == null) {
                procinst = preExecution.getProcessInstance();
            } else {
                preExecution.setProcessInstance(procinst);
            }

            ContinueOperation throughOperation = new ContinueOperation(flowNode, preExecution, OPERATION_TYPE_THROUGH);
            if (!isContainsAgenda(throughOperation)) {
                agenda.add(throughOperation);
            }
        }
    }

    /**
     * Returns how many more branches a join should still receive, from the instance's stored
     * fork-join data and the fork's outgoing flows. For example, a fork with 3 flows, one of them
     * dynamic, gives outGoSize 2; a stored value of 3 becomes 2; 1 arrived branch leaves 1.
     */
    private Integer getNoOfShouldSurvive(String joinNodeId, FlowNode forkNode, ExecutionEntity execution,
                                         String currActid) {
        String forkNodeId = forkNode.getId();
        ExecutionEntity procinst = this.commandContext.getExecutionEntityManager()
                .findById(execution.getProcessInstanceId());
        int cycle = ForkJoinUtils.getEnterForkCycle(forkNodeId, procinst);
        // Key of the stored fork-join data: fork id, the cycle the fork was entered in, and the
        // join id, joined by "$".
        String joinFlag = forkNodeId + "$" + cycle + "$" + joinNodeId;
        Integer noOfShouldSurvive = (Integer) ForkJoinUtils.getNoOfShouldSurvive(joinFlag, procinst);
        Object noOfArrived = null;
        // 当前节点不是分支节点，或驳回后重走分支时，才统计已到达的枝线
        if (!forkNode.getId().equals(currActid)
                || "reject".equals(forkNode.getPassTypeAfterInnerReject())) {
            noOfArrived = ForkJoinUtils.getNoOfArrived(joinFlag, procinst);
        }
        Integer outGoSize = forkNode.getOutgoingFlows().size();
        for (SequenceFlow sequenceFlow : forkNode.getOutgoingFlows()) {
            // 动态流程线的条件还没决策，总是减1
            if (sequenceFlow.isDynamic()) {
                outGoSize--;
            }
            // When the current node is the fork itself, flows whose condition is not true for the
            // execution are not counted. A dynamic flow can be subtracted by both checks.
            if (currActid.equals(forkNodeId)) {
                if (!ConditionUtil.hasTrueCondition(sequenceFlow, execution)) {
                    outGoSize--;
                }
            }

        }
        // 取应到达数与有效出口数中较小者
        if (noOfShouldSurvive == null || outGoSize < noOfShouldSurvive) {
            noOfShouldSurvive = outGoSize;
        }
        if (noOfArrived != null) {
            Integer tmp = noOfShouldSurvive - ((Integer) noOfArrived);
            // A difference of zero keeps the unsubtracted value. For example, 2 expected with 2
            // arrived still returns 2.
            noOfShouldSurvive = tmp == 0 ? noOfShouldSurvive : tmp;
        }
        return noOfShouldSurvive;
    }

    /**
     * Copies the identity fields of an execution into the record header. The execution id is set
     * to the process instance id.
     */
    private void setExecutionRuntimeAttribute(ExecutionEntity e) {
        pcRecord.setProcessInstanceId(e.getProcessInstanceId());
        pcRecord.setProcessDefinitionId(e.getProcessDefinitionId());
        pcRecord.setSchemeId(e.getSchemeId());
        pcRecord.setBusinessKey(e.getBusinessKey());
        pcRecord.setBillNo(e.getBillNo());
        pcRecord.setExecutionId(e.getProcessInstanceId());
        pcRecord.setActivityId(e.getActivityId());
        pcRecord.setActivityName(e.getActivityName());
    }

    /**
     * 开始计算运算
     *
     * @param commandContext 命令上下文
     */
    public void startPrecomputation(CommandContext commandContext) {
        // Runs until the queue is empty. Steps queued by computators during the loop are picked up
        // in the same run.
        while (!agenda.isEmpty()) {
            // 1.获取目标节点
            ContinueOperation operation = agenda.poll();
            FlowNode flowNode = operation.flowNode;
            logger.info(String.format("开始执行节点%s的%s类型的流转!", flowNode.getId(), operation.type));
            //如果该汇聚点存在，且剩余入口数目大于0，移除处理
            if (ForkJoinUtils.isJoinNode(flowNode) && flownodeIndexMap.containsKey(flowNode.getId())
                    && 0 < flownodeIndexMap.get(flowNode.getId())) {
                logger.info("不符合汇聚节点条件，抛弃！");
                continue;
            }
            // 2.调用实现解析目标节点
            IPercomputator computator = getPercomputator(flowNode);
            if (OPERATION_TYPE_LEAVE.equals(operation.type)) {
                computator.leave(commandContext, operation.execution, flowNode);
            } else {
                // 统计节点计算次数，避免死循环
                int time = getNodeCalcuTimes(flowNode);
                if (time > 5) {
                    // 重复多次计算
                    @SuppressWarnings("deprecation")
                    ILocaleString lString = formatTips(flowNode, WfUtils.getPromptWordLocaleString("重复多次计算，预测处于循环中，计算结束。", "DefaultPrecomputatorCmd_6", "bos-wf-engine"));
                    addErrNodeResult(flowNode, "tip", lString, "");
                    stopContinue();
                    logger.info("节点" + flowNode.getName() + "(" + flowNode.getNumber() + ")" + "重复多次计算，预测处于循环中，计算结束。");
                } else {
                    // 3.调用
                    computator.through(commandContext, operation.execution, flowNode);
                    // A node leaves only when its computator allows it and no stop was registered
                    // for it.
                    if (isContinueCalculator(flowNode, computator)) {
                        // 4.获取后续节点
                        planLeaveOperation(operation.execution, flowNode);
                    }
                }
            }
        }
    }

    /**
     * The first call for a node returns 1, and each later call returns one more than the last.
     */
    private int getNodeCalcuTimes(FlowNode flowNode) {
        String nodeId = flowNode.getId();
        int time = 1;
        if (nodeCounterTimeMap.containsKey(nodeId)) {
            time = nodeCounterTimeMap.get(nodeId) + 1;
        }
        nodeCounterTimeMap.put(nodeId, time);
        return time;
    }

    /**********
     * 停止计算
     **********/
    /**
     * 注册停止计算的节点。
     *
     * @param flowNode 节点
     */
    public void stopCalculator(FlowNode flowNode) {
        // Only stop-when-first-approve mode registers stops, and never for a node the instance
        // currently sits on, so the run can move past its starting nodes.
        if (MODEL_STOPWHENFIRSTAPPROVE.equals(this.model) && !this.prepareNode.contains(flowNode.getId())) {
            stopKey.put(flowNode.getId(), flowNode);
        }

    }

    /**
     * 指定节点是否继续计算后续节点。
     *
     * @param flowNode   节点
     * @param computator 计算器
     * @return 是否继续计算
     */
    public boolean isContinueCalculator(FlowNode flowNode, IPercomputator computator) {
        // Short-circuit: when the computator forbids leaving, the stop registration is not removed
        // and remains for a later pass.
        return computator.isCanLeave() && stopKey.remove(flowNode.getId()) == null;
    }

    /**
     * 将目标节点放入排期
     *
     * @param execution 流程
     * @param flowNode  节点
     */
    public void planThroughOperation(ExecutionEntity execution, FlowNode flowNode) {
        // Records the target as the execution's current element before queuing, so later condition
        // checks see that node.
        execution.setCurrentFlowElement(flowNode);
        ContinueOperation throughOperation = new ContinueOperation(flowNode, execution, OPERATION_TYPE_THROUGH);
        // 流出到汇聚点、只加入1次
        if (ForkJoinUtils.isJoinNode(flowNode)
                && this.process.getForkJoinModels().get(flowNode.getId()).isJoinNode()) {
            String joinNodeId = flowNode.getId();
            if (this.flownodeIndexMap.containsKey(joinNodeId)) {
                int index = this.flownodeIndexMap.get(joinNodeId);
                if (index == 1) {
                    // 判断是否已经被放入排期
                    if (isContainsAgenda(throughOperation)) {
                        logger.info(String.format("汇聚节点%s已经被放入排期，这个是有问题的！", joinNodeId));
                    } else {
                        agenda.add(throughOperation);
                    }
                    this.flownodeIndexMap.remove(joinNodeId);
                } else {
                    this.flownodeIndexMap.put(joinNodeId, --index);
                }
            } else {
                // 未计算到入口线，提示
                @SuppressWarnings("deprecation")
                ILocaleString lString = formatTips(flowNode, WfUtils.getPromptWordLocaleString("未计算到入口线，计算结果加入该汇聚节点。", "DefaultPrecomputatorCmd_7", "bos-wf-engine"));
                addErrNodeResult(flowNode, "tip", lString, "");
                logger.info("汇聚节点" + flowNode.getName() + "(" + flowNode.getNumber() + ")" + "未计算入口线，计算加入该汇聚节点。");
            }

        } else {
            // Any other target is queued unless the same node already has a pending through step.
            if (!isContainsAgenda(throughOperation)) {
                agenda.add(throughOperation);
            }
        }

    }

    /**
     * Pushes to the head so this node's outgoing flows are resolved before other pending nodes are
     * processed.
     */
    public void planLeaveOperation(ExecutionEntity execution, FlowNode flowNode) {
        ContinueOperation leaveOperation = new ContinueOperation(flowNode, execution, OPERATION_TYPE_LEAVE);
        if (!isContainsAgenda(leaveOperation)) {
            agenda.addFirst(leaveOperation);
        }
    }

    /**
     * Linear scan matching node and type only, so a second path reaching a node that is still
     * pending is merged into the first.
     */
    public boolean isContainsAgenda(ContinueOperation continueOperation) {
        // 判断是否已经被放入排期
        Boolean flag = false;
        for (int i = 0; i < agenda.size(); i++) {
            ContinueOperation operation = agenda.get(i);
            if (operation.flowNode.equals(continueOperation.flowNode)
                    && operation.type.equals(continueOperation.type)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Default handling for node types without a dedicated computator: it records a result item and
     * decides whether the node may leave.
     */
    @Override
    public void through(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode) {
        String stencilType = flowNode.getType();

        switch (stencilType) {
            case "CallActivity":
                // 根据跳过规则确定是否运行调用活动，若跳过，不再计算后续节点
                if (!this.prepareNode.contains(flowNode.getId())
                        && ConditionUtil.isConditionAvailable(((CallActivity) flowNode).getSkipCondition())
                        && ConditionUtil.hasTrueCondition(((CallActivity) flowNode).getSkipCondition(), execution,
                        "percomputator-isSkipCallActivity")) {
                    setSkipResult(flowNode, Collections.emptyList(), execution);
                } else if (DynamicFlowUtil.skipRejectInnerAfterNode(execution, flowNode, false)) {
                    // 驳回到分支内部后需跳过的节点
                    setSkipResult(flowNode, Collections.emptyList(), execution);
                } else {
                    PercomputatorUtils.addNodeDesc(flowNode.getId(), null, null, Collections.emptyList(), "byAuto",
                            (PreComputatorExecutionEntityImpl) execution);
                    addNodeResult(flowNode, Collections.emptyList(), "", STATUS_AUTONODE);
                }
                // 继续向下寻找
                break;
            // An end event records itself and halts the path.
            case "EndNoneEvent":
                // 记录当前节点，并结束
                addNodeResult(flowNode, Collections.emptyList(), "", STATUS_AUTONODE);
                stopContinue();
                break;

            // These types need no participant and are recorded as automatic, so the path
            // continues.
            case "StartSignalEvent":
            case "WaitTask":
            case "BroadcastTask":
            case "AutoTask":
            case "RPATask":
            case "NotifyTask":
            case "InclusiveGateway":
                // 自动节点，继续向下寻找
                PercomputatorUtils.addNodeDesc(flowNode.getId(), null, null, Collections.emptyList(), "byAuto",
                        (PreComputatorExecutionEntityImpl) execution);
                addNodeResult(flowNode, Collections.emptyList(), "", STATUS_AUTONODE);
                break;
            default:
                // 扩展节点类型按自动节点处理，其他节点记录后停止计算
                if (isExtendedStencilType(stencilType)) {
                    PercomputatorUtils.addNodeDesc(flowNode.getId(), null, null, Collections.emptyList(), "byAuto",
                            (PreComputatorExecutionEntityImpl) execution);
                    addNodeResult(flowNode, Collections.emptyList(), "", STATUS_AUTONODE);
                } else {
                    addNodeResult(flowNode, Collections.emptyList(), "", STATUS_THROUGH);
                    stopContinue();
                }
                break;
        }

    }

    /**
     * If the extended type list cannot be loaded, the error is logged and the type is treated as
     * not extended.
     */
    private boolean isExtendedStencilType(String stencilType){
        try {
            Set<String> extendedTypes = ModelConfigUtil.getAllExtendedStencilTypes();
            return extendedTypes.contains(stencilType);
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
        }

        return false;
    }

    @Override
    public void leave(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode) {
        List<FlowNode> nextNodes = getNextNodes(commandContext, execution, flowNode);
        List<String> nextNodeId = new ArrayList<>(nextNodes.size());
        int i = 1;
        // 驳回到分支内部时，之前已经离开该环节的path，本次驳回不再弹出
        String preNodeId = flowNode.getId();
        // Process variable keyed by node id that marks a reject into a fork branch. Its second
        // "-"-separated segment names the node at which the marker stops.
        String varKey = String.format("%s_%s", flowNode.getId(), "rejectToForkInnerAndSkip");
        String rejectInnerInfo = (String) execution.getProcessInstance().getVariable(varKey);
        String stopSkipNode = "";
        if (WfUtils.isNotEmpty(rejectInnerInfo)) {
            String[] nodes = rejectInnerInfo.split("\\-");
            stopSkipNode = nodes[1];
        }
        for (FlowNode nextNode : nextNodes) {
            // 跳出分支，则该次跳过不再记录
            if (WfUtils.isNotEmpty(stopSkipNode)) {
                if (stopSkipNode.equals(nextNode.getId())) {
                    execution.getProcessInstance().removeVariable(varKey);
                } else {
                    String newVarKey = String.format("%s_%s", nextNode.getId(), "rejectToForkInnerAndSkip");
                    execution.getProcessInstance().setVariable(newVarKey, rejectInnerInfo);
                }
            }
            // 重维护前驱节点
            Map<String, NodeTempVariable> tempVariableMap = ((PreComputatorExecutionEntityImpl) execution)
                    .getTempVariableMap();
            // The predecessor is recorded in the shared temp variable map under the successor's
            // id.
            NodeTempVariable var = tempVariableMap.containsKey(nextNode.getId())
                    ? tempVariableMap.get(nextNode.getId())
                    : new NodeTempVariable();
            var.addPreNodeId(nextNode.getId(), preNodeId);
            tempVariableMap.put(nextNode.getId(), var);
            nextNodeId.add(nextNode.getId());
            // 如果有多个出口线，为后续节点复制execution
            if (i > 1) {
                logger.info("多出口线，负责execution");
                ExecutionEntity exe = new PreComputatorExecutionEntityImpl((PreComputatorExecutionEntityImpl) execution);
                planThroughOperation(exe, nextNode);
            } else {
                planThroughOperation(execution, nextNode);
            }
            i++;
        }
        logger.info(String.format("获取到%s的后续节点%s，并放入排期", preNodeId, WfUtils.listToString(nextNodeId, ",")));
        // getNextNodes appended one flow item per successor, so the item just before those is this
        // node's own. For example, items [A, f1, f2] with 2 successors give index 3-2-1=0. This
        // holds only if nothing else was appended in between.
        result.get(result.size() - nextNodes.size() - 1).setNextNodeId(nextNodeId);
    }

    /**
     * 设置跳过记录
     */
    public void setSkipResult(FlowElement flowNode, List<Long> participants, ExecutionEntity execution) {
        // The node is marked "skip" in its description and recorded with STATUS_SKIP.
        PercomputatorUtils.addNodeDesc(flowNode.getId(), null, null, Collections.emptyList(), "skip",
                (PreComputatorExecutionEntityImpl) execution);
        addNodeResult(flowNode, participants, "", STATUS_SKIP);
    }

    /**
     * 获取流程下后续节点列表
     */
    public List<FlowNode> getNextNodes(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode) {
        // Conditions are evaluated against the current task when there is one, otherwise against
        // the execution.
        VariableScope variableScope = execution.getCurrentTask() == null ? execution : execution.getCurrentTask();
        logger.info(String.format("计算出口线Scope%s", variableScope));
        List<SequenceFlow> outgoingSequenceFlows = PercomputatorUtils.getNodeOutgoingSequences(flowNode, variableScope,
                this.process);
        List<FlowNode> nextNodes = new ArrayList<>(outgoingSequenceFlows.size());
        String preNodeId = flowNode.getId();
        int size = outgoingSequenceFlows.size();
        // No matching outgoing flow is reported as an error, and the empty list means no successor
        // is queued.
        if (size <= 0) {
            // 流程数据异常，需要重新引导流程
            @SuppressWarnings("deprecation")
            ILocaleString lString = formatTips(flowNode, WfUtils.getPromptWordLocaleString("未计算到出口线。", "DefaultPrecomputatorCmd_8", "bos-wf-engine"));
            addErrNodeResult(flowNode, "noneoutedge", lString, "");
            logger.info(lString == null ? "" : lString.getLocaleValue());
            return nextNodes;
        }
        // Several matching flows are allowed only on a fork whose out setting is not
        // "leavewhenonlyone". Otherwise an error is recorded and the path stops.
        if (size > 1 && (!ForkJoinUtils.isForkNode(flowNode) || "leavewhenonlyone".equals(flowNode.getOutSet()))) {
            // 异常中断
            @SuppressWarnings("deprecation")
            ILocaleString lString = formatTips(flowNode, WfUtils.getPromptWordLocaleString("计算到多条出口线。", "DefaultPrecomputatorCmd_9", "bos-wf-engine"));
            addErrNodeResult(flowNode, "multioutedge", lString, "");
            logger.info(lString == null ? "" : lString.getLocaleValue());
            return nextNodes;
        }
        logger.info(String.format("%s的出口线数目%s", preNodeId, size));
        // 处理分支与汇聚
        Map<String, NodeForkJoinModel> models = this.process.getForkJoinModels();
        // Entering a fork sets its paired join's count to the number of matching flows. For
        // example, 3 true flows give a count of 3.
        if (ForkJoinUtils.isForkNode(flowNode) && models.get(preNodeId).isForkNode()) {
            // 进入拆分节点，则汇聚节点即为成对节点。
            String joinNodeId = models.get(preNodeId).getPairJoinNodeId();
            // 驳回重走汇聚分支时，不用出口数量覆盖已有的汇聚计数
            if ("reject".equals(flowNode.getPassTypeAfterInnerReject())
                    && flownodeIndexMap.containsKey(joinNodeId) && size == 1) {
                logger.info("驳回重走不重新设置汇聚标志");
            } else {
                flownodeIndexMap.put(joinNodeId, size);
                joinNodeIds.add(joinNodeId);
            }
            logger.info(String.format("节点%s汇聚入口数目%s", joinNodeId, flownodeIndexMap.get(joinNodeId)));
        }
        // 若下个节点为汇聚节点，则分析与之匹配的拆分节点，计算出汇聚所需，并记录为特殊需要关心的汇聚节点
        FlowNode firstNextNode = (FlowNode) outgoingSequenceFlows.get(0).getTargetFlowElement();
        // Flowing into a join that has no count yet derives one from stored fork-join data. Only
        // the first target is checked.
        if (ForkJoinUtils.isJoinNode(firstNextNode) && !joinNodeIds.contains(firstNextNode.getId())) {
            String joinId = firstNextNode.getId();
            String forkNode = models.get(joinId).getPairForkNodeId();
            if (WfUtils.isNotEmpty(forkNode)) {
                ExecutionEntity procinst = this.commandContext.getExecutionEntityManager()
                        .findById(execution.getProcessInstanceId());
                int cycle = ForkJoinUtils.getEnterForkCycle(forkNode, procinst);
                String joinFlag = forkNode + "$" + cycle + "$" + joinId;
                Integer noOfShouldSurvive = (Integer) ForkJoinUtils.getNoOfShouldSurvive(joinFlag, procinst);
                Integer noOfArrived = (Integer) ForkJoinUtils.getNoOfArrived(joinFlag, procinst);
                // Without stored data, the join's incoming flow count is used. For example, 3
                // incoming flows with 1 arrived leave 2 expected.
                if (noOfShouldSurvive == null) {
                    noOfShouldSurvive = firstNextNode.getIncomingFlows().size();
                }
                if (noOfArrived != null) {
                    noOfShouldSurvive = noOfShouldSurvive - noOfArrived;
                }
                // A result of zero or less sets no count, so the join is later reported as lacking
                // one.
                if (noOfShouldSurvive > 0) {
                    flownodeIndexMap.put(joinId, noOfShouldSurvive);
                    joinNodeIds.add(joinId);
                } else {
                    logger.info(String.format("计算拆分汇聚出错：%s， %s", joinFlag, noOfArrived));
                }

            }

        }
        // 通过所有出口线
        for (SequenceFlow f : outgoingSequenceFlows) {
            // 在后审模式下，若路由包含后审节点属性，则抛弃该条线路
            if (MODEL_AFTERAUDIT.equals(this.model)) {
                String expression = "";
                if (f.getConditionalRule() != null) {
                    expression = f.getConditionalRule().getExpression();
                }
                if (WfUtils.isNotEmpty(expression)) {
                    Iterator<String> iterator = afterAuditNodeSet.iterator();
                    while (iterator.hasNext()) {
                        String lineExpression = iterator.next();
                        if (expression.contains(lineExpression)) {
                            // 设置停止计算 提示
                            stopContinue();
                            @SuppressWarnings("deprecation")
                            ILocaleString lString = WfUtils.getPromptWordLocaleString(
                                    String.format("出口线%1$s(%2$s)线上条件应用了后审节点的流程属性：%3$s。", f.getName(), f.getNumber(),
                                            lineExpression),
                                    "DefaultPrecomputatorCmd_10", "bos-wf-engine");
                            addErrNodeResult(flowNode, "afteraudit", lString, "");
                            logger.info(lString.getLocaleValue());
                            return Collections.emptyList();
                        }
                    }
                }
            }
            // Each kept flow is logged as a STATUS_THROUGH item; leave() depends on these items
            // being the last ones appended.
            nextNodes.add((FlowNode) f.getTargetFlowElement());
            logger.info(String.format("得到目标节点%s", f.getTargetFlowElement().getId()));
            addNodeResult(f, Collections.emptyList(), "", STATUS_THROUGH);
        }
        return nextNodes;
    }

    /**
     * Reuses one cached computator per stencil type. Every call re-links it to this object's
     * shared state before returning it.
     */
    public DefaultPrecomputatorCmd getPercomputator(FlowNode node) {
        String stencilType = node.getType();
        // 根据节点类型生成对应的解析器
        DefaultPrecomputatorCmd percomputator = this.percomputators.get(stencilType);
        if (percomputator == null) {
            switch (stencilType) {
                case "UserTask":
                    percomputator = new UserTaskPercomputator(this.procInstId);
                    break;
                case "AuditTask":
                    percomputator = new AuditTaskPercomputator(this.procInstId);
                    break;
                case "YunzhijiaTask":
                    percomputator = new YzjTaskPercomputator(this.procInstId);
                    break;
                // Other types are handled by this object itself, with canLeave reset so an earlier
                // halt does not block this node.
                default:
                    // 若无相关算法类型，则直接使用默认处理类型
                    this.canLeave = true;
                    return this;
            }
            this.percomputators.put(stencilType, percomputator);
        }
        percomputator.initPercomputatorProps(this);
        return percomputator;
    }

    /**
     * Records a normal item. Assignee names are resolved from the given user ids, and the
     * successor list starts empty until leave() fills it.
     */
    public void addNodeResult(FlowElement node, List<Long> assignee, String auditConsent, String status) {
        IPreComputorRecordItem item = new PreComputorRecordItem();
        item.setIsNormal(Boolean.TRUE);
        item.setNodeId(node.getId());
        item.setNodeName(getNodeName(node));
        item.setAssignee(assignee);
        item.setAssigneeName(WfUtils.getILocaleUsersName(assignee));
        item.setAuditNumber(auditConsent);
        item.setNodeType(node.getType());
        item.setStatus(status);
        item.setBizIdentifyKey(node.getBizIdentifyKey());
        item.setNextNodeId(Collections.emptyList());
        logger.info(String.format("添加结果信息%s", SerializationUtils.toJsonString(item)));
        this.result.add(item);
    }

    /**
     * node may be null for errors not tied to a node, in which case the item has no id or name.
     */
    public void addErrNodeResult(FlowElement node, String type, ILocaleString msg, String exceptionMsg) {
        IPreComputorRecordItem item = new PreComputorRecordItem();
        item.setIsNormal(Boolean.FALSE);
        if (node != null) {
            item.setNodeId(node.getId());
            item.setNodeName(getNodeName(node));
        }
        item.setErrType(type);
        item.setErrMsg(msg);
        item.setExceptionMsg(exceptionMsg);
        item.setAssignee(Collections.emptyList());
        item.setNextNodeId(Collections.emptyList());
        logger.info(String.format("添加结果信息%s", SerializationUtils.toJsonString(item)));
        this.result.add(item);
    }

    /**
     * A null load result is not cached, so the lookup is repeated on every call.
     */
    private ILocaleString getNodeName(FlowElement node) {
        if (resourceMultiLangData == null) {
            resourceMultiLangData = getResourceMultiLangData();
        }

        //支持多语环境
        if (resourceMultiLangData != null) {
            return BpmnModelUtil.getMultiLangFieldValue(resourceMultiLangData, BpmnModelUtil.getActivityNameMultiKey(node.getId()), node.getName());
        } else {
            return WfUtils.getMultiLangValue(node.getName());
        }
    }

    private JSONObject getResourceMultiLangData() {
        // 查询环节中的多语言
        if (WfUtils.isNotEmpty(procInstId)) {
            return BpmnModelUtil.getMultiLangDatas(procInstId);
        } else if (WfUtils.isNotEmpty(procDefId)) {
            ProcessDefinitionEntity processDefinition = commandContext
                    .getProcessDefinitionEntityManager().findById(procDefId, "resourceid");
            ResourceEntity resource = commandContext.getResourceEntityManager()
                    .findById(processDefinition.getResourceId());

            return BpmnModelUtil.getMultiLangDatasFromResource(resource);
        }
        return null;
    }

    /**
     * 为提示加上节点名称和编码
     *
     * @param flowNode 节点
     * @param info     提示
     * @return 提示
     */
    private ILocaleString formatTips(FlowNode flowNode, ILocaleString info) {
        // Returns null when there is no node or node id, and callers then pass that null on as the
        // message.
        if (flowNode == null || !WfUtils.isNotEmpty(flowNode.getId())) {
            return null;
        }
        String key = BpmnModelUtil.getActivityNameMultiKey(flowNode.getId());
        ILocaleString tip = BpmnModelUtil.getMultiLangFieldValue(this.procInstId, key, flowNode.getName());
        String nodeNumber = flowNode.getNumber();
        // For each supported language the text becomes name, then the node number in brackets,
        // then the tip. For example, "Approve", "N1" and "x" give "Approve[N1]x".
        for (Lang lang : WfUtils.getSupportLangs()) {
            String langKey = lang.toString();
            tip.setItem(langKey, String.format("%s[%s]%s", tip.get(langKey), nodeNumber, info.get(langKey)));
        }
        return tip;
    }
}
