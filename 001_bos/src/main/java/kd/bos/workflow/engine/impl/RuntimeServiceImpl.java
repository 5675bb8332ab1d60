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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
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
import kd.bos.workflow.engine.impl.jobexecutor.StartProcessEventJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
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

/**
 * The runtime service: each call runs as a command through the engine's command executor.
 * Not complete yet: the calls below are the ones done so far (those the engine's callers need
 * first); the class becomes concrete and is set on the configuration once every call of
 * RuntimeService is there.
 */
public abstract class RuntimeServiceImpl extends ServiceImpl implements RuntimeService {

    protected RuntimeServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public ExecutionEntity getProcessInstance(Long procInstId) {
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
        signalEventReceived(signalName, (Map<String, Object>) null);
    }

    @Override
    public void signalEventReceived(String signalName, Map<String, Object> variables) {
        commandExecutor.execute(new SignalEventReceivedCmd(signalName, false, variables, null));
    }

    @Override
    public void signalEventReceived(String signalName, Long executionId) {
        signalEventReceived(signalName, executionId, null);
    }

    @Override
    public void signalEventReceived(String signalName, Long executionId, Map<String, Object> variables) {
        commandExecutor.execute(new SignalEventReceivedCmd(signalName, executionId, variables));
    }

    /**
     * Callers pass the version of the signal start event as the second value.
     */
    @Override
    public void signalEventReceivedAsync(String signalName, String version, Map<String, Object> variables) {
        commandExecutor.execute(new SignalEventReceivedCmd(signalName, true, variables, version));
    }

    /**
     * Callers pass the id of the event subscription that received the event.
     */
    @Override
    public void waitEventReceived(Long subscriptionId, Map<String, Object> variables) {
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
        return commandExecutor.execute(commandContext -> !commandContext.getExecutionEntityManager()
                .findProcessInstanceByBusinessKey(businessKey).isEmpty());
    }

    @Override
    public Long getProcessInstanceIdByBusinessKeyAndEntityNumber(String businessKey, String entityNumber) {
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
        return commandExecutor.execute(commandContext -> commandContext.getExecutionEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("id", "in", processInstanceIds),
                        new QFilter("suspensionstate", "=", ManagementConstants.SUSPENDED.getStateCode()) }));
    }
    @Override
    public Long getModelIdByProcDefId(Long procDefId) {
        return commandExecutor.execute(commandContext -> {
            ProcessDefinitionEntity processDefinition = commandContext.getProcessDefinitionEntityManager()
                    .findById(procDefId);
            return processDefinition == null ? null : processDefinition.getModelId();
        });
    }
    /** An execution without a parent is a process instance. */
    private static QFilter processInstanceFilter() {
        return new QFilter("parentid", "=", 0L).or(new QFilter("parentid", "is null", null));
    }

    @Override
    public EntityQueryBuilder<ExecutionEntity> createProcessInstanceQuery() {
        return commandExecutor.execute(commandContext -> commandContext.getExecutionEntityManager().createQueryBuilder()
                .addFilters(processInstanceFilter()));
    }

    @Override
    public long getProcessInstanceCount(QFilter[] queryFilters) {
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
        Map<String, Object> payload = variables == null ? new HashMap<>() : new HashMap<>(variables);
        payload.put("_businessKey_", businessKey);
        commandExecutor.execute(new SignalEventReceivedCmd(signalName, false, payload, null));
    }

    /**
     * The actions of a wait node arrive like a wait event: callers pass the subscription id.
     */
    @Override
    public void waitActionsEventReceived(Long executionId, Map<String, Object> variables) {
        commandExecutor.execute(new WaitEventReceivedCmd(executionId, variables, false));
    }

    @Override
    public boolean isRunning(String number, Long procId, Long modelId) {
        return commandExecutor.execute(commandContext -> procId != null ? RuntimeUtil.isRunning(commandContext, procId)
                : RuntimeUtil.isRunning(commandContext, number));
    }

    /**
     * Callers pass the business key first; a bill id, when given, names the business key itself.
     */
    @Override
    public boolean isRetrying(String dataPageNumber, Long billId, Long nodeId) {
        String businessKey = billId != null ? String.valueOf(billId) : dataPageNumber;
        return commandExecutor.execute(commandContext -> RuntimeUtil.isRetring(commandContext, businessKey));
    }

    /** A bill is in process when it has a process instance that is not a business flow only. */
    private static boolean inWorkflow(CommandContext commandContext, String businessKey) {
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
     * instance (still starting) stay.
     */
    @Override
    public Collection<ExtendedDataEntity> removeOnlyBizFlowEntitys(Map<String, ExtendedDataEntity> unique) {
        return commandExecutor.execute(commandContext -> {
            List<ExtendedDataEntity> kept = new ArrayList<>();
            for (Map.Entry<String, ExtendedDataEntity> entry : unique.entrySet()) {
                if (commandContext.getExecutionEntityManager().findProcessInstanceByBusinessKey(entry.getKey()).isEmpty()
                        || inWorkflow(commandContext, entry.getKey())) {
                    kept.add(entry.getValue());
                }
            }
            return kept;
        });
    }

    @Override
    public ExtendedDataEntity[] getInProcessDataEntity(ExtendedDataEntity[] bills) {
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
        if (businessKeys == null || businessKeys.isEmpty()) {
            return pks;
        }
        StringBuilder sql = new StringBuilder(
                "SELECT DISTINCT FBUSINESSKEY FROM T_WF_JOBRECORD WHERE FSTATE NOT IN ('completed','errored') AND FBUSINESSKEY IN (");
        for (int i = 0; i < businessKeys.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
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
            Long count = commandContext.getProcessDefinitionEntityManager().getProcdefCountByEntityNumber(dataPageNumber);
            return count != null && count > 0;
        });
    }

    @Override
    public void deleteFailedJobs(List<Long> jobIds) {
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
        HandleFailedJobResult result = new HandleFailedJobResult();
        for (Long jobId : jobIds) {
            try {
                commandExecutor.execute(commandContext -> {
                    DeadLetterJobEntity job = commandContext.getDeadLetterJobEntityManager().findById(jobId);
                    if (job == null) {
                        throw new WFIllegalArgumentException(String.format("no dead letter job %s", jobId));
                    }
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
            List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
            if (isProcIns) {
                all.add(new QFilter("taskid", "=", 0L).or(new QFilter("taskid", "is null", null)));
            }
            return commandContext.getVariableInstanceEntityManager().findByQueryFilters(all.toArray(new QFilter[0]));
        });
    }

    @Override
    public ProcessStatusEnum getProcessStatusByBill(String dataPageNumber, Long id) {
        return commandExecutor.execute(new GetProcessStatusCmd(String.valueOf(id), null));
    }

    /**
     * The latest enabled process definitions of the bill's entity that the given operation starts.
     */
    @Override
    public List<EnabledProcessInfo> getEnabledProcesses(DynamicObject bill, String processInstanceId) {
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
        return commandExecutor.execute(commandContext -> {
            Integer count = commandContext.getProcessDefinitionEntityManager()
                    .getProcessInParticipateListDataCount(queryFilter);
            return count == null ? 0 : count;
        });
    }

    /** Every process instance exists and is not suspended yet. */
    @Override
    public boolean isAllProcInstAllowSuspend(List<Long> procInstIds) {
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
        if (processInstanceIds == null || processInstanceIds.isEmpty()) {
            return 0;
        }
        return commandExecutor.execute(commandContext -> (int) commandContext.getTaskEntityManager().countByFilter("id",
                new QFilter[] { new QFilter("processinstanceid", "in", processInstanceIds),
                        new QFilter("category", "in", SSC_AUTO_NOTIFY_CATEGORIES) }, false));
    }

    private static final List<String> SSC_AUTO_NOTIFY_CATEGORIES = Arrays.asList("SSCApprove", "SSCImageUpload",
            "SSCImageUploadNew", "AutoTask", "NotifyTask");

    @Override
    public Map<String, String> batchTransferTasks(String sourceUserId, String targetUserId, String taskIds,
            ILocaleString remark, Boolean transferSubTask, Boolean msg) {
        return commandExecutor.execute(
                new AdminTransferTaskCmd(taskIds, sourceUserId, targetUserId, remark, msg, Boolean.TRUE));
    }

    /**
     * Runs the operation on the bill of the task (callers pass a task id; a process instance id
     * names its bill the same way), with the parameters as operation variables.
     */
    @Override
    public OperationResult invokeBusinessOperation(Long procInstId, String opName, Map<String, String> opParams) {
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
        OperateOption option = OperateOption.create();
        if (opParams != null) {
            for (Map.Entry<String, String> param : opParams.entrySet()) {
                option.setVariableValue(param.getKey(), param.getValue());
            }
        }
        return OperationServiceHelper.executeOperate(opName, bill[0], new Object[] { bill[1] }, option);
    }

    /**
     * The business applier of a process instance is the user who started it: "bizApplier" holds
     * the user id, "bizApplierName" the formatted name.
     */
    @Override
    public Map<String, Object> findBizApplierInfoByProcessInstanceId(Long processInstanceId) {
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
        return commandExecutor.execute(new StartProcessInstanceCmd(null, processDefinitionId, businessKey, variables));
    }

    /** Ends the business flows of the bills (business keys): each business-flow instance is abandoned. */
    @Override
    public void tryCloseBizFlow(List<String> bizBillIds) {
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
     * Callers pass the process instance and the business key: the bills the process instance
     * circulated, each linked to the bill it came from (its source id) and to the bills made from
     * it; a bill without a source among them is a root.
     */
    @Override
    public List<BillRelation> getBillCirculateRelations(Long bizObjectId, String entityNumber) {
        return commandExecutor.execute(commandContext -> {
            QFilter filter = bizObjectId != null
                    ? new QFilter(BillCirculateRelationConstants.PROCINSTID, "=", bizObjectId)
                    : new QFilter(BillCirculateRelationConstants.BUSINESSKEY, "=", entityNumber);
            List<CirculateRelationEntity> records = commandContext.getCirculateRelationEntityManager()
                    .findByQueryFilters(new QFilter[] { filter });
            Map<String, BillRelation> byBusinessKey = new HashMap<>();
            List<BillRelation> relations = new ArrayList<>();
            for (CirculateRelationEntity record : records) {
                BillRelation relation = new BillRelation();
                relation.setBusinessKey(record.getBusinessKey());
                relation.setEntityNumber(record.getEntityNumber());
                relation.setBillNo(record.getBillNo());
                relation.setActivityInstId(record.getActInstId());
                relation.setStatus(record.getStatus());
                byBusinessKey.putIfAbsent(record.getBusinessKey(), relation);
                relations.add(relation);
            }
            for (int i = 0; i < records.size(); i++) {
                BillRelation source = byBusinessKey.get(records.get(i).getSourceBillId());
                BillRelation relation = relations.get(i);
                if (source == null || source == relation) {
                    relation.setRoot(true);
                } else {
                    relation.getSources().add(source);
                    source.getTargets().add(relation);
                }
            }
            return relations;
        });
    }

    /** The process instance that circulated the bill of the business key, from its circulate relation. */
    @Override
    public Long getProcInstIdFromBillRelation(String key) {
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
        return commandExecutor.execute(commandContext -> commandContext.getProcessEngineConfiguration()
                .getParticipantCalculator().getUserIds(expressionKey, scope, participantModels));
    }

    /**
     * Submits up to the given number of the entity's bills that are still saved only (bill status
     * A), as the batch import tools load them.
     */
    @Override
    public void batchSubmitBill(int number, String entityNumber) {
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
                handlers.merge(task.getTaskDefinitionKey(), userIds.toString(),
                        (first, second) -> first.isEmpty() || second.isEmpty() ? first + second : first + "," + second);
            }
            return handlers;
        });
    }

    /**
     * One start job per bill for the latest enabled definition of the model number, not yet saved
     * (the caller stores and sends them): the start job handler hands the variables, with the
     * bill's key, entity and the definition's start subscription, to that subscription. No
     * definition or no start event gives no jobs.
     */
    @Override
    public List<JobEntity> tryTriggerProcess(DynamicObject[] data, String datapageNumber, String modelNumber,
            Map<String, Object> variables) {
        return commandExecutor.execute(commandContext -> {
            List<JobEntity> jobs = new ArrayList<>();
            ProcessDefinitionEntity processDefinition = commandContext.getProcessDefinitionEntityManager()
                    .findLatestEnableProcessDefinitionByKey(modelNumber);
            EventSubscriptionEntity startSubscription = processDefinition == null ? null
                    : StartProcessInstanceCmd.findStartSubscription(commandContext, processDefinition.getId());
            if (data == null || startSubscription == null) {
                return jobs;
            }
            for (DynamicObject bill : data) {
                String businessKey = String.valueOf(bill.getPkValue());
                Map<String, Object> payload = variables == null ? new HashMap<>() : new HashMap<>(variables);
                payload.put("_businessKey_", businessKey);
                payload.put("_entityNumber_", datapageNumber);
                payload.put("processType", processDefinition.getType());
                payload.put("_CONFIGURATIONID_", startSubscription.getId());
                JobEntity job = commandContext.getJobEntityManager().create("wf_job");
                job.setJobHandlerType(StartProcessEventJobHandler.TYPE);
                job.setJobHandlerConfiguration(SerializationUtils.toJsonString(payload));
                job.setBusinessKey(businessKey);
                job.setEntityNumber(datapageNumber);
                job.setProcessDefinitionId(processDefinition.getId());
                job.setState(JobStateEnum.CREATED.getNumber());
                job.setRetries(FAILED_JOB_RETRIES);
                job.setCreateDate(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
                jobs.add(job);
            }
            return jobs;
        });
    }

}
