/*
 * Assembles the workflow engine from one configuration object, which every component receives and
 * uses to reach the others. The constructor already builds the entity managers. buildProcessEngine
 * then runs init, which creates the command executor and event dispatcher, copies the typed
 * task-center listeners into the dispatcher and builds the managers again. After that it creates
 * the definition cache, calculators, job managers, message services and public services, and then
 * registers job handlers. Entity managers also sit in a lower-cased name index, so
 * getEntityManager finds them in any letter case, but getEntityName answers only for managers
 * recorded through register. Job handlers, event handlers and typed listeners are built lazily on
 * first access, while the services, executor and dispatcher stay null until buildProcessEngine has
 * run.
 */
package kd.bos.workflow.engine.impl.cfg;

import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.workflow.engine.impl.persistence.entity.management.ModelDataChangeLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ModelDataChangeLogEntityManagerImpl;
import kd.bos.workflow.engine.impl.asyncexecutor.DefaultJobManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManagerImpl;
import kd.bos.bec.engine.asyncexecutor.DefaultEvtJobManager;
import kd.bos.workflow.engine.msg.quantitysum.impl.MessageQuantitySummaryServcieImpl;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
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
import kd.bos.workflow.engine.impl.RepositoryServiceImpl;
import kd.bos.workflow.engine.impl.RuntimeServiceImpl;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutorImpl;
import kd.bos.workflow.engine.impl.persistence.deploy.DefaultDeploymentCache;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentCache;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentManager;
import kd.bos.workflow.engine.impl.persistence.deploy.ProcessDefinitionCacheEntry;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManagerImpl;
import kd.bos.workflow.engine.impl.util.DefaultClockImpl;
import kd.bos.workflow.engine.impl.util.DynamicProcessDefinitionHelper;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManagerImpl;
import java.util.Locale;
import kd.bos.workflow.bpmn.model.UserTask;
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
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeToolBoxEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.KeyAuditorEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ExpressionExtEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManagerImpl;
import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.bpmn.listener.ListenerNotificationHelper;
import kd.bos.workflow.engine.impl.calculator.BillSubjectCalculator;
import kd.bos.workflow.engine.impl.calculator.MacroParser;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.el.ExpressionManager;
import kd.bos.workflow.engine.impl.history.HistoryManager;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHelper;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.msg.MessageService;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.runtime.ExecuteJobManager;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import kd.bos.bec.engine.servicehanler.EvtJobHandler;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.event.EventHandler;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.TestingPlanJobFinishListener;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.WfJobHandler;
import kd.bos.workflow.engine.impl.event.SignalEventHandler;
import kd.bos.workflow.engine.impl.event.WaitActionsEventHandler;
import kd.bos.workflow.engine.impl.event.WaitEventHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AddressProcessJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncCompensationTaskJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncContinuationJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncMessageJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncToDoJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncExecuteBehaviorJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncExecutionConversionJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncTriggerJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AutoCoordinateJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.CheckToDoJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.CirculateJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.DothingJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.ExpireModelJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.JobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.MultiInstanceAsyncContinuationJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.StartCallActivityJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.StartProcessEventJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.StartRPAProcessJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.TimingModelJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.WaitEventJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.TaskRuleAnalysisJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.TaskTransferJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.WithdrawTaskTransferJobHandler;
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
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculatorImpl;
import kd.bos.workflow.engine.impl.history.DefaultHistoryManager;
import kd.bos.workflow.engine.impl.history.HistoryLevel;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionRuleInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionRuleInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer.WorksTransferLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer.WorksTransferLogEntityManagerImpl;
import kd.bos.workflow.engine.impl.calculator.BillSubjectCalculatorImpl;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPathEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.TrdProcRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.TrdProcRelationEntityManagerImpl;
import kd.bos.workflow.engine.impl.jobexecutor.DefaultFailedJobCommandFactory;
import kd.bos.workflow.engine.impl.jobexecutor.FailedJobCommandFactory;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.bec.engine.servicehanler.ExeCustomEvtOperationJobHandler;
import kd.bos.bec.engine.servicehanler.EventDispatchJobHandler;
import kd.bos.bec.engine.servicehanler.EventExecuteRPAJobHandler;
import kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler;
import kd.bos.bec.engine.servicehanler.EventMicroServiceJobHandler;
import kd.bos.bec.engine.servicehanler.EventSendMsgJobHandler;
import kd.bos.bec.engine.servicehanler.ExecuteExtEventJobHandler;
import kd.bos.bec.engine.servicehanler.ExecuteOperationJobHandler;
import kd.bos.bec.engine.servicehanler.TriggerHttpApiJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.calculator.CalculatorConstants;
import kd.bos.workflow.engine.impl.calculator.DefaultMacroParserImpl;
import kd.bos.workflow.engine.impl.calculator.LastAssigneeAndCommentMacroParserImpl;
import kd.bos.workflow.engine.impl.calculator.LastAssigneeMacroParserImpl;
import kd.bos.workflow.engine.impl.calculator.NodeBillMacroParserImpl;
import kd.bos.workflow.engine.impl.calculator.NodeCommentMacroParserImpl;
import kd.bos.workflow.engine.impl.calculator.NodeDecisionMacroParserImpl;
import kd.bos.workflow.engine.impl.calculator.NodeEventParamsMacroParserImpl;
import kd.bos.workflow.engine.impl.calculator.ProcessMacroParserImpl;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.system.AdministratorEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.system.AdministratorEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.system.BaseChangeLogsEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.system.BaseChangeLogsEntityManagerImpl;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.ActivityBehaviorFactory;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.DefaultActivityBehaviorFactory;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.DefaultListenerFactory;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.ListenerFactory;
import kd.bos.workflow.engine.impl.delegate.invocation.DefaultDelegateInterceptor;
import kd.bos.workflow.engine.impl.delegate.invocation.DelegateInterceptor;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricFeedbackEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricFeedbackEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationTypeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationTypeEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntityManagerImpl;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager;
import kd.bos.workflow.engine.impl.bpm.calculator.BillCalculatorExecutor;

/**
 * Builds the engine: command executor, event dispatcher, entity managers and services, in that
 * order, since the services take the executor and the commands use the managers.
 */
public class ProcessEngineConfigurationImpl extends ProcessEngineConfiguration {
    /**
     * Null until init, which creates it first of all from a fresh CommandConfig and this
     * configuration; a repeated build replaces it with a new executor.
     */
    protected CommandExecutor commandExecutor;
    /**
     * Created in init and filled there once with the listeners of getTypedEventListeners;
     * listeners added to that map after the build never reach this dispatcher, because nothing
     * copies them again.
     */
    protected ActivitiEventDispatcher eventDispatcher;
    /**
     * Created with the configuration itself, so it exists before buildProcessEngine and init never
     * replaces it; every caller of getClock shares this one instance.
     */
    protected DefaultClockImpl clock = new DefaultClockImpl();
    /**
     * String-keyed maps of UserTask, shared by all callers through the getter, which returns this
     * live map rather than a copy. As a ConcurrentHashMap it lets threads put and read entries
     * without locking the configuration, but it throws NullPointerException for a null key or
     * value, and nothing shown here removes entries.
     */
    protected Map<String, Map<String, UserTask>> dynModelConfigCache = new ConcurrentHashMap<>();

    /**
     * These three services, like repositoryService and runtimeService further down, are assigned
     * only in init, so their getters return null on a configuration that was constructed but never
     * built.
     */
    protected TaskService taskService;
    protected HistoryService historyService;
    protected ManagementService managementService;
    /**
     * Defaults to true and has no setter here, so only subclasses or code in the same package can
     * change it.
     */
    protected boolean enableExecutionRelationshipCounts = true;
    /**
     * Created in init from this configuration, after the failed-job command factory;
     * getAsyncExecutor returns null before buildProcessEngine.
     */
    protected AsyncExecutor asyncExecutor;
    /** How long a job stays locked by the executor that took it. */
    protected int asyncJobLockTimeInMinutes = 5;
    /**
     * Read only once, in init, as the argument of DefaultDeploymentCache; a value set after
     * buildProcessEngine leaves the existing cache as it was and takes effect only at the next
     * build.
     */
    protected int processDefinitionCacheLimit = 1000;
    /**
     * Built in init and handed to the DeploymentManager, so getProcessDefinitionCache and the
     * deployment manager work on the same cache instance.
     */
    protected DeploymentCache<ProcessDefinitionCacheEntry> processDefinitionCache;
    protected DeploymentManager deploymentManager;

    /**
     * These three managers are created through register with name constants, so besides their
     * getters they can be found by getEntityManager and named by getEntityName.
     */
    protected ResourceEntityManager resourceEntityManager;
    protected ProcTemplateEntityManager procTemplateEntityManager;
    protected ProcTemplateCategoryEntityManager procTemplateCategoryEntityManager;
    /** Entity name of each manager that does not name its entity itself. */
    protected final Map<EntityManager<?>, String> entityNames = new HashMap<EntityManager<?>, String>();

    /**
     * Each call runs init again. That replaces the executor, dispatcher, managers and services
     * held here and calls JobClient.register with a new WfJobHandler. It then returns a new
     * ProcessEngineImpl that reads everything through this same configuration.
     */
    @Override
    public ProcessEngine buildProcessEngine() {
        init();
        return new ProcessEngineImpl(this);
    }

    /**
     * The listeners go into the dispatcher before any manager or service is created, so events
     * raised while those are set up already reach them. The cache comes before the
     * DeploymentManager that receives it. historyLevel and processDefinitionCacheLimit are read
     * here, so both must be set before buildProcessEngine to count.
     */
    protected void init() {
        commandExecutor = new CommandExecutorImpl(new CommandConfig(), this);
        eventDispatcher = new ActivitiEventDispatcherImpl(true);
        // getTypedEventListeners builds the default listeners on first use. The loop registers
        // each listener once per event type it was added under, so the shared TaskDeleteListener
        // is registered twice, and the EnumMap hands the types over in the enum's declaration
        // order.
        for (Map.Entry<ActivitiEventType, List<ActivitiEventListener>> entry : getTypedEventListeners().entrySet()) {
            for (ActivitiEventListener listener : entry.getValue()) {
                eventDispatcher.addEventListener(listener, entry.getKey());
            }
        }
        // Builds a fresh set of managers over the ones the constructor made, so a manager fetched
        // from a getter before buildProcessEngine is a different instance from the one held
        // afterwards.
        initEntityManagers();
        processDefinitionCache = new DefaultDeploymentCache<ProcessDefinitionCacheEntry>(processDefinitionCacheLimit);
        deploymentManager = new DeploymentManager(this, processDefinitionCache);
        // The history manager keeps the level read at this moment, AUDIT by default, so later
        // changes to historyLevel do not reach it.
        historyManager = new DefaultHistoryManager(historyLevel);
        // The calculators are built after the managers and receive this configuration, through
        // whose getters they can reach the managers already created above.
        participantCalculator = new ParticipantCalculatorImpl(this);
        billSubjectCalculator = new BillSubjectCalculatorImpl(this);
        // The workflow, event-center and execute job managers are created together with this
        // configuration; until this point their getters return null.
        jobManager = new DefaultJobManager(this);
        evtJobManager = new DefaultEvtJobManager(this);
        executeJobManager = new ExecuteJobManager(this);
        // The message service is initialised right after it is constructed and before the
        // quantity-summary service and the public services are created, so whatever its init
        // prepares already exists when they are built.
        messageService = new MessageServiceImpl(this);
        messageService.init();
        messageQuantitySummaryService = new MessageQuantitySummaryServcieImpl(this);
        // The public services come last among the services, after the managers, calculators and
        // message service they may reach through this configuration.
        taskService = new TaskServiceImpl(this);
        historyService = new HistoryServiceImpl(this);
        managementService = new ManagementServiceImpl(this);
        repositoryService = new RepositoryServiceImpl(this);
        runtimeService = new RuntimeServiceImpl(this);
        // The factory takes no configuration; it is set just before the async executor, the last
        // component created before the job handlers are registered.
        failedJobCommandFactory = new DefaultFailedJobCommandFactory();
        asyncExecutor = new AsyncExecutor(this);
        // the schedule hands the engine's jobs (JobUtil sends them as workflow jobs) to its job handler
        JobClient.register(JobType.WORKFLOW, new WfJobHandler(this));
        // Event-center handlers are keyed by each class's TYPE constant. put replaces an existing
        // entry, so repeated builds leave one handler per type, and before any build the map holds
        // only what callers put into it.
        evtJobHandlers.put(ExeCustomEvtOperationJobHandler.TYPE, new ExeCustomEvtOperationJobHandler());
        evtJobHandlers.put(EventDispatchJobHandler.TYPE, new EventDispatchJobHandler());
        evtJobHandlers.put(TriggerHttpApiJobHandler.TYPE, new TriggerHttpApiJobHandler());
        evtJobHandlers.put(ExecuteExtEventJobHandler.TYPE, new ExecuteExtEventJobHandler());
        evtJobHandlers.put(EventSendMsgJobHandler.TYPE, new EventSendMsgJobHandler());
        evtJobHandlers.put(ExecuteOperationJobHandler.TYPE, new ExecuteOperationJobHandler());
        evtJobHandlers.put(EventMicroServiceJobHandler.TYPE, new EventMicroServiceJobHandler());
        evtJobHandlers.put(EventExecuteRPAJobHandler.TYPE, new EventExecuteRPAJobHandler());
        evtJobHandlers.put(ExecutePluginJobHandler.TYPE, new ExecutePluginJobHandler());
    }

    /**
     * Null until init has created the cache.
     */
    public DeploymentCache<ProcessDefinitionCacheEntry> getProcessDefinitionCache() {
        return processDefinitionCache;
    }

    /**
     * Null until init has created the deployment manager.
     */
    public DeploymentManager getDeploymentManager() {
        return deploymentManager;
    }

    /**
     * Managers created through register get an entry in entityNames and in the name index. Those
     * created directly are indexed at the end through their own getEntityName only, so
     * getEntityName throws for them. The five registered last have no field or getter and can be
     * reached only by name.
     */
    protected void initEntityManagers() {
        auditPointInstanceEntityManager = new AuditPointInstanceEntityManagerImpl(this);
        // register returns the manager it was given, so one statement both assigns the field and
        // records the manager under its name constant.
        billRelationModelManager = register(new BillRelationModelEntityManagerImpl(this), EntityNumberConstant.BPM_BILLRELATIONMODEL);
        billRelationTypeManager = register(new BillRelationTypeEntityManagerImpl(this), EntityNumberConstant.BPM_BILLRELATIONTYPE);
        billSubjectModelEntityManager = new BillSubjectModelEntityManagerImpl(this);
        circulateRelationEntityManager = new CirculateRelationEntityManagerImpl(this);
        commentEntityManager = new CommentEntityManagerImpl(this);
        conditionalRuleEntityManager = new ConditionalRuleEntityManagerImpl(this);
        deadLetterJobEntityManager = new DeadLetterJobEntityManagerImpl(this);
        delegateSettingEntityManager = register(new DelegateSettingEntityManagerImpl(this), EntityNumberConstant.DELEGATESETTING);
        durationDetailEntityManager = register(new DurationDetailEntityManagerImpl(this), EntityNumberConstant.DURATIONDETAIL);
        dynamicConfigSchemeEntityManager = register(new DynamicConfigSchemeEntityManagerImpl(this), EntityNumberConstant.DYNAMIC_CONFIG_SCHEME);
        dynamicResourceEntityManager = new DynamicResourceEntityManagerImpl(this);
        eventLogEntryEntityManager = register(new EventLogEntryEntityManagerImpl(this), EntityNumberConstant.EVENTLOGENTRY);
        eventSubscriptionEntityManager = new EventSubscriptionEntityManagerImpl(this);
        evtJobEntityManager = new EvtJobEntityManagerImpl(this);
        executionEntityManager = new ExecutionEntityManagerImpl(this);
        feedbackEntityManager = register(new FeedbackEntityManagerImpl(this), EntityNumberConstant.FEEDBACK);
        hiUserActInstEntityManager = register(new HiUserActInstEntityManagerImpl(this), EntityNumberConstant.WF_HIUSERACTINST);
        historicAttachmentEntityManager = new HistoricAttachmentEntityManagerImpl(this);
        historicConditionRuleInstanceEntityManager = new HistoricConditionRuleInstanceEntityManagerImpl(this);
        historicDynamicResourceEntityManager = new HistoricDynamicResourceEntityManagerImpl(this);
        historicFeedbackEntityManager = register(new HistoricFeedbackEntityManagerImpl(this), EntityNumberConstant.HIFEEDBACK);
        historicIdentityLinkEntityManager = new HistoricIdentityLinkEntityManagerImpl(this);
        historicProcessInstanceEntityManager = new HistoricProcessInstanceEntityManagerImpl(this);
        historicTaskInstanceEntityManager = new HistoricTaskInstanceEntityManagerImpl(this);
        historicVariableInstanceEntityManager = new HistoricVariableInstanceEntityManagerImpl(this);
        identityLinkEntityManager = new IdentityLinkEntityManagerImpl(this);
        jobEntityManager = register(new JobEntityManagerImpl(this), EntityNumberConstant.JOB);
        modelEntityManager = new ModelEntityManagerImpl(this);
        // Registered under a literal name instead of a constant; getEntityManager finds it under
        // that name in any letter case.
        modifyLogEntityManager = register(new ModelModifyLogEntityManagerImpl(this), "wf_modelmodifylog");
        nodeTemplateEntityManager = new NodeTemplateEntityManagerImpl(this);
        operationLogEntityManager = new OperationLogEntityManagerImpl(this);
        participantModelCfgEntityManager = new ParticipantModelCfgEntityManagerImpl(this);
        procTemplateCategoryEntityManager = register(new ProcTemplateCategoryEntityManagerImpl(this), EntityNumberConstant.PROCTEMPLATE_CATEGORY);
        procTemplateEntityManager = register(new ProcTemplateEntityManagerImpl(this), EntityNumberConstant.PROCTEMPLATE);
        processDefinitionEntityManager = register(new ProcessDefinitionEntityManagerImpl(this), EntityNumberConstant.PROCESSDEFINITION);
        processDefinitionInfoEntityManager = register(new ProcessDefinitionInfoEntityManagerImpl(this), EntityNumberConstant.PROCESSDEFINITIONINFO);
        processInfoEntityManager = register(new ProcessInfoEntityManagerImpl(this), EntityNumberConstant.PROCESSINFO);
        resourceEntityManager = register(new ResourceEntityManagerImpl(this), EntityNumberConstant.RESOURCE);
        roleEntityManager = new RoleEntityManagerImpl(this);
        ruleTaskRelationEntityManager = new RuleTaskRelationEntityManagerImpl(this);
        taskCenterRuleEntityManager = new TaskCenterRuleEntityManagerImpl(this);
        taskCenterNavigationEntityManager = new TaskCenterNavigationEntityManagerImpl(this);
        taskHandleLogEntityManager = new TaskHandleLogEntityManagerImpl(this);
        taskToDoGroupEntityManager = new TaskToDoGroupEntityManagerImpl(this);
        timerJobEntityManager = new TimerJobEntityManagerImpl(this);
        // Registered under the name constant declared on its own implementation class.
        trdProcRelationEntityManager = register(new TrdProcRelationEntityManagerImpl(this), TrdProcRelationEntityManagerImpl.ENTITY_NAME);
        variableInstanceEntityManager = new VariableInstanceEntityManagerImpl(this);
        worksTransferLogEntityManager = register(new WorksTransferLogEntityManagerImpl(this), EntityNumberConstant.WORKSTRANSFERLOG);
        processConfigEntityManager = new ProcessConfigEntityManagerImpl(this);
        exeConversionEntityManager = new ExeConversionEntityManagerImpl(this);
        taskMarkEntityManager = new TaskMarkEntityManagerImpl(this);
        suspendedJobEntityManager = new SuspendedJobEntityManagerImpl(this);
        administratorEntityManager = register(new AdministratorEntityManagerImpl(this), EntityNumberConstant.ADMINISTRATOR);
        baseChangeLogsEntityManager = register(new BaseChangeLogsEntityManagerImpl(this), EntityNumberConstant.BASECHANGELOGS);
        // Created directly and added to the name index at the end under its own entity name, so
        // getEntityManager finds it while getEntityName throws for it.
        taskEntityManager = new TaskEntityManagerImpl(this);
        // Replaced on every initEntityManagers run like the other managers, but built without this
        // configuration and left out of both maps, so neither getEntityManager nor getEntityName
        // knows it and only its getter reaches it.
        modelDataChangeLogEntityManager = new ModelDataChangeLogEntityManagerImpl();
        historicActivityInstanceEntityManager = new HistoricActivityInstanceEntityManagerImpl(this);
        baseDataRefRecordEntityManager = register(new BaseDataRefRecordEntityManagerImpl(this), EntityNumberConstant.BASE_DATA_REF_RECORD);
        // From here on the managers are kept only in the two maps: getEntityManager finds each by
        // its constant and getEntityName answers for it, but no field holds them.
        register(new KeyAuditorEntityManagerImpl(this), EntityNumberConstant.KEYAUDITOR);
        register(new NodeToolBoxEntityManagerImpl(this), EntityNumberConstant.NODETOOLBOX);
        register(new TestingPlanEntityManagerImpl(this), EntityNumberConstant.TESTINGPLAN);
        register(new TestingPathEntityManagerImpl(this), EntityNumberConstant.TESTINGPATH);
        register(new ExpressionExtEntityManagerImpl(this), EntityNumberConstant.EXPRESSIONEXT);
        // the managers that name their entity themselves are found by that name too
        indexEntityManagers(auditPointInstanceEntityManager, billSubjectModelEntityManager,
                circulateRelationEntityManager, commentEntityManager, conditionalRuleEntityManager,
                deadLetterJobEntityManager, dynamicResourceEntityManager, eventSubscriptionEntityManager,
                evtJobEntityManager, executionEntityManager, historicAttachmentEntityManager,
                historicConditionRuleInstanceEntityManager, historicDynamicResourceEntityManager,
                historicIdentityLinkEntityManager, historicProcessInstanceEntityManager,
                historicTaskInstanceEntityManager, historicVariableInstanceEntityManager, identityLinkEntityManager,
                modelEntityManager, nodeTemplateEntityManager, operationLogEntityManager,
                participantModelCfgEntityManager, roleEntityManager, ruleTaskRelationEntityManager,
                taskCenterRuleEntityManager, taskCenterNavigationEntityManager, taskHandleLogEntityManager,
                taskToDoGroupEntityManager, timerJobEntityManager, variableInstanceEntityManager,
                processConfigEntityManager, exeConversionEntityManager, taskMarkEntityManager,
                suspendedJobEntityManager, taskEntityManager, historicActivityInstanceEntityManager);
    }

    /**
     * Returns its argument unchanged so callers can assign and record a manager in one expression.
     * Example: a name given as "WF_Demo" is kept as given in entityNames, so getEntityName returns
     * "WF_Demo". The index key becomes "wf_demo", so getEntityManager accepts "wf_demo" or
     * "WF_DEMO". A second manager under the same name replaces the first in the index, yet both
     * keep their entityNames entries.
     */
    private <M extends EntityManager<?>> M register(M entityManager, String entityName) {
        // entityNames is keyed by the manager object, so getEntityName finds the name only for
        // this instance, as matched by its equals and hashCode.
        entityNames.put(entityManager, entityName);
        entityManagersByName.put(entityName.toLowerCase(Locale.ROOT), entityManager);
        return entityManager;
    }

    /**
     * The entity name the manager was registered with.
     */
    public String getEntityName(EntityManager<?> entityManager) {
        // Only managers passed through register have an entry here. A manager that was only
        // indexed, such as the execution or task manager, or one never recorded, makes this throw
        // IllegalStateException instead of returning null.
        String entityName = entityNames.get(entityManager);
        if (entityName == null) {
            throw new IllegalStateException("no entity name registered for " + entityManager.getClass().getName());
        }
        return entityName;
    }

    /**
     * Null until init has built the executor.
     */
    public CommandExecutor getCommandExecutor() {
        return commandExecutor;
    }

    /**
     * Null until init; listeners added to getTypedEventListeners afterwards are not in it.
     */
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

    /**
     * These three managers are created directly and only indexed, so getEntityManager finds them
     * but getEntityName throws; like every manager field here they are set by the constructor and
     * again by init.
     */
    protected ConditionalRuleEntityManager conditionalRuleEntityManager;

    protected TaskHandleLogEntityManager taskHandleLogEntityManager;

    protected OperationLogEntityManager operationLogEntityManager;

    /**
     * Field initializers run before this body, so entityNames and entityManagersByName already
     * exist when initEntityManagers calls register. A subclass overriding initEntityManagers would
     * run its override before its own field initializers. The managers are therefore usable right
     * after construction, while the executor, dispatcher and services stay null until
     * buildProcessEngine.
     */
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


    public boolean isEnableExecutionRelationshipCounts() {
        return enableExecutionRelationshipCounts;
    }

    @Override
    public AsyncExecutor getAsyncExecutor() {
        return asyncExecutor;
    }

    /**
     * Returns the stored value, 5 unless changed, in minutes, with no conversion here.
     */
    public int getAsyncJobLockTimeInMinutes() {
        return asyncJobLockTimeInMinutes;
    }

    /**
     * Maps lower-cased entity names to managers and is filled by register and indexEntityManagers.
     * Every key these methods put is lower case, so any reader must lower-case the name too, as
     * getEntityManager does with Locale.ROOT.
     */
    protected final Map<String, EntityManager<?>> entityManagersByName = new HashMap<String, EntityManager<?>>();

    /**
     * Makes the managers findable by the entity name they read and write (getEntityManager).
     */
    protected void indexEntityManagers(EntityManager<?>... entityManagers) {
        // A null manager, or one whose getEntityName returns null, throws NullPointerException
        // here; a later manager with the same lower-cased name replaces the earlier entry,
        // including one put by register.
        for (EntityManager<?> entityManager : entityManagers) {
            entityManagersByName.put(entityManager.getEntityName().toLowerCase(Locale.ROOT), entityManager);
        }
    }

    /**
     * The manager of the entity name.
     */
    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityManager<E> getEntityManager(String entityName) {
        // A null name is treated as a missing manager, so it ends in the same
        // IllegalStateException as an unknown name rather than a NullPointerException from
        // toLowerCase. Example: a manager indexed under "wf_demo" is also returned for "WF_Demo".
        EntityManager<?> entityManager = entityName == null ? null : entityManagersByName.get(entityName.toLowerCase(Locale.ROOT));
        if (entityManager == null) {
            throw new IllegalStateException("no entity manager for entity " + entityName);
        }
        // The cast is unchecked: E is never compared with the manager's real entity type, so
        // asking with the wrong type fails only later, where an entity is used as E.
        return (EntityManager<E>) entityManager;
    }

    /**
     * The execution, task, variable, identity-link, timer, dead-letter and dynamic-resource
     * managers, with their historic counterparts, are created directly and only indexed, so
     * getEntityManager finds them but getEntityName throws. The job and process-info managers are
     * registered and answer both.
     */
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

    /**
     * Of these, the delegate-setting, dynamic-config-scheme and process-definition-info managers
     * are registered with constants and answer getEntityName. The bill-subject, model,
     * node-template, role and rule-task-relation managers are only indexed.
     */
    protected BillSubjectModelEntityManager billSubjectModelEntityManager;

    protected DelegateSettingEntityManager delegateSettingEntityManager;

    protected DynamicConfigSchemeEntityManager dynamicConfigSchemeEntityManager;

    protected ModelEntityManager modelEntityManager;

    protected NodeTemplateEntityManager nodeTemplateEntityManager;

    protected ProcessDefinitionInfoEntityManager processDefinitionInfoEntityManager;

    protected RoleEntityManager roleEntityManager;

    /**
     * Registered with its name constant, so it can be reached by name as well as through this
     * getter.
     */
    protected BaseDataRefRecordEntityManager baseDataRefRecordEntityManager;

    public BaseDataRefRecordEntityManager getBaseDataRefRecordEntityManager() {
        return baseDataRefRecordEntityManager;
    }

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

    /**
     * These helpers are created with the configuration and never replaced by init, so the same
     * instances serve callers before and after every build.
     */
    protected ExpressionManager expressionManager = new ExpressionManager();

    protected TaskHelper taskHelper = new TaskHelper();

    protected DynamicProcessDefinitionHelper dynamicProcessDefinitionHelper = new DynamicProcessDefinitionHelper();

    protected ListenerNotificationHelper listenerNotificationHelper = new ListenerNotificationHelper();

    /** Set where their implementations are registered (see the pending runtime registrations). */
    protected JobManager jobManager;

    /**
     * Both this and the ExecuteJobManager are created in init with this configuration, so their
     * getters return null before buildProcessEngine.
     */
    protected EvtJobManager evtJobManager;

    protected ExecuteJobManager executeJobManager;

    /**
     * Created and initialised in init; getMessageServiceConfigs dereferences it, so
     * buildProcessEngine must have run first.
     */
    protected MessageService messageService;
    protected MessageQuantitySummaryServcie messageQuantitySummaryService;

    /**
     * Built in init from the historyLevel read at that moment.
     */
    protected HistoryManager historyManager;

    /**
     * Both calculators are built in init with this configuration and are null before it, whereas
     * getBillConversionCalculator below builds its executor on demand.
     */
    protected ParticipantCalculator participantCalculator;

    protected BillSubjectCalculator billSubjectCalculator;

    /** Macro parsers by the macro they resolve. */
    protected final Map<String, MacroParser> macroParsers = new HashMap<String, MacroParser>();

    public ExpressionManager getExpressionManager() {
        return expressionManager;
    }

    public TaskHelper getTaskHelper() {
        return taskHelper;
    }

    public DynamicProcessDefinitionHelper getDynamicProcessDefinitionHelper() {
        return dynamicProcessDefinitionHelper;
    }

    public ListenerNotificationHelper getListenerNotificationHelper() {
        return listenerNotificationHelper;
    }

    public JobManager getJobManager() {
        return jobManager;
    }

    public EvtJobManager getEvtJobManager() {
        return evtJobManager;
    }

    public ExecuteJobManager getExecuteJobManager() {
        return executeJobManager;
    }

    @Override
    public MessageService getMessageService() {
        return messageService;
    }

    @Override
    public MessageQuantitySummaryServcie getMessageQuantitySummaryService() {
        return messageQuantitySummaryService;
    }

    public HistoryManager getHistoryManager() {
        return historyManager;
    }

    public ParticipantCalculator getParticipantCalculator() {
        return participantCalculator;
    }

    public BillSubjectCalculator getBillSubjectCalculator() {
        return billSubjectCalculator;
    }

    /**
     * The parser of a macro: one registered under its name, else by its form: the initiator (the
     * start user's id, as a user macro gives its users), the last handler (with the comment), a
     * node's decision, approver or way passed, a node's comment, bill or event parameters, else a process value.
     */
    public MacroParser getMacroParser(String macro) {
        // A parser registered under the exact macro wins over every rule below. Each later branch
        // creates a new parser on every call and never stores it in macroParsers, so callers get
        // distinct instances for the same macro.
        MacroParser parser = macroParsers.get(macro);
        // A null macro returns the lookup result, which is null unless a parser was put under a
        // null key; returning here also keeps the endsWith calls below from running on null.
        if (parser != null || macro == null) {
            return parser;
        } else if (CalculatorConstants.MACRO_INITIATOR.equals(macro)) {
            return new DefaultMacroParserImpl(macro) {
                @Override
                public Object parseMacro(ExecutionEntity execution) {
                    // A missing start user gives an empty string; otherwise the id is returned as
                    // decimal text, so a start user id of 1001 yields "1001".
                    Long startUserId = execution.getProcessInstance().getStartUserId();
                    return startUserId == null ? "" : String.valueOf(startUserId);
                }
            };
        } else if ("lastAssignee".equals(macro)) {
            return new LastAssigneeMacroParserImpl(macro);
        } else if ("lastAssigneeAndComment".equals(macro)) {
            return new LastAssigneeAndCommentMacroParserImpl(macro);
        } else if (macro.endsWith(CalculatorConstants.MACRO_AUDITNUMBER) || macro.endsWith(CalculatorConstants.MACRO_ASSIGNEE)
                || macro.endsWith(CalculatorConstants.EXECUTION_TYPE)) {
            return new NodeDecisionMacroParserImpl(macro);
        } else if (macro.endsWith("Comment")) {
            return new NodeCommentMacroParserImpl(macro);
        } else if (macro.endsWith("Bill")) {
            return new NodeBillMacroParserImpl(macro);
        } else if (macro.endsWith("EventParams")) {
            return new NodeEventParamsMacroParserImpl(macro);
        }
        // Any non-null macro that matches no name or suffix falls through to the process-value
        // parser, so this method never returns null for a non-null macro.
        return new ProcessMacroParserImpl(macro);
    }

    /**
     * Null until the first getJobHandlers call builds it; addJobHandler needs it to exist.
     */
    protected Map<String, JobHandler> jobHandlers;

    /**
     * Created with the configuration but filled only in init, apart from what callers put in
     * through the getter.
     */
    protected Map<String, EvtJobHandler> evtJobHandlers = new HashMap<>();

    /**
     * Null until the first getEventHandler call builds it.
     */
    protected Map<String, EventHandler> eventHandlers;

    /**
     * Null until getTypedEventListeners first builds it; as an EnumMap it rejects a null type and
     * iterates in the enum's declaration order.
     */
    protected Map<ActivitiEventType, List<ActivitiEventListener>> typedEventListeners;

    /**
     * Starts from a new map, so calling it again discards any handler added earlier; handlers are
     * keyed by their own getType, and of two with the same type the later one wins.
     */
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
        addJobHandler(new StartCallActivityJobHandler());
        addJobHandler(new StartRPAProcessJobHandler());
        addJobHandler(new TimingModelJobHandler());
        addJobHandler(new WaitEventJobHandler());
        addJobHandler(new AsyncToDoJobHandler());
        addJobHandler(new AsyncMessageJobHandler());
        addJobHandler(new CheckToDoJobHandler());
        addJobHandler(new TaskRuleAnalysisJobHandler());
        addJobHandler(new TaskTransferJobHandler());
        addJobHandler(new WithdrawTaskTransferJobHandler());
    }

    /**
     * Puts into jobHandlers without creating it, so it throws NullPointerException unless
     * initJobHandlers has already created the map, as in an override that adds handlers after
     * calling it.
     */
    protected void addJobHandler(JobHandler jobHandler) {
        jobHandlers.put(jobHandler.getType(), jobHandler);
    }

    /**
     * Synchronized on this configuration, so concurrent first callers build the map once; the live
     * map is returned, so entries a caller changes are seen by every later lookup.
     */
    public synchronized Map<String, JobHandler> getJobHandlers() {
        if (jobHandlers == null) {
            initJobHandlers();
        }
        return jobHandlers;
    }

    /**
     * Event-center job handlers by type; the event center registers its handlers here.
     */
    public Map<String, EvtJobHandler> getEvtJobHandlers() {
        // Returns the live map rather than a copy, so puts by the event center are seen by every
        // later lookup; a put under an existing type replaces that handler.
        return evtJobHandlers;
    }

    /**
     * Like initJobHandlers, starts from a new map, so it keeps only these three handlers, each
     * keyed by its own type.
     */
    protected void initEventHandlers() {
        eventHandlers = new HashMap<>();
        addEventHandler(new WaitEventHandler());
        addEventHandler(new WaitActionsEventHandler());
        addEventHandler(new SignalEventHandler());
    }

    /**
     * Requires eventHandlers to exist; a handler whose type equals an existing key replaces that
     * entry.
     */
    protected void addEventHandler(EventHandler eventHandler) {
        eventHandlers.put(eventHandler.getEventHandlerType(), eventHandler);
    }

    /**
     * The handler of an event subscription type, or null when none is registered.
     */
    public synchronized EventHandler getEventHandler(String eventHandlerType) {
        // Synchronized on this configuration so the map is built once even when first callers
        // race; an unknown or null type gives null, so callers must check the result.
        if (eventHandlers == null) {
            initEventHandlers();
        }
        return eventHandlers.get(eventHandlerType);
    }

    /**
     * The task-center listeners, by the event type each reacts to (they keep the users' message
     * counts and task views up to date), and the testing plans' follower of their instances' jobs.
     */
    protected void initTypedEventListeners() {
        // A new map, so a second call would drop listeners added before it.
        typedEventListeners = new EnumMap<>(ActivitiEventType.class);
        addEventListener(ActivitiEventType.ENTITY_CREATED, new EntityCreateListener());
        addEventListener(ActivitiEventType.ENTITY_DELETED, new EntityDeleteListener());
        addEventListener(ActivitiEventType.PROCESS_STARTED, new ProcessCreateListener());
        addEventListener(ActivitiEventType.TASK_ASSIGN, new TaskAssignListener());
        addEventListener(ActivitiEventType.TASK_COMPLETED, new TaskCompleteListener());
        addEventListener(ActivitiEventType.TASK_COORDINATE, new TaskCoordinateListener());
        addEventListener(ActivitiEventType.TASK_DELEGATE, new TaskDelegateListener());
        addEventListener(ActivitiEventType.TASK_DELEGATERESUME, new TaskDelegateResumeListener());
        // One instance serves both delete event types, so any state it holds is shared across
        // them.
        TaskDeleteListener taskDeleteListener = new TaskDeleteListener();
        addEventListener(ActivitiEventType.TASK_DELETED, taskDeleteListener);
        addEventListener(ActivitiEventType.TASKWITHDRAW_DELETE, taskDeleteListener);
        addEventListener(ActivitiEventType.TASK_SKIP, new TaskSkipListener());
        addEventListener(ActivitiEventType.TASK_TRANSFER, new TaskTransferListener());
        addEventListener(ActivitiEventType.TASK_WITHDRAWTRANSFER, new TaskTransferWithdrawListener());
        addEventListener(ActivitiEventType.TASKWITHDRAW_RESTORE, new TaskWithdrawRestoreListener());
        // The testing-plan listener is the only one here that is given this configuration.
        addEventListener(ActivitiEventType.JOB_FINISH_DOTESTINGPLAN, new TestingPlanJobFinishListener(this));
    }

    /**
     * computeIfAbsent creates the list when a type gets its first listener, and the listeners of
     * one type keep the order in which they were added.
     */
    protected void addEventListener(ActivitiEventType type, ActivitiEventListener listener) {
        typedEventListeners.computeIfAbsent(type, t -> new ArrayList<>()).add(listener);
    }

    /**
     * The listeners the event dispatcher registers, by event type.
     */
    public Map<ActivitiEventType, List<ActivitiEventListener>> getTypedEventListeners() {
        // Builds the listeners on first use. init reads them once, so a subclass must have added
        // its listeners by then. The map is returned live, so additions after the build stay in
        // the map without reaching the dispatcher.
        if (typedEventListeners == null) {
            initTypedEventListeners();
        }
        return typedEventListeners;
    }

    /** Process, activity and task history, without variable details. */
    protected HistoryLevel historyLevel = HistoryLevel.AUDIT;

    /**
     * These history, comment, subscription, task-center and audit-point managers are created
     * directly and only indexed. The exceptions are the hi-user-act-inst and process-definition
     * managers, which are registered and so also answer getEntityName.
     */
    protected HistoricActivityInstanceEntityManager historicActivityInstanceEntityManager;

    protected HistoricTaskInstanceEntityManager historicTaskInstanceEntityManager;

    protected HistoricProcessInstanceEntityManager historicProcessInstanceEntityManager;

    protected HistoricAttachmentEntityManager historicAttachmentEntityManager;

    protected CommentEntityManager commentEntityManager;

    protected EventSubscriptionEntityManager eventSubscriptionEntityManager;

    protected HiUserActInstEntityManager hiUserActInstEntityManager;

    protected ProcessDefinitionEntityManager processDefinitionEntityManager;

    protected TaskCenterRuleEntityManager taskCenterRuleEntityManager;

    protected TaskCenterNavigationEntityManager taskCenterNavigationEntityManager;

    protected AuditPointInstanceEntityManager auditPointInstanceEntityManager;

    public HistoricActivityInstanceEntityManager getHistoricActivityInstanceEntityManager() {
        return historicActivityInstanceEntityManager;
    }

    public HistoricTaskInstanceEntityManager getHistoricTaskInstanceEntityManager() {
        return historicTaskInstanceEntityManager;
    }

    public HistoricProcessInstanceEntityManager getHistoricProcessInstanceEntityManager() {
        return historicProcessInstanceEntityManager;
    }

    public HistoricAttachmentEntityManager getHistoricAttachmentEntityManager() {
        return historicAttachmentEntityManager;
    }

    public CommentEntityManager getCommentEntityManager() {
        return commentEntityManager;
    }

    public EventSubscriptionEntityManager getEventSubscriptionEntityManager() {
        return eventSubscriptionEntityManager;
    }

    public HiUserActInstEntityManager getHiUserActInstEntityManager() {
        return hiUserActInstEntityManager;
    }

    public ProcessDefinitionEntityManager getProcessDefinitionEntityManager() {
        return processDefinitionEntityManager;
    }

    public TaskCenterRuleEntityManager getTaskCenterRuleEntityManager() {
        return taskCenterRuleEntityManager;
    }

    public TaskCenterNavigationEntityManager getTaskCenterNavigationEntityManager() {
        return taskCenterNavigationEntityManager;
    }

    public AuditPointInstanceEntityManager getAuditPointInstanceEntityManager() {
        return auditPointInstanceEntityManager;
    }

    /**
     * The condition-rule history manager is only indexed; the works-transfer log manager is
     * registered with its constant and answers both lookups.
     */
    protected HistoricConditionRuleInstanceEntityManager historicConditionRuleInstanceEntityManager;

    protected WorksTransferLogEntityManager worksTransferLogEntityManager;

    public HistoricConditionRuleInstanceEntityManager getHistoricConditionRuleInstanceEntityManager() {
        return historicConditionRuleInstanceEntityManager;
    }

    public WorksTransferLogEntityManager getWorksTransferLogEntityManager() {
        return worksTransferLogEntityManager;
    }

    /**
     * All five are created directly and indexed by their own entity names, so getEntityName throws
     * for each of them.
     */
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

    /**
     * Created directly and indexed, so it is found by name but has no entry for getEntityName.
     */
    protected EvtJobEntityManager evtJobEntityManager;

    public EvtJobEntityManager getEvtJobEntityManager() {
        return evtJobEntityManager;
    }






    /**
     * Returns the shared live cache, so entries one caller puts are seen by every other caller.
     */
    public Map<String, Map<String, UserTask>> getDynModelConfigCache() {
        return dynModelConfigCache;
    }

    /**
     * The administrator and base-change-logs managers are registered with their constants, so both
     * answer getEntityManager and getEntityName.
     */
    protected AdministratorEntityManager administratorEntityManager;

    public AdministratorEntityManager getAdministratorEntityManager() {
        return administratorEntityManager;
    }

    protected BaseChangeLogsEntityManager baseChangeLogsEntityManager;

    public BaseChangeLogsEntityManager getBaseChangeLogsEntityManager() {
        return baseChangeLogsEntityManager;
    }

    /**
     * Assigned in init after the repository service; null before buildProcessEngine.
     */
    protected RuntimeService runtimeService;

    public RuntimeService getRuntimeService() {
        return runtimeService;
    }

    /**
     * The circulate-relation manager is only indexed, while the third-party process relation
     * manager below is registered and answers getEntityName.
     */
    protected CirculateRelationEntityManager circulateRelationEntityManager;

    public CirculateRelationEntityManager getCirculateRelationEntityManager() {
        return circulateRelationEntityManager;
    }

    protected TrdProcRelationEntityManager trdProcRelationEntityManager;

    public TrdProcRelationEntityManager getTrdProcRelationEntityManager() {
        return trdProcRelationEntityManager;
    }

    /**
     * Null until init creates the default factory just before the async executor.
     */
    protected FailedJobCommandFactory failedJobCommandFactory;

    public FailedJobCommandFactory getFailedJobCommandFactory() {
        return failedJobCommandFactory;
    }

    /**
     * Created with the configuration and, like the delegate interceptor below, never replaced by
     * init; neither has a setter here.
     */
    protected ListenerFactory listenerFactory = new DefaultListenerFactory();

    protected DelegateInterceptor delegateInterceptor = new DefaultDelegateInterceptor();

    public ListenerFactory getListenerFactory() {
        return listenerFactory;
    }

    /** Makes the behaviours the deployed models' flow nodes run with. */
    protected ActivityBehaviorFactory activityBehaviorFactory = new DefaultActivityBehaviorFactory();

    public ActivityBehaviorFactory getActivityBehaviorFactory() {
        return activityBehaviorFactory;
    }

    /**
     * Replaces the factory for later callers of getActivityBehaviorFactory; nothing here rebuilds
     * components that already obtained the previous factory, and init does not reset it.
     */
    public void setActivityBehaviorFactory(ActivityBehaviorFactory activityBehaviorFactory) {
        this.activityBehaviorFactory = activityBehaviorFactory;
    }

    public DelegateInterceptor getDelegateInterceptor() {
        return delegateInterceptor;
    }

    /**
     * The event-log, feedback and historic-feedback managers are all registered with constants, so
     * they answer both getEntityManager and getEntityName.
     */
    protected EventLogEntryEntityManager eventLogEntryEntityManager;

    public EventLogEntryEntityManager getEventLogEntryEntityManager() {
        return eventLogEntryEntityManager;
    }

    protected FeedbackEntityManager feedbackEntityManager;

    public FeedbackEntityManager getFeedbackEntityManager() {
        return feedbackEntityManager;
    }

    protected HistoricFeedbackEntityManager historicFeedbackEntityManager;

    public HistoricFeedbackEntityManager getHistoricFeedbackEntityManager() {
        return historicFeedbackEntityManager;
    }

    /**
     * Both bill-relation managers are registered with their constants, so they are found by name
     * and answer getEntityName.
     */
    protected BillRelationModelEntityManager billRelationModelManager;

    public BillRelationModelEntityManager getBillRelationModelManager() {
        return billRelationModelManager;
    }

    protected BillRelationTypeEntityManager billRelationTypeManager;

    public BillRelationTypeEntityManager getBillRelationTypeManager() {
        return billRelationTypeManager;
    }

    protected ModelModifyLogEntityManager modifyLogEntityManager;

    public ModelModifyLogEntityManager getModifyLogEntityManager() {
        return modifyLogEntityManager;
    }

    /**
     * Created directly and only indexed, whereas the model-modify-log manager above is registered
     * under its literal name.
     */
    protected TaskToDoGroupEntityManager taskToDoGroupEntityManager;

    public TaskToDoGroupEntityManager getTaskToDoGroupEntityManager() {
        return taskToDoGroupEntityManager;
    }

    /**
     * Assigned in init before the runtime service; null before buildProcessEngine.
     */
    protected RepositoryService repositoryService;

    public RepositoryService getRepositoryService() {
        return repositoryService;
    }

    /** The message channels the message service was set up with. */
    public List<MessageServiceConfig> getMessageServiceConfigs() {
        // Delegates to the message service, so it throws NullPointerException when called before
        // buildProcessEngine has created that service.
        return getMessageService().getMessageServiceConfigs();
    }

    /**
     * Created with the configuration and never replaced by init.
     */
    protected ProcessInstanceHelper processInstanceHelper = new ProcessInstanceHelper();

    public ProcessInstanceHelper getProcessInstanceHelper() {
        return processInstanceHelper;
    }

    protected DurationDetailEntityManager durationDetailEntityManager;

    public DurationDetailEntityManager getDurationDetailEntityManager() {
        return durationDetailEntityManager;
    }

    protected BillCalculatorExecutor billConversionCalculator;

    /**
     * Built on the first call with this configuration and then kept; init does not rebuild it, so
     * the same executor serves every later build of this configuration.
     */
    public BillCalculatorExecutor getBillConversionCalculator() {
        if (billConversionCalculator == null) {
            billConversionCalculator = new BillCalculatorExecutor(this);
        }
        return billConversionCalculator;
    }

    /**
     * Created with the configuration but not passed it, and kept out of both name maps, so neither
     * getEntityManager nor getEntityName knows it; init leaves it in place.
     */
    protected FailedJobEntityManager failedJobEntityManager = new FailedJobEntityManagerImpl();

    public FailedJobEntityManager getFailedJobEntityManager() {
        return failedJobEntityManager;
    }

    /**
     * Replaced on each initEntityManagers run, like the other managers, though this one is built
     * without a configuration argument.
     */
    protected ModelDataChangeLogEntityManager modelDataChangeLogEntityManager;

    public ModelDataChangeLogEntityManager getModelDataChangeLogEntityManager() {
        return modelDataChangeLogEntityManager;
    }
}
