package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.entity.CountEntityCmd;
import kd.bos.workflow.engine.impl.cmd.execution.DeleteAllRuntimeDatasByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.management.WorkflowRoleResetApproverCmd;
import kd.bos.workflow.engine.impl.cmd.model.AddNodeTemplateByStrategyCmd;
import kd.bos.workflow.engine.impl.cmd.model.AddNodeTemplateCmd;
import kd.bos.workflow.engine.impl.cmd.model.DeleteNodeTemplateByNumberCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetEnableProcessCountCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetWFProcessInfoCmd;
import kd.bos.workflow.engine.impl.cmd.model.ProcessCagetoryNameUpdateCmd;
import kd.bos.workflow.engine.impl.cmd.model.SwitchNodeTemplateEnableCmd;
import kd.bos.workflow.engine.impl.cmd.model.UpdateNodeTemplateBaiscInfoCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.DeleteProcTemplateCategoryCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.DeleteProcTemplatesCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.GetProcTemplateCategoryTreeCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.SaveProcTemplateCmd;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.cmd.task.BatchAuditByBusinessKeysCmd;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHandleState;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.impl.util.TaskHandleState;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

public abstract class RepositoryServiceImpl extends ServiceImpl implements RepositoryService {
    public RepositoryServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    /**
     * No state when the instance can be handled: NOTEXIST without its execution, ISRETRYING while
     * one of its running jobs has failed and waits for a retry, ISRUNNING while a running job is
     * still queued.
     */
    @Override
    public ProcessInstanceHandleState isProcessInstanceHandled(Long piId) {
        return commandExecutor.execute(commandContext -> {
            ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findProcessInstanceById(piId);
            if (processInstance == null) {
                return ProcessInstanceHandleState.NOTEXIST;
            }
            ProcessInstanceHandleState state = null;
            for (JobEntity job : commandContext.getJobEntityManager().findJobsByProcessInstanceId(piId)) {
                if (RuntimeUtil.isRunningJob(job.getJobHandlerType())) {
                    if (WfUtils.isNotEmpty(job.getExceptionMessage())) {
                        return ProcessInstanceHandleState.ISRETRYING;
                    }
                    state = ProcessInstanceHandleState.ISRUNNING;
                }
            }
            return state;
        });
    }

    @Override
    public TaskHandleState isTaskHandled(String oldTaskId) {
        return commandExecutor.execute(commandContext -> {
            if (WfUtils.isEmpty(oldTaskId)
                    || commandContext.getTaskEntityManager().findById(Long.valueOf(oldTaskId)) == null) {
                return TaskHandleState.NOTEXIST;
            }
            return null;
        });
    }

    /** Replaces one approver (first argument) by another in the workflow roles. */
    @Override
    public String resetApprover(final DynamicObject originalApprover, final DynamicObject approver,
            final List<Long> rowIds, final Boolean isSelectedRows) {
        return commandExecutor.execute(
                new WorkflowRoleResetApproverCmd(originalApprover, approver, rowIds, isSelectedRows));
    }

    /**
     * Evaluates an audit point's business rule (its expression or plugin) against the scope; the
     * third argument is the key the condition instance is recorded under. The result holds
     * "isPassed" and, when the check threw a business exception, its message as "failedReason".
     */
    @Override
    public Map<String, Object> calculateAuditPointCheckResult(String businessRule, VariableScope scope,
            String conditionKey) {
        return commandExecutor.execute(commandContext -> {
            Map<String, Object> result = new HashMap<>(2);
            Boolean isPassed = Boolean.FALSE;
            try {
                if (WfUtils.isNotEmpty(businessRule)) {
                    isPassed = ConditionUtil.hasTrueCondition(businessRule, scope, conditionKey);
                }
            } catch (KDBizException e) {
                result.put("failedReason", e.getMessage());
            }
            result.put("isPassed", isPassed);
            return result;
        });
    }

    /** Its callers pass the bill id first and the expression third. */
    @Override
    public String getBillExpressionParsedValue(String billId, String entityNumber, String expression,
            VariableScope scope) {
        return commandExecutor.execute(commandContext -> ExpressionCalculatorUtil.contentParser(expression,
                WfUtils.findBusinessObject(billId, entityNumber), scope, true));
    }

    @Override
    public String getBillExpressionParsedValue(DynamicObject billData, String expression, VariableScope scope) {
        return commandExecutor
                .execute(commandContext -> ExpressionCalculatorUtil.contentParser(expression, billData, scope, true));
    }

    /** Its callers pass the message template first. */
    @Override
    public String getMsgTemplateValuesCmd(String msg, DynamicObject billEntity, VariableScope scope,
            Map<String, Object> formData) {
        return commandExecutor.execute(
                commandContext -> ExpressionCalculatorUtil.contentParser(msg, billEntity, scope, formData, true));
    }

    /** Its callers pass the bill id first and the message template third. */
    @Override
    public String getMsgTemplateValuesCmd(String billId, String entityNo, String msg, VariableScope scope) {
        return commandExecutor.execute(commandContext -> ExpressionCalculatorUtil.contentParser(msg,
                WfUtils.findBusinessObject(billId, entityNo), scope, true));
    }

    @Override
    public void addNodeTemplate(NodeTemplate nodeTemplate) {
        commandExecutor.execute(new AddNodeTemplateCmd(nodeTemplate));
    }

    @Override
    public Long getEntityCountByFilter(final String bosEntityNumber, final QFilter[] queryFilters) {
        return commandExecutor.execute(new CountEntityCmd(bosEntityNumber, queryFilters));
    }

    @Override
    public Long countHisActivitiInstanceByBusinessKey(String businessKey) {
        return commandExecutor.execute(commandContext -> commandContext.getHistoricActivityInstanceEntityManager()
                .countByFilter("id", new QFilter[] {new QFilter("businesskey", "=", businessKey)}, false));
    }

    @Override
    public boolean isAllDelegateEnable(List<Long> ids) {
        return commandExecutor
                .execute(commandContext -> commandContext.getDelegateSettingEntityManager().isAllDelegateEnable(ids));
    }

    @Override
    public boolean isAllDelegateDisable(List<Long> ids) {
        return commandExecutor
                .execute(commandContext -> commandContext.getDelegateSettingEntityManager().isAllDelegateDisable(ids));
    }

    /** Its callers pass the user, the scope, the language, the display setting, the entity number, the bill id. */
    @Override
    public Object getParticipantDisplayValue(DynamicObject user, VariableScope scope, String lang,
            String displayInfo, String entityNumber, String businessKey, boolean isDisplaySetting) {
        return commandExecutor.execute(commandContext -> ExpressionCalculatorUtil.getParticipantDisplayValue(user,
                scope, lang, displayInfo, entityNumber, businessKey, isDisplaySetting));
    }

    @Override
    public Map<String, Object> batchAuditByBusinesskeys(final List<String> businessKeys,
            final Map<String, Object> options) {
        return commandExecutor.execute(new BatchAuditByBusinessKeysCmd(businessKeys, options));
    }

    @Override
    public Long getEnableProcessCount() {
        return commandExecutor.execute(new GetEnableProcessCountCmd());
    }

    @Override
    public TreeNode getProcTemplateCategoryTree() {
        return commandExecutor.execute(new GetProcTemplateCategoryTreeCmd());
    }

    @Override
    public String deleteProcTemplateCategory(Long templateCategoryId, boolean type) {
        return commandExecutor.execute(new DeleteProcTemplateCategoryCmd(templateCategoryId, type));
    }

    @Override
    public Long saveProcTemplate(final DynamicObject procTemplate) {
        return commandExecutor.execute(new SaveProcTemplateCmd(procTemplate));
    }

    @Override
    public void deleteProcTemplates(List<Long> ids) {
        commandExecutor.execute(new DeleteProcTemplatesCmd(ids));
    }

    @Override
    public String switchNodeTemplateEnable(List<String> numbers, Boolean isEnable) {
        return commandExecutor.execute(new SwitchNodeTemplateEnableCmd(numbers, isEnable));
    }

    @Override
    public String addNodeTemplateByStrategy(String number, Map<String, Object> nodeTemplates) {
        return commandExecutor.execute(new AddNodeTemplateByStrategyCmd(number, nodeTemplates));
    }

    @Override
    public void updateNodeTemplateBaiscInfo(Map<String, Object> nodeTemplate) {
        commandExecutor.execute(new UpdateNodeTemplateBaiscInfoCmd(nodeTemplate));
    }

    @Override
    public void deleteNodeTemplateByNumber(List<String> numbers) {
        commandExecutor.execute(new DeleteNodeTemplateByNumberCmd(numbers));
    }
    /** Stores the designer's model JSON as the template's resource. */
    @Override
    public void updateProcTemplate(Long srcId, String procTemplateModelJson) {
        commandExecutor.execute(commandContext -> {
            ProcTemplateEntity template = commandContext.getProcTemplateEntityManager().findById(srcId);
            if (template == null) {
                return null;
            }
            ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
            ResourceEntity resource = resourceManager.findById(template.getResourceId());
            if (resource != null) {
                resource.setData(procTemplateModelJson);
                resourceManager.update(resource);
            }
            return null;
        });
    }

    @Override
    public Boolean processCagetoryNameUpdate() {
        return commandExecutor.execute(new ProcessCagetoryNameUpdateCmd());
    }

    @Override
    public List<CommentEntity> getParticipantSettingCommentsByProcInstId(Long procInstId, String nodeId,
            String participantId) {
        return commandExecutor.execute(commandContext -> {
            List<QFilter> filters = new ArrayList<>(3);
            filters.add(new QFilter("processinstanceid", "=", procInstId));
            filters.add(new QFilter("activityid", "=", nodeId));
            if (WfUtils.isNotEmpty(participantId)) {
                filters.add(new QFilter("userid", "=", Long.valueOf(participantId)));
            }
            CommentEntityManager commentManager = commandContext.getCommentEntityManager();
            return commentManager.findByQueryFilters(filters.toArray(new QFilter[0]),
                    commentManager.getSelectFields(), "createdate desc");
        });
    }

    /** The model of the scheme's process; the scope is not needed to read it. */
    @Override
    public BpmnModel getBpmnModelForScheme(final Long schemeId, final VariableScope scope) {
        return commandExecutor.execute(commandContext -> ProcessDefinitionUtil.getBpmnModelBySchemeId(schemeId));
    }
    @Override
    public WFProcess getProcessInfo(DynamicObject billEntity, String operation) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("bill", billEntity);
        params.put("operation", operation);
        return commandExecutor.execute(new GetWFProcessInfoCmd(params));
    }

    @Override
    public WFProcess getProcessInfo(final String number, final String version) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("number", number);
        params.put("version", version);
        return commandExecutor.execute(new GetWFProcessInfoCmd(params));
    }

    @Override
    public List<WFFlowElement> getProcessElements(final Map<String, Object> params) {
        WFProcess process = commandExecutor.execute(new GetWFProcessInfoCmd(params));
        return process == null ? new ArrayList<>(0) : process.getFlowElements();
    }

    @Override
    public List<WFFlowElement> getSchemeProcessElements(final Map<String, Object> params) {
        return getProcessElements(params);
    }

    @Override
    public void deleteTestingCaseDatas(Long procInstId) {
        commandExecutor.execute(new DeleteAllRuntimeDatasByProcessInstanceIdCmd(procInstId));
    }

    /** Deletes every instance the plan's run started (the historic instances carrying the plan id). */
    @Override
    public Void deleteAllTestingPlanRunningDatasByTestingPlanId(Long planId) {
        return commandExecutor.execute(commandContext -> {
            List<HistoricProcessInstanceEntity> instances = commandContext.getHistoricProcessInstanceEntityManager()
                    .findByQueryFilters(new QFilter[] {new QFilter("testingplanid", "=", planId)}, "id", null);
            for (HistoricProcessInstanceEntity instance : instances) {
                new DeleteAllRuntimeDatasByProcessInstanceIdCmd(instance.getId()).execute(commandContext);
            }
            return null;
        });
    }
    /**
     * For the configuration scheme given (its callers pass the default scheme's id) and the node,
     * the lower-case decision numbers the node has in each other scheme of the same definition, by
     * scheme number; schemes whose node has no decisions are left out.
     */
    @Override
    public Map<String, List<String>> getChildrenSchemesDecisions(Long schemeId, final String nodeId) {
        return commandExecutor.execute(commandContext -> {
            Map<String, List<String>> decisions = new HashMap<>();
            DynamicConfigSchemeEntityManager schemeManager = commandContext.getDynamicConfigSchemeEntityManager();
            DynamicConfigSchemeEntity scheme = schemeManager.findById(schemeId);
            if (scheme == null) {
                return decisions;
            }
            for (DynamicConfigSchemeEntity child : schemeManager.findByQueryFilters(new QFilter[] {
                    new QFilter("procdefid", "=", scheme.getProcDefId()), new QFilter("id", "!=", schemeId)})) {
                BpmnModel model = ProcessDefinitionUtil.getBpmnModelBySchemeId(child.getId());
                FlowElement node = model == null ? null : model.getFlowElement(nodeId);
                if (node == null || node.getDecisionOptions() == null || node.getDecisionOptions().isEmpty()) {
                    continue;
                }
                List<String> numbers = new ArrayList<>(node.getDecisionOptions().size());
                for (DecisionOption option : node.getDecisionOptions()) {
                    if (option.getNumber() != null) {
                        numbers.add(option.getNumber().toLowerCase(Locale.ROOT));
                    }
                }
                decisions.put(child.getNumber(), numbers);
            }
            return decisions;
        });
    }

    /**
     * Copies the scheme's process JSON (its callers pass the scheme id) into the design-center
     * model with the number of the scheme's process; false when the scheme, its process or the
     * model is missing.
     */
    @Override
    public Boolean syncDynResourceDataToModel(Long schemeId) {
        return commandExecutor.execute(commandContext -> {
            DynamicConfigSchemeEntity scheme = commandContext.getDynamicConfigSchemeEntityManager().findById(schemeId);
            if (scheme == null) {
                return Boolean.FALSE;
            }
            ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
            ResourceEntity schemeResource = resourceManager.findById(scheme.getJsonResourceId());
            ProcessDefinitionEntity procDef = commandContext.getProcessDefinitionEntityManager()
                    .findById(scheme.getProcDefId());
            if (schemeResource == null || procDef == null) {
                return Boolean.FALSE;
            }
            List<ModelEntity> models = commandContext.getModelEntityManager()
                    .findByQueryFilters(new QFilter[] {new QFilter("key", "=", procDef.getKey())});
            ResourceEntity modelResource = models.isEmpty() ? null
                    : resourceManager.findById(models.get(0).getBPMNXMLID());
            if (modelResource == null) {
                return Boolean.FALSE;
            }
            modelResource.setData(schemeResource.getData());
            resourceManager.update(modelResource);
            return Boolean.TRUE;
        });
    }

    /** Sets the organisation of the given definitions, or of all others when isExceptIds is true. */
    @Override
    public Void batchModifyProcDefOrg(List<Long> ids, Long orgId, boolean isExceptIds) {
        return commandExecutor.execute(commandContext -> {
            ProcessDefinitionEntityManager procDefManager = commandContext.getProcessDefinitionEntityManager();
            QFilter filter = new QFilter("id", isExceptIds ? "not in" : "in", ids);
            for (ProcessDefinitionEntity procDef : procDefManager.findByQueryFilters(new QFilter[] {filter})) {
                procDef.setOrgUnitId(orgId);
                procDefManager.update(procDef);
            }
            return null;
        });
    }

    @Override
    public Long getSchemeIdByProcDefIdAndDym(Long procDefId, DynamicObject bill) {
        return commandExecutor.execute(commandContext -> BpmnModelUtil.filterSchemeByProcdefId(commandContext,
                procDefId, new BusinessModelVariableScope(bill)));
    }

    /**
     * One page of the operation log with the texts in the current language. Its callers pass the
     * filter SQL (starting with " AND ", its values as parameters) third and the order-by text
     * last.
     */
    @Override
    public DynamicObjectCollection getOperationLogList(int startIndex, int pageSize, String filterSql,
            List<Object> parameters, String orderBy) {
        return commandExecutor.execute(commandContext -> {
            StringBuilder sql = new StringBuilder("select a.fid id, a.ftype type, b.fowner owner, b.fassignee assignee,"
                    + " b.factivityname activityname, a.fcreatedate createdate, b.fopinion opinion,"
                    + " a.fterminalway terminalway, b.fnote notesummary, a.factivityid activityid"
                    + " from t_wf_operationlog a left join t_wf_operationlog_l b on b.fid = a.fid and b.flocaleid = ?"
                    + " where 1 = 1");
            List<Object> params = new ArrayList<>();
            params.add(RequestContext.get().getLang().toString());
            if (WfUtils.isNotEmpty(filterSql)) {
                sql.append(' ').append(filterSql);
                if (parameters != null) {
                    params.addAll(parameters);
                }
            }
            if (WfUtils.isNotEmpty(orderBy) && WfUtils.isNotEmpty(orderBy.trim())) {
                sql.append(" order by ").append(orderBy);
            }
            try (DataSet rows = DB.queryDataSet("wf.operationlog", DBRoute.workflow, sql.toString(),
                    params.toArray())) {
                return ORM.create().toPlainDynamicObjectCollection(rows, startIndex, pageSize);
            }
        });
    }

    /** The runs (testing plans) made of the testing case. */
    @Override
    public List<TestingPlanEntity> getTestingPlanEntitysByTestingCaseId(Long caseId) {
        return commandExecutor.execute(commandContext -> {
            List<TestingPlanEntity> plans = new ArrayList<>();
            for (DynamicObject plan : BusinessDataServiceHelper.load(EntityNumberConstant.TESTINGPLAN,
                    "id,autotest,state,endtime,errorinfo,caseid", new QFilter[] {new QFilter("caseid", "=", caseId)})) {
                plans.add(new TestingPlanEntityImpl(plan));
            }
            return plans;
        });
    }
}
