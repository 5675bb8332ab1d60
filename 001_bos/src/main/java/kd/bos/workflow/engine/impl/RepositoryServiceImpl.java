package kd.bos.workflow.engine.impl;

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
import kd.bos.workflow.engine.impl.cmd.model.FindBillSubjectByEntityNumberCmd;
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
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.repository.DeploymentBuilderImpl;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.repository.DeploymentBuilder;
import kd.bos.workflow.engine.repository.Model;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.validation.ValidationError;

public abstract class RepositoryServiceImpl extends ServiceImpl implements RepositoryService {

    public RepositoryServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public DeploymentBuilder createDeployment() {
        return new DeploymentBuilderImpl(commandExecutor);
    }

    /**
     * The definition gets the suspended state at once (no delayed date); the changed state is
     * stored.
     */
    @Override
    public ProcessDefinitionEntity suspendProcessDefinitionById(Long processDefinitionId) {
        return commandExecutor.execute(commandContext -> storeState(commandContext,
                new SuspendProcessDefinitionCmd(processDefinitionId, null, null).execute(commandContext)));
    }

    @Override
    public void activateProcessDefinitionById(Long processDefinitionId) {
        commandExecutor.execute(commandContext -> storeState(commandContext,
                new ActivateProcessDefinitionCmd(processDefinitionId, null, null).execute(commandContext)));
    }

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
        return commandExecutor.execute(commandContext -> ProcessDefinitionUtil.getProcessDefinition(processDefinitionId));
    }

    /**
     * Counts the organization types among the ids whose enable state is the one asked for (started
     * or not).
     */
    @Override
    public long countOrgTypesByState(List<Long> ids, boolean isStart) {
        QFilter[] filters = {new QFilter("id", "in", ids), new QFilter("enable", "=", isStart ? "1" : "0")};
        return commandExecutor.execute(new CountEntityCmd(EntityNumberConstant.ORGTYPE, filters));
    }

    @Override
    public boolean isProcessDefinitionSuspended(Long processDefinitionId) {
        return commandExecutor.execute(commandContext -> ProcessDefinitionUtil.isProcessDefinitionSuspended(processDefinitionId));
    }

    @Override
    public boolean isAllProcessDefinitionEnable(List<Long> ids) {
        return countProcessDefinitionsInState(ids, ManagementConstants.ACTIVE.getStateCode()) == ids.size();
    }

    @Override
    public boolean isAllProcessDefinitionDisable(List<Long> ids) {
        return countProcessDefinitionsInState(ids, ManagementConstants.SUSPENDED.getStateCode()) == ids.size();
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
        return commandExecutor.execute(new SaveModelCmd((ModelEntity) model, billformMap));
    }

    @Override
    public void saveAndPublish(Model model, Map<String, Object> billformMap) {
        commandExecutor.execute(commandContext -> {
            new SaveModelCmd((ModelEntity) model, billformMap).execute(commandContext);
            return new PublishModelCmd(new Long[] {model.getId()}).execute(commandContext);
        });
    }

    @Override
    public void deleteModel(Long modelId) {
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
        return commandExecutor.execute(new SaveEntityCmd<BillSubjectModelEntity>(billSubjectModelEntity)).getId();
    }

    @Override
    public void updateBillSubject(BillSubjectModelEntity billSubjectModelEntity) {
        commandExecutor.execute(commandContext -> commandContext.getBillSubjectModelEntityManager().update(billSubjectModelEntity));
    }

    @Override
    public BillSubjectModelEntity findBillSubject(String billSubjectNumber) {
        return commandExecutor.execute(new FindBillSubjectByEntityNumberCmd(billSubjectNumber));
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
        commandExecutor.execute(new DeleteEntityCmd(processConfigId, EntityNumberConstant.PROCESSCONFIG));
    }

    @Override
    public List<HistoricConditionalRuleEntity> getHistoricConditionalRules(Long processDefinitionId) {
        return findEntitiesByFilters(EntityNumberConstant.HISCONDITIONALRULE,
                new QFilter[] {new QFilter("procdefid", "=", processDefinitionId)});
    }

    @Override
    public ConditionalRuleEntity getConditionalRuleById(Long conditionalRuleId) {
        return commandExecutor.execute(commandContext -> commandContext.getConditionalRuleEntityManager().findById(conditionalRuleId));
    }

    @Override
    public ProcessConfigEntity getProcessConfigByProcDefId(Long procDefId) {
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
            QFilter[] filters = queryFilters == null ? null : queryFilters.toArray(new QFilter[0]);
            DynamicObjectCollection rows = QueryServiceHelper.query(EntityNumberConstant.PROCESSDEFINITION, fields,
                    filters, sortString, startIndex + limit);
            rows.subList(0, Math.min(startIndex, rows.size())).clear();
            return rows;
        });
    }

    @Override
    public long getProcessDefinitionCount(List<QFilter> queryFilters) {
        List<QFilter> filters = queryFilters == null ? new ArrayList<QFilter>() : queryFilters;
        return commandExecutor.execute(commandContext -> commandContext.getProcessDefinitionEntityManager()
                .getDifficultFilterCount(filters.toArray(new QFilter[0])));
    }

    @Override
    public DynamicObjectCollection getProcessDefinitionInfoData(int startIndex, int limit, String whereSql,
            List<Object> parameters) {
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
}
