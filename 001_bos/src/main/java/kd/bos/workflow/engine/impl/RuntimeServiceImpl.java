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
}
