/*
 * Implements the repository operations of the workflow engine: models and their graph resources,
 * process definitions and deployments, configuration schemes, process categories, node and process
 * templates, testing plans, and expression evaluation against bills. Every call goes through the
 * inherited commandExecutor, either as a command object or as a lambda that reads and writes
 * through the entity managers of the CommandContext. Several lambdas run more than one command on
 * the same context, so their steps share one executor call. Some reads bypass the managers and go
 * straight to BusinessDataServiceHelper, QueryServiceHelper or SQL on the workflow route, then
 * wrap the rows in entity implementations. Lookups that find nothing mostly return null or an
 * empty collection rather than throwing.
 */
package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.impl.cmd.job.HandleResult;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.ActivateProcessDefinitionCmd;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessDefinitionCmd;
import kd.bos.workflow.engine.impl.cmd.ValidateProcessByBpmnModelCmd;
import kd.bos.workflow.engine.impl.cmd.ValidateProcessByProceIdsCmd;
import kd.bos.workflow.engine.impl.cmd.entity.CountEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.DeleteEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.cmd.model.DuplicateAndSaveModelCmd;
import kd.bos.workflow.engine.impl.cmd.model.PublishModelCmd;
import kd.bos.workflow.engine.impl.cmd.model.SaveModelCmd;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.repository.DeploymentBuilderImpl;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.repository.DeploymentBuilder;
import kd.bos.workflow.engine.repository.Model;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.engine.runtime.ProcessInstance;
import kd.bos.workflow.service.WfTraceType;
import kd.bos.workflow.validation.ValidationError;
import java.util.HashMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.execution.DeleteAllRuntimeDatasByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.management.ImportSchemeCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.ImportSchemesCmd;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.cmd.model.AuditPointHistoryRecord;
import kd.bos.workflow.engine.impl.cmd.model.DeployModelCmd;
import kd.bos.workflow.engine.impl.cmd.model.ExportNodeTemplateCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetDeployModelFileCmd;
import kd.bos.workflow.engine.impl.flowchart.ApprovalRecordsProcessHelper;
import kd.bos.workflow.engine.impl.flowchart.ApprovalRecordsStatus;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ExpressionExtEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ExpressionExtEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntityManager;
import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.task.TaskInfo;
import java.util.Locale;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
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
import kd.bos.workflow.engine.impl.cmd.startup.StartProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.task.BatchAuditByBusinessKeysCmd;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHandleState;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.impl.util.TaskHandleState;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

public class RepositoryServiceImpl extends ServiceImpl implements RepositoryService {

    public RepositoryServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public DeploymentBuilder createDeployment() {
        // The builder receives the executor itself, not a context; no command runs when the
        // builder is created.
        return new DeploymentBuilderImpl(commandExecutor);
    }

    /**
     * The definition gets the suspended state at once (no delayed date); the changed state is
     * stored.
     */
    @Override
    public ProcessDefinitionEntity suspendProcessDefinitionById(Long processDefinitionId) {
        // The suspend command is executed directly on the lambda's context, and the definitions it
        // returns are then written through the manager in that same context. The two nulls leave
        // the optional further arguments unset. The caller gets back what storeState returns.
        return commandExecutor.execute(commandContext -> storeState(commandContext,
                new SuspendProcessDefinitionCmd(processDefinitionId, null, null).execute(commandContext)));
    }

    @Override
    public void activateProcessDefinitionById(Long processDefinitionId) {
        // Same flow as suspending, with ActivateProcessDefinitionCmd; the stored definition is
        // discarded.
        commandExecutor.execute(commandContext -> storeState(commandContext,
                new ActivateProcessDefinitionCmd(processDefinitionId, null, null).execute(commandContext)));
    }

    /**
     * Updates every definition in the list and returns the manager's result for the last one, so
     * an empty list gives null. When a command changes several definitions,
     * suspendProcessDefinitionById reports only the last.
     */
    private static ProcessDefinitionEntity storeState(CommandContext commandContext,
            List<ProcessDefinitionEntity> processDefinitions) {
        ProcessDefinitionEntity stored = null;
        for (ProcessDefinitionEntity processDefinition : processDefinitions) {
            stored = commandContext.getProcessDefinitionEntityManager().update(processDefinition);
        }
        return stored;
    }

    @Override
    public ProcessDefinition getProcessDefinition(Long processDefinitionId) {
        // ProcessDefinitionUtil takes no context argument, yet it is called inside an executor
        // lambda, so it runs while a command context is active; the same holds for the other
        // ProcessDefinitionUtil calls below.
        return commandExecutor.execute(commandContext -> ProcessDefinitionUtil.getProcessDefinition(processDefinitionId));
    }

    /**
     * Counts the organization types among the ids whose enable state is the one asked for (started
     * or not).
     */
    @Override
    public long countOrgTypesByState(List<Long> ids, boolean isStart) {
        // Org type enable states are compared as the strings "1" and "0", unlike process
        // definitions, which use "enable" and "disable".
        QFilter[] filters = {new QFilter("id", "in", ids), new QFilter("enable", "=", isStart ? "1" : "0")};
        return commandExecutor.execute(new CountEntityCmd(EntityNumberConstant.ORGTYPE, filters));
    }

    @Override
    public boolean isProcessDefinitionSuspended(Long processDefinitionId) {
        return commandExecutor.execute(commandContext -> ProcessDefinitionUtil.isProcessDefinitionSuspended(processDefinitionId));
    }

    @Override
    public boolean isAllProcessDefinitionEnable(List<Long> ids) {
        // The count is compared with ids.size(), so duplicate ids spoil the match. For example,
        // [5, 5] with definition 5 enabled counts 1 against a size of 2 and gives false; the same
        // holds for isAllProcessDefinitionDisable.
        return countProcessDefinitionsInState(ids, "enable") == ids.size();
    }

    @Override
    public boolean isAllProcessDefinitionDisable(List<Long> ids) {
        return countProcessDefinitionsInState(ids, "disable") == ids.size();
    }

    private long countProcessDefinitionsInState(List<Long> ids, String state) {
        QFilter[] filters = {new QFilter("id", "in", ids), new QFilter("enable", "=", state)};
        return commandExecutor.execute(new CountEntityCmd(EntityNumberConstant.PROCESSDEFINITION, filters));
    }

    /**
     * The model of the definition; when only the process instance is given, its definition's model
     * with the instance's dynamic changes.
     */
    @Override
    public BpmnModel getBpmnModel(Long processDefinitionId, Long processInstanceId) {
        return commandExecutor.execute(commandContext -> ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId));
    }

    /**
     * The model of the definition, scheme or process instance, the way the callers pass them.
     */
    @Override
    public BpmnModel getBpmnModel(Long processDefinitionId, Long schemeId, Long processInstanceId) {
        return commandExecutor.execute(commandContext -> ProcessDefinitionUtil.getBpmnModel(processDefinitionId, schemeId, processInstanceId));
    }

    @Override
    public Map<String, Object> saveModel(Model model, Map<String, Object> billformMap) {
        // The model is cast to ModelEntity, so a Model implementation that is not a ModelEntity
        // throws ClassCastException.
        return commandExecutor.execute(new SaveModelCmd((ModelEntity) model, billformMap));
    }

    @Override
    public void saveAndPublish(Model model, Map<String, Object> billformMap) {
        // Both commands run in one executor call on the same context. Saving comes first so that
        // publishing sees the saved model, and model.getId() is read only after the save command
        // has run.
        commandExecutor.execute(commandContext -> {
            new SaveModelCmd((ModelEntity) model, billformMap).execute(commandContext);
            return new PublishModelCmd(new Long[] {model.getId()}).execute(commandContext);
        });
    }

    @Override
    public void deleteModel(Long modelId) {
        // Delegates to the batch form with a one-element array.
        deleteModels(new Long[] {modelId});
    }

    /**
     * Deletes each model with its graph resource; an unknown id is passed over.
     */
    @Override
    public void deleteModels(Long[] modelIds) {
        commandExecutor.execute(commandContext -> {
            for (Long modelId : modelIds) {
                ModelEntity model = commandContext.getModelEntityManager().findById(modelId);
                if (model == null) {
                    continue;
                }
                // The resource id is read from the model before the model row is deleted, because
                // afterwards nothing leads to that resource; a model without a BPMNXMLID has no
                // resource removed.
                if (model.getBPMNXMLID() != null) {
                    commandContext.getResourceEntityManager().delete(model.getBPMNXMLID());
                }
                commandContext.getModelEntityManager().delete(modelId);
            }
            return null;
        });
    }

    @Override
    public List<ModelEntity> findModelsByFilters(QFilter[] filters) {
        return commandExecutor.execute(commandContext -> commandContext.getModelEntityManager().findByQueryFilters(filters));
    }

    @Override
    public <T extends Entity> List<T> findEntitiesByFilters(String entityType, QFilter[] filters) {
        // The entity manager is chosen by the entity type name. T is not checked against it, so a
        // mismatched T fails only when the caller uses the elements.
        return commandExecutor.execute(commandContext -> commandContext.getProcessEngineConfiguration()
                .<T>getEntityManager(entityType).findByQueryFilters(filters));
    }

    /**
     * The callers pass the fields to read third and the order fourth.
     */
    @Override
    public <T extends Entity> List<T> findEntitiesByFilters(String entityType, QFilter[] filters, String selectFields,
            String orderBy) {
        return commandExecutor.execute(commandContext -> commandContext.getProcessEngineConfiguration()
                .<T>getEntityManager(entityType).findByQueryFilters(filters, selectFields, orderBy));
    }

    @Override
    public Model getModel(Long modelId) {
        return commandExecutor.execute(commandContext -> commandContext.getModelEntityManager().findById(modelId));
    }

    @Override
    public Long getModelCountByQuery(EntityQueryBuilder<ModelEntity> modelQueryBuilder) {
        // Only the builder's filters reach countByFilter; any ordering or limit set on the builder
        // plays no part in the count.
        return commandExecutor.execute(commandContext -> commandContext.getModelEntityManager()
                .countByFilter("id", modelQueryBuilder.getFilters(), false));
    }

    @Override
    public List<ValidationError> validateProcesses(List<Long> processDefinitionIds) {
        return commandExecutor.execute(new ValidateProcessByProceIdsCmd(processDefinitionIds));
    }

    @Override
    public List<ValidationError> validateProcesses(BpmnModel bpmnModel, ConditionalRuleEntity rule) {
        return commandExecutor.execute(new ValidateProcessByBpmnModelCmd(bpmnModel, rule));
    }

    @Override
    public ResourceEntity getResourceById(Long resourceId) {
        return commandExecutor.execute(commandContext -> commandContext.getResourceEntityManager().findById(resourceId));
    }

    /**
     * The model resource of the definition the deployment published (its latest, when several).
     */
    @Override
    public ResourceEntity getResourceByDeploymentId(Long deploymentId) {
        return commandExecutor.execute(commandContext -> {
            ProcessDefinitionEntity processDefinition = commandContext.getProcessDefinitionEntityManager()
                    .findLatestProcessDefinitionByDeploymentId(deploymentId);
            // A missing definition gives null without looking for a resource.
            return processDefinition == null ? null
                    : commandContext.getResourceEntityManager().findById(processDefinition.getResourceId());
        });
    }

    @Override
    public ResourceEntity getResourceByProcDefId(Long processDefineId) {
        return commandExecutor.execute(commandContext -> {
            ProcessDefinitionEntity processDefinition = commandContext.getProcessDefinitionEntityManager()
                    .findById(processDefineId);
            return processDefinition == null ? null
                    : commandContext.getResourceEntityManager().findById(processDefinition.getResourceId());
        });
    }

    /**
     * A model keeps one resource, its graph ("graph_json", the only type callers ask for).
     */
    @Override
    public ResourceEntity getResourceByModelIdAndType(Long modelId, String type) {
        return commandExecutor.execute(commandContext -> {
            ModelEntity model = commandContext.getModelEntityManager().findById(modelId);
            return model == null ? null : commandContext.getResourceEntityManager().findById(model.getBPMNXMLID());
        });
    }

    @Override
    public ParticipantModelEntity getParticipantById(Long participantId) {
        return commandExecutor.execute(new GetSingleEntityCmd<ParticipantModelEntity>(participantId,
                EntityNumberConstant.PARTICIPANTMODEL));
    }

    @Override
    public void publish(Long[] modelIds) {
        commandExecutor.execute(new PublishModelCmd(modelIds));
    }

    @Override
    public Long publish(Long[] modelIds, Map<String, Map<String, Object>> extDataMap) {
        return commandExecutor.execute(new PublishModelCmd(modelIds, extDataMap));
    }

    @Override
    public Long saveBillSubject(BillSubjectModelEntity billSubjectModelEntity) {
        // Returns the id of the entity SaveEntityCmd hands back, not of the argument object.
        return commandExecutor.execute(new SaveEntityCmd<BillSubjectModelEntity>(billSubjectModelEntity)).getId();
    }

    @Override
    public void updateBillSubject(BillSubjectModelEntity billSubjectModelEntity) {
        commandExecutor.execute(commandContext -> commandContext.getBillSubjectModelEntityManager().update(billSubjectModelEntity));
    }

    @Override
    public BillSubjectModelEntity findBillSubject(String billId) {
        // the callers give the bill's entity id, which the subject model keeps as its billid
        return commandExecutor.execute(commandContext -> {
            List<BillSubjectModelEntity> subjects = commandContext.getBillSubjectModelEntityManager()
                    .findByQueryFilters(new QFilter[] {new QFilter("billid", "=", billId)});
            // The first matching subject is returned when several share the billid.
            return subjects.isEmpty() ? null : subjects.get(0);
        });
    }

    @Override
    public Entity saveOrUpdateEntity(final Entity entity) {
        return commandExecutor.execute(new SaveEntityCmd<Entity>(entity));
    }

    @Override
    public void deleteEntity(Long objId, String entityType) {
        commandExecutor.execute(new DeleteEntityCmd(objId, entityType));
    }

    @Override
    public <T extends Entity> T findEntityById(Long objId, String type) {
        return commandExecutor.execute(new GetSingleEntityCmd<T>(objId, type));
    }

    @Override
    public <T extends Entity> T findEntityById(Long objId, String type, String fields) {
        return commandExecutor.execute(commandContext -> commandContext.getProcessEngineConfiguration()
                .<T>getEntityManager(type).findById(objId, fields));
    }

    @Override
    public void deleteProcessConfigById(Long processConfigId) {
        // Uses the generic entity delete with the process config entity type.
        commandExecutor.execute(new DeleteEntityCmd(processConfigId, EntityNumberConstant.PROCESSCONFIG));
    }

    @Override
    public List<HistoricConditionalRuleEntity> getHistoricConditionalRules(Long processDefinitionId) {
        // Reuses findEntitiesByFilters; T is inferred from the return type as
        // HistoricConditionalRuleEntity.
        return findEntitiesByFilters(EntityNumberConstant.HISCONDITIONALRULE,
                new QFilter[] {new QFilter("procdefid", "=", processDefinitionId)});
    }

    @Override
    public ConditionalRuleEntity getConditionalRuleById(Long conditionalRuleId) {
        return commandExecutor.execute(commandContext -> commandContext.getConditionalRuleEntityManager().findById(conditionalRuleId));
    }

    @Override
    public ProcessConfigEntity getProcessConfigByProcDefId(Long procDefId) {
        // The query runs inside the executor and the first element is picked outside it. Like the
        // management service, only the first config of a definition is used, and null comes back
        // when there is none.
        List<ProcessConfigEntity> processConfigs = commandExecutor.execute(commandContext -> commandContext
                .getProcessConfigEntityManager().findByQueryFilters(new QFilter[] {new QFilter("procdefid", "=", procDefId)}));
        return processConfigs.isEmpty() ? null : processConfigs.get(0);
    }

    /**
     * One page of the definitions the filters match (rows start..start+limit in the given order).
     */
    @Override
    public DynamicObjectCollection getProcessDefinitionData(int startIndex, int limit, List<QFilter> queryFilters,
            String sortString) {
        return commandExecutor.execute(commandContext -> {
            String fields = commandContext.getProcessDefinitionEntityManager().getSelectFields();
            // A null list is passed on as a null array here, unlike the management service's bill
            // subject query, which passes an empty array.
            QFilter[] filters = queryFilters == null ? null : queryFilters.toArray(new QFilter[0]);
            // Fetches the first startIndex + limit rows in sortString order. For example,
            // startIndex 40 and limit 20 fetch 60 rows.
            DynamicObjectCollection rows = QueryServiceHelper.query(EntityNumberConstant.PROCESSDEFINITION, fields,
                    filters, sortString, startIndex + limit);
            // Drops the leading startIndex rows in place through the subList view. Math.min keeps
            // the clear within bounds: with 50 rows back and startIndex 40, rows 40 to 49 remain,
            // and with 30 rows back all are cleared and an empty collection is returned.
            rows.subList(0, Math.min(startIndex, rows.size())).clear();
            return rows;
        });
    }

    @Override
    public long getProcessDefinitionCount(List<QFilter> queryFilters) {
        // A null list becomes an empty one, so the lambda always has a list to turn into an array.
        List<QFilter> filters = queryFilters == null ? new ArrayList<QFilter>() : queryFilters;
        return commandExecutor.execute(commandContext -> commandContext.getProcessDefinitionEntityManager()
                .getDifficultFilterCount(filters.toArray(new QFilter[0])));
    }

    @Override
    public DynamicObjectCollection getProcessDefinitionInfoData(int startIndex, int limit, String whereSql,
            List<Object> parameters) {
        // The where SQL and its parameters reach the info manager unchanged; values belong in
        // parameters rather than in the SQL text.
        return commandExecutor.execute(commandContext -> commandContext.getProcessDefinitionInfoEntityManager()
                .getProcessDefinitionInfosByPage(startIndex, limit, whereSql, parameters));
    }

    @Override
    public long getProcessDefinitionInfoCount(String whereSql, List<Object> parameters) {
        return commandExecutor.execute(commandContext -> commandContext.getProcessDefinitionInfoEntityManager()
                .getProcessDefinitionInfosCount(whereSql, parameters));
    }

    @Override
    public Long dulicateAndSaveModel(Long modelId, Map<String, Object> params) {
        return commandExecutor.execute(new DuplicateAndSaveModelCmd(modelId, params));
    }

    /**
     * The next suffix for a generated model key: one more than the models the bill (and the org,
     * when given) already has.
     */
    @Override
    public int getModelKeyAutoNumber(Map<String, String> params) {
        return commandExecutor.execute(commandContext -> {
            List<QFilter> filters = new ArrayList<>(2);
            // A missing "entraBillId" key gives a filter on null.
            filters.add(new QFilter("entrabillid", "=", params.get("entraBillId")));
            String orgUnitId = params.get("orgUnitId");
            // The org filter is added only for a non-empty value other than the literal text
            // "null", which counts as absent. Any other value must be numeric, or Long.valueOf
            // throws.
            if (WfUtils.isNotEmpty(orgUnitId) && !"null".equals(orgUnitId)) {
                filters.add(new QFilter("orgunitid", "=", Long.valueOf(orgUnitId)));
            }
            long count = commandContext.getModelEntityManager().countByFilter("id",
                    filters.toArray(new QFilter[0]), false);
            // The suffix is the current count plus one, e.g. three matching models give 4. It
            // depends only on how many models match now, not on which numbers were used before.
            return (int) count + 1;
        });
    }

    @Override
    public ProcessDefinitionEntity getProcessdefineByDeploymentId(Long deployId, String bizObjectId) {
        return commandExecutor.execute(commandContext -> {
            EntityQueryBuilder<ProcessDefinitionEntity> queryBuilder = commandContext
                    .getProcessDefinitionEntityManager().createQueryBuilder().addFilter("deploymentid", deployId);
            // Without a bizObjectId, all definitions of the deployment compete. The query is
            // ordered by version descending and limited to one row, so the newest version wins, or
            // null comes back when none match.
            if (WfUtils.isNotEmpty(bizObjectId)) {
                queryBuilder.addFilter("entrabillid", bizObjectId);
            }
            queryBuilder.orderBy("version desc").setLimit(1);
            List<ProcessDefinitionEntity> definitions = commandContext.getProcessDefinitionEntityManager()
                    .findByQueryBuilder(queryBuilder);
            return definitions.isEmpty() ? null : definitions.get(0);
        });
    }

    @Override
    public ProcessDefinitionEntity getProcessdefineById(Long procDefId) {
        return commandExecutor
                .execute(commandContext -> commandContext.getProcessDefinitionEntityManager().findById(procDefId));
    }

    @Override
    public DeploymentEntity getDeploymentById(Long deployId) {
        return commandExecutor.execute(commandContext -> {
            // Loads the deployment row directly rather than through an entity manager and wraps
            // it; a missing row gives null.
            DynamicObject deployment = BusinessDataServiceHelper.loadSingle(deployId, EntityNumberConstant.DEPLOYMENT);
            return deployment == null ? null : new DeploymentEntityImpl(deployment);
        });
    }

    /**
     * The participant models of the task's user task node (by the task's process definition and
     * node key), of the type when one is given.
     */
    @Override
    public List<ParticipantModelEntity> getParticipantByTaskId(Long taskId, String type) {
        return commandExecutor.execute(commandContext -> {
            // The running task is looked up first, then the historic one, so finished tasks still
            // resolve their participants.
            TaskInfo task = commandContext.getTaskEntityManager().findById(taskId);
            if (task == null) {
                task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
            }
            List<ParticipantModelEntity> participants = new ArrayList<>();
            // An id unknown to both managers gives an empty list.
            if (task == null) {
                return participants;
            }
            List<QFilter> filters = new ArrayList<>(3);
            // Participants are matched on the task's definition and node key, not on the task
            // itself, so every task of the same node gets the same list.
            filters.add(new QFilter("procdefid", "=", task.getProcessDefinitionId()));
            filters.add(new QFilter("taskactivityid", "=", task.getTaskDefinitionKey()));
            if (WfUtils.isNotEmpty(type)) {
                filters.add(new QFilter("type", "=", type));
            }
            for (DynamicObject participant : BusinessDataServiceHelper.load(EntityNumberConstant.PARTICIPANTMODEL,
                    null, filters.toArray(new QFilter[0]))) {
                participants.add(new ParticipantModelEntityImpl(participant));
            }
            return participants;
        });
    }

    @Override
    public ProcessCategoryEntity getCateGory(Long cateGoryId) {
        // Alias of getProcateById.
        return getProcateById(cateGoryId);
    }

    /**
     * The event subscription of the type (mail or message service) on the process definition.
     */
    @Override
    public EventSubscriptionEntity getEventSubScrByProcdefId(Long busObjectId, String type) {
        return commandExecutor.execute(commandContext -> {
            // The busObjectId argument is used as the process definition id; the first match is
            // returned, or null when none.
            List<EventSubscriptionEntity> subscriptions = commandContext.getEventSubscriptionEntityManager()
                    .findByQueryFilters(new QFilter[] {new QFilter("processdefinitionid", "=", busObjectId),
                        new QFilter("eventtype", "=", type)});
            return subscriptions.isEmpty() ? null : subscriptions.get(0);
        });
    }

    @Override
    public boolean validateUniqueModelByKey(String modelKey) {
        // True only when no model at all carries the key.
        return commandExecutor.execute(commandContext -> commandContext.getModelEntityManager()
                .countByFilter("id", new QFilter[] {new QFilter("key", "=", modelKey)}, false) == 0);
    }

    /**
     * The sub-process definitions of the main process definition, under "deployed" (those with a
     * deployment) and "undeployed".
     */
    @Override
    public Map<String, List<Long>> getSubProcIdsClassifiedByDeployState(Long procDefId) {
        return commandExecutor.execute(commandContext -> {
            List<Long> deployed = new ArrayList<>();
            List<Long> undeployed = new ArrayList<>();
            for (ProcessDefinitionEntity subProcess : commandContext.getProcessDefinitionEntityManager()
                    .findByQueryFilters(new QFilter[] {new QFilter("parentprocid", "=", procDefId)})) {
                // A sub-process counts as deployed when its deployment id is non-empty. Both map
                // keys are always present, with possibly empty lists.
                if (WfUtils.isNotEmpty(subProcess.getDeploymentId())) {
                    deployed.add(subProcess.getId());
                } else {
                    undeployed.add(subProcess.getId());
                }
            }
            Map<String, List<Long>> ids = new HashMap<>(2);
            ids.put("deployed", deployed);
            ids.put("undeployed", undeployed);
            return ids;
        });
    }

    @Override
    public BillSubjectModelEntity findBillSubjectByPkid(String number) {
        // The number is parsed with Long.valueOf, so it must be a numeric id string.
        return commandExecutor.execute(
                commandContext -> commandContext.getBillSubjectModelEntityManager().findById(Long.valueOf(number)));
    }

    /**
     * The approval records of the node (activity id) in the process instance: the latest ones, or
     * all of them when historic.
     */
    @Override
    public List<ApprovalHistoryRecord> getApprovalHistoryRecords(Long pi, String bizObjectID,
            boolean isFilterSelfInstance) {
        // bizObjectID is passed as the activity id to findByActivityId within pi. Those activity
        // instances are loaded first and handed to the helper, and isFilterSelfInstance picks
        // HISTORY over LATEST.
        return commandExecutor.execute(commandContext -> new ApprovalRecordsProcessHelper(
                isFilterSelfInstance ? ApprovalRecordsStatus.HISTORY : ApprovalRecordsStatus.LATEST, pi, bizObjectID,
                commandContext.getHistoricActivityInstanceEntityManager().findByActivityId(pi, bizObjectID))
                    .getApprovalRecords());
    }

    @Override
    public List<AuditPointHistoryRecord> getAuditPointHistoryRecords(Long pi, String point) {
        return commandExecutor.execute(commandContext -> {
            List<AuditPointHistoryRecord> records = new ArrayList<>();
            for (AuditPointInstanceEntity auditPoint : commandContext.getAuditPointInstanceEntityManager()
                    .findByQueryFilters(new QFilter[] {new QFilter("processinstanceid", "=", pi),
                        new QFilter("actid", "=", point)})) {
                AuditPointHistoryRecord record = new AuditPointHistoryRecord();
                // Display name and failed reason are localized texts read with getLocaleValue; a
                // null text stays null in the record.
                record.setDisplayName(
                        auditPoint.getDisplayname() == null ? null : auditPoint.getDisplayname().getLocaleValue());
                record.setCheckResult(auditPoint.getCheckResult());
                record.setFailedReason(
                        auditPoint.getFailedReason() == null ? null : auditPoint.getFailedReason().getLocaleValue());
                records.add(record);
            }
            return records;
        });
    }

    @Override
    public void saveOrUpdateTaskCenterRule(TaskCenterRuleEntity taskCenterRuleEntity) {
        commandExecutor.execute(commandContext -> {
            TaskCenterRuleEntityManager manager = commandContext.getTaskCenterRuleEntityManager();
            // Inserts when the entity has no id, or when its id is not yet stored (an id set
            // before the first save); otherwise updates. The exists check costs one query per
            // call.
            if (taskCenterRuleEntity.getId() == null
                    || !QueryServiceHelper.exists(manager.getEntityName(), taskCenterRuleEntity.getId())) {
                manager.insert(taskCenterRuleEntity);
            } else {
                manager.update(taskCenterRuleEntity);
            }
            return null;
        });
    }

    @Override
    public EntityQueryBuilder<ProcessDefinitionEntity> createProcessDefinitionQuery() {
        return commandExecutor
                .execute(commandContext -> commandContext.getProcessDefinitionEntityManager().createQueryBuilder());
    }

    @Override
    public EntityQueryBuilder<DeploymentEntity> createDeploymentQuery() {
        // Unlike the other two query builders, this one is created directly, without an executor
        // call or an entity manager.
        return new EntityQueryBuilder<DeploymentEntity>(EntityNumberConstant.DEPLOYMENT, "id");
    }

    @Override
    public EntityQueryBuilder<ModelEntity> createModelQuery() {
        return commandExecutor.execute(commandContext -> commandContext.getModelEntityManager().createQueryBuilder());
    }

    @Override
    public List<ProcessCategoryEntity> getProcateByApplicationId(String appId) {
        return findProcessCategories(new QFilter[] {new QFilter("applicationid", "=", appId)});
    }

    @Override
    public List<ProcessCategoryEntity> getProcateByParentId(Long parentId) {
        return findProcessCategories(new QFilter[] {new QFilter("parentid", "=", parentId)});
    }

    /**
     * The children of the category; with an application id, only those of that application.
     */
    @Override
    public List<ProcessCategoryEntity> getProcateByParentId(Long parentId, String appId) {
        // An empty appId falls back to the parent-only filter.
        if (WfUtils.isEmpty(appId)) {
            return getProcateByParentId(parentId);
        }
        return findProcessCategories(
                new QFilter[] {new QFilter("parentid", "=", parentId), new QFilter("applicationid", "=", appId)});
    }

    @Override
    public ProcessCategoryEntity getProcateById(Long cateorgId) {
        return commandExecutor.execute(commandContext -> {
            DynamicObject category = BusinessDataServiceHelper.loadSingle(cateorgId, EntityNumberConstant.PROCESSCATEGORY);
            return category == null ? null : new ProcessCategoryEntityImpl(category);
        });
    }

    @Override
    public long getProcessCategoryCountByNumber(Long parentId, String number) {
        // Counts the categories under parentId whose number equals the given one; the name variant
        // below differs only in the field.
        return countProcessCategories(parentId, "number", number);
    }

    @Override
    public long getProcessCategoryCountByName(Long parentId, String name) {
        return countProcessCategories(parentId, "name", name);
    }

    @Override
    public Void deleteProcessCategoriesByIds(List<Long> ids) {
        return commandExecutor.execute(commandContext -> {
            // A null or empty list does nothing and DeleteServiceHelper is never called.
            if (ids != null && !ids.isEmpty()) {
                DeleteServiceHelper.delete(EntityNumberConstant.PROCESSCATEGORY, ids.toArray());
            }
            return null;
        });
    }

    @Override
    public void deleteProcessCategory(ProcessCategoryEntity processCategory) {
        commandExecutor.execute(commandContext -> {
            DeleteServiceHelper.delete(EntityNumberConstant.PROCESSCATEGORY, new Object[] {processCategory.getId()});
            return null;
        });
    }

    /**
     * The top of the category tree: the category without a parent.
     */
    @Override
    public ProcessCategoryEntity getRootProcessCategory() {
        // Parent id 0 and a null parent both count as root. findProcessCategories orders by "id",
        // so when several roots exist the first in id order is returned.
        List<ProcessCategoryEntity> roots = findProcessCategories(
                new QFilter[] {new QFilter("parentid", "=", 0L).or(new QFilter("parentid", "is null", null))});
        return roots.isEmpty() ? null : roots.get(0);
    }

    @Override
    public ProcessDefinitionEntity getLatestProcessDefinitionByKey(String key) {
        return commandExecutor.execute(
                commandContext -> commandContext.getProcessDefinitionEntityManager().findLatestProcessDefinitionByKey(key));
    }

    @Override
    public DynamicObject[] getModelByAppId(String appId) {
        // Returns the raw rows of the model entity, named by the model manager, without wrapping
        // them in ModelEntity.
        return commandExecutor.execute(commandContext -> BusinessDataServiceHelper.load(
                commandContext.getModelEntityManager().getEntityName(), null,
                new QFilter[] {new QFilter("applicationid", "=", appId)}));
    }

    @Override
    public void deployModel(DeployModel deployModel, boolean overwriteStrategy) {
        commandExecutor.execute(new DeployModelCmd(deployModel, overwriteStrategy));
    }

    @Override
    public void deployModel(DeployModel deployModel, boolean overwriteStrategy, Boolean isImportScheme) {
        commandExecutor.execute(new DeployModelCmd(deployModel, overwriteStrategy, isImportScheme));
    }

    @Override
    public DeployFile getDeployModel(long processId) {
        return commandExecutor.execute(new GetDeployModelFileCmd(processId));
    }

    /**
     * Imports one scheme, over the process of the same key when overwriting, else as a new one;
     * gives the imported definition ("procDefId") and, when overwriting, its validation results.
     */
    @Override
    public Map<String, Object> importScheme(ExportScheme exportScheme, boolean overwriteStrategy) {
        ImportSchemeParameter parameter = new ImportSchemeParameter();
        // true maps to COVER and false to CREATE; the other parameter fields keep their defaults.
        parameter.setImportType(overwriteStrategy ? ImportType.COVER : ImportType.CREATE);
        return commandExecutor.execute(new ImportSchemeCmd(exportScheme, parameter));
    }

    @Override
    public List<ValidationError> importSchemes(List<ImportSchemeParameter> importParameterList) {
        return commandExecutor.execute(new ImportSchemesCmd(importParameterList));
    }

    @Override
    public DeployFile getExportNodeTemplate(String modelNumber) {
        return commandExecutor.execute(new ExportNodeTemplateCmd(modelNumber));
    }

    @Override
    public DynamicObject[] getAllProcessCategory() {
        // No filters: every category row is loaded.
        return commandExecutor.execute(
                commandContext -> BusinessDataServiceHelper.load(EntityNumberConstant.PROCESSCATEGORY, null, null));
    }

    @Override
    public DynamicObject[] getModelByProcessCategoryId(Long procatId) {
        return commandExecutor.execute(commandContext -> BusinessDataServiceHelper.load(
                commandContext.getModelEntityManager().getEntityName(), null,
                new QFilter[] {new QFilter("categoryid", "=", procatId)}));
    }

    @Override
    public List<ParticipantModelCfgEntity> getExtendParticipantModelCfgs() {
        return commandExecutor.execute(
                commandContext -> commandContext.getParticipantModelCfgEntityManager().getExtendParticipantModelCfgs());
    }

    @Override
    public List<MessageServiceConfig> getMessageConfigs() {
        return commandExecutor.execute(
                commandContext -> commandContext.getProcessEngineConfiguration().getMessageServiceConfigs());
    }

    @Override
    public ParticipantModelCfgEntity getParticipantModelCfgEntityByCfgNumber(String cfgNumber) {
        return commandExecutor.execute(commandContext -> {
            // The first config with the number is returned, or null.
            List<ParticipantModelCfgEntity> cfgs = commandContext.getParticipantModelCfgEntityManager()
                    .findByQueryFilters(new QFilter[] {new QFilter("number", "=", cfgNumber)});
            return cfgs.isEmpty() ? null : cfgs.get(0);
        });
    }

    /**
     * The condition rules of the entity's process definitions, one map each (id, procdefid,
     * elementid, type, expression).
     */
    @Override
    public List<Map<String, Object>> getConditionsByExpression(String bizObjectId) {
        return commandExecutor.execute(commandContext -> {
            List<Map<String, Object>> conditions = new ArrayList<>();
            List<Long> procDefIds = new ArrayList<>();
            for (ProcessDefinitionEntity procDef : commandContext.getProcessDefinitionEntityManager()
                    .findByQueryFilters(new QFilter[] {new QFilter("entrabill", "=", bizObjectId)})) {
                procDefIds.add(procDef.getId());
            }
            // No definitions means no rule query at all, so the "in" filter is never built from an
            // empty list.
            if (procDefIds.isEmpty()) {
                return conditions;
            }
            for (ConditionalRuleEntity rule : commandContext.getConditionalRuleEntityManager()
                    .findByQueryFilters(new QFilter[] {new QFilter("procdefid", "in", procDefIds)})) {
                // An initial capacity of 8 holds the five entries without resizing: with the
                // default load factor of 0.75, 8 allows 6 entries.
                Map<String, Object> condition = new HashMap<>(8);
                condition.put("id", rule.getId());
                condition.put("procdefid", rule.getProcdefid());
                condition.put("elementid", rule.getElementid());
                condition.put("type", rule.getType());
                condition.put("expression", rule.getExpression());
                conditions.add(condition);
            }
            return conditions;
        });
    }

    @Override
    public ExpressionExtEntity findExpressionExtEntityByNumber(String number) {
        return commandExecutor.execute(commandContext -> {
            // The first expression extension with the number is wrapped, or null is returned when
            // none exists.
            DynamicObject expressionExt = BusinessDataServiceHelper.loadSingle(EntityNumberConstant.EXPRESSIONEXT,
                    new QFilter[] {new QFilter("number", "=", number)});
            return expressionExt == null ? null : new ExpressionExtEntityImpl(expressionExt);
        });
    }

    /**
     * Disables the other enabled audit flows of the same bill (those without a start condition),
     * so that only the given definition is left to start.
     */
    @Override
    public Void disableOtherProcess(final ProcessDefinitionEntity procDef) {
        return commandExecutor.execute(commandContext -> {
            for (String id : commandContext.getProcessDefinitionEntityManager()
                    .findOtherProcessEnableByEntrabillid(procDef.getEntraBillId())) {
                // The manager returns the ids as strings, so each is parsed before comparison. The
                // given definition is skipped by id, and every other one is suspended with no
                // delay in the same context as the lookup.
                Long otherId = Long.valueOf(id);
                if (!otherId.equals(procDef.getId())) {
                    new SuspendProcessDefinitionCmd(otherId, null, null).execute(commandContext);
                }
            }
            return null;
        });
    }

    @Override
    public List<DynamicConfigSchemeEntity> getDynamicConfigSchemeEntitysByProcessdefineId(Long procDefId) {
        return commandExecutor.execute(commandContext -> commandContext.getDynamicConfigSchemeEntityManager()
                .findByQueryFilters(new QFilter[] {new QFilter("processdefinitionid", "=", procDefId)}));
    }

    @Override
    public Void deleteAllRuntimeDatasByProcessInstanceId(Long procInstId) {
        return commandExecutor.execute(new DeleteAllRuntimeDatasByProcessInstanceIdCmd(procInstId));
    }

    @Override
    public List<ProcessDefinitionEntity> findSubProcDefsByFilters(QFilter[] filters) {
        return commandExecutor.execute(
                commandContext -> commandContext.getProcessDefinitionEntityManager().findByQueryFilters(filters));
    }

    private List<ProcessCategoryEntity> findProcessCategories(QFilter[] filters) {
        return commandExecutor.execute(commandContext -> {
            List<ProcessCategoryEntity> categories = new ArrayList<>();
            for (DynamicObject category : BusinessDataServiceHelper.load(EntityNumberConstant.PROCESSCATEGORY, null,
                    filters, "id")) {
                categories.add(new ProcessCategoryEntityImpl(category));
            }
            return categories;
        });
    }

    private long countProcessCategories(Long parentId, String field, String value) {
        // Counts by running a query on "id" and taking the size of the result, so all matching ids
        // are read to get the number.
        return commandExecutor.execute(commandContext -> (long) QueryServiceHelper
                .query(EntityNumberConstant.PROCESSCATEGORY, "id",
                        new QFilter[] {new QFilter("parentid", "=", parentId), new QFilter(field, "=", value)})
                .size());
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
            // The RuntimeUtil retry check runs before the jobs are looked at, so it wins over
            // ISRUNNING.
            if (RuntimeUtil.isRetring(commandContext, piId)) {
                return ProcessInstanceHandleState.ISRETRYING;
            }
            ProcessInstanceHandleState state = null;
            // A running job with an exception message returns ISRETRYING at once. One without a
            // message only sets ISRUNNING, and the loop keeps going so a later failed job can
            // still win. Jobs [queued, failed] give ISRETRYING, [queued] gives ISRUNNING, and none
            // gives null.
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
            // An empty id or an unknown task gives NOTEXIST and null means the task exists; a
            // non-numeric id throws NumberFormatException.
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
            // Starts as false: an empty rule is not evaluated and fails, and a KDBizException also
            // leaves false. Other exceptions are not caught and leave the method.
            Boolean isPassed = Boolean.FALSE;
            try {
                if (WfUtils.isNotEmpty(businessRule)) {
                    isPassed = ConditionUtil.hasTrueCondition(businessRule, scope, conditionKey);
                }
            } catch (KDBizException e) {
                result.put("failedReason", e.getMessage());
            }
            // isPassed is always present in the result, while failedReason appears only after a
            // KDBizException.
            result.put("isPassed", isPassed);
            return result;
        });
    }

    /** Its callers pass the bill id first and the expression third. */
    @Override
    public String getBillExpressionParsedValue(String billId, String entityNumber, String expression,
            VariableScope scope) {
        // The bill is loaded by id and entity number inside the lambda, then the expression is
        // parsed against it and the scope.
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
        // The map-taking variant passes formData to contentParser as an extra argument; the
        // bill-id variant below loads the bill first instead.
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
        // Counts historic activity instances, not process instances, with the business key.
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
            // An unknown template or a missing resource leaves everything as it was. Only the
            // resource data is replaced and the rest of the resource is kept.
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
                // The user filter is added only for a non-empty participantId, which must be
                // numeric. Results come back newest first.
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
        // The two getProcessInfo overloads build the same command and differ only in the keys they
        // put in the map: "bill" and "operation", or "number" and "version".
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
        // A null process gives an empty list instead of null.
        return process == null ? new ArrayList<>(0) : process.getFlowElements();
    }

    @Override
    public List<WFFlowElement> getSchemeProcessElements(final Map<String, Object> params) {
        // Returns exactly what getProcessElements does for the same map.
        return getProcessElements(params);
    }

    @Override
    public void deleteTestingCaseDatas(Long procInstId) {
        // Same command as deleteAllRuntimeDatasByProcessInstanceId, with the result dropped.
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
            // An unknown scheme id gives an empty map.
            if (scheme == null) {
                return decisions;
            }
            for (DynamicConfigSchemeEntity child : schemeManager.findByQueryFilters(new QFilter[] {
                    new QFilter("processdefinitionid", "=", scheme.getProcDefId()), new QFilter("id", "!=", schemeId)})) {
                BpmnModel model = ProcessDefinitionUtil.getBpmnModelBySchemeId(child.getId());
                FlowElement node = model == null ? null : model.getFlowElement(nodeId);
                if (node == null || node.getDecisionOptions() == null || node.getDecisionOptions().isEmpty()) {
                    continue;
                }
                List<String> numbers = new ArrayList<>(node.getDecisionOptions().size());
                for (DecisionOption option : node.getDecisionOptions()) {
                    if (option.getNumber() != null) {
                        // Locale.ROOT lowercases independently of the server locale, so "AGREE"
                        // always becomes "agree", even where the default locale would turn "I"
                        // into a dotless i. Options without a number are skipped.
                        numbers.add(option.getNumber().toLowerCase(Locale.ROOT));
                    }
                }
                // Keyed by scheme number, so when two schemes share a number the later one
                // overwrites the earlier.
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
            // Only the data is copied; the model resource keeps its own id and other fields.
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
            // With isExceptIds the id list turns into a "not in" filter, and each matching
            // definition is then updated one by one.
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
            // The localized table is left-joined for one language, so log rows without text in
            // that language still appear, with null texts. "where 1 = 1" lets filterSql be
            // appended without checking whether a where clause already exists.
            StringBuilder sql = new StringBuilder("select a.fid id, a.ftype type, b.fowner owner, b.fassignee assignee,"
                    + " b.factivityname activityname, a.fcreatedate createdate, b.fopinion opinion,"
                    + " a.fterminalway terminalway, b.fnote notesummary, a.factivityid activityid"
                    + " from t_wf_operationlog a left join t_wf_operationlog_l b on b.fid = a.fid and b.flocaleid = ?"
                    + " where 1 = 1");
            List<Object> params = new ArrayList<>();
            // The language fills the "?" in the join and therefore comes first. The caller's
            // parameters follow in the order of their placeholders in filterSql.
            params.add(RequestContext.get().getLang().toString());
            if (WfUtils.isNotEmpty(filterSql)) {
                // filterSql is appended as written and must start with AND. The caller's
                // parameters are added only together with it, so they are ignored when filterSql
                // is empty.
                sql.append(' ').append(filterSql);
                if (parameters != null) {
                    params.addAll(parameters);
                }
            }
            // A blank or empty orderBy adds no order clause.
            if (WfUtils.isNotEmpty(orderBy) && WfUtils.isNotEmpty(orderBy.trim())) {
                sql.append(" order by ").append(orderBy);
            }
            // The SQL carries no row limit; startIndex and pageSize go to the conversion instead.
            // The try-with-resources block closes the DataSet once the collection is built.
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
            // Only the listed properties are loaded for each plan.
            for (DynamicObject plan : BusinessDataServiceHelper.load(EntityNumberConstant.TESTINGPLAN,
                    "id,autotest,state,endtime,errorinfo,caseid", new QFilter[] {new QFilter("caseid", "=", caseId)})) {
                plans.add(new TestingPlanEntityImpl(plan));
            }
            return plans;
        });
    }

    /**
     * The scheme file of the process definition ("key.scheme"): the definition, its config schemes
     * and the resources of both, as the scheme import reads them; null for an unknown definition.
     */
    @Override
    public DeployFile getExportScheme(long procDefId) {
        return commandExecutor.execute(commandContext -> {
            ProcessDefinitionEntity processDefinition = commandContext.getProcessDefinitionEntityManager().findById(procDefId);
            if (processDefinition == null) {
                return null;
            }
            ExportScheme exportScheme = new ExportScheme();
            // The definition row and its resource come first, then each scheme with its own
            // resource.
            exportScheme.getProcessDefinitions().add(processDefinition.getDynamicObject());
            ResourceEntity resource = commandContext.getResourceEntityManager().findById(processDefinition.getResourceId());
            if (resource != null) {
                exportScheme.getResources().add(resource.getDynamicObject());
            }
            for (DynamicConfigSchemeEntity scheme : commandContext.getDynamicConfigSchemeEntityManager()
                    .findByQueryFilters(new QFilter[] {new QFilter("processdefinitionid", "=", procDefId)})) {
                exportScheme.getSchemes().add(scheme.getDynamicObject());
                ResourceEntity schemeResource = commandContext.getResourceEntityManager().findById(scheme.getJsonResourceId());
                // the default scheme shares the definition's resource, which is written once
                if (schemeResource != null && !schemeResource.getId().equals(processDefinition.getResourceId())) {
                    exportScheme.getResources().add(schemeResource.getDynamicObject());
                }
            }
            // The file is named after the definition's key, e.g. key "leave" gives "leave.scheme".
            return exportScheme.toDeployFile(processDefinition.getKey() + ".scheme");
        });
    }

    /**
     * Starts the process of the configuration scheme the plan tests for the plan's bill, on that
     * scheme and with the plan id on the instance, in testing mode: each job of the instance then
     * tells the plan's validator (JOB_FINISH_DOTESTINGPLAN), which follows the plan's path to the end.
     */
    @Override
    public void runTestingPlan(Long planId, boolean isScheduledJob) {
        // The previous testing flag is saved and put back in finally, so an exception, or a call
        // made while a test run is already active, leaves the trace as it was before.
        WfTraceType trace = WfTraceType.getOrCreate();
        boolean testing = trace.isTesting();
        trace.setTesting(true);
        try {
            commandExecutor.execute(commandContext -> {
                TestingPlanEntity plan = commandContext.getProcessEngineConfiguration()
                        .<TestingPlanEntity>getEntityManager(EntityNumberConstant.TESTINGPLAN).findById(planId);
                DynamicConfigSchemeEntity scheme = commandContext.getDynamicConfigSchemeEntityManager()
                        .findById(plan.getNewSchemeId());
                Map<String, Object> variables = new HashMap<>();
                // The SCHEMEID variable carries the scheme into the start, so the instance runs on
                // the tested scheme rather than a chosen default.
                variables.put("SCHEMEID", scheme.getId());
                // The instance starts on the scheme's definition with the plan's business key; the
                // first constructor argument is null.
                ProcessInstance instance = new StartProcessInstanceCmd(null, scheme.getProcDefId(), plan.getBusinessKey(),
                        variables).execute(commandContext);
                HistoricProcessInstanceEntity history = commandContext.getHistoricProcessInstanceEntityManager()
                        .findById(instance.getId());
                // The plan id is written onto the historic instance after the start.
                // deleteAllTestingPlanRunningDatasByTestingPlanId later finds the plan's instances
                // by this testingplanid.
                history.setTestingPlanId(planId);
                commandContext.getHistoricProcessInstanceEntityManager().update(history);
                return null;
            });
        } finally {
            trace.setTesting(testing);
        }
    }

    /* Nothing in the program calls the methods below; the interface declares them, this build does not run them (README). */

    @Override
    public Object getPageAttrCfg(String cardParamMap, Long procDefId, Long taskId, String actionId, String model,
            Boolean isAdjust) {
        throw new UnsupportedOperationException("getPageAttrCfg");
    }

    @Override
    public Map<String, String> validateChildrenSchemesConditions(Long procDefId, Map<String, Object> params) {
        throw new UnsupportedOperationException("validateChildrenSchemesConditions");
    }

    @Override
    public TestingPlanEntity convertProcessInstanceToCase(Long procInstId) {
        throw new UnsupportedOperationException("convertProcessInstanceToCase");
    }

    @Override
    public TestingPlanEntity convertSchemeToCase(Long procDefId, Long schemeId, Map<String, Object> params) {
        throw new UnsupportedOperationException("convertSchemeToCase");
    }

    @Override
    public HandleResult runTestingCase(List<Long> caseIds, boolean isOnePlan) {
        throw new UnsupportedOperationException("runTestingCase");
    }

    @Override
    public String batchModifyStrategy(List<String> ids, String json) {
        throw new UnsupportedOperationException("batchModifyStrategy");
    }
}
