/*
 * Implements the workflow management operations by wrapping each call in a command object, or in a
 * lambda over the CommandContext, and passing it to the inherited commandExecutor. Most methods
 * forward their arguments unchanged to a dedicated command class. The few with inline bodies read
 * and write through the entity managers the command context exposes: executions, process configs,
 * condition rules, process definitions and config schemes. The class adds only one constant and no
 * instance fields, so the methods keep no state between calls and can be called in any order.
 */
package kd.bos.workflow.engine.impl;

import java.util.List;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.GetEnableDelegateSettingEntitiesCmd;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import java.util.Set;
import kd.bos.workflow.engine.impl.cmd.management.scheme.CompareVersionDifferenceCmd;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;
import java.util.Map;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.UpdateWorkflowRoleCmd;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.cmd.management.InitBaseDataRefCmd;
import kd.bos.workflow.engine.impl.cmd.management.CleanMultiLangDirtyDataCmd;
import kd.bos.workflow.engine.impl.cmd.management.GetBillPageByTypeCmd;
import kd.bos.workflow.engine.impl.cmd.management.IsUserBelongToRoleCmd;
import kd.bos.workflow.engine.impl.cmd.management.JumpToNodeCmd;
import kd.bos.workflow.engine.impl.cmd.management.RevokeSuspendProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.management.SetProcessInstanceStateByUserIdCmd;
import kd.bos.workflow.engine.impl.cmd.management.ValidateApiCmd;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManager;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnJsonStringCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnModelCmd;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.impl.cmd.system.InsertBaseChangeLogsCmd;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordEntity;
import kd.bos.workflow.engine.impl.bpm.cmd.FindBpmStartupItemsByProcDefIdCmd;
import kd.bos.workflow.engine.impl.bpm.cmd.UpdateBpmStartupConditionCmd;
import kd.bos.workflow.engine.impl.bpm.model.BpmStartupItem;
import kd.bos.workflow.engine.impl.cmd.management.scheme.CreateDefaultConfigSchemeCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.DeleteDynamicConfigSchemeCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetDynamicConfigSchemesByProcDefId;
import kd.bos.workflow.engine.impl.cmd.management.scheme.UpdateDynamicConfigSchemeCmd;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

public class ManagementServiceImpl extends ServiceImpl implements ManagementService {
    /**
     * The configuration is only handed to ServiceImpl; the commandExecutor every method below
     * relies on is inherited and not declared here.
     */
    public ManagementServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public List<DelegateSettingEntity> getEnableDelegateSettingEntities(Long curDelegateId) {
        return commandExecutor.execute(new GetEnableDelegateSettingEntitiesCmd(curDelegateId));
    }

    @Override
    public List<ModelModifyLogEntity> compareVersionDifference(String modelJson, String origModelJson,
            IModelModifyLog entity, Set<String> ignoredProps) {
        return commandExecutor.execute(new CompareVersionDifferenceCmd(modelJson, origModelJson, entity, ignoredProps));
    }

    /**
     * The three validateApi overloads differ only in which ValidateApiCmd constructor they pick.
     * The first argument is a plain id here, a task id when add-sign info comes with it, and a
     * process instance id when source and target nodes are given.
     */
    @Override
    public String validateApi(Long id, String type) {
        return commandExecutor.execute(new ValidateApiCmd(id, type));
    }

    @Override
    public String validateApi(Long taskId, String type, AddSignInfo addSignInfo) {
        return commandExecutor.execute(new ValidateApiCmd(taskId, type, addSignInfo));
    }

    @Override
    public String validateApi(Long processInstanceId, String type, String srcNodeId, String destNodeId) {
        return commandExecutor.execute(new ValidateApiCmd(processInstanceId, type, srcNodeId, destNodeId));
    }

    @Override
    public void jumpToNode(long processInstanceId, String destNodeId, boolean isSuspend, String srcNodeId) {
        // The interface takes destNodeId before srcNodeId, but JumpToNodeCmd receives srcNodeId
        // before destNodeId; keep that swap when changing either signature.
        commandExecutor.execute(new JumpToNodeCmd(processInstanceId, srcNodeId, destNodeId, isSuspend));
    }

    @Override
    public void jumpToNode(long processInstanceId, String destNodeId, String srcNodeId) {
        // The same jump as the four-argument form, with isSuspend fixed to false.
        commandExecutor.execute(new JumpToNodeCmd(processInstanceId, srcNodeId, destNodeId, false));
    }

    @Override
    public void abandonProcessInstance(long processInstanceId, ILocaleString cause) {
        // The cause is passed together with the fixed "forceAbort" value, while abandonProInstance
        // below uses the one-argument constructor and gives neither.
        commandExecutor.execute(new AbandonProcessCmd(processInstanceId, cause, "forceAbort"));
    }

    @Override
    public void abandonProInstance(Long processInstanceId) {
        commandExecutor.execute(new AbandonProcessCmd(processInstanceId));
    }

    @Override
    public void suspendProcessInstanceByProcessInstanceId(Long processInstanceId) {
        // The second argument is null and the suspension is tagged with
        // DurationDetailEntityManagerImpl.MANUALSUSPEND.
        commandExecutor.execute(new SuspendProcessInstanceCmd(processInstanceId, null, DurationDetailEntityManagerImpl.MANUALSUSPEND));
    }

    @Override
    public void revokeSuspendProcessInstancesByIds(Long deadLetterJobId, Long processInstanceId) {
        commandExecutor.execute(new RevokeSuspendProcessInstanceCmd(deadLetterJobId, processInstanceId));
    }

    @Override
    public void suspendProcessInstanceAndRuleByUserId(Long userId, ILocaleString suspendReason) {
        // Suspending and activating by user share one command: the flag true carries the reason,
        // and the flag false in activateProcessInstanceAndRuleByUserId carries null.
        commandExecutor.execute(new SetProcessInstanceStateByUserIdCmd(userId, true, suspendReason));
    }

    @Override
    public void activateProcessInstanceAndRuleByUserId(Long userId) {
        commandExecutor.execute(new SetProcessInstanceStateByUserIdCmd(userId, false, null));
    }

    @Override
    public boolean isUserBelongToRole(Long userId, String roleNumber) {
        return commandExecutor.execute(new IsUserBelongToRoleCmd(userId, roleNumber));
    }

    @Override
    public WorkflowRoleResult updateWorkflowRoleApi(List<WorkflowRole> roles) {
        return commandExecutor.execute(new UpdateWorkflowRoleCmd(roles));
    }

    @Override
    public List<Map<String, Object>> getBillPageByType(String entityId, String modelType) {
        return commandExecutor.execute(new GetBillPageByTypeCmd(entityId, modelType));
    }

    @Override
    public void cleanMultiLangDirtyData(String tables) {
        commandExecutor.execute(new CleanMultiLangDirtyDataCmd(tables));
    }

    @Override
    public void insertBaseChangeLogsEntity(Long baseFormId, String type, String op, ILocaleString title,
            ILocaleString detail, String modifier) {
        commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.system.InsertBaseChangeLogsCmd(baseFormId, type,
                op, title, detail, modifier));
    }



    /** Rows of the bill subject models matching the filters: limit rows from row start (counted from 0). */
    @Override
    public DynamicObjectCollection getBillSubjectModelData(String entityName, int start, int limit,
            List<QFilter> filters, String orderBy) {
        // A null list becomes an empty array, so QueryServiceHelper always receives an array.
        QFilter[] qFilters = filters == null ? new QFilter[0] : filters.toArray(new QFilter[0]);
        // Only the select field list is read inside a command context; the query itself runs
        // afterwards through QueryServiceHelper, outside the executor call.
        String selectFields = commandExecutor
                .execute(commandContext -> commandContext.getBillSubjectModelEntityManager().getSelectFields());
        // The query is asked for start + limit rows, the head of the ordered result, and the page
        // is cut from it. For example, start 20 and limit 10 ask for 30 rows and keep rows 20 to
        // 29.
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, selectFields, qFilters, orderBy,
                start + limit);
        DynamicObjectCollection page = new DynamicObjectCollection();
        // The loop runs to rows.size(), not to start + limit. When fewer than start rows come back
        // the page is empty, and when fewer than start + limit come back it is shorter than limit.
        for (int i = start; i < rows.size(); i++) {
            page.add(rows.get(i));
        }
        return page;
    }

    /** Retries an event job gets when it leaves the dead letter jobs. */
    private static final int EVENT_JOB_RETRIES = 3;

    @Override
    public void revokDeadLetterEventJob(Long deadLetterJobId) {
        // The job is moved through the event job manager, not the ordinary job manager, and gets
        // EVENT_JOB_RETRIES as its retry count.
        commandExecutor.execute(commandContext -> commandContext.getEvtJobManager()
                .moveEvtDeadLetterJobToExecutableJob(deadLetterJobId, EVENT_JOB_RETRIES));
    }

    @Override
    public String getDynamicConfigSchemeModelString(Long schemeId) {
        // The second argument of GetConfigSchemeBpmnJsonStringCmd is always null here.
        return commandExecutor.execute(new GetConfigSchemeBpmnJsonStringCmd(schemeId, null));
    }

    @Override
    public BpmnModel getDynamicConfigSchemeBpmnModel(Long schemeId) {
        return commandExecutor.execute(new GetConfigSchemeBpmnModelCmd(schemeId));
    }

    /**
     * The nodes the process of the execution stands at, one entry each ("value": node id,
     * "caption": node name); empty when the execution is gone.
     */
    @Override
    public List<Map<String, Object>> getJumpNodes(Long executionId) {
        return commandExecutor.execute(commandContext -> {
            List<Map<String, Object>> nodes = new ArrayList<>();
            // The given id may name any execution of the instance; it only serves to find the
            // process instance and its model, so every execution of one instance yields the same
            // list.
            ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(executionId);
            if (execution == null) {
                return nodes;
            }
            // The definition, scheme and instance ids all go into the model lookup, so the node
            // names are read from the model chosen for that instance.
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(),
                    execution.getSchemeId(), execution.getProcessInstanceId());
            // Each activity is listed once. Two parallel executions waiting at the same node, say
            // both at "approve", give a single entry.
            Set<String> seen = new HashSet<>();
            for (ExecutionEntity active : commandContext.getExecutionEntityManager()
                    .findActiveExecutionsByProcessInstanceId(execution.getProcessInstanceId())) {
                String activityId = active.getActivityId();
                // Executions without an activity id, or whose activity is not in the model, are
                // skipped. Entries follow the order in which the manager returns the active
                // executions.
                FlowElement node = activityId == null ? null : bpmnModel.getFlowElement(activityId);
                if (node != null && seen.add(activityId)) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("value", activityId);
                    item.put("caption", new LocaleString(node.getName()));
                    nodes.add(item);
                }
            }
            return nodes;
        });
    }

    @Override
    public long getBillSubjectModelCount(String field, List<QFilter> filters, boolean distinct) {
        // A null list becomes an empty array. The field and the distinct flag are passed
        // unchanged, so they decide what countByFilter counts.
        return commandExecutor.execute(commandContext -> commandContext.getBillSubjectModelEntityManager()
                .countByFilter(field, filters == null ? new QFilter[0] : filters.toArray(new QFilter[0]), distinct));
    }

    /**
     * Sets or clears the start-up condition of the process definition's config: with isDelete the
     * rule condRuleId is deleted and the config loses its condition, else condRule is saved and
     * becomes the config's condition. Nothing happens when the definition has no config.
     */
    @Override
    public void updateStartUpConditionalRule(Long procDefId, ConditionalRuleEntity condRule, boolean isDelete,
            String condRuleId) {
        commandExecutor.execute(commandContext -> {
            ProcessConfigEntityManager configManager = commandContext.getProcessConfigEntityManager();
            // Only the first config found for the definition is changed; any further configs with
            // the same procdefid are left untouched.
            List<ProcessConfigEntity> configs = configManager
                    .findByQueryFilters(new QFilter[] {new QFilter("procdefid", "=", procDefId)});
            if (configs.isEmpty()) {
                return null;
            }
            ProcessConfigEntity processConfig = configs.get(0);
            if (isDelete) {
                // The rule row is deleted only when condRuleId is non-empty, but the config loses
                // its condition either way. condRuleId is parsed with Long.valueOf, so a
                // non-numeric value throws before the config is updated.
                if (WfUtils.isNotEmpty(condRuleId)) {
                    commandContext.getConditionRuleEntityManager().delete(Long.valueOf(condRuleId));
                }
                processConfig.setStartCondition(null);
                processConfig.setCondRuleId(null);
            } else {
                // In this branch condRule must be non-null. It is tied to the definition before
                // being saved, and its condition and id are read only after the save, so the
                // config gets whatever id the saved rule holds.
                condRule.setProcdefid(procDefId);
                commandContext.getConditionRuleEntityManager().saveOrUpdateConditionRule(condRule);
                processConfig.setStartCondition(condRule.getConditionRule());
                processConfig.setCondRuleId(condRule.getId());
            }
            // The config is written in both branches. The lambda returns null only because execute
            // expects a value.
            configManager.update(processConfig);
            return null;
        });
    }

    @Override
    public void initBaseDataRef(Long procDefId, Long schemeId) {
        commandExecutor.execute(new InitBaseDataRefCmd(procDefId, schemeId));
    }

    @Override
    public List<BaseDataRefRecordEntity> getBaseDataRefEntities(String type, Long value) {
        return commandExecutor.execute(commandContext -> commandContext.getBaseDataRefRecordEntityManager().findByTypeAndValue(type, value));
    }

    /** True when no later version of the definition's process is deployed. */
    @Override
    public boolean isLatestProcessDefinition(Long procDefId) {
        return commandExecutor.execute(commandContext -> {
            ProcessDefinitionEntity procDef = commandContext.getProcessDefinitionEntityManager().findById(procDefId);
            // An unknown definition id gives false rather than an exception.
            if (procDef == null) {
                return false;
            }
            ProcessDefinitionEntity latest = commandContext.getProcessDefinitionEntityManager()
                    .findLatestProcessDefinitionByKey(procDef.getKey());
            // The ids are compared with equals, so two Long objects holding the same value match
            // even when they are distinct instances.
            return latest != null && procDefId.equals(latest.getId());
        });
    }

    @Override
    public List<DynamicConfigSchemeEntity> getDynamicConfigSchemeByProcDefId(Long procDefId, boolean excludeSuspended) {
        return commandExecutor.execute(new GetDynamicConfigSchemesByProcDefId(procDefId, excludeSuspended));
    }

    @Override
    public DynamicConfigSchemeEntity createDefaultConfigScheme(Long procDefId, boolean enable) {
        return commandExecutor.execute(new CreateDefaultConfigSchemeCmd(procDefId, enable));
    }

    @Override
    public void deleteDynamicConfigScheme(Long schemeId) {
        commandExecutor.execute(new DeleteDynamicConfigSchemeCmd(schemeId));
    }

    @Override
    public void updateDynamicConfigScheme(DynamicConfigSchemeEntity scheme) {
        // This form writes the entity straight through the manager. The five-argument form below
        // goes through UpdateDynamicConfigSchemeCmd with the old and new model JSON.
        commandExecutor.execute(commandContext -> commandContext.getDynamicConfigSchemeEntityManager().update(scheme));
    }

    @Override
    public void updateDynamicConfigScheme(DynamicConfigSchemeEntity scheme, String modelJson, String origModelJson,
            String conditionJson, Set<String> initedProps) {
        commandExecutor.execute(new UpdateDynamicConfigSchemeCmd(scheme, modelJson, origModelJson, conditionJson, initedProps));
    }

    @Override
    public List<DynamicConfigSchemeEntity> getDynamicConfigSchemeByFilters(QFilter[] filters) {
        return commandExecutor.execute(
                commandContext -> commandContext.getDynamicConfigSchemeEntityManager().findByQueryFilters(filters));
    }

    @Override
    public Long getConfigSchemeCountByFilters(QFilter[] filters) {
        // Counts the "id" field without distinct over the filters as given.
        return commandExecutor.execute(
                commandContext -> commandContext.getDynamicConfigSchemeEntityManager().countByFilter("id", filters, false));
    }

    @Override
    public List<BpmStartupItem> findBpmStartupItemsByProcDefId(Long procDefId) {
        return commandExecutor.execute(new FindBpmStartupItemsByProcDefIdCmd(procDefId));
    }

    @Override
    public void updateBpmStartupCondition(Long procDefId, List<BpmStartupItem> items) {
        commandExecutor.execute(new UpdateBpmStartupConditionCmd(procDefId, items));
    }



}
