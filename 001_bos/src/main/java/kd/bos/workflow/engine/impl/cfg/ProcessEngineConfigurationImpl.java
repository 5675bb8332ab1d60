package kd.bos.workflow.engine.impl.cfg;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.ProcessEngineConfiguration;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventDispatcherImpl;
import kd.bos.workflow.engine.impl.HistoryServiceImpl;
import kd.bos.workflow.engine.impl.ManagementServiceImpl;
import kd.bos.workflow.engine.impl.ProcessEngineImpl;
import kd.bos.workflow.engine.impl.TaskServiceImpl;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutorImpl;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManagerImpl;
import kd.bos.workflow.engine.impl.util.DefaultClockImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManagerImpl;
import java.util.Locale;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManagerImpl;

/**
 * Builds the engine: command executor, event dispatcher, entity managers and services, in that
 * order, since the services take the executor and the commands use the managers.
 */
public class ProcessEngineConfigurationImpl extends ProcessEngineConfiguration {
    protected CommandExecutor commandExecutor;
    protected ActivitiEventDispatcher eventDispatcher;
    protected DefaultClockImpl clock = new DefaultClockImpl();

    protected TaskService taskService;
    protected HistoryService historyService;
    protected ManagementService managementService;
    protected AsyncExecutor asyncExecutor;
    /** How long a job stays locked by the executor that took it. */
    protected int asyncJobLockTimeInMinutes = 5;

    protected ResourceEntityManager resourceEntityManager;
    protected ProcTemplateEntityManager procTemplateEntityManager;
    protected ProcTemplateCategoryEntityManager procTemplateCategoryEntityManager;
    /** Entity name of each manager that does not name its entity itself. */
    protected final Map<EntityManager<?>, String> entityNames = new HashMap<EntityManager<?>, String>();

    @Override
    public ProcessEngine buildProcessEngine() {
        init();
        return new ProcessEngineImpl(this);
    }

    protected void init() {
        commandExecutor = new CommandExecutorImpl(new CommandConfig(), this);
        eventDispatcher = new ActivitiEventDispatcherImpl(true);
        initEntityManagers();
        taskService = new TaskServiceImpl(this);
        historyService = new HistoryServiceImpl(this);
        managementService = new ManagementServiceImpl(this);
        asyncExecutor = new AsyncExecutor(this);
    }

    protected void initEntityManagers() {
        resourceEntityManager = register(new ResourceEntityManagerImpl(this), EntityNumberConstant.RESOURCE);
        procTemplateEntityManager = register(new ProcTemplateEntityManagerImpl(this), EntityNumberConstant.PROCTEMPLATE);
        procTemplateCategoryEntityManager = register(new ProcTemplateCategoryEntityManagerImpl(this), EntityNumberConstant.PROCTEMPLATE_CATEGORY);
        processConfigEntityManager = register(new ProcessConfigEntityManagerImpl(this), EntityNumberConstant.PROCESSCONFIG);
        participantModelCfgEntityManager = register(new ParticipantModelCfgEntityManagerImpl(this), EntityNumberConstant.PARTICIPANTMODELCONFIG);
        exeConversionEntityManager = register(new ExeConversionEntityManagerImpl(this), EntityNumberConstant.BPM_EXECONVERSION);
        taskMarkEntityManager = register(new TaskMarkEntityManagerImpl(this), EntityNumberConstant.TASK_MARK);
        suspendedJobEntityManager = register(new SuspendedJobEntityManagerImpl(this), EntityNumberConstant.SUSPENDJOB);
    }

    private <M extends EntityManager<?>> M register(M entityManager, String entityName) {
        entityNames.put(entityManager, entityName);
        return entityManager;
    }

    /**
     * The entity name the manager was registered with.
     */
    public String getEntityName(EntityManager<?> entityManager) {
        String entityName = entityNames.get(entityManager);
        if (entityName == null) {
            throw new IllegalStateException("no entity name registered for " + entityManager.getClass().getName());
        }
        return entityName;
    }

    public CommandExecutor getCommandExecutor() {
        return commandExecutor;
    }

    public ActivitiEventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    public DefaultClockImpl getClock() {
        return clock;
    }

    public TaskService getTaskService() {
        return taskService;
    }

    public HistoryService getHistoryService() {
        return historyService;
    }

    public ManagementService getManagementService() {
        return managementService;
    }

    public ResourceEntityManager getResourceEntityManager() {
        return resourceEntityManager;
    }

    public ProcTemplateEntityManager getProcTemplateEntityManager() {
        return procTemplateEntityManager;
    }

    public ProcTemplateCategoryEntityManager getProcTemplateCategoryEntityManager() {
        return procTemplateCategoryEntityManager;
    }

    protected ConditionalRuleEntityManager conditionalRuleEntityManager;

    protected TaskHandleLogEntityManager taskHandleLogEntityManager;

    protected OperationLogEntityManager operationLogEntityManager;

    public ProcessEngineConfigurationImpl() {
        initEntityManagers();
    }

    public ConditionalRuleEntityManager getConditionalRuleEntityManager() {
        return conditionalRuleEntityManager;
    }

    public TaskHandleLogEntityManager getTaskHandleLogEntityManager() {
        return taskHandleLogEntityManager;
    }

    public OperationLogEntityManager getOperationLogEntityManager() {
        return operationLogEntityManager;
    }


    @Override
    public AsyncExecutor getAsyncExecutor() {
        return asyncExecutor;
    }

    public int getAsyncJobLockTimeInMinutes() {
        return asyncJobLockTimeInMinutes;
    }

    protected final Map<String, EntityManager<?>> entityManagersByName = new HashMap<String, EntityManager<?>>();

    /**
     * Makes the managers findable by the entity name they read and write (getEntityManager).
     */
    protected void indexEntityManagers(EntityManager<?>... entityManagers) {
        for (EntityManager<?> entityManager : entityManagers) {
            entityManagersByName.put(entityManager.getEntityName().toLowerCase(Locale.ROOT), entityManager);
        }
    }

    /**
     * The manager of the entity name.
     */
    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityManager<E> getEntityManager(String entityName) {
        EntityManager<?> entityManager = entityName == null ? null : entityManagersByName.get(entityName.toLowerCase(Locale.ROOT));
        if (entityManager == null) {
            throw new IllegalStateException("no entity manager for entity " + entityName);
        }
        return (EntityManager<E>) entityManager;
    }

    protected ExecutionEntityManager executionEntityManager;

    protected TaskEntityManager taskEntityManager;

    protected VariableInstanceEntityManager variableInstanceEntityManager;

    protected HistoricVariableInstanceEntityManager historicVariableInstanceEntityManager;

    protected IdentityLinkEntityManager identityLinkEntityManager;

    protected HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager;

    protected JobEntityManager jobEntityManager;

    protected TimerJobEntityManager timerJobEntityManager;

    protected DeadLetterJobEntityManager deadLetterJobEntityManager;

    protected DynamicResourceEntityManager dynamicResourceEntityManager;

    protected HistoricDynamicResourceEntityManager historicDynamicResourceEntityManager;

    protected ProcessInfoEntityManager processInfoEntityManager;

    public ExecutionEntityManager getExecutionEntityManager() {
        return executionEntityManager;
    }

    public TaskEntityManager getTaskEntityManager() {
        return taskEntityManager;
    }

    public VariableInstanceEntityManager getVariableInstanceEntityManager() {
        return variableInstanceEntityManager;
    }

    public HistoricVariableInstanceEntityManager getHistoricVariableInstanceEntityManager() {
        return historicVariableInstanceEntityManager;
    }

    public IdentityLinkEntityManager getIdentityLinkEntityManager() {
        return identityLinkEntityManager;
    }

    public HistoricIdentityLinkEntityManager getHistoricIdentityLinkEntityManager() {
        return historicIdentityLinkEntityManager;
    }

    public JobEntityManager getJobEntityManager() {
        return jobEntityManager;
    }

    public TimerJobEntityManager getTimerJobEntityManager() {
        return timerJobEntityManager;
    }

    public DeadLetterJobEntityManager getDeadLetterJobEntityManager() {
        return deadLetterJobEntityManager;
    }

    public DynamicResourceEntityManager getDynamicResourceEntityManager() {
        return dynamicResourceEntityManager;
    }

    public HistoricDynamicResourceEntityManager getHistoricDynamicResourceEntityManager() {
        return historicDynamicResourceEntityManager;
    }

    public ProcessInfoEntityManager getProcessInfoEntityManager() {
        return processInfoEntityManager;
    }

    protected BillSubjectModelEntityManager billSubjectModelEntityManager;

    protected DelegateSettingEntityManager delegateSettingEntityManager;

    protected DynamicConfigSchemeEntityManager dynamicConfigSchemeEntityManager;

    protected ModelEntityManager modelEntityManager;

    protected NodeTemplateEntityManager nodeTemplateEntityManager;

    protected ProcessDefinitionInfoEntityManager processDefinitionInfoEntityManager;

    protected RoleEntityManager roleEntityManager;

    protected RuleTaskRelationEntityManager ruleTaskRelationEntityManager;

    public BillSubjectModelEntityManager getBillSubjectModelEntityManager() {
        return billSubjectModelEntityManager;
    }

    public DelegateSettingEntityManager getDelegateSettingEntityManager() {
        return delegateSettingEntityManager;
    }

    public DynamicConfigSchemeEntityManager getDynamicConfigSchemeEntityManager() {
        return dynamicConfigSchemeEntityManager;
    }

    public ModelEntityManager getModelEntityManager() {
        return modelEntityManager;
    }

    public NodeTemplateEntityManager getNodeTemplateEntityManager() {
        return nodeTemplateEntityManager;
    }

    public ProcessDefinitionInfoEntityManager getProcessDefinitionInfoEntityManager() {
        return processDefinitionInfoEntityManager;
    }

    public RoleEntityManager getRoleEntityManager() {
        return roleEntityManager;
    }

    public RuleTaskRelationEntityManager getRuleTaskRelationEntityManager() {
        return ruleTaskRelationEntityManager;
    }

    protected ProcessConfigEntityManager processConfigEntityManager;

    protected ParticipantModelCfgEntityManager participantModelCfgEntityManager;

    protected ExeConversionEntityManager exeConversionEntityManager;

    protected TaskMarkEntityManager taskMarkEntityManager;

    protected SuspendedJobEntityManager suspendedJobEntityManager;

    public ProcessConfigEntityManager getProcessConfigEntityManager() {
        return processConfigEntityManager;
    }

    public ParticipantModelCfgEntityManager getParticipantModelCfgEntityManager() {
        return participantModelCfgEntityManager;
    }

    public ExeConversionEntityManager getExeConversionEntityManager() {
        return exeConversionEntityManager;
    }

    public TaskMarkEntityManager getTaskMarkEntityManager() {
        return taskMarkEntityManager;
    }

    public SuspendedJobEntityManager getSuspendedJobEntityManager() {
        return suspendedJobEntityManager;
    }

}
