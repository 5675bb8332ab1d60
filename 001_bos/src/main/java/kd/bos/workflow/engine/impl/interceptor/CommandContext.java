/*
 * A context is created per command together with the engine configuration, and nearly every getter
 * forwards to that configuration's managers and services. It also holds per-command caches
 * (entities by class and id, models, positions, resolved values) that live and die with the
 * context. Callers report errors through exception(), queue work through addCloseListener and the
 * agenda, and finish with close(), which flushes changed cached entities, commits or rolls back
 * the transaction and rethrows the first error. executeAgendaOperations drains the agenda and
 * keeps agendaOperation pointing at the operation that is running.
 */
package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.management.ModelDataChangeLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.system.AdministratorEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.system.BaseChangeLogsEntityManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.identity.ParticipantPositionEntity;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.TrdProcRelationEntityManager;
import kd.bos.workflow.engine.impl.jobexecutor.FailedJobCommandFactory;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntityManager;
import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.workflow.engine.impl.agenda.AbstractOperation;
import kd.bos.workflow.engine.impl.agenda.DefaultActivitiAgenda;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.history.HistoryManager;
import kd.bos.workflow.engine.impl.runtime.Agenda;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.msg.MessageService;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.runtime.ExecuteJobManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionRuleInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer.WorksTransferLogEntityManager;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManager;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricFeedbackEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationTypeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager;
import kd.bos.workflow.engine.impl.bpm.calculator.BillCalculatorExecutor;

/**
 * The state of one running command: its engine, attributes shared by the code it calls, the first
 * exception it raised, the listeners to tell when it closes and, for a context of its own, the
 * transaction of its writes.
 */
public class CommandContext {
    private static final Log log = LogFactory.getLog(CommandContext.class);

    /**
     * Null for contexts made through the constructor that takes only the configuration.
     */
    private final Command<?> command;
    private final ProcessEngineConfigurationImpl processEngineConfiguration;
    /**
     * Keyed by task id as a String; a second add for the same task replaces the first.
     */
    private final Map<String, HistoricActivityInstanceEntity> withdrawHistActInsts = new HashMap<>();
    /**
     * Free-form values by key, shared by the code running under this command and dropped together
     * with the context.
     */
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    /**
     * Called in the order they were added; close() reads them by index, so listeners added while
     * closing are called too.
     */
    private final List<CommandContextCloseListener> closeListeners = new ArrayList<CommandContextCloseListener>();
    /**
     * For each entity class, holds entities by id in the order they were first cached; close()
     * writes back the changed ones.
     */
    private final Map<Class<?>, Map<Long, Entity>> entityCache = new HashMap<Class<?>, Map<Long, Entity>>();
    /** Business objects loaded while the command runs, by a key the caller makes. */
    private final Map<String, Object> cachedDynamicObj = new HashMap<String, Object>();
    /** Positions of the participants found while the command runs, by user id. */
    private final Map<Long, ParticipantPositionEntity> userPositionCache = new HashMap<Long, ParticipantPositionEntity>();
    /**
     * The first exception reported, or null while the command is going well.
     */
    private Throwable exception;
    /** The transaction of the command's writes: committed once they are written, rolled back when it failed. */
    private TXHandle transaction;

    public CommandContext(Command<?> command, ProcessEngineConfigurationImpl processEngineConfiguration) {
        // Both are kept for the whole life of the context; the configuration is the source of
        // every manager handed out below.
        this.command = command;
        this.processEngineConfiguration = processEngineConfiguration;
    }

    public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
        return processEngineConfiguration;
    }

    public ActivitiEventDispatcher getEventDispatcher() {
        return processEngineConfiguration.getEventDispatcher();
    }

    public void addCloseListener(CommandContextCloseListener listener) {
        // Duplicates are not checked, so a listener added twice is called twice at every stage.
        closeListeners.add(listener);
    }

    /**
     * Keeps the first exception; a later one is only logged.
     */
    public void exception(Throwable e) {
        if (exception == null) {
            exception = e;
        } else {
            // The later exception is logged with the command's class name but is never rethrown.
            log.error("exception in " + command.getClass().getName() + " after an earlier one: " + e.getMessage(), e);
        }
    }

    public Throwable getException() {
        return exception;
    }

    public void setTransaction(TXHandle transaction) {
        // Only a context given a transaction here commits or rolls back in close(); without one,
        // close() only flushes and notifies.
        this.transaction = transaction;
    }

    /**
     * Tells the listeners (closing, then closed; closeFailure when the command failed) and throws
     * the command's exception again, if it had one. A listener's own exception counts as the
     * command's when none came before. The transaction is committed before the closed listeners
     * and rolled back before the closeFailure ones.
     */
    public void close() {
        // The success path runs only when no exception was reported before close(). Anything
        // thrown inside it, whether by a listener, a flush or the commit, becomes the command's
        // exception if it is the first, and control moves to the failure path.
        try {
            if (exception == null) {
                for (int i = 0; i < closeListeners.size(); i++) {
                    // The loop re-reads the size on each pass, so a listener registered by another
                    // closing listener is still notified in the same pass.
                    closeListeners.get(i).closing(this);
                }
                // Changed cached entities are written before the transaction below is closed.
                flushCachedEntities();
                if (transaction != null) {
                    // The field is cleared after closing, so if a closed listener then fails, the
                    // failure path finds no transaction and only the closeFailure listeners run.
                    transaction.close();
                    transaction = null;
                }
                for (int i = 0; i < closeListeners.size(); i++) {
                    closeListeners.get(i).closed(this);
                    // a listener may run further commands in this context (a job sent at once has one of its own)
                    flushCachedEntities();
                }
            }
        } catch (Throwable e) {
            // Catching Throwable puts even Errors under the first-exception rule.
            exception(e);
        }
        // Also reached when the command itself failed, in which case the closing and closed
        // listeners never ran.
        if (exception != null) {
            if (transaction != null) {
                // Marked before it is closed, so the close rolls back instead of committing.
                transaction.markRollback();
                transaction.close();
            }
            // Every listener gets closeFailure, including those that already got closing; if one
            // throws, the error is logged and the rest still run.
            for (CommandContextCloseListener listener : closeListeners) {
                try {
                    listener.closeFailure(this);
                } catch (Throwable e) {
                    log.error("close listener " + listener + " failed: " + e.getMessage(), e);
                }
            }
            // An unchecked exception is rethrown as it is, while a checked one is wrapped in an
            // IllegalStateException that keeps it as the cause.
            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }
            if (exception instanceof Error) {
                throw (Error) exception;
            }
            throw new IllegalStateException(exception.getMessage(), exception);
        }
    }

    /**
     * Writes the entities the command read or wrote and then changed (an execution moved on, a
     * task given its state) back to their rows; rows deleted meanwhile stay deleted.
     */
    private void flushCachedEntities() {
        for (Map<Long, Entity> entities : entityCache.values()) {
            for (Entity entity : entities.values()) {
                DynamicObject row = entity.getDynamicObject();
                // Clean rows cost no existence query, because isDirty is checked before exists;
                // each changed row costs one query.
                if (row != null && row.getDataEntityState().isDirty()
                        && QueryServiceHelper.exists(row.getDynamicObjectType().getName(), entity.getId())) {
                    // The cache is not cleared, so every cached entity is checked again on the
                    // next flush, such as the one after each closed listener.
                    SaveServiceHelper.update(row);
                }
            }
        }
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    /**
     * A second add with the same key replaces the value.
     */
    public void addAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public void removeAttribute(String key) {
        attributes.remove(key);
    }

    /**
     * The entity of the given class and id that this command already read or wrote, or null.
     */
    public void putUserPosoitionCache(ParticipantPositionEntity positionEntity) {
        // Keyed by the entity's user id, so a later position for the same user replaces the
        // earlier one.
        userPositionCache.put(positionEntity.getUserId(), positionEntity);
    }

    public ParticipantPositionEntity getUserPosoitionCache(Long userId) {
        // Returns null when no position was cached for the user in this command.
        return userPositionCache.get(userId);
    }

    public Map<String, Object> getCachedDynamicObj() {
        // Returns the live map itself, not a copy, so entries that callers put in stay for the
        // rest of the command.
        return cachedDynamicObj;
    }

    public Entity getCachedEntity(Class<?> entityClass, Long id) {
        // Returns null both when the class was never cached and when the id is missing. The class
        // must be exactly the one given to cacheEntity, because a subclass or interface is a
        // different key.
        Map<Long, Entity> entities = entityCache.get(entityClass);
        return entities == null ? null : entities.get(id);
    }

    public List<Entity> getCachedEntities(Class<?> entityClass) {
        Map<Long, Entity> entities = entityCache.get(entityClass);
        // Returns a new list on each call, empty when nothing of the class is cached; changing it
        // does not touch the cache. The order is the order in which the ids were first cached.
        return entities == null ? new ArrayList<Entity>() : new ArrayList<Entity>(entities.values());
    }

    public void cacheEntity(Class<?> entityClass, Entity entity) {
        // A LinkedHashMap keeps first-insertion order, so caching the same id again replaces the
        // entity but keeps its place. The entity's id must already be set, because it is the key.
        entityCache.computeIfAbsent(entityClass, c -> new LinkedHashMap<Long, Entity>()).put(entity.getId(), entity);
    }

    public ExeConversionEntityManager getExeConversionEntityManager() {
        return processEngineConfiguration.getExeConversionEntityManager();
    }

    public ResourceEntityManager getResourceEntityManager() {
        return processEngineConfiguration.getResourceEntityManager();
    }

    public ProcTemplateEntityManager getProcTemplateEntityManager() {
        return processEngineConfiguration.getProcTemplateEntityManager();
    }

    public ProcTemplateCategoryEntityManager getProcTemplateCategoryEntityManager() {
        return processEngineConfiguration.getProcTemplateCategoryEntityManager();
    }

    public ConditionalRuleEntityManager getConditionalRuleEntityManager() {
        return processEngineConfiguration.getConditionalRuleEntityManager();
    }

    /**
     * Returns the same manager as getConditionalRuleEntityManager.
     */
    public ConditionalRuleEntityManager getConditionRuleEntityManager() {
        return processEngineConfiguration.getConditionalRuleEntityManager();
    }

    public ProcessConfigEntityManager getProcessConfigEntityManager() {
        return processEngineConfiguration.getProcessConfigEntityManager();
    }

    public TaskHandleLogEntityManager getTaskHandleLogEntityManager() {
        return processEngineConfiguration.getTaskHandleLogEntityManager();
    }

    public OperationLogEntityManager getOperationLogEntityManager() {
        return processEngineConfiguration.getOperationLogEntityManager();
    }

    /**
     * Creates a context without a command, so command stays null.
     */
    public CommandContext(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this(null, processEngineConfiguration);
    }

    public ExecutionEntityManager getExecutionEntityManager() {
        return processEngineConfiguration.getExecutionEntityManager();
    }

    public TaskEntityManager getTaskEntityManager() {
        return processEngineConfiguration.getTaskEntityManager();
    }

    public VariableInstanceEntityManager getVariableInstanceEntityManager() {
        return processEngineConfiguration.getVariableInstanceEntityManager();
    }

    public HistoricVariableInstanceEntityManager getHistoricVariableInstanceEntityManager() {
        return processEngineConfiguration.getHistoricVariableInstanceEntityManager();
    }

    public IdentityLinkEntityManager getIdentityLinkEntityManager() {
        return processEngineConfiguration.getIdentityLinkEntityManager();
    }

    public HistoricIdentityLinkEntityManager getHistoricIdentityLinkEntityManager() {
        return processEngineConfiguration.getHistoricIdentityLinkEntityManager();
    }

    public JobEntityManager getJobEntityManager() {
        return processEngineConfiguration.getJobEntityManager();
    }

    public SuspendedJobEntityManager getSuspendedJobEntityManager() {
        return processEngineConfiguration.getSuspendedJobEntityManager();
    }

    public TimerJobEntityManager getTimerJobEntityManager() {
        return processEngineConfiguration.getTimerJobEntityManager();
    }

    public DeadLetterJobEntityManager getDeadLetterJobEntityManager() {
        return processEngineConfiguration.getDeadLetterJobEntityManager();
    }

    public DynamicResourceEntityManager getDynamicResourceEntityManager() {
        return processEngineConfiguration.getDynamicResourceEntityManager();
    }

    public HistoricDynamicResourceEntityManager getHistoricDynamicResourceEntityManager() {
        return processEngineConfiguration.getHistoricDynamicResourceEntityManager();
    }

    public ProcessInfoEntityManager getProcessInfoEntityManager() {
        return processEngineConfiguration.getProcessInfoEntityManager();
    }

    public BillSubjectModelEntityManager getBillSubjectModelEntityManager() {
        return processEngineConfiguration.getBillSubjectModelEntityManager();
    }

    public CirculateRelationEntityManager getCirculateRelationEntityManager() {
        return processEngineConfiguration.getCirculateRelationEntityManager();
    }

    public DeploymentManager getDeploymentManager() {
        return processEngineConfiguration.getDeploymentManager();
    }

    public DelegateSettingEntityManager getDelegateSettingEntityManager() {
        return processEngineConfiguration.getDelegateSettingEntityManager();
    }

    public DynamicConfigSchemeEntityManager getDynamicConfigSchemeEntityManager() {
        return processEngineConfiguration.getDynamicConfigSchemeEntityManager();
    }

    public ModelEntityManager getModelEntityManager() {
        return processEngineConfiguration.getModelEntityManager();
    }

    public NodeTemplateEntityManager getNodeTemplateEntityManager() {
        return processEngineConfiguration.getNodeTemplateEntityManager();
    }

    public ProcessDefinitionInfoEntityManager getProcessDefinitionInfoEntityManager() {
        return processEngineConfiguration.getProcessDefinitionInfoEntityManager();
    }

    public RoleEntityManager getRoleEntityManager() {
        return processEngineConfiguration.getRoleEntityManager();
    }

    public BaseDataRefRecordEntityManager getBaseDataRefRecordEntityManager() {
        return processEngineConfiguration.getBaseDataRefRecordEntityManager();
    }

    public RuleTaskRelationEntityManager getRuleTaskRelationEntityManager() {
        return processEngineConfiguration.getRuleTaskRelationEntityManager();
    }

    private Agenda agenda;

    /** The agenda operation being run, set by whoever runs the agenda. */
    private AbstractOperation agendaOperation;

    /** The bill parsed (not yet saved) during a pre-computation, read instead of a database load. */
    private DynamicObject parsedBusinessObject;

    /** Values worked out once per command (start user's name, bill number, ...), by key. */
    private final Map<String, Object> resolvedResults = new HashMap<String, Object>();

    public Agenda getAgenda() {
        if (agenda == null) {
            // Created once per context, so every caller of getAgenda in this command plans on the
            // same agenda.
            agenda = new DefaultActivitiAgenda(this);
        }
        return agenda;
    }

    public AbstractOperation getAgendaOperation() {
        return agendaOperation;
    }

    public void setAgendaOperation(AbstractOperation agendaOperation) {
        // executeAgendaOperations overwrites this for each operation it runs and restores it
        // afterwards, so a value set from outside holds only between agenda runs.
        this.agendaOperation = agendaOperation;
    }

    public DynamicObject getParsedBusinessObject() {
        return parsedBusinessObject;
    }

    public void setParsedBusinessObject(DynamicObject parsedBusinessObject) {
        // Kept for the rest of the command until it is replaced.
        this.parsedBusinessObject = parsedBusinessObject;
    }

    public Object getResoledResult(String key) {
        // Returns null when nothing was stored under the key; a stored null looks the same.
        return resolvedResults.get(key);
    }

    public void setResolvedResult(String key, Object value) {
        resolvedResults.put(key, value);
    }

    public JobManager getJobManager() {
        return processEngineConfiguration.getJobManager();
    }

    public EvtJobManager getEvtJobManager() {
        return processEngineConfiguration.getEvtJobManager();
    }

    public ExecuteJobManager getExecuteJobManager() {
        return processEngineConfiguration.getExecuteJobManager();
    }

    public MessageService getMessageService() {
        return processEngineConfiguration.getMessageService();
    }

    /** The activity record a withdraw made for the task in this command, null when there is none. */
    public HistoricActivityInstanceEntity getWithdrawHistActInst(String taskId) {
        return withdrawHistActInsts.get(taskId);
    }

    public void addWithdrawHistActInst(String taskId, HistoricActivityInstanceEntity activity) {
        // Keyed by the task id string; another withdraw for the same task in this command replaces
        // the entry.
        withdrawHistActInsts.put(taskId, activity);
    }

    public MessageQuantitySummaryServcie getMessageQuantitySummaryService() {
        return processEngineConfiguration.getMessageQuantitySummaryService();
    }

    public HistoryManager getHistoryManager() {
        return processEngineConfiguration.getHistoryManager();
    }

    public TaskHelper getTaskHelper() {
        return processEngineConfiguration.getTaskHelper();
    }

    /**
     * Runs the planned operations in order, with the ones they plan in turn, until the agenda is
     * empty.
     */
    public void executeAgendaOperations() {
        // The agenda is checked again on each turn, so operations planned by the running one are
        // picked up; the loop ends only when nothing is left planned.
        while (!getAgenda().isEmpty()) {
            Runnable operation = getAgenda().getNextOperation();
            // The outer operation is saved, so a nested run of the agenda (an operation that calls
            // this method) leaves it restored when done.
            AbstractOperation outer = agendaOperation;
            // A Runnable that is not an AbstractOperation runs with agendaOperation set to null.
            agendaOperation = operation instanceof AbstractOperation ? (AbstractOperation) operation : null;
            try {
                operation.run();
            } finally {
                // Restored even when the operation throws; the exception then leaves the loop, and
                // the rest of the agenda is not run.
                agendaOperation = outer;
            }
        }
    }

    public HistoricActivityInstanceEntityManager getHistoricActivityInstanceEntityManager() {
        return processEngineConfiguration.getHistoricActivityInstanceEntityManager();
    }

    public HistoricTaskInstanceEntityManager getHistoricTaskInstanceEntityManager() {
        return processEngineConfiguration.getHistoricTaskInstanceEntityManager();
    }

    public HistoricProcessInstanceEntityManager getHistoricProcessInstanceEntityManager() {
        return processEngineConfiguration.getHistoricProcessInstanceEntityManager();
    }

    public HistoricAttachmentEntityManager getHistoricAttachmentEntityManager() {
        return processEngineConfiguration.getHistoricAttachmentEntityManager();
    }

    public AdministratorEntityManager getAdministratorEntityManager() {
        return processEngineConfiguration.getAdministratorEntityManager();
    }

    public BaseChangeLogsEntityManager getBaseChangeLogsEntityManager() {
        return processEngineConfiguration.getBaseChangeLogsEntityManager();
    }

    public CommentEntityManager getCommentEntityManager() {
        return processEngineConfiguration.getCommentEntityManager();
    }

    public EventSubscriptionEntityManager getEventSubscriptionEntityManager() {
        return processEngineConfiguration.getEventSubscriptionEntityManager();
    }

    public HiUserActInstEntityManager getHiUserActInstEntityManager() {
        return processEngineConfiguration.getHiUserActInstEntityManager();
    }

    public ProcessDefinitionEntityManager getProcessDefinitionEntityManager() {
        return processEngineConfiguration.getProcessDefinitionEntityManager();
    }

    public TaskCenterRuleEntityManager getTaskCenterRuleEntityManager() {
        return processEngineConfiguration.getTaskCenterRuleEntityManager();
    }

    public TaskCenterNavigationEntityManager getTaskCenterNavigationEntityManager() {
        return processEngineConfiguration.getTaskCenterNavigationEntityManager();
    }

    public AuditPointInstanceEntityManager getAuditPointInstanceEntityManager() {
        return processEngineConfiguration.getAuditPointInstanceEntityManager();
    }

    public HistoricConditionRuleInstanceEntityManager getHistoricConditionRuleInstanceEntityManager() {
        return processEngineConfiguration.getHistoricConditionRuleInstanceEntityManager();
    }

    public WorksTransferLogEntityManager getWorksTransferLogEntityManager() {
        return processEngineConfiguration.getWorksTransferLogEntityManager();
    }

    /** Whether the command is only working out the next nodes. */
    private boolean getNextNodeCmd;

    public boolean isGetNextNodeCmd() {
        return getNextNodeCmd;
    }

    public void setGetNextNodeCmd(boolean getNextNodeCmd) {
        this.getNextNodeCmd = getNextNodeCmd;
    }

    public EvtJobEntityManager getEvtJobEntityManager() {
        return processEngineConfiguration.getEvtJobEntityManager();
    }

    public TaskMarkEntityManager getTaskMarkEntityManager() {
        return processEngineConfiguration.getTaskMarkEntityManager();
    }

    public TaskToDoGroupEntityManager getTaskToDoGroupEntityManager() {
        return processEngineConfiguration.getTaskToDoGroupEntityManager();
    }

    public ParticipantModelCfgEntityManager getParticipantModelCfgEntityManager() {
        return processEngineConfiguration.getParticipantModelCfgEntityManager();
    }

    /** Models already resolved in this command, by definition, scheme and instance id. */
    private final Map<String, BpmnModel> bpmnModels = new HashMap<String, BpmnModel>();

    public BpmnModel getBpmnModel(Long processDefinitionId, Long schemeId, Long processInstanceId) {
        // The key joins the definition, scheme and instance ids with "|" in that order. For
        // example, 10, null and 30 give "10|null|30", so a null id is a valid part of the key.
        return bpmnModels.get(processDefinitionId + "|" + schemeId + "|" + processInstanceId);
    }

    public void putBpmnModel(Long processDefinitionId, Long processInstanceId, Long schemeId, BpmnModel model) {
        // The parameters arrive as definition, instance, scheme, but the key is built in the same
        // definition, scheme, instance order as in getBpmnModel, so a get with the same three ids
        // finds it.
        bpmnModels.put(processDefinitionId + "|" + schemeId + "|" + processInstanceId, model);
    }

    /** The executions a withdraw works on, when the command holds them itself. */
    private List<ExecutionEntity> withdrawExes;

    public List<ExecutionEntity> getWithdrawExes() {
        // Returns null until setWithdrawExes is called.
        return withdrawExes;
    }

    public void setWithdrawExes(List<ExecutionEntity> withdrawExes) {
        this.withdrawExes = withdrawExes;
    }

    public TrdProcRelationEntityManager getTrdProcRelationEntityManager() {
        return processEngineConfiguration.getTrdProcRelationEntityManager();
    }

    public FailedJobCommandFactory getFailedJobCommandFactory() {
        return processEngineConfiguration.getFailedJobCommandFactory();
    }

    public EventLogEntryEntityManager getEventLogEntryEntityManager() {
        return processEngineConfiguration.getEventLogEntryEntityManager();
    }

    public FeedbackEntityManager getFeedbackEntityManager() {
        return processEngineConfiguration.getFeedbackEntityManager();
    }

    public HistoricFeedbackEntityManager getHistoricFeedbackEntityManager() {
        return processEngineConfiguration.getHistoricFeedbackEntityManager();
    }

    public BillRelationModelEntityManager getBillRelationModelManager() {
        return processEngineConfiguration.getBillRelationModelManager();
    }

    public BillRelationTypeEntityManager getBillRelationTypeManager() {
        return processEngineConfiguration.getBillRelationTypeManager();
    }

    public ModelModifyLogEntityManager getModifyLogEntityManager() {
        return processEngineConfiguration.getModifyLogEntityManager();
    }

    public DurationDetailEntityManager getDurationDetailEntityManager() {
        return processEngineConfiguration.getDurationDetailEntityManager();
    }

    public BillCalculatorExecutor getBillConversionCalculator() {
        return processEngineConfiguration.getBillConversionCalculator();
    }

    public FailedJobEntityManager getFailedJobEntityManager() {
        return processEngineConfiguration.getFailedJobEntityManager();
    }

    public ModelDataChangeLogEntityManager getModelDataChangeLogEntityManager() {
        return processEngineConfiguration.getModelDataChangeLogEntityManager();
    }

    /** The base data reference records of this command; its queued inserts run when the command closes. */
    private BaseDataRefRecordManager baseDataRefRecordManager;

    public BaseDataRefRecordManager getBaseDataRefRecordManager() {
        // Created once per context and registered as a close listener at that moment, so repeated
        // calls never register it twice. If it is first created while closing listeners run, the
        // indexed loop in close() still notifies it.
        if (baseDataRefRecordManager == null) {
            baseDataRefRecordManager = new BaseDataRefRecordManager();
            addCloseListener(baseDataRefRecordManager);
        }
        return baseDataRefRecordManager;
    }
}
