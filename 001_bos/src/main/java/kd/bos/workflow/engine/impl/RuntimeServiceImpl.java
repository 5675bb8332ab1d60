/*
 * Exposes the workflow engine's runtime operations as one service: starting, signalling,
 * suspending and querying process instances, handling dead letter jobs, building start jobs,
 * reporting bill circulation and transferring work. Nearly every method wraps its work in
 * commandExecutor.execute, inherited from ServiceImpl. The wrapped work is either a dedicated
 * command object or a lambda that reads entity managers from the CommandContext, so each call runs
 * as one command. A few methods instead query the database or the distributed cache directly, or
 * call the platform's business data and operation helpers outside any command. Private helpers
 * such as processInstanceFilter, inWorkflow, splitIds, appendTaskMonitoringFrom, createAddressJob
 * and createStartJob are shared by several public methods. The class keeps no state of its own
 * beyond what ServiceImpl supplies.
 */
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.ActivateProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.GetProcInstIdByBusinessKeyCMD;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.WaitEventReceivedCmd;
import kd.bos.workflow.engine.impl.cmd.execution.DeleteAllRuntimeDatasByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetBizProcessStatusCmd;
import kd.bos.workflow.engine.impl.cmd.execution.UpdateForBatchAutoImportCmd;
import kd.bos.workflow.engine.impl.cmd.procinst.SetProcessInstanceVariableCmd;
import kd.bos.workflow.engine.impl.cmd.startup.SignalEventReceivedCmd;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstance;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import java.util.Collection;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.cmd.job.HandleFailedJobResult;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.cmd.startup.GetProcessStatusCmd;
import kd.bos.workflow.engine.impl.cmd.startup.StartProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.task.AbandonBizFlowByBusinessKeyCmd;
import kd.bos.workflow.engine.impl.cmd.task.AdminTransferTaskCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.BillCirculateRelationConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.runtime.ProcessInstance;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.service.ProcessStatusEnum;
import java.util.HashSet;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.pojo.BusinessObject;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.context.RequestContext;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.ValidateProcessByProceIdsCmd;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.management.WorkflowRoleResetApproverCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetNextUseableUserTaskNodeCmd;
import kd.bos.workflow.engine.impl.model.ValidateModel;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPathEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.validation.ValidationError;

/**
 * The runtime service: each call runs as a command through the engine's command executor.
 */
public class RuntimeServiceImpl extends ServiceImpl implements RuntimeService {

    /**
     * The configuration goes to ServiceImpl, which is where the commandExecutor used by every
     * method below comes from.
     */
    public RuntimeServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public ExecutionEntity getProcessInstance(Long procInstId) {
        // The lookup runs through the execution entity manager inside one command, and the result
        // is whatever findProcessInstanceById returns for the id.
        return commandExecutor.execute(
                commandContext -> commandContext.getExecutionEntityManager().findProcessInstanceById(procInstId));
    }

    @Override
    public List<ExecutionEntity> getChildExecutionsByProcessInstanceId(Long procInstId) {
        return commandExecutor.execute(commandContext -> commandContext.getExecutionEntityManager()
                .findChildExecutionsByProcessInstanceId(procInstId));
    }

    @Override
    public void setProcessInstanceVariable(Long processInstanceId, String variableName, Object value) {
        commandExecutor.execute(new SetProcessInstanceVariableCmd(processInstanceId, variableName, value));
    }

    @Override
    public Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] actIds) {
        return commandExecutor.execute(new GetBizProcessStatusCmd(actIds));
    }

    @Override
    public void suspendProcessInstanceById(Long processInstanceId) {
        commandExecutor.execute(new SuspendProcessInstanceCmd(processInstanceId));
    }

    @Override
    public void activateProcessInstanceById(Long processInstanceId) {
        commandExecutor.execute(new ActivateProcessInstanceCmd(processInstanceId));
    }

    @Override
    public void signalEventReceived(String signalName) {
        // The cast selects the (String, Map) overload, because a bare null would match both it and
        // the (String, Long) overload and not compile.
        signalEventReceived(signalName, (Map<String, Object>) null);
    }

    @Override
    public void signalEventReceived(String signalName, Map<String, Object> variables) {
        // Passing false and a null version is what separates this call from
        // signalEventReceivedAsync, which builds the same command with true and a version.
        commandExecutor.execute(new SignalEventReceivedCmd(signalName, false, variables, null));
    }

    @Override
    public void signalEventReceived(String signalName, Long executionId) {
        // The Long type of executionId picks the (String, Long, Map) overload over the (String,
        // String, Map) one, and the null variables go on unchanged to the command.
        signalEventReceived(signalName, executionId, null);
    }

    @Override
    public void signalEventReceived(String signalName, Long executionId, Map<String, Object> variables) {
        // This uses a different constructor of the same command, one that takes the execution id
        // in place of the async flag and version.
        commandExecutor.execute(new SignalEventReceivedCmd(signalName, executionId, variables));
    }

    /**
     * Callers pass the version of the signal start event as the second value.
     */
    @Override
    public void signalEventReceivedAsync(String signalName, String version, Map<String, Object> variables) {
        // This is the same command as the synchronous overload with the flag set to true; the
        // version fills the slot the synchronous calls leave null.
        commandExecutor.execute(new SignalEventReceivedCmd(signalName, true, variables, version));
    }

    /**
     * Callers pass the id of the event subscription that received the event.
     */
    @Override
    public void waitEventReceived(Long subscriptionId, Map<String, Object> variables) {
        // The trailing false marks the call as not asynchronous. waitEventReceivedAsync passes
        // true and names the wait by event id and execution id instead of a subscription id.
        commandExecutor.execute(new WaitEventReceivedCmd(subscriptionId, variables, false));
    }

    @Override
    public void waitEventReceivedAsync(String eventId, Long executionId, Map<String, Object> variables) {
        commandExecutor.execute(new WaitEventReceivedCmd(eventId, executionId, variables, true));
    }

    @Override
    public Long getProcInstIdByBusKey(String businessKey) {
        return commandExecutor.execute(new GetProcInstIdByBusinessKeyCMD(businessKey));
    }

    @Override
    public boolean inProcess(String businessKey) {
        // The result is true as soon as any instance carries the business key, whatever its
        // process type. inWorkflow further down skips business-flow instances, so a bill that has
        // only a business flow is true here but false there.
        return commandExecutor.execute(commandContext -> !commandContext.getExecutionEntityManager()
                .findProcessInstanceByBusinessKey(businessKey).isEmpty());
    }

    @Override
    public Long getProcessInstanceIdByBusinessKeyAndEntityNumber(String businessKey, String entityNumber) {
        // The loop returns the first instance, in the order the manager lists them, whose entity
        // number matches. A null entityNumber matches any instance. With instances of entity X
        // then Y under key "1001", null gives X's id, "Y" gives Y's id, and "Z" gives null.
        return commandExecutor.execute(commandContext -> {
            for (ExecutionEntity processInstance : commandContext.getExecutionEntityManager()
                    .findProcessInstanceByBusinessKey(businessKey)) {
                if (entityNumber == null || entityNumber.equals(processInstance.getEntityNumber())) {
                    return processInstance.getId();
                }
            }
            return null;
        });
    }

    @Override
    public DeadLetterJobEntity getDeadLetterJob(Long jobId) {
        return commandExecutor.execute(commandContext -> commandContext.getDeadLetterJobEntityManager().findById(jobId));
    }

    @Override
    public void deleteAllByProcessInstanceId(Long procInstId) {
        commandExecutor.execute(new DeleteAllRuntimeDatasByProcessInstanceIdCmd(procInstId));
    }

    @Override
    public void updateForBatchAutoImport(Date performTime, Date combineTime, int number) {
        commandExecutor.execute(new UpdateForBatchAutoImportCmd(performTime, combineTime, number));
    }

    @Override
    public boolean hasTrueCondition(String expression, VariableScope scope) {
        return commandExecutor.execute(commandContext -> ConditionUtil.hasTrueCondition(expression, scope, null));
    }
    @Override
    public Map<String, VariableInstance> getVariableInstances(Long processInstanceId) {
        // The map is keyed by variable name, and the variables are found by execution id using the
        // process instance id. If two variables share a name, the one listed later replaces the
        // earlier.
        return commandExecutor.execute(commandContext -> {
            Map<String, VariableInstance> variables = new HashMap<>();
            for (VariableInstanceEntity variable : commandContext.getVariableInstanceEntityManager()
                    .findVariableInstancesByExecutionId(processInstanceId)) {
                variables.put(variable.getName(), variable);
            }
            return variables;
        });
    }

    @Override
    public List<IdentityLinkEntity> getIdentityLinksByTaskId(Long taskId) {
        return commandExecutor.execute(
                commandContext -> commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskId(taskId));
    }

    @Override
    public void deleteIdentityLinkByProcessInstanceId(Long procInstId) {
        // The deletion is the whole effect; the lambda returns null only because execute expects a
        // result.
        commandExecutor.execute(commandContext -> {
            commandContext.getIdentityLinkEntityManager().deleteIdentityLinksByProcessInstanceId(procInstId);
            return null;
        });
    }

    @Override
    public List<DynamicResourceEntity> getDynamicResourceByProcessInstanceId(Long procInstId) {
        return commandExecutor.execute(
                commandContext -> commandContext.getDynamicResourceEntityManager().findByProcessInstanceId(procInstId));
    }

    @Override
    public List<HistoricDynamicResourceEntity> getHiDynamicResourceByProcessInstanceId(Long procInstId) {
        return commandExecutor.execute(commandContext -> commandContext.getHistoricDynamicResourceEntityManager()
                .findByProcessInstanceId(procInstId));
    }

    @Override
    public long getDeadLetterJobCount() {
        // An empty filter array places no condition, so every dead letter job is counted by its id
        // column.
        return commandExecutor.execute(
                commandContext -> commandContext.getDeadLetterJobEntityManager().countByFilter("id", new QFilter[0], false));
    }

    @Override
    public EntityQueryBuilder<ExecutionEntity> createExecutionQuery() {
        return commandExecutor.execute(commandContext -> commandContext.getExecutionEntityManager().createQueryBuilder());
    }

    /**
     * The process instances among the given ones that are suspended.
     */
    @Override
    public List<ExecutionEntity> getSuspendedExecutions(List<Long> processInstanceIds) {
        // Both filters must hold: the id is in the list and the suspension state equals the
        // SUSPENDED code. Listed instances that are active or missing are simply absent from the
        // result.
        return commandExecutor.execute(commandContext -> commandContext.getExecutionEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("id", "in", processInstanceIds),
                        new QFilter("suspensionstate", "=", ManagementConstants.SUSPENDED.getStateCode()) }));
    }
    @Override
    public Long getModelIdByProcDefId(Long procDefId) {
        // A definition that cannot be found yields null rather than an exception.
        return commandExecutor.execute(commandContext -> {
            ProcessDefinitionEntity processDefinition = commandContext.getProcessDefinitionEntityManager()
                    .findById(procDefId);
            return processDefinition == null ? null : processDefinition.getModelId();
        });
    }
    /** An execution without a parent is a process instance. */
    private static QFilter processInstanceFilter() {
        // The filter joins a 0 parent id and a null parent id with or, so an instance counts
        // whichever way its parent column is left.
        return new QFilter("parentid", "=", 0L).or(new QFilter("parentid", "is null", null));
    }

    @Override
    public EntityQueryBuilder<ExecutionEntity> createProcessInstanceQuery() {
        // The builder is returned with the process-instance filter already added, and callers
        // place their own filters on top of it.
        return commandExecutor.execute(commandContext -> commandContext.getExecutionEntityManager().createQueryBuilder()
                .addFilters(processInstanceFilter()));
    }

    @Override
    public long getProcessInstanceCount(QFilter[] queryFilters) {
        // The caller's filters are copied into a new list before the process-instance filter is
        // added, so the caller's array is never changed. A null array counts every process
        // instance. Two caller filters, for example, reach countByFilter as three: both of theirs,
        // then the parentid test.
        return commandExecutor.execute(commandContext -> {
            List<QFilter> filters = new ArrayList<>();
            if (queryFilters != null) {
                filters.addAll(Arrays.asList(queryFilters));
            }
            filters.add(processInstanceFilter());
            return commandContext.getExecutionEntityManager().countByFilter("id", filters.toArray(new QFilter[0]), false);
        });
    }

    @Override
    public List<DurationDetailEntity> getDurationDetailsByFilters(QFilter[] filters) {
        return commandExecutor.execute(
                commandContext -> commandContext.getDurationDetailEntityManager().findByQueryFilters(filters));
    }

    /**
     * A signal for the process instance of the business key: the key goes with the variables as
     * "_businessKey_", which the signal command reads.
     */
    @Override
    public void signalEventReceived(String signalName, String businessKey, Map<String, Object> variables) {
        // The variables are copied into a new map, so the caller's map never gains the
        // _businessKey_ entry and a null map becomes empty. A variable already named _businessKey_
        // is overwritten by the given key.
        Map<String, Object> payload = variables == null ? new HashMap<>() : new HashMap<>(variables);
        payload.put("_businessKey_", businessKey);
        commandExecutor.execute(new SignalEventReceivedCmd(signalName, false, payload, null));
    }

    /**
     * The actions of a wait node arrive like a wait event: callers pass the subscription id.
     */
    @Override
    public void waitActionsEventReceived(Long executionId, Map<String, Object> variables) {
        // This uses the same constructor and not-async flag as waitEventReceived, with the first
        // value in the subscription slot.
        commandExecutor.execute(new WaitEventReceivedCmd(executionId, variables, false));
    }

    @Override
    public boolean isRunning(String number, Long procId, Long modelId) {
        // A non-null procId is checked by id, and only without it does the number decide.
        return commandExecutor.execute(commandContext -> procId != null ? RuntimeUtil.isRunning(commandContext, procId)
                : RuntimeUtil.isRunning(commandContext, number));
    }

    /**
     * Callers pass the business key first; a bill id, when given, names the business key itself.
     */
    @Override
    public boolean isRetrying(String dataPageNumber, Long billId, Long nodeId) {
        // The key is worked out before the command so the lambda captures one final value. For
        // example, billId 1001 gives "1001" whatever dataPageNumber holds, while a null billId
        // uses dataPageNumber as is.
        String businessKey = billId != null ? String.valueOf(billId) : dataPageNumber;
        return commandExecutor.execute(commandContext -> RuntimeUtil.isRetring(commandContext, businessKey));
    }

    /** A bill is in process when it has a process instance that is not a business flow only. */
    private static boolean inWorkflow(CommandContext commandContext, String businessKey) {
        // Business-flow instances are recognised by comparing the process type with the BizFlow
        // enum name. A bill with one BizFlow and one other instance counts as in process; a bill
        // with no instances does not.
        List<ExecutionEntity> processInstances = commandContext.getExecutionEntityManager()
                .findProcessInstanceByBusinessKey(businessKey);
        for (ExecutionEntity processInstance : processInstances) {
            if (!ModelType.BizFlow.name().equals(processInstance.getProcessType())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Collection<ExtendedDataEntity> getInProcessEntitys(Map<String, ExtendedDataEntity> unique) {
        // Each map key is tested as a business key with inWorkflow, all inside one command. The
        // result lists the matching values in the map's iteration order.
        return commandExecutor.execute(commandContext -> {
            List<ExtendedDataEntity> inProcess = new ArrayList<>();
            for (Map.Entry<String, ExtendedDataEntity> entry : unique.entrySet()) {
                if (inWorkflow(commandContext, entry.getKey())) {
                    inProcess.add(entry.getValue());
                }
            }
            return inProcess;
        });
    }

    /**
     * Drops the bills whose process instances are all business flows; bills without a process
     * instance stay while a job still runs for them (still starting).
     */
    @Override
    public Collection<ExtendedDataEntity> removeOnlyBizFlowEntitys(Map<String, ExtendedDataEntity> unique) {
        return commandExecutor.execute(commandContext -> {
            List<ExtendedDataEntity> kept = new ArrayList<>();
            // The running set is fetched once for all keys. The || tests it first, so a key
            // already found running skips its per-key instance query. A bill that is neither
            // running nor in a non-business-flow instance is dropped.
            Set<String> running = RuntimeUtil.isRunning(commandContext, new ArrayList<>(unique.keySet()));
            for (Map.Entry<String, ExtendedDataEntity> entry : unique.entrySet()) {
                if (running.contains(entry.getKey()) || inWorkflow(commandContext, entry.getKey())) {
                    kept.add(entry.getValue());
                }
            }
            return kept;
        });
    }

    @Override
    public ExtendedDataEntity[] getInProcessDataEntity(ExtendedDataEntity[] bills) {
        // Bills are keyed by their primary key as text, so two bills with the same key collapse to
        // the later one. The result's order comes from the HashMap, not from the input array.
        Map<String, ExtendedDataEntity> unique = new HashMap<>();
        for (ExtendedDataEntity bill : bills) {
            unique.put(String.valueOf(bill.getDataEntity().getPkValue()), bill);
        }
        return getInProcessEntitys(unique).toArray(new ExtendedDataEntity[0]);
    }

    /**
     * The business keys among the given ones that a job record not yet finished (completed or
     * errored) works on, read from the job record table of the given route.
     */
    @Override
    public List<String> getInBizJobPks(String entityNumber, List<String> businessKeys) {
        List<String> pks = new ArrayList<>();
        // A null or empty list returns at once, which also keeps the SQL from ending in an empty
        // IN ().
        if (businessKeys == null || businessKeys.isEmpty()) {
            return pks;
        }
        StringBuilder sql = new StringBuilder(
                "SELECT DISTINCT FBUSINESSKEY FROM T_WF_JOBRECORD WHERE FSTATE NOT IN ('completed','errored') AND FBUSINESSKEY IN (");
        // One placeholder is added per key, with commas between them. Three keys give IN (?,?,?),
        // bound to the keys in list order by toArray.
        for (int i = 0; i < businessKeys.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
        // The database route comes from the entity number, and DISTINCT keeps each key once. The
        // result handler fills and returns the same list created at the top.
        return DB.query(DBRoute.of(entityNumber), sql.toString(), businessKeys.toArray(), resultSet -> {
            while (resultSet.next()) {
                pks.add(resultSet.getString(1));
            }
            return pks;
        });
    }

    @Override
    public Map<String, Object> getProcInstPropertiesByBusKey(String businessKey) {
        return commandExecutor.execute(commandContext -> {
            List<ExecutionEntity> processInstances = commandContext.getExecutionEntityManager()
                    .findProcessInstanceByBusinessKey(businessKey);
            // No instance gives null rather than an empty map. When there are several instances,
            // only the first listed is described.
            if (processInstances.isEmpty()) {
                return null;
            }
            ExecutionEntity processInstance = processInstances.get(0);
            Map<String, Object> properties = new HashMap<>();
            properties.put("id", processInstance.getId());
            properties.put("businessKey", processInstance.getBusinessKey());
            properties.put("entityNumber", processInstance.getEntityNumber());
            properties.put("processDefinitionId", processInstance.getProcessDefinitionId());
            properties.put("processType", processInstance.getProcessType());
            properties.put("suspensionState", processInstance.getSuspensionState());
            properties.put("startTime", processInstance.getStartTime());
            properties.put("creatorId", processInstance.getCreatorId());
            return properties;
        });
    }

    @Override
    public Boolean existProcDefByEntityNumber(String dataPageNumber) {
        return commandExecutor.execute(commandContext -> {
            // A null count from the manager counts as no definition.
            Long count = commandContext.getProcessDefinitionEntityManager().getProcdefCountByEntityNumber(dataPageNumber);
            return count != null && count > 0;
        });
    }

    @Override
    public void deleteFailedJobs(List<Long> jobIds) {
        // All deletions run inside one command.
        commandExecutor.execute(commandContext -> {
            for (Long jobId : jobIds) {
                commandContext.getDeadLetterJobEntityManager().delete(jobId);
            }
            return null;
        });
    }

    /**
     * Each dead letter job goes back to the executable jobs; a job that is gone or fails to move is
     * reported with its reason.
     */
    @Override
    public HandleFailedJobResult handleFailedJobs(List<Long> jobIds) {
        // Each job goes through its own execute call, so a failure for one job is caught and
        // recorded against its id with the exception message while the loop moves on. A job that
        // moves without error is listed as handled.
        HandleFailedJobResult result = new HandleFailedJobResult();
        for (Long jobId : jobIds) {
            try {
                commandExecutor.execute(commandContext -> {
                    DeadLetterJobEntity job = commandContext.getDeadLetterJobEntityManager().findById(jobId);
                    // A missing job throws inside the command, so it ends up in the failed map
                    // with the text "no dead letter job" and its id.
                    if (job == null) {
                        throw new WFIllegalArgumentException(String.format("no dead letter job %s", jobId));
                    }
                    // FAILED_JOB_RETRIES is a static constant declared below the method, which
                    // Java allows, so every moved job gets three retries.
                    commandContext.getJobManager().moveDeadLetterJobToExecutableJob(job, FAILED_JOB_RETRIES);
                    return null;
                });
                result.getHandledJobIds().add(jobId);
            } catch (RuntimeException e) {
                result.getFailedJobs().put(jobId, e.getMessage());
            }
        }
        return result;
    }

    /** Retries a dead letter job gets when it is handled again. */
    private static final int FAILED_JOB_RETRIES = 3;

    @Override
    public void scheduleHandleFailedJobs() {
        // The ids are gathered in one command using an empty filter array, which means every dead
        // letter job. handleFailedJobs then moves each in its own command. The per-job result it
        // returns is not kept here.
        List<Long> jobIds = commandExecutor.execute(commandContext -> {
            List<Long> ids = new ArrayList<>();
            for (DeadLetterJobEntity job : commandContext.getDeadLetterJobEntityManager().findByQueryFilters(new QFilter[0])) {
                ids.add(job.getId());
            }
            return ids;
        });
        handleFailedJobs(jobIds);
    }

    /**
     * The runtime variables that match the filters; with isProcIns only those of the process
     * instance itself (no task).
     */
    @Override
    public List<VariableInstanceEntity> findVariableInstancesByFilters(QFilter[] filters, Object isHistoryMatchedTo,
            boolean isProcIns) {
        return commandExecutor.execute(commandContext -> {
            // Copying into a new list leaves the caller's array untouched. The filters must not be
            // null, since Arrays.asList throws on a null array. The task test accepts a 0 or a
            // null task id, just as processInstanceFilter does for parent ids.
            List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
            if (isProcIns) {
                all.add(new QFilter("taskid", "=", 0L).or(new QFilter("taskid", "is null", null)));
            }
            return commandContext.getVariableInstanceEntityManager().findByQueryFilters(all.toArray(new QFilter[0]));
        });
    }

    @Override
    public ProcessStatusEnum getProcessStatusByBill(String dataPageNumber, Long id) {
        // The status is looked up by the id as text, with null as the command's second value.
        return commandExecutor.execute(new GetProcessStatusCmd(String.valueOf(id), null));
    }

    /**
     * The latest enabled process definitions of the bill's entity that the given operation starts.
     */
    @Override
    public List<EnabledProcessInfo> getEnabledProcesses(DynamicObject bill, String processInstanceId) {
        // Definitions are found by the bill's entity type name. Each is then loaded again by id
        // only to read its localized name, which stays unset when the definition or its name is
        // missing.
        return commandExecutor.execute(commandContext -> {
            List<EnabledProcessInfo> processes = new ArrayList<>();
            for (ProcessDefinitionStartInfo startInfo : commandContext.getProcessDefinitionEntityManager()
                    .findLatestEnabledProcessDefinitions(bill.getDataEntityType().getName(), processInstanceId, null)) {
                EnabledProcessInfo process = new EnabledProcessInfo();
                process.setProcessDefinitionId(startInfo.getId());
                process.setProcessNumber(startInfo.getNumber());
                ProcessDefinitionEntity processDefinition = commandContext.getProcessDefinitionEntityManager()
                        .findById(startInfo.getId());
                if (processDefinition != null && processDefinition.getName() != null) {
                    process.setProcessName(processDefinition.getName().getLocaleValue());
                }
                processes.add(process);
            }
            return processes;
        });
    }

    @Override
    public DynamicObjectCollection getParticipativeProcDefListData(int startIndex, int pageSize,
            List<QFilter> queryFilter, String sortString) {
        return commandExecutor.execute(commandContext -> commandContext.getProcessDefinitionEntityManager()
                .getProcessInParticipateListData(startIndex, pageSize, queryFilter, sortString));
    }

    @Override
    public int getParticipativeProcDefListDataCount(List<QFilter> queryFilter) {
        // A null count becomes 0, since the int return value cannot hold null.
        return commandExecutor.execute(commandContext -> {
            Integer count = commandContext.getProcessDefinitionEntityManager()
                    .getProcessInParticipateListDataCount(queryFilter);
            return count == null ? 0 : count;
        });
    }

    /** Every process instance exists and is not suspended yet. */
    @Override
    public boolean isAllProcInstAllowSuspend(List<Long> procInstIds) {
        // The loop stops at the first instance that is missing or already suspended. An empty list
        // therefore gives true.
        return commandExecutor.execute(commandContext -> {
            for (Long procInstId : procInstIds) {
                ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findById(procInstId);
                if (processInstance == null
                        || ManagementConstants.SUSPENDED.getStateCode().equals(processInstance.getSuspensionState())) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Open tasks of the process instances whose node is a shared-service, automatic or notify node. */
    @Override
    public int getSSCOrAutoOrNotifyTaskCount(List<Long> processInstanceIds) {
        // A null or empty list returns 0 before any command runs, so no IN filter is ever built on
        // nothing.
        if (processInstanceIds == null || processInstanceIds.isEmpty()) {
            return 0;
        }
        // The long count from countByFilter is cast to int for the return value.
        return commandExecutor.execute(commandContext -> (int) commandContext.getTaskEntityManager().countByFilter("id",
                new QFilter[] { new QFilter("processinstanceid", "in", processInstanceIds),
                        new QFilter("category", "in", SSC_AUTO_NOTIFY_CATEGORIES) }, false));
    }

    /**
     * These are the task categories that count: the three SSC ones, AutoTask and NotifyTask. A
     * task of any other category is not counted.
     */
    private static final List<String> SSC_AUTO_NOTIFY_CATEGORIES = Arrays.asList("SSCApprove", "SSCImageUpload",
            "SSCImageUploadNew", "AutoTask", "NotifyTask");

    @Override
    public Map<String, String> batchTransferTasks(String sourceUserId, String targetUserId, String taskIds,
            ILocaleString remark, Boolean transferSubTask, Boolean msg) {
        // The command receives the task id text, both user ids, the remark, the msg flag, and
        // Boolean.TRUE in its last slot.
        return commandExecutor.execute(
                new AdminTransferTaskCmd(taskIds, sourceUserId, targetUserId, remark, msg, Boolean.TRUE));
    }

    /**
     * Runs the operation on the bill of the task (callers pass a task id; a process instance id
     * names its bill the same way), with the parameters as operation variables.
     */
    @Override
    public OperationResult invokeBusinessOperation(Long procInstId, String opName, Map<String, String> opParams) {
        // The id is tried as a task first and only then as an execution, so an id that names a
        // task always resolves through that task. The entity number and business key come back as
        // a two-slot array: slot 0 holds the entity, slot 1 the key.
        String[] bill = commandExecutor.execute(commandContext -> {
            TaskEntity task = commandContext.getTaskEntityManager().findById(procInstId);
            if (task != null) {
                return new String[] { task.getEntityNumber(), task.getBusinessKey() };
            }
            ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findById(procInstId);
            if (processInstance == null) {
                throw new WFIllegalArgumentException(String.format("no task or process instance %s", procInstId));
            }
            return new String[] { processInstance.getEntityNumber(), processInstance.getBusinessKey() };
        });
        // Every parameter becomes an operation variable of the same name, and null parameters
        // leave a bare option.
        OperateOption option = OperateOption.create();
        if (opParams != null) {
            for (Map.Entry<String, String> param : opParams.entrySet()) {
                option.setVariableValue(param.getKey(), param.getValue());
            }
        }
        // The business key is passed as the single primary key the operation runs on.
        return OperationServiceHelper.executeOperate(opName, bill[0], new Object[] { bill[1] }, option);
    }

    /**
     * The business applier of a process instance is the user who started it: "bizApplier" holds
     * the user id, "bizApplierName" the formatted name.
     */
    @Override
    public Map<String, Object> findBizApplierInfoByProcessInstanceId(Long processInstanceId) {
        // A missing record gives an empty map, not null. The start user id is stored as text, but
        // a null id stays null rather than becoming the string "null" through String.valueOf.
        return commandExecutor.execute(commandContext -> {
            Map<String, Object> info = new HashMap<>();
            HistoricProcessInstanceEntity processInstance = commandContext.getHistoricProcessInstanceEntityManager()
                    .findById(processInstanceId);
            if (processInstance != null) {
                info.put("bizApplier", processInstance.getStartUserId() == null ? null
                        : String.valueOf(processInstance.getStartUserId()));
                info.put("bizApplierName", processInstance.getStarUserNameFormat());
            }
            return info;
        });
    }

    /**
     * The suspension state of the active execution at the node, or of the process instance when no
     * node is given; null when there is none.
     */
    @Override
    public String getSuspensionState(Long procInstId, String nodeId) {
        // The node is matched against the activity id of the instance's active executions. When no
        // node is given, or no active execution sits on it, the answer falls back to the process
        // instance's own state. For example, nodeId "" skips the loop and reads the instance.
        return commandExecutor.execute(commandContext -> {
            if (nodeId != null && !nodeId.isEmpty()) {
                for (ExecutionEntity execution : commandContext.getExecutionEntityManager()
                        .findActiveExecutionsByProcessInstanceId(procInstId)) {
                    if (nodeId.equals(execution.getActivityId())) {
                        return execution.getSuspensionState();
                    }
                }
            }
            ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findById(procInstId);
            return processInstance == null ? null : processInstance.getSuspensionState();
        });
    }

    @Override
    public ProcessInstance startProcessInstanceByKey(String processDefinitionKey) {
        // Every key overload ends in the three-argument form, with null for whatever the caller
        // left out.
        return startProcessInstanceByKey(processDefinitionKey, null, null);
    }

    @Override
    public ProcessInstance startProcessInstanceByKey(String processDefinitionKey, String businessKey) {
        return startProcessInstanceByKey(processDefinitionKey, businessKey, null);
    }

    @Override
    public ProcessInstance startProcessInstanceByKey(String processDefinitionKey, Map<String, Object> variables) {
        return startProcessInstanceByKey(processDefinitionKey, null, variables);
    }

    @Override
    public ProcessInstance startProcessInstanceByKey(String processDefinitionKey, String businessKey,
            Map<String, Object> variables) {
        // The command takes either a key or an id, so the id slot is null here.
        return commandExecutor.execute(new StartProcessInstanceCmd(processDefinitionKey, null, businessKey, variables));
    }

    @Override
    public ProcessInstance startProcessInstanceById(Long processDefinitionId) {
        return startProcessInstanceById(processDefinitionId, null, null);
    }

    @Override
    public ProcessInstance startProcessInstanceById(Long processDefinitionId, String businessKey) {
        return startProcessInstanceById(processDefinitionId, businessKey, null);
    }

    @Override
    public ProcessInstance startProcessInstanceById(Long processDefinitionId, Map<String, Object> variables) {
        return startProcessInstanceById(processDefinitionId, null, variables);
    }

    @Override
    public ProcessInstance startProcessInstanceById(Long processDefinitionId, String businessKey,
            Map<String, Object> variables) {
        // Here the key slot is null and the definition id is given.
        return commandExecutor.execute(new StartProcessInstanceCmd(null, processDefinitionId, businessKey, variables));
    }

    /** Ends the business flows of the bills (business keys): each business-flow instance is abandoned. */
    @Override
    public void tryCloseBizFlow(List<String> bizBillIds) {
        // Each abandon command runs directly on the current command context rather than through
        // commandExecutor, so every bill is handled in one command. The command receives the
        // instance id as text, and instances of other process types are left alone.
        commandExecutor.execute(commandContext -> {
            for (String businessKey : bizBillIds) {
                for (ExecutionEntity processInstance : commandContext.getExecutionEntityManager()
                        .findProcessInstanceByBusinessKey(businessKey)) {
                    if (ModelType.BizFlow.name().equals(processInstance.getProcessType())) {
                        new AbandonBizFlowByBusinessKeyCmd(String.valueOf(processInstance.getId())).execute(commandContext);
                    }
                }
            }
            return null;
        });
    }

    @Override
    public DynamicObjectCollection getTaskInTransitsListData(int startIndex, int pageSize, String orderSql,
            List<Object> paramList, String selectProperties) {
        return commandExecutor.execute(commandContext -> commandContext.getTaskEntityManager()
                .getTaskInTransitsListData(startIndex, pageSize, orderSql, paramList, selectProperties));
    }

    @Override
    public int getTaskInTransitsListDataCount(String orderSql, List<Object> paramList) {
        // A null count becomes 0 because the return type is int.
        return commandExecutor.execute(commandContext -> {
            Integer count = commandContext.getTaskEntityManager().getTaskInTransitsListDataCount(orderSql, paramList);
            return count == null ? 0 : count;
        });
    }

    /**
     * Callers pass the bill, its business key, the operation and the entity number: the latest
     * enabled definition of the entity for the operation whose start condition holds for the bill
     * (or that has none), as the definition query gives it; null when none fits.
     */
    @Override
    public Map<String, Object> findFinalLatestProcessDefinitionByEntityType(DynamicObject dataObject, String bizObjectId,
            String key, String category) {
        return commandExecutor.execute(commandContext -> {
            // One variable scope wraps the bill for every condition test. Definitions are tried in
            // the order the manager returns them, and the first that passes wins. A null, empty or
            // blank start condition counts as passing, so with D1 (condition false) followed by D2
            // (no condition) the result is D2.
            VariableScope scope = new BusinessModelVariableScope(dataObject);
            for (Map<String, Object> processDefinition : commandContext.getProcessDefinitionEntityManager()
                    .findLatestProcessDefinitionByEntityType(category, key)) {
                Object startCondition = processDefinition.get("startcondition");
                if (startCondition == null || String.valueOf(startCondition).trim().isEmpty()
                        || ConditionUtil.hasTrueCondition(String.valueOf(startCondition), scope, null)) {
                    return processDefinition;
                }
            }
            return null;
        });
    }

    /**
     * Callers pass the process instance and the business key: the roots of the bills the process
     * instance circulated (a bill without a source among them), each bill named by its entity and
     * linked to the bills made from it (their source id); the graph render links each bill back to
     * its source itself.
     */
    @Override
    public List<BillRelation> getBillCirculateRelations(Long bizObjectId, String entityNumber) {
        return commandExecutor.execute(commandContext -> {
            // A non-null first value filters by process instance id; otherwise the second value is
            // matched as the business key.
            QFilter filter = bizObjectId != null
                    ? new QFilter(BillCirculateRelationConstants.PROCINSTID, "=", bizObjectId)
                    : new QFilter(BillCirculateRelationConstants.BUSINESSKEY, "=", entityNumber);
            List<CirculateRelationEntity> records = commandContext.getCirculateRelationEntityManager()
                    .findByQueryFilters(new QFilter[] { filter });
            // The first pass builds one BillRelation per record and shares the entityNames map
            // with BizFlowUtil across records. byBusinessKey keeps the first relation seen for
            // each key, while relations keeps every relation at the same index as its record.
            Map<String, BillRelation> byBusinessKey = new HashMap<>();
            Map<String, String> entityNames = new HashMap<>();
            List<BillRelation> relations = new ArrayList<>();
            List<BillRelation> roots = new ArrayList<>();
            for (CirculateRelationEntity record : records) {
                BillRelation relation = new BillRelation();
                relation.setBusinessKey(record.getBusinessKey());
                relation.setEntityNumber(record.getEntityNumber());
                relation.setEntityName(BizFlowUtil.getEntityName(entityNames, record.getEntityNumber()));
                relation.setBillNo(record.getBillNo());
                relation.setActivityInstId(record.getActInstId());
                relation.setStatus(record.getStatus());
                byBusinessKey.putIfAbsent(record.getBusinessKey(), relation);
                relations.add(relation);
            }
            // The second pass finds each record's source through its source bill id. A record
            // whose source is not among the records, or is the record itself, becomes a root;
            // otherwise it joins its source's targets. For example, A with no source, B from A and
            // C from B give roots [A], with A→B and B→C. Any relation pointing at a repeated key
            // attaches to the first relation stored for it.
            for (int i = 0; i < records.size(); i++) {
                BillRelation source = byBusinessKey.get(records.get(i).getSourceBillId());
                BillRelation relation = relations.get(i);
                if (source == null || source == relation) {
                    relation.setRoot(true);
                    roots.add(relation);
                } else {
                    source.getTargets().add(relation);
                }
            }
            return roots;
        });
    }

    /** The process instance that circulated the bill of the business key, from its circulate relation. */
    @Override
    public Long getProcInstIdFromBillRelation(String key) {
        // The first record that has a process instance id wins; records without one are skipped,
        // and finding none gives null.
        return commandExecutor.execute(commandContext -> {
            for (CirculateRelationEntity record : commandContext.getCirculateRelationEntityManager().findByQueryFilters(
                    new QFilter[] { new QFilter(BillCirculateRelationConstants.BUSINESSKEY, "=", key) })) {
                if (record.getProcinstId() != null) {
                    return record.getProcinstId();
                }
            }
            return null;
        });
    }

    /** The users the participant calculator gives for the participant models, keyed as the first value. */
    @Override
    public List<Long> getUserIdsByCalculate(String expressionKey, VariableScope scope,
            List<ParticipantModelEntityImpl> participantModels) {
        // The calculator runs inside the command with the key, scope and models exactly as given.
        return commandExecutor.execute(commandContext -> commandContext.getProcessEngineConfiguration()
                .getParticipantCalculator().getUserIds(expressionKey, scope, participantModels));
    }

    /**
     * Submits up to the given number of the entity's bills that are still saved only (bill status
     * A), as the batch import tools load them.
     */
    @Override
    public void batchSubmitBill(int number, String entityNumber) {
        // At most number keys with bill status A are read, and the submit is skipped when none are
        // found. All found bills go to a single submit call with a default option.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entityNumber,
                new QFilter[] { new QFilter("billstatus", "=", "A") }, null, number);
        if (!pks.isEmpty()) {
            OperationServiceHelper.executeOperate("submit", entityNumber, pks.toArray(), OperateOption.create());
        }
    }

    /**
     * The open tasks of the bill (its id is the business key): node id to the ids of the users
     * who handle it (its participants, comma separated), for a transfer of their work.
     */
    @Override
    public Map<String, String> worksBatchTransfer(Long bizObjectId, String entityNumber) {
        return commandExecutor.execute(commandContext -> {
            Map<String, String> handlers = new HashMap<>();
            // The tasks are those whose business key is the bill id as text and whose entity
            // number matches. For each task, the users of its identity links are joined with
            // commas; only when no link has a user does the assignee stand in.
            for (TaskEntity task : commandContext.getTaskEntityManager().findByQueryFilters(new QFilter[] {
                    new QFilter("businesskey", "=", String.valueOf(bizObjectId)),
                    new QFilter("entitynumber", "=", entityNumber) })) {
                StringBuilder userIds = new StringBuilder();
                for (IdentityLinkEntity link : commandContext.getIdentityLinkEntityManager()
                        .findIdentityLinksByTaskId(task.getId())) {
                    if (link.getUserId() != null) {
                        userIds.append(userIds.length() == 0 ? "" : ",").append(link.getUserId());
                    }
                }
                if (userIds.length() == 0 && task.getAssigneeId() != null) {
                    userIds.append(task.getAssigneeId());
                }
                // Tasks on the same node are merged. "1,2" and "3" give "1,2,3", and an empty side
                // adds no comma, so "" and "3" give "3".
                handlers.merge(task.getTaskDefinitionKey(), userIds.toString(),
                        (first, second) -> first.isEmpty() || second.isEmpty() ? first + second : first + "," + second);
            }
            return handlers;
        });
    }

    /**
     * Jobs not yet saved (the caller stores and sends them). Without a model number, one addressing
     * job per bill for the operation (callers pass the operation second): its handler finds the
     * process the bill's operation starts, or the task it completes. With one, one start job per
     * bill for the latest enabled definition of the model number: the start job handler hands the
     * variables, with the bill's key, entity and the definition's start subscription, to that
     * subscription. No definition or no start event gives no jobs.
     */
    @Override
    public List<JobEntity> tryTriggerProcess(DynamicObject[] data, String datapageNumber, String modelNumber,
            Map<String, Object> variables) {
        return commandExecutor.execute(commandContext -> {
            List<JobEntity> jobs = new ArrayList<>();
            // modelNumber decides the branch. When it is empty per WfUtils.isEmpty and there are
            // bills, one address job is built per bill in array order, with datapageNumber as the
            // operation.
            if (data != null && WfUtils.isEmpty(modelNumber)) {
                for (DynamicObject bill : data) {
                    jobs.add(createAddressJob(commandContext, String.valueOf(bill.getPkValue()),
                            bill.getDataEntityType().getName(), datapageNumber, variables));
                }
                return jobs;
            }
            // Otherwise the latest enabled definition for the model number is looked up and its
            // start subscription found; a missing definition skips the subscription lookup.
            ProcessDefinitionEntity processDefinition = commandContext.getProcessDefinitionEntityManager()
                    .findLatestEnableProcessDefinitionByKey(modelNumber);
            EventSubscriptionEntity startSubscription = processDefinition == null ? null
                    : StartProcessInstanceCmd.findStartSubscription(commandContext, processDefinition.getId());
            // Null data or no subscription returns the empty list, so null data never yields jobs
            // on either branch.
            if (data == null || startSubscription == null) {
                return jobs;
            }
            // Every bill shares the same definition, subscription and variables map, and
            // createStartJob copies that map for each job.
            for (DynamicObject bill : data) {
                jobs.add(createStartJob(commandContext, processDefinition, startSubscription,
                        String.valueOf(bill.getPkValue()), bill.getDataEntityType().getName(), variables));
            }
            return jobs;
        });
    }

    /** An unsaved addressing job (with its id) for one bill's operation, with the values its handler reads. */
    private static JobEntity createAddressJob(CommandContext commandContext, String businessKey, String entityNumber,
            String operation, Map<String, Object> variables) {
        // The context map is new for each job, but the variables map goes in as given, so all
        // address jobs from one call share it. A null map becomes an empty one.
        Map<String, Object> context = new HashMap<>();
        context.put("businessKey", businessKey);
        context.put("entityNumber", entityNumber);
        context.put("operation", operation);
        context.put("variables", variables == null ? new HashMap<>() : variables);
        // The job manager builds the message job, and an id from the wf_job sequence is set before
        // returning, so each unsaved job already carries an id. The operation is set on the job as
        // well as in its context.
        JobEntity job = commandContext.getProcessEngineConfiguration().getJobManager()
                .createAddressMessageJob(entityNumber, operation, businessKey, context);
        job.setId(ORM.create().genLongId("wf_job"));
        job.setOperation(operation);
        return job;
    }

    /**
     * One page of the tasks for the monitor. Callers pass the order (in the aliases of the filter:
     * a task, b task translation) fifth; with isOnlyProcess only tasks of approval processes.
     */
    @Override
    public DynamicObjectCollection getTaskMonitoringData(int startIndex, int limit, String whereSql,
            List<Object> paramList, String selectProperties, boolean isOnlyProcess) {
        return commandExecutor.execute(commandContext -> {
            List<Object> params = new ArrayList<>();
            // TOP takes startIndex plus limit rows so the last row of the page falls inside the
            // result. With startIndex 20 and limit 10 the query returns up to 30 rows, and
            // toPlainDynamicObjectCollection then takes the page from them.
            StringBuilder sql = new StringBuilder("SELECT top ").append(startIndex + limit)
                    .append(" a.fid id,a.fbillno billno,a.fentitynumber entitynumber,a.fbusinesskey businesskey,")
                    .append("a.fprocinstid processinstanceid,a.fhandlestate handlestate,a.fcreatedate createdate,")
                    .append("b.fentityname entityname,b.fstartname startname,b.fsubject subject,b.fname name,")
                    .append("b.fparticipantname participantname,b.fsendername sendername ");
            appendTaskMonitoringFrom(sql, params, whereSql, paramList, isOnlyProcess);
            // The caller's ordering comes first, then creation date newest first as the tie-break.
            // With no ordering given, only the date orders the rows.
            sql.append(" ORDER BY ").append(WfUtils.isEmpty(selectProperties) ? "" : selectProperties + ",")
                    .append("a.fcreatedate DESC");
            // try-with-resources closes the data set once the page has been read.
            try (DataSet ds = DB.queryDataSet("RuntimeService.taskMonitoring.data", DBRoute.workflow, sql.toString(),
                    params.toArray())) {
                return ORM.create().toPlainDynamicObjectCollection(ds, startIndex, limit);
            }
        });
    }

    @Override
    public long getTaskMonitoringDataCount(String whereSql, List<Object> paramList, boolean isOnlyProcess) {
        return commandExecutor.execute(commandContext -> {
            List<Object> params = new ArrayList<>();
            StringBuilder sql = new StringBuilder("SELECT count(1) count ");
            appendTaskMonitoringFrom(sql, params, whereSql, paramList, isOnlyProcess);
            // The same FROM and WHERE text as the data query keeps the count consistent with the
            // pages, and an empty result gives 0.
            try (DataSet ds = DB.queryDataSet("RuntimeService.taskMonitoring.count", DBRoute.workflow,
                    sql.toString(), params.toArray())) {
                return ds.hasNext() ? ds.next().getLong("count").longValue() : 0L;
            }
        });
    }

    private static void appendTaskMonitoringFrom(StringBuilder sql, List<Object> params, String whereSql,
            List<Object> paramList, boolean isOnlyProcess) {
        // The parameter order must follow the placeholders: the language for the b.flocaleid join
        // first, then the AuditFlow type when isOnlyProcess is set, then the caller's list.
        params.add(RequestContext.get().getLang().toString());
        // WHERE 1 = 1 lets every later clause begin with AND, so whereSql is appended as given and
        // must start with its own AND.
        sql.append("FROM t_wf_task a LEFT JOIN t_wf_task_l b ON a.fid = b.fid AND b.flocaleid = ? WHERE 1 = 1 ");
        if (isOnlyProcess) {
            sql.append("AND a.fprocinstid IN (SELECT e.fid FROM t_wf_execution e WHERE e.fprocesstype = ?) ");
            params.add(ModelType.AuditFlow.name());
        }
        // paramList is added only when whereSql is not empty, so parameters without a clause are
        // dropped.
        if (WfUtils.isNotEmpty(whereSql)) {
            sql.append(whereSql);
            if (paramList != null) {
                params.addAll(paramList);
            }
        }
    }

    /** The running process instances counted by entity and process type, for the navigation tree. */
    @Override
    public List<Map<String, Object>> getProInstNavigationData() {
        return commandExecutor.execute(commandContext -> {
            List<Map<String, Object>> items = new ArrayList<>();
            // Rows whose id equals their process instance id are the process instances themselves.
            // They are grouped and counted per entity and process type, then sorted by entity.
            String sql = "SELECT a.fentitynumber entitynumber,a.fprocesstype processtype,count(1) count "
                    + "FROM t_wf_execution a WHERE a.fid = a.fprocinstid "
                    + "GROUP BY a.fentitynumber,a.fprocesstype ORDER BY a.fentitynumber";
            // The data set is closed by try-with-resources after every row has been copied into a
            // map.
            try (DataSet ds = DB.queryDataSet("RuntimeService.procInstNavigation", DBRoute.workflow, sql,
                    new Object[0])) {
                while (ds.hasNext()) {
                    kd.bos.algo.Row row = ds.next();
                    Map<String, Object> item = new HashMap<>();
                    item.put("entitynumber", row.getString("entitynumber"));
                    item.put("processtype", row.getString("processtype"));
                    // The count is stored as the Long that getLong returns.
                    item.put("count", row.getLong("count"));
                    items.add(item);
                }
            }
            return items;
        });
    }

    /** The ids of the instance's automated task nodes, which hang up by themselves on an error. */
    @Override
    public Set<String> getProcessHangUpNodeIds(Long procInstId) {
        return commandExecutor.execute(commandContext -> {
            Set<String> nodeIds = new HashSet<>();
            // A missing model or main process gives an empty set; otherwise the id of every
            // AutoTask found in the main process goes in.
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(procInstId);
            if (bpmnModel != null && bpmnModel.getMainProcess() != null) {
                for (AutoTask node : bpmnModel.getMainProcess().findFlowElementsOfType(AutoTask.class, true)) {
                    nodeIds.add(node.getId());
                }
            }
            return nodeIds;
        });
    }

    /**
     * The nodes of the instance that may be hung up by hand, node id to node type: user tasks whose
     * participants are chosen by hand and tasks that wait for the consent of the other party.
     */
    @Override
    public Map<String, String> getProcessManualHangUpNodeIds(Long procInstId) {
        return commandExecutor.execute(commandContext -> {
            Map<String, String> nodes = new HashMap<>();
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(procInstId);
            if (bpmnModel == null || bpmnModel.getMainProcess() == null) {
                return nodes;
            }
            // YunzhijiaTask nodes are taken whatever their participant. Other user tasks count
            // only when their participant is set and chosen by hand.
            for (UserTask node : bpmnModel.getMainProcess().findFlowElementsOfType(UserTask.class, true)) {
                if (node instanceof YunzhijiaTask
                        || (node.getParticipant() != null && node.getParticipant().isPersonrangeformanual())) {
                    nodes.put(node.getId(), node.getType());
                }
            }
            // All wait tasks are added after the user tasks, so a repeated id would keep the wait
            // task's type.
            for (WaitTask node : bpmnModel.getMainProcess().findFlowElementsOfType(WaitTask.class, true)) {
                nodes.put(node.getId(), node.getType());
            }
            return nodes;
        });
    }

    /**
     * Saves the node's dynamic resource of the instance: updates the one the node already has, else
     * inserts it (its type is the participant type when it has none); the history follows. Gives
     * the id of the saved resource.
     */
    @Override
    public String saveOrUpdateDynResource(Long procInstId, DynamicResourceEntity dynamicResourceEntity,
            List<Long> defaultOrgIds, String participantType) {
        return commandExecutor.execute(commandContext -> {
            // An empty type takes participantType before either path runs, so the update path
            // copies the defaulted type as well.
            if (WfUtils.isEmpty(dynamicResourceEntity.getType())) {
                dynamicResourceEntity.setType(participantType);
            }
            List<DynamicResourceEntity> existing = commandContext.getDynamicResourceEntityManager()
                    .findByActivityId(procInstId, dynamicResourceEntity.getActivityId());
            // When nothing is stored for the activity, the passed entity itself is bound to the
            // instance and inserted, and history records its creation. The id is read after the
            // insert.
            if (existing.isEmpty()) {
                dynamicResourceEntity.setProcessInstanceId(procInstId);
                commandContext.getDynamicResourceEntityManager().insert(dynamicResourceEntity);
                commandContext.getHistoryManager().recordDynResourceCreated(dynamicResourceEntity);
                return String.valueOf(dynamicResourceEntity.getId());
            }
            // Otherwise only the first stored resource is changed, taking name, type and content
            // from the passed entity. The passed entity itself is not saved, and its id is not the
            // one returned.
            DynamicResourceEntity resource = existing.get(0);
            resource.setName(dynamicResourceEntity.getName());
            resource.setType(dynamicResourceEntity.getType());
            resource.setContent(dynamicResourceEntity.getContent());
            commandContext.getDynamicResourceEntityManager().update(resource);
            commandContext.getHistoryManager().recordDynResourceUpdated(resource);
            return String.valueOf(resource.getId());
        });
    }

    /** The ids of the jobs the cache holds as running for the bill. */
    @Override
    public List<String> getEndRunningJobCache(String businessKey) {
        // The set is read from the distributed cache, outside any command, under the whole key
        // built from CURRENTEXECUTEJOB and the business key.
        String[] jobIds = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(WfCacheHelper.WORKFLOWDISTRICT, new DistributeCacheHAPolicy())
                .getSetValues(WfCacheHelper.getWholeKey(WfCacheHelper.CURRENTEXECUTEJOB, businessKey));
        // No set gives an empty list, and a found array is copied into an ArrayList the caller may
        // change.
        return jobIds == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(jobIds));
    }

    /**
     * Puts the target user in place of the source user among the person participants of the given
     * process definitions (comma separated ids): definition id to "success", or to the reason.
     */
    @Override
    public Map<String, String> batchTransferProcessDefinitions(String sourceUserId, String targetUserId,
            String procDefIds) {
        return commandExecutor.execute(commandContext -> {
            Map<String, String> results = new HashMap<>();
            // splitIds runs once before the loop, so a non-numeric id fails the whole call rather
            // than one entry. Each definition is then saved on its own inside one command; a
            // failure is caught and its message stored against that id while the rest go on.
            for (Long procDefId : splitIds(procDefIds)) {
                try {
                    // Only participants of type person whose value is the source user are loaded.
                    // A definition with none saves an empty array and still reports success.
                    DynamicObject[] participants = BusinessDataServiceHelper.load("wf_participantmodel",
                            "id,type,value", new QFilter[] { new QFilter("procdefid", "=", procDefId),
                                    new QFilter("type", "=", "person"), new QFilter("value", "=", sourceUserId) });
                    for (DynamicObject participant : participants) {
                        participant.set("value", targetUserId);
                    }
                    SaveServiceHelper.save(participants);
                    results.put(String.valueOf(procDefId), "success");
                } catch (RuntimeException e) {
                    results.put(String.valueOf(procDefId), e.getMessage());
                }
            }
            return results;
        });
    }

    /**
     * Puts the target user in place of the source user in the entries of the given workflow roles
     * (comma separated ids): role id to the result of the reset.
     */
    @Override
    public Map<String, String> batchTransferWorkflowRoles(String sourceUserId, String targetUserId,
            String bizRoleSId) {
        // Both user ids must be numeric text, because Long.valueOf throws otherwise.
        DynamicObject source = BusinessDataServiceHelper.loadSingle(Long.valueOf(sourceUserId), "bos_user");
        DynamicObject target = BusinessDataServiceHelper.loadSingle(Long.valueOf(targetUserId), "bos_user");
        List<Long> roleIds = splitIds(bizRoleSId);
        // The reset runs once for all roles, and its single result string is stored against every
        // role id.
        String result = commandExecutor.execute(new WorkflowRoleResetApproverCmd(source, target, roleIds, Boolean.TRUE));
        Map<String, String> results = new HashMap<>();
        for (Long roleId : roleIds) {
            results.put(String.valueOf(roleId), result);
        }
        return results;
    }

    /**
     * " 12, ,34" gives [12, 34]: blank pieces are skipped and the rest are trimmed. Null gives an
     * empty list, and a non-numeric piece throws NumberFormatException.
     */
    private static List<Long> splitIds(String ids) {
        List<Long> values = new ArrayList<>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (!id.trim().isEmpty()) {
                    values.add(Long.valueOf(id.trim()));
                }
            }
        }
        return values;
    }

    /**
     * Marks the work transfer data as prepared in the configuration center (the transfer page
     * checks the key for "true"); an empty text means nothing to report.
     */
    @Override
    public String renovateWorkTransferRelatedData() {
        return commandExecutor.execute(commandContext -> {
            QFilter keyFilter = new QFilter("key", "=", "renovateWorkTransferRelatedData");
            DynamicObject[] configs = BusinessDataServiceHelper.load("wf_confcenter", "id,key,value",
                    new QFilter[] { keyFilter });
            // The first config row with the key is reused, otherwise a new object is made, so
            // repeated calls keep updating one row once it exists. Setting the key again only
            // matters for the new object.
            DynamicObject config = configs.length > 0 ? configs[0]
                    : BusinessDataServiceHelper.newDynamicObject("wf_confcenter");
            config.set("key", "renovateWorkTransferRelatedData");
            config.set("value", "true");
            SaveServiceHelper.save(new DynamicObject[] { config });
            return "";
        });
    }

    /**
     * Hangs the process instance of each source bill (the key) on its target bills, as circulate
     * relations of the same trace; a target already related to the instance is left alone.
     */
    @Override
    public void tryMountTargetBySrcBill(Map<String, List<BusinessObject>> distinctSrcBills) {
        commandExecutor.execute(commandContext -> {
            for (Map.Entry<String, List<BusinessObject>> entry : distinctSrcBills.entrySet()) {
                // The source's relations are looked up by the source key. An entry with no
                // relations, or with no target list, is skipped.
                List<CirculateRelationEntity> sources = commandContext.getCirculateRelationEntityManager()
                        .findByQueryFilters(new QFilter[] {
                                new QFilter(BillCirculateRelationConstants.BUSINESSKEY, "=", entry.getKey()) });
                if (sources.isEmpty() || entry.getValue() == null) {
                    continue;
                }
                // The last record the query returns serves as the source for trace number, process
                // instance, parent instance and execution.
                CirculateRelationEntity source = sources.get(sources.size() - 1);
                for (BusinessObject target : entry.getValue()) {
                    // A target that already has a relation for the same process instance is
                    // skipped, so calling twice with the same bills adds no duplicates.
                    boolean mounted = commandContext.getCirculateRelationEntityManager().findByQueryFilters(
                            new QFilter[] { new QFilter(BillCirculateRelationConstants.BUSINESSKEY, "=",
                                    target.getBusinessKey()),
                                    new QFilter(BillCirculateRelationConstants.PROCINSTID, "=",
                                            source.getProcinstId()) })
                            .size() > 0;
                    if (mounted) {
                        continue;
                    }
                    // The new relation copies the target's entity and key and reads its bill
                    // number. It points back to the source key, is marked underway and of the
                    // business-flow type, and takes the current user as creator and modifier.
                    CirculateRelationEntity relation = commandContext.getCirculateRelationEntityManager().create();
                    relation.setEntityNumber(target.getEntityNumber());
                    relation.setBusinessKey(target.getBusinessKey());
                    relation.setBillNo(TaskBehaviorUtil.getTaskBillNo(target.getEntityNumber(), target.getBusinessKey()));
                    relation.setSourceBillId(entry.getKey());
                    relation.setBizTraceNo(source.getBizTraceNo());
                    relation.setProcinstId(source.getProcinstId());
                    relation.setParentProcinstId(source.getParentProcinstId());
                    relation.setExecutionId(source.getExecutionId());
                    relation.setStatus(BillCirculateRelationConstants.STATUS_UNDERWAY);
                    relation.setType(BillCirculateRelationConstants.TYPE_BIZFLOW);
                    Long userId = WfUtils.getCurrentUser();
                    relation.setCreatorId(userId);
                    relation.setModifierId(userId);
                    commandContext.getCirculateRelationEntityManager().insert(relation);
                }
            }
            return null;
        });
    }

    /** Fires the custom event for the given id (the event's data carries it) through the event center. */
    @Override
    public EvtJobEntity triggerCustomEvent(String eventNo, String id) {
        // The event data holds only the given id, under the key "id".
        Map<String, Object> data = new HashMap<>();
        data.put("id", id);
        return commandExecutor.execute(new EventTriggerCmd(eventNo, data));
    }

    /**
     * The users of a participant of the given type (its two values as the participant settings),
     * worked out on the running process instance first, else on the bill.
     */
    @Override
    public List<Long> getParticipantByInstanceFirst(String participantType, String miscParam1, String miscParam2,
            String entityNumber, Long processInstanceId, Long bizObjectDataId, String businessKey) {
        return commandExecutor.execute(commandContext -> {
            // The first misc value fills both the value and the reference person, and the second
            // fills the person relation.
            ParticipantModelEntityImpl participant = new ParticipantModelEntityImpl();
            participant.setType(participantType);
            participant.setValue(miscParam1);
            participant.setReferencePerson(miscParam1);
            participant.setPersonRelation(miscParam2);
            // A non-empty business key wins; otherwise the data id as text is used; otherwise
            // null. For example, businessKey "" with bizObjectDataId 55 gives "55".
            String key = WfUtils.isNotEmpty(businessKey) ? businessKey
                    : (bizObjectDataId == null ? null : String.valueOf(bizObjectDataId));
            // A running instance that is found serves as the variable scope itself; without one, a
            // scope is built from the key and entity number.
            ExecutionEntity processInstance = processInstanceId == null ? null
                    : commandContext.getExecutionEntityManager().findById(processInstanceId);
            VariableScope scope = processInstance != null ? processInstance
                    : new BusinessModelVariableScope(key, entityNumber);
            return commandContext.getProcessEngineConfiguration().getParticipantCalculator().getUserIds(key, scope,
                    java.util.Collections.singletonList(participant));
        });
    }

    /**
     * Callers pass the entity number, the bill ids and the event number: one start job per bill for
     * each enabled process definition of the entity whose start event is that event.
     */
    @Override
    public List<JobEntity> tryTriggerProcessByEvent(String eventNumber, String[] datapageNumberStr,
            String modelNumber, Map<String, Object> context) {
        // These locals hold the parameters under the meaning callers give them, as the method
        // comment describes, and the lambda reads them.
        String entityNumber = eventNumber;
        String[] billIds = datapageNumberStr;
        String event = modelNumber;
        return commandExecutor.execute(commandContext -> {
            List<JobEntity> jobs = new ArrayList<>();
            // No bills means no jobs, and no query runs.
            if (billIds == null || billIds.length == 0) {
                return jobs;
            }
            // Only subscriptions with the event name and no execution (a 0 or null execution id)
            // are read.
            for (EventSubscriptionEntity subscription : commandContext.getEventSubscriptionEntityManager()
                    .findByQueryFilters(new QFilter[] { new QFilter("eventname", "=", event),
                            new QFilter("executionid", "=", 0L).or(new QFilter("executionid", "is null", null)) })) {
                // A subscription with no definition, or whose definition belongs to another
                // entity, is skipped.
                if (subscription.getProcessDefinitionId() == null) {
                    continue;
                }
                ProcessDefinitionEntity processDefinition = commandContext.getProcessDefinitionEntityManager()
                        .findById(subscription.getProcessDefinitionId());
                if (processDefinition == null || !entityNumber.equals(processDefinition.getEntityNumber())) {
                    continue;
                }
                // Each remaining subscription yields one job per bill, so two matching definitions
                // and three bills give six jobs.
                for (String billId : billIds) {
                    jobs.add(createStartJob(commandContext, processDefinition, subscription, billId,
                            entityNumber, context));
                }
            }
            return jobs;
        });
    }

    /**
     * Validates the process definition (by its configuration schemes); an error (not a warning)
     * stops the call with its text.
     */
    @Override
    public void validate(Long processInstanceId, Long procDefId, Long modelId) {
        // A given definition id wins. Otherwise it is taken from the process instance, which
        // getProcessInstance reads in a separate command. With neither, the call throws with the
        // text procDefId.
        Long definitionId = procDefId;
        if (definitionId == null && processInstanceId != null) {
            ExecutionEntity processInstance = getProcessInstance(processInstanceId);
            definitionId = processInstance == null ? null : processInstance.getProcessDefinitionId();
        }
        if (definitionId == null) {
            throw new WFIllegalArgumentException("procDefId");
        }
        StringBuilder errors = new StringBuilder();
        // Only this one definition is validated. Entries whose info type is "warning" are ignored,
        // and the rest are joined with "; ", so errors E1 and E2 throw "E1; E2".
        for (ValidationError error : commandExecutor
                .execute(new ValidateProcessByProceIdsCmd(java.util.Collections.singletonList(definitionId)))) {
            if (!"warning".equals(error.getInfoType())) {
                errors.append(errors.length() == 0 ? "" : "; ").append(error.getInfo());
            }
        }
        if (errors.length() > 0) {
            throw new WFIllegalArgumentException(errors.toString());
        }
    }

    /**
     * The instance's activities, each with the path item of the testing plan (the second value)
     * for its node, in the order they ran; activities with no path item are left out.
     */
    @Override
    public List<ValidateModel> getBeValidatedModels(Long procInstId, Long version) {
        return commandExecutor.execute(commandContext -> {
            List<ValidateModel> models = new ArrayList<>();
            // The path items are those whose plan id equals the second value.
            List<TestingPathEntity> pathItems = commandContext.getProcessEngineConfiguration()
                    .<TestingPathEntity>getEntityManager("wf_testingpath")
                    .findByQueryFilters(new QFilter[] { new QFilter("planid", "=", version) });
            // For each activity in the order the manager lists them, the first path item whose
            // node id ends the activity id is paired with it. For example, activity id
            // "p_UserTask1" pairs with node id "UserTask1".
            for (HistoricActivityInstanceEntity activity : commandContext.getHistoricActivityInstanceEntityManager()
                    .findByProcessInstanceId(procInstId)) {
                for (TestingPathEntity pathItem : pathItems) {
                    if (activity.getActivityId() != null && activity.getActivityId().endsWith(pathItem.getNodeId())) {
                        models.add(new ValidateModel(activity, pathItem));
                        break;
                    }
                }
            }
            return models;
        });
    }

    /** The next nodes the submitting node leads to, worked out by the next-node command on the task. */
    @Override
    public List<Map<String, Object>> getNextUseableUserTaskNodeForProcessStart(UserTask userTask,
            Map<String, Object> variables, DynamicObject billData, BpmnModel bpmnModel, TaskInfo taskInfo) {
        return commandExecutor.execute(new GetNextUseableUserTaskNodeCmd(userTask, taskInfo, variables));
    }

    /**
     * An unsaved job (with its id) that starts the definition for one bill through its start event
     * subscription, built by the job manager (which adds the request context the handler restores).
     */
    private static JobEntity createStartJob(CommandContext commandContext, ProcessDefinitionEntity processDefinition,
            EventSubscriptionEntity subscription, String businessKey, String entityNumber, Map<String, Object> variables) {
        // The variables are copied for each job, which matters because callers pass one map for
        // every bill: each job keeps its own _businessKey_ and _entityNumber_ instead of all
        // sharing the last bill's. The definition's type goes in as processType.
        Map<String, Object> payload = variables == null ? new HashMap<>() : new HashMap<>(variables);
        payload.put("_businessKey_", businessKey);
        payload.put("_entityNumber_", entityNumber);
        payload.put("processType", processDefinition.getType());
        JobEntity job = commandContext.getProcessEngineConfiguration().getJobManager()
                .createStartProcessMessageJobByEventScription(subscription, payload);
        // An id from the wf_job sequence is set on the unsaved job, along with the definition id.
        job.setId(ORM.create().genLongId("wf_job"));
        job.setProcessDefinitionId(processDefinition.getId());
        return job;
    }
}
