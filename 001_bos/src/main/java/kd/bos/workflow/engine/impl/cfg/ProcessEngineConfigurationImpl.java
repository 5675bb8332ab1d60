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
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import kd.bos.bec.engine.servicehanler.EvtJobHandler;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.bpmn.listener.ListenerNotificationHelper;
import kd.bos.workflow.engine.impl.event.EventHandler;
import kd.bos.workflow.engine.impl.event.WaitActionsEventHandler;
import kd.bos.workflow.engine.impl.event.WaitEventHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AddressProcessJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncCompensationTaskJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncContinuationJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncExecuteBehaviorJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncExecutionConversionJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncTriggerJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AutoCoordinateJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.CirculateJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.DothingJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.ExpireModelJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.JobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.MultiInstanceAsyncContinuationJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.StartProcessEventJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.StartRPAProcessJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.TimingModelJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.WaitEventJobHandler;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.center.EntityCreateListener;
import kd.bos.workflow.engine.task.center.EntityDeleteListener;
import kd.bos.workflow.engine.task.center.ProcessCreateListener;
import kd.bos.workflow.engine.task.center.TaskAssignListener;
import kd.bos.workflow.engine.task.center.TaskCompleteListener;
import kd.bos.workflow.engine.task.center.TaskCoordinateListener;
import kd.bos.workflow.engine.task.center.TaskDelegateListener;
import kd.bos.workflow.engine.task.center.TaskDelegateResumeListener;
import kd.bos.workflow.engine.task.center.TaskDeleteListener;
import kd.bos.workflow.engine.task.center.TaskSkipListener;
import kd.bos.workflow.engine.task.center.TaskTransferListener;
import kd.bos.workflow.engine.task.center.TaskTransferWithdrawListener;
import kd.bos.workflow.engine.task.center.TaskWithdrawRestoreListener;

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
    }

    protected void initEntityManagers() {
        resourceEntityManager = register(new ResourceEntityManagerImpl(this), EntityNumberConstant.RESOURCE);
        procTemplateEntityManager = register(new ProcTemplateEntityManagerImpl(this), EntityNumberConstant.PROCTEMPLATE);
        procTemplateCategoryEntityManager = register(new ProcTemplateCategoryEntityManagerImpl(this), EntityNumberConstant.PROCTEMPLATE_CATEGORY);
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

    protected Map<String, JobHandler> jobHandlers;

    protected Map<String, EvtJobHandler> evtJobHandlers = new HashMap<>();

    protected Map<String, EventHandler> eventHandlers;

    protected Map<ActivitiEventType, List<ActivitiEventListener>> typedEventListeners;

    protected TaskHelper taskHelper = new TaskHelper();

    protected ListenerNotificationHelper listenerNotificationHelper = new ListenerNotificationHelper();

    protected void initJobHandlers() {
        jobHandlers = new HashMap<>();
        addJobHandler(new AsyncContinuationJobHandler());
        addJobHandler(new AsyncTriggerJobHandler());
        addJobHandler(new MultiInstanceAsyncContinuationJobHandler());
        addJobHandler(new AsyncExecuteBehaviorJobHandler());
        addJobHandler(new AsyncExecutionConversionJobHandler());
        addJobHandler(new AsyncCompensationTaskJobHandler());
        addJobHandler(new AddressProcessJobHandler());
        addJobHandler(new AutoCoordinateJobHandler());
        addJobHandler(new CirculateJobHandler());
        addJobHandler(new DothingJobHandler());
        addJobHandler(new ExpireModelJobHandler());
        addJobHandler(new StartProcessEventJobHandler());
        addJobHandler(new StartRPAProcessJobHandler());
        addJobHandler(new TimingModelJobHandler());
        addJobHandler(new WaitEventJobHandler());
    }

    protected void addJobHandler(JobHandler jobHandler) {
        jobHandlers.put(jobHandler.getType(), jobHandler);
    }

    public Map<String, JobHandler> getJobHandlers() {
        if (jobHandlers == null) {
            initJobHandlers();
        }
        return jobHandlers;
    }

    /**
     * Event-center job handlers by type; the event center registers its handlers here.
     */
    public Map<String, EvtJobHandler> getEvtJobHandlers() {
        return evtJobHandlers;
    }

    protected void initEventHandlers() {
        eventHandlers = new HashMap<>();
        addEventHandler(new WaitEventHandler());
        addEventHandler(new WaitActionsEventHandler());
    }

    protected void addEventHandler(EventHandler eventHandler) {
        eventHandlers.put(eventHandler.getEventHandlerType(), eventHandler);
    }

    /**
     * The handler of an event subscription type, or null when none is registered.
     */
    public EventHandler getEventHandler(String eventHandlerType) {
        if (eventHandlers == null) {
            initEventHandlers();
        }
        return eventHandlers.get(eventHandlerType);
    }

    /**
     * The task-center listeners, by the event type each reacts to (they keep the users' message
     * counts and task views up to date).
     */
    protected void initTypedEventListeners() {
        typedEventListeners = new EnumMap<>(ActivitiEventType.class);
        addEventListener(ActivitiEventType.ENTITY_CREATED, new EntityCreateListener());
        addEventListener(ActivitiEventType.ENTITY_DELETED, new EntityDeleteListener());
        addEventListener(ActivitiEventType.PROCESS_STARTED, new ProcessCreateListener());
        addEventListener(ActivitiEventType.TASK_ASSIGN, new TaskAssignListener());
        addEventListener(ActivitiEventType.TASK_COMPLETED, new TaskCompleteListener());
        addEventListener(ActivitiEventType.TASK_COORDINATE, new TaskCoordinateListener());
        addEventListener(ActivitiEventType.TASK_DELEGATE, new TaskDelegateListener());
        addEventListener(ActivitiEventType.TASK_DELEGATERESUME, new TaskDelegateResumeListener());
        TaskDeleteListener taskDeleteListener = new TaskDeleteListener();
        addEventListener(ActivitiEventType.TASK_DELETED, taskDeleteListener);
        addEventListener(ActivitiEventType.TASKWITHDRAW_DELETE, taskDeleteListener);
        addEventListener(ActivitiEventType.TASK_SKIP, new TaskSkipListener());
        addEventListener(ActivitiEventType.TASK_TRANSFER, new TaskTransferListener());
        addEventListener(ActivitiEventType.TASK_WITHDRAWTRANSFER, new TaskTransferWithdrawListener());
        addEventListener(ActivitiEventType.TASKWITHDRAW_RESTORE, new TaskWithdrawRestoreListener());
    }

    protected void addEventListener(ActivitiEventType type, ActivitiEventListener listener) {
        typedEventListeners.computeIfAbsent(type, t -> new ArrayList<>()).add(listener);
    }

    /**
     * The listeners the event dispatcher registers, by event type.
     */
    public Map<ActivitiEventType, List<ActivitiEventListener>> getTypedEventListeners() {
        if (typedEventListeners == null) {
            initTypedEventListeners();
        }
        return typedEventListeners;
    }

    public TaskHelper getTaskHelper() {
        return taskHelper;
    }

    public ListenerNotificationHelper getListenerNotificationHelper() {
        return listenerNotificationHelper;
    }

}
