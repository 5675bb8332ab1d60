package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.bpmn.model.BpmnModel;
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
import kd.bos.workflow.engine.impl.cmd.task.BatchAuditByBusinessKeysCmd;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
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
            ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findById(piId);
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
}
