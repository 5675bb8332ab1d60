/*
 * The create methods only build a job. Each gathers the values its handler reads into a map and
 * goes through newJob, newTimerJob or newMessageJob to fill, which adds the request context,
 * serialises the map and sets the defaults. The caller stores the job with scheduleAsyncJob or
 * scheduleTimerJob. A job moves between the executable, timer, suspended and dead-letter tables as
 * a fresh entity of the target kind: copyJob fills it and deleteJob removes the old row.
 * scheduleAsyncJob sends the job once the command has closed, and execute later runs it through
 * the handler registered under its type.
 */
package kd.bos.workflow.engine.impl.asyncexecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.servicehanler.EvtJobHandler;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncCompensationTaskJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncContinuationJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncExecuteBehaviorJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncExecutionConversionJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncTriggerJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AutoCoordinateJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.CirculateJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.DelayBroadcastJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.DothingJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.ExpireModelJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.IJobScheduleCallback;
import kd.bos.workflow.engine.impl.jobexecutor.JobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.jobexecutor.MultiInstanceAsyncContinuationJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.StartProcessEventJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.StartRPAProcessJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.TimingModelJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.WaitEventJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.runtime.Job;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * Creates jobs through the job entity managers, stores and sends them, and runs a job through the
 * configuration's job handler of its type. Each job's configuration is a JSON map of the values its
 * handler reads, plus the request context under "_requestContext_".
 */
public class DefaultJobManager implements JobManager {

    /**
     * Used only to note a job that was not sent because its command failed.
     */
    private static final Log log = LogFactory.getLog(DefaultJobManager.class);
    private static final String TASKID = "taskId";
    /**
     * Handler types written into the jobs built below; the other types come from the handlers'
     * TYPE constants.
     */
    private static final String START_CALLACTIVITY = "start-callactivity-event";
    private static final String EVENT_ADDRESS_PROCESS = "event-address-process";
    private static final String ADDRESS_PROCESS = "address-process-event";
    private static final String TODO = "async-todo";
    private static final String MESSAGE = "async-message";
    private static final String TASK_RULE_ANALYSIS = "async-taskRuleAnalysis";
    private static final String TASK_TRANSFER = "async-taskTransfer";
    private static final String WITHDRAW_TASK_TRANSFER = "async-withdrawTaskTransfer";
    private static final String TEST_MQ = "async-devops-testmqschedule-job";
    private static final String CHECK_TODO = "async-checkToDo";
    /**
     * Every job built by fill starts with three retries; copies keep the count they had, and a
     * dead letter put back gets the count its caller gives.
     */
    private static final int RETRIES = 3;

    /**
     * Read at every call, so a replacement set through the setter is used by all later calls.
     */
    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    public DefaultJobManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    @Override
    public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    @Override
    public void execute(Job job) {
        // An event center job is checked first; every other job is handled as an executable
        // JobEntity.
        if (job instanceof EvtJobEntity) {
            // an event center job runs on the event job handler of its type
            EvtJobEntity evtJob = (EvtJobEntity) job;
            EvtJobHandler evtHandler = processEngineConfiguration.getEvtJobHandlers().get(evtJob.getJobHandlerType());
            if (evtHandler == null) {
                throw new WFException(WFErrorCode.engineError(), "no job handler of type " + evtJob.getJobHandlerType());
            }
            // Event jobs get no execution.
            evtHandler.execute(evtJob, evtJob.getJobHandlerConfiguration(), null, Context.getCommandContext());
            return;
        }
        JobEntity jobEntity = (JobEntity) job;
        JobHandler handler = processEngineConfiguration.getJobHandlers().get(jobEntity.getJobHandlerType());
        if (handler == null) {
            throw new WFException(WFErrorCode.engineError(), "no job handler of type " + jobEntity.getJobHandlerType());
        }
        ExecutionEntity execution = null;
        // The execution is looked up only when the job names one; a job without an execution
        // reaches the handler with null.
        if (WfUtils.isNotEmpty(jobEntity.getExecutionId())) {
            execution = processEngineConfiguration.getExecutionEntityManager().findById(jobEntity.getExecutionId());
        }
        // The handler gets the stored JSON configuration string as it is, together with the
        // command context current on this thread.
        handler.execute(jobEntity, jobEntity.getJobHandlerConfiguration(), execution, Context.getCommandContext());
    }

    @Override
    public void unacquire(Job job) {
        // Releases the lock and puts the job back to created so it can be acquired again; the row
        // is updated and nothing is sent.
        JobEntity jobEntity = (JobEntity) job;
        jobEntity.setLockOwnerId(null);
        jobEntity.setLockExpirationTime(null);
        jobEntity.setState(JobStateEnum.CREATED.getNumber());
        processEngineConfiguration.getJobEntityManager().update(jobEntity);
    }

    @Override
    public JobEntity createAsyncContinuationJob(ExecutionEntity execution, boolean exclusive) {
        // The continuation, trigger, multi-instance and behaviour jobs carry no values beyond the
        // request context that fill adds.
        return newJob(AsyncContinuationJobHandler.TYPE, execution, exclusive, new HashMap<String, Object>());
    }

    @Override
    public JobEntity createAsyncTriggerJob(ExecutionEntity execution, boolean exclusive) {
        return newJob(AsyncTriggerJobHandler.TYPE, execution, exclusive, new HashMap<String, Object>());
    }

    @Override
    public JobEntity createMultiInstanceAsyncContinuationJob(ExecutionEntity execution, boolean exclusive) {
        return newJob(MultiInstanceAsyncContinuationJobHandler.TYPE, execution, exclusive, new HashMap<String, Object>());
    }

    @Override
    public JobEntity createAsyncExecuteBehaviorJob(ExecutionEntity executionEntity, boolean isExclusive) {
        return newJob(AsyncExecuteBehaviorJobHandler.TYPE, executionEntity, isExclusive, new HashMap<String, Object>());
    }

    @Override
    public JobEntity createAsyncExecutionConversionJob(ExecutionEntity executionEntity, SequenceFlow bpmnSequenceflow) {
        Map<String, Object> payload = new HashMap<String, Object>();
        // The id of the incoming flow, or null when none was given; this job is always exclusive.
        payload.put(AsyncExecutionConversionJobHandler.INCOMINGFLOW, bpmnSequenceflow == null ? null : bpmnSequenceflow.getId());
        return newJob(AsyncExecutionConversionJobHandler.TYPE, executionEntity, true, payload);
    }

    @Override
    public void scheduleAsyncJob(JobEntity job) {
        scheduleAsyncJob(job, null);
    }

    /**
     * The job is stored now and sent once the command has closed, so the handler sees what the
     * command wrote; without a command it is sent at once. A callback that says no stops it; a job
     * of a suspended execution waits among the suspended jobs until the instance is activated.
     */
    @Override
    public void scheduleAsyncJob(final JobEntity job, final IJobScheduleCallback jobScheduleCallback) {
        // A callback that declines stops the job before anything is stored.
        if (jobScheduleCallback != null && !jobScheduleCallback.isValidate()) {
            return;
        }
        // The row is inserted before the suspension check, so moveJobToSuspendedJob can copy it
        // and delete it.
        processEngineConfiguration.getJobEntityManager().insert(job);
        ExecutionEntity execution = WfUtils.isEmpty(job.getExecutionId()) ? null
                : processEngineConfiguration.getExecutionEntityManager().findById(job.getExecutionId());
        // A job without an execution id, or whose execution is not found, goes on to be sent.
        if (execution != null && execution.isSuspended()) {
            moveJobToSuspendedJob(job);
            return;
        }
        CommandContext commandContext = Context.getCommandContext();
        // Outside a command the job is sent at once.
        if (commandContext == null) {
            JobUtil.sendJobToMQ(job);
            return;
        }
        commandContext.addCloseListener(new kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener() {
            @Override
            public void closing(CommandContext context) {
            }

            @Override
            public void closed(CommandContext context) {
                // Sent only after the command has closed.
                JobUtil.sendJobToMQ(job);
            }

            @Override
            public void closeFailure(CommandContext context) {
                // On failure the job is not sent; only its id is logged.
                log.info(String.format("job[%s] not sent: the command failed", job.getId()));
            }
        });
    }

    @Override
    public void batchScheduleAsyncJob(List<JobEntity> jobs) {
        // Each job is scheduled on its own, each with its own close listener.
        for (JobEntity job : jobs) {
            scheduleAsyncJob(job);
        }
    }

    @Override
    public void scheduleTimerJob(TimerJobEntity timerJob) {
        // Only stored; no message is sent for a timer job here.
        processEngineConfiguration.getTimerJobEntityManager().insert(timerJob);
    }

    @Override
    public JobEntity moveTimerJobToExecutableJob(TimerJobEntity timerJob) {
        JobEntity job = processEngineConfiguration.getJobEntityManager().create();
        // The copy keeps the due date, retries and configuration, and is reset to created with the
        // workflow source.
        copyJob(timerJob, job);
        job.setState(JobStateEnum.CREATED.getNumber());
        job.setSource(JobHandleStrategyFactory.getWFSource());
        // Stored but not sent here, unlike the jobs that activateSuspendedJob and
        // moveDeadLetterJobToExecutableJob put back through scheduleAsyncJob.
        processEngineConfiguration.getJobEntityManager().insert(job);
        // The timer row is deleted only after its executable copy exists.
        processEngineConfiguration.getTimerJobEntityManager().delete(timerJob);
        return job;
    }

    @Override
    public TimerJobEntity moveJobToTimerJob(AbstractJobEntity job) {
        TimerJobEntity timerJob = processEngineConfiguration.getTimerJobEntityManager().create();
        // copyJob keeps the job's due date, and deleteJob removes the original from its own table.
        copyJob(job, timerJob);
        processEngineConfiguration.getTimerJobEntityManager().insert(timerJob);
        deleteJob(job);
        return timerJob;
    }

    @Override
    public SuspendedJobEntity moveJobToSuspendedJob(AbstractJobEntity job) {
        // The suspended copy keeps the state the job had.
        SuspendedJobEntity suspendedJob = processEngineConfiguration.getSuspendedJobEntityManager().create();
        copyJob(job, suspendedJob);
        processEngineConfiguration.getSuspendedJobEntityManager().insert(suspendedJob);
        deleteJob(job);
        return suspendedJob;
    }

    /**
     * A suspended job with a due date goes back to the timer jobs, any other to the executable jobs.
     */
    @Override
    public AbstractJobEntity activateSuspendedJob(SuspendedJobEntity suspendedJob) {
        AbstractJobEntity activated;
        if (suspendedJob.getDuedate() != null) {
            TimerJobEntity timerJob = processEngineConfiguration.getTimerJobEntityManager().create();
            copyJob(suspendedJob, timerJob);
            processEngineConfiguration.getTimerJobEntityManager().insert(timerJob);
            activated = timerJob;
        } else {
            JobEntity job = processEngineConfiguration.getJobEntityManager().create();
            copyJob(suspendedJob, job);
            job.setState(JobStateEnum.CREATED.getNumber());
            // Goes through scheduleAsyncJob, so it is stored and sent after the command; if its
            // execution is still suspended, it becomes a suspended job again.
            scheduleAsyncJob(job);
            activated = job;
        }
        // The suspended row is deleted in both cases, after its replacement was stored.
        processEngineConfiguration.getSuspendedJobEntityManager().delete(suspendedJob);
        return activated;
    }

    @Override
    public DeadLetterJobEntity moveJobToDeadLetterJob(AbstractJobEntity job, Throwable exception) {
        DeadLetterJobEntity deadLetterJob = processEngineConfiguration.getDeadLetterJobEntityManager().create();
        copyJob(job, deadLetterJob);
        // Without an exception the messages copied from the job stay as they were.
        if (exception != null) {
            deadLetterJob.setExceptionMessage(exception.getMessage());
            deadLetterJob.setExceptionStackMessage(WfUtils.getExceptionStacktrace(exception));
        }
        // An error code is kept only from a KDException that carries one.
        if (exception instanceof KDException && ((KDException) exception).getErrorCode() != null) {
            deadLetterJob.setErrorCode(((KDException) exception).getErrorCode().getCode());
        }
        if (exception instanceof WFEngineException) {
            // A WFEngineException also gives its error type and solution, set straight on the
            // entity's dynamic object.
            deadLetterJob.getDynamicObject().set("errortype", ((WFEngineException) exception).getType());
            deadLetterJob.getDynamicObject().set("solution", ((WFEngineException) exception).getSolution());
        }
        // Always errored, whatever state the job had.
        deadLetterJob.setState(JobStateEnum.ERRORED.getNumber());
        processEngineConfiguration.getDeadLetterJobEntityManager().insert(deadLetterJob);
        deleteJob(job);
        return deadLetterJob;
    }

    @Override
    public JobEntity moveDeadLetterJobToExecutableJob(DeadLetterJobEntity deadLetterJobEntity, int retries) {
        JobEntity job = processEngineConfiguration.getJobEntityManager().create();
        copyJob(deadLetterJobEntity, job);
        // The retries come from the caller, and the old exception message is cleared.
        job.setRetries(retries);
        job.setExceptionMessage(null);
        job.setState(JobStateEnum.CREATED.getNumber());
        job.setSource(JobHandleStrategyFactory.getWFSource());
        // The dead letter is deleted before the new job is scheduled; scheduleAsyncJob then stores
        // the job and sends it.
        processEngineConfiguration.getDeadLetterJobEntityManager().delete(deadLetterJobEntity);
        scheduleAsyncJob(job);
        return job;
    }

    @Override
    public JobEntity createEventAddressMessageJob(String address, String msgType, String msgId, Map<String, Object> params) {
        // Same job as createAddressMessageJob below, under the event-address handler type.
        return newAddressJob(EVENT_ADDRESS_PROCESS, address, msgType, msgId, params);
    }

    @Override
    public JobEntity createAddressMessageJob(String address, String msgType, String msgId, Map<String, Object> messageContext) {
        return newAddressJob(ADDRESS_PROCESS, address, msgType, msgId, messageContext);
    }

    /** An addressing job of the given handler type: the message context plus the address and message. */
    private JobEntity newAddressJob(String type, String address, String msgType, String msgId, Map<String, Object> context) {
        // The caller's context is copied, so it is not changed; the address and message values
        // overwrite keys of the same names in it.
        Map<String, Object> payload = new HashMap<String, Object>();
        if (context != null) {
            payload.putAll(context);
        }
        payload.put("address", address);
        payload.put("msgType", msgType);
        payload.put("msgId", msgId);
        JobEntity job = newJob(type, null, false, payload);
        // Business key and entity number come from the context, null when it has none.
        job.setBusinessKey((String) payload.get("businessKey"));
        job.setEntityNumber((String) payload.get("entityNumber"));
        return job;
    }

    @SuppressWarnings("unchecked")
    @Override
    public JobEntity createStartProcessMessageJobByEventScription(EventSubscriptionEntity eventSubscriptionEntity, Object variables) {
        Map<String, Object> payload = new HashMap<String, Object>();
        // Variables that are not a Map are ignored.
        if (variables instanceof Map) {
            payload.putAll((Map<String, Object>) variables);
        }
        // The subscription's id goes under "_CONFIGURATIONID_"; business key and entity number are
        // read from underscored keys, unlike in the address jobs.
        payload.put("_CONFIGURATIONID_", eventSubscriptionEntity.getId());
        JobEntity job = newJob(StartProcessEventJobHandler.TYPE, null, false, payload);
        job.setProcessDefinitionId(eventSubscriptionEntity.getProcessDefinitionId());
        job.setBusinessKey((String) payload.get("_businessKey_"));
        job.setEntityNumber((String) payload.get("_entityNumber_"));
        // The element is the subscribed activity.
        job.setElementId(eventSubscriptionEntity.getActivityId());
        return job;
    }

    @Override
    public JobEntity createWaitEventJobByEventScription(EventSubscriptionEntity eventSubscriptionEntity, Map<String, Object> variables) {
        Map<String, Object> payload = new HashMap<String, Object>();
        if (variables != null) {
            payload.putAll(variables);
        }
        // The subscription's values overwrite variables of the same names.
        payload.put("subscriptionId", eventSubscriptionEntity.getId());
        payload.put("type", eventSubscriptionEntity.getEventType());
        payload.put("eventNumber", eventSubscriptionEntity.getEventName());
        payload.put("businessKey", eventSubscriptionEntity.getBusinesskey());
        JobEntity job = newJob(WaitEventJobHandler.TYPE, null, false, payload);
        // No execution goes to newJob, so the execution and process fields are set from the
        // subscription instead.
        job.setExecutionId(eventSubscriptionEntity.getExecutionId());
        job.setProcessInstanceId(eventSubscriptionEntity.getProcessInstanceId());
        job.setProcessDefinitionId(eventSubscriptionEntity.getProcessDefinitionId());
        job.setBusinessKey(eventSubscriptionEntity.getBusinesskey());
        job.setElementId(eventSubscriptionEntity.getActivityId());
        return job;
    }

    @Override
    public JobEntity createDelayBroadcastJob(ExecutionEntity executionEntity, Map<String, Object> variables) {
        // A copy, so the request context is not written into the caller's map.
        return newJob(DelayBroadcastJobHandler.TYPE, executionEntity, false,
                variables == null ? new HashMap<String, Object>() : new HashMap<String, Object>(variables));
    }

    @Override
    public JobEntity createCirculateJob(ExecutionEntity executionEntity, Long userId) {
        // The one user is both the sender and the only receiver.
        List<Long> userIds = new ArrayList<Long>();
        userIds.add(userId);
        return createCirculateJob(executionEntity, userId, userIds, null);
    }

    /**
     * The sender is the circulating user; the candidates receive the circulation with the message.
     */
    @Override
    public JobEntity createCirculateJob(ExecutionEntity executionEntity, Long userId, List<Long> candidate, ILocaleString attr) {
        Map<String, Object> payload = new HashMap<String, Object>();
        // The task is the execution's current task at the time the job is built.
        payload.put(CirculateJobHandler.TASKID, executionEntity.getCurrentTaskId());
        payload.put(CirculateJobHandler.USERIDS, candidate);
        payload.put(CirculateJobHandler.CIRCULATIONMSG, attr);
        payload.put("userId", userId);
        return newJob(CirculateJobHandler.TYPE, executionEntity, false, payload);
    }

    @Override
    public JobEntity createAutoCoordinateJob(ExecutionEntity execution, Long userId, List<Long> toAccetps) {
        Map<String, Object> payload = new HashMap<String, Object>();
        // The coordinating user and the users to receive the coordination, with the execution's
        // current task.
        payload.put(TASKID, execution.getCurrentTaskId());
        payload.put("userId", userId);
        payload.put(AutoCoordinateJobHandler.AUTOCOORDINATORIDS, toAccetps);
        return newJob(AutoCoordinateJobHandler.TYPE, execution, false, payload);
    }

    @Override
    public JobEntity createStartCallActivityMessageJob(DelegateExecution delegateExecution, CallActivity callActivity) {
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("callActivityId", callActivity.getId());
        // Only the call activity's id; the execution fields come from the delegate execution, cast
        // to ExecutionEntity.
        return newJob(START_CALLACTIVITY, (ExecutionEntity) delegateExecution, false, payload);
    }

    @Override
    public JobEntity createToDoJob(MessageContext messageContext, ToDoInfo toDoInfo, String subGroupKey) {
        // The sub-group key is stored as the job's channel.
        JobEntity job = newMessageJob(TODO, messageContext, SerializationUtils.toJsonString(toDoInfo), subGroupKey);
        // a delete outlives the execution its task leaves in the same command
        if (ToDoInfo.State.DELETE == toDoInfo.getState()) {
            job.setExecutionId(null);
        }
        return job;
    }

    @Override
    public JobEntity createMessageJob(MessageContext messageContext, MessageInfo messageInfo, String taskId) {
        JobEntity job = newMessageJob(MESSAGE, messageContext, SerializationUtils.toJsonString(messageInfo), null);
        // The configuration already built is read back, given the task id and written again; the
        // request context stays in it.
        Map<String, Object> payload = SerializationUtils.fromJsonString(job.getJobHandlerConfiguration(), Map.class);
        payload.put(TASKID, taskId);
        job.setJobHandlerConfiguration(SerializationUtils.toJsonString(payload));
        return job;
    }

    @Override
    public JobEntity createMessageJob(MessageContext messageContext, MessageInfo messageInfo) {
        // Without a task id or a channel.
        return newMessageJob(MESSAGE, messageContext, SerializationUtils.toJsonString(messageInfo), null);
    }

    @Override
    public JobEntity createTaskRuleAnalysisJobHandler(TaskEntity taskEntity) {
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put(TASKID, taskEntity.getId());
        // Built without an execution; the process fields come from the task.
        JobEntity job = newJob(TASK_RULE_ANALYSIS, null, false, payload);
        fillFromTask(job, taskEntity);
        return job;
    }

    @Override
    public JobEntity createTaskTransferHandler(TaskHandleLogEntity hiHandleLog) {
        Map<String, Object> payload = new HashMap<String, Object>();
        // Only the handle log and task ids: no process fields are set on this job.
        payload.put("handleLogId", hiHandleLog.getId());
        payload.put(TASKID, hiHandleLog.getTaskId());
        return newJob(TASK_TRANSFER, null, false, payload);
    }

    @Override
    public JobEntity createWithdrawTaskTransferHandler(Map<String, Long> info) {
        // Copied into a new map, to which fill then adds the request context.
        return newJob(WITHDRAW_TASK_TRANSFER, null, false, new HashMap<String, Object>(info));
    }

    @Override
    public JobEntity createStartRPAProcessJob(ExecutionEntity parent) {
        Map<String, Object> payload = new HashMap<String, Object>();
        // The parent's latest activity instance; its id is null when none is found.
        HistoricActivityInstanceEntity actInst = processEngineConfiguration.getHistoricActivityInstanceEntityManager()
                .findLatestActivityByExecution(parent);
        payload.put("actInstId", actInst == null ? null : actInst.getId());
        return newJob(StartRPAProcessJobHandler.TYPE, parent, false, payload);
    }

    @Override
    public TimerJobEntity createExpireModelTimerJob(TaskEntity task, ExpireOperation expOpt, Date date) {
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put(ExpireModelJobHandler.TASKID, task.getId());
        // The operation number and its configuration come from the expire operation.
        payload.put(ExpireModelJobHandler.OPERATIONNUMBER, expOpt.getOperationNumber());
        payload.put(ExpireModelJobHandler.CONFIG, expOpt.getConfig());
        TimerJobEntity timerJob = newTimerJob(ExpireModelJobHandler.TYPE, task.getExecution(), date, payload);
        // The element is the task's definition key, overriding the activity that fill took from
        // the execution.
        timerJob.setElementId(task.getTaskDefinitionKey());
        return timerJob;
    }

    /**
     * The first argument is the timing type the timing handler picks its processor by.
     */
    @Override
    public TimerJobEntity createTimingModelTimerJob(String taskId, ExecutionEntity execution, Date desDate) {
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("timingType", taskId);
        // The execution fields come from the given execution; no task fields are set.
        return newTimerJob(TimingModelJobHandler.TYPE, execution, desDate, payload);
    }

    @Override
    public JobEntity createCompensationTaskJob(TaskEntity task, Map<String, Object> variables) {
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put(AsyncCompensationTaskJobHandler.TASKID, task.getId());
        payload.put(AsyncCompensationTaskJobHandler.VARIABLES, variables);
        // fill sets the fields from the task's execution, and fillFromTask then overwrites them
        // from the task itself.
        JobEntity job = newJob(AsyncCompensationTaskJobHandler.TYPE, task.getExecution(), false, payload);
        fillFromTask(job, task);
        return job;
    }

    @Override
    public JobEntity createCompensationConvertTaskJob(TaskEntity task, Map<String, Object> variables) {
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put(AsyncCompensationTaskJobHandler.TASKID, task.getId());
        payload.put(AsyncCompensationTaskJobHandler.VARIABLES, variables);
        // The flag is the only difference from createCompensationTaskJob; both share one handler
        // type.
        payload.put(AsyncCompensationTaskJobHandler.CONVERTTASK, Boolean.TRUE);
        JobEntity job = newJob(AsyncCompensationTaskJobHandler.TYPE, task.getExecution(), false, payload);
        fillFromTask(job, task);
        return job;
    }

    @Override
    public TimerJobEntity createTimeJobForCheckToDoJob(MessageContext messageContext, ToDoInfo toDoInfo, String channel) {
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("context", SerializationUtils.toJsonString(messageContext));
        payload.put("model", SerializationUtils.toJsonString(toDoInfo));
        payload.put("channel", channel);
        TimerJobEntity timerJob = newTimerJob(CHECK_TODO, null,
                new Date(processEngineConfiguration.getClock().getCurrentTime().getTime() + 60000L), payload);
        // Without a message context the job names no process.
        fillFromMessageContext(timerJob, messageContext);
        return timerJob;
    }

    @Override
    public JobEntity reSendExecutableJobByJob(JobEntity job) {
        JobEntity newJob = processEngineConfiguration.getJobEntityManager().create();
        copyJob(job, newJob);
        // The copy points back to its source and to the first job of the chain: resending A gives
        // B with source A and root A, and resending B gives C with source B and root A.
        newJob.setSrcJobId(job.getId());
        newJob.setRootJobId(job.getRootJobId() == null ? job.getId() : job.getRootJobId());
        newJob.setState(JobStateEnum.CREATED.getNumber());
        newJob.setExceptionMessage(null);
        // Stored and sent through scheduleAsyncJob like a new job.
        scheduleAsyncJob(newJob);
        return newJob;
    }

    @Override
    public void reSendExecutableJob(JobEntity job) {
        // The same row is reset, unlocked and sent at once, not after the command closes.
        job.setState(JobStateEnum.CREATED.getNumber());
        job.setLockOwnerId(null);
        job.setLockExpirationTime(null);
        processEngineConfiguration.getJobEntityManager().update(job);
        JobUtil.sendJobToMQ(job);
    }

    /**
     * A do-nothing job parked as a dead letter on the parent business flow, carrying the title so
     * an administrator can see which business flow it stands for.
     */
    @Override
    public DeadLetterJobEntity createParentBizFlowDonothingDeadLetterJob(ExecutionEntity executionEntity, ILocaleString bizFlowTitleStr) {
        DeadLetterJobEntity deadLetterJob = processEngineConfiguration.getDeadLetterJobEntityManager().create();
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("title", bizFlowTitleStr);
        // fill adds the request context and the execution's fields.
        fill(deadLetterJob, DothingJobHandler.TYPE, executionEntity, false, payload);
        deadLetterJob.setState(JobStateEnum.ERRORED.getNumber());
        // The title's text stands as the exception message, so it shows among the failed jobs.
        deadLetterJob.setExceptionMessage(bizFlowTitleStr == null ? null : bizFlowTitleStr.toString());
        // Stored directly as a dead letter; it is never sent.
        processEngineConfiguration.getDeadLetterJobEntityManager().insert(deadLetterJob);
        return deadLetterJob;
    }

    @Override
    public JobEntity createTestMQJob() {
        // No execution and no values besides the request context.
        return newJob(TEST_MQ, null, false, new HashMap<String, Object>());
    }

    private JobEntity newJob(String type, ExecutionEntity execution, boolean exclusive, Map<String, Object> payload) {
        JobEntity job = processEngineConfiguration.getJobEntityManager().create();
        fill(job, type, execution, exclusive, payload);
        // Executable jobs are of type "message".
        job.setJobType("message");
        return job;
    }

    private TimerJobEntity newTimerJob(String type, ExecutionEntity execution, Date dueDate, Map<String, Object> payload) {
        TimerJobEntity timerJob = processEngineConfiguration.getTimerJobEntityManager().create();
        // Timer jobs are never exclusive.
        fill(timerJob, type, execution, false, payload);
        timerJob.setJobType("timer");
        timerJob.setDuedate(dueDate);
        return timerJob;
    }

    private JobEntity newMessageJob(String type, MessageContext messageContext, String model, String channel) {
        Map<String, Object> payload = new HashMap<String, Object>();
        // The context and the model go in as JSON strings inside the JSON configuration; the
        // channel may be null.
        payload.put("context", SerializationUtils.toJsonString(messageContext));
        payload.put("model", model);
        payload.put("channel", channel);
        JobEntity job = newJob(type, null, false, payload);
        fillFromMessageContext(job, messageContext);
        return job;
    }

    private void fill(AbstractJobEntity job, String type, ExecutionEntity execution, boolean exclusive, Map<String, Object> payload) {
        // The caller's map gains the request context before it is serialised, so later changes to
        // the map do not reach the job.
        payload.put("_requestContext_", WfUtils.dumpRequestContext(RequestContext.get()));
        // One clock reading serves as both the create and the modify date.
        Date now = processEngineConfiguration.getClock().getCurrentTime();
        job.setJobHandlerType(type);
        job.setJobHandlerConfiguration(SerializationUtils.toJsonString(payload));
        job.setExclusive(exclusive);
        job.setRetries(RETRIES);
        job.setState(JobStateEnum.CREATED.getNumber());
        job.setSource(JobHandleStrategyFactory.getWFSource());
        job.setCreateDate(now);
        job.setModifyDate(now);
        // Without an execution these fields are left for the caller to set.
        if (execution != null) {
            job.setExecutionId(execution.getId());
            job.setProcessInstanceId(execution.getProcessInstanceId());
            job.setProcessDefinitionId(execution.getProcessDefinitionId());
            job.setBusinessKey(execution.getBusinessKey());
            job.setEntityNumber(execution.getEntityNumber());
            job.setElementId(execution.getCurrentActivityId());
            job.setProcessType(execution.getProcessType());
        }
    }

    private void fillFromTask(AbstractJobEntity job, TaskEntity task) {
        // Overwrites any process fields that fill took from an execution.
        job.setProcessInstanceId(task.getProcessInstanceId());
        job.setProcessDefinitionId(task.getProcessDefinitionId());
        job.setExecutionId(task.getExecutionId());
        job.setBusinessKey(task.getBusinessKey());
        job.setEntityNumber(task.getEntityNumber());
        job.setElementId(task.getTaskDefinitionKey());
    }

    private void fillFromMessageContext(AbstractJobEntity job, MessageContext messageContext) {
        // With no context the job keeps whatever fields it had.
        if (messageContext == null) {
            return;
        }
        job.setProcessInstanceId(messageContext.getProcessInstanceId());
        job.setProcessDefinitionId(messageContext.getProcessDefinitionId());
        job.setExecutionId(messageContext.getExecutionId());
        job.setBusinessKey(messageContext.getBusinessKey());
        job.setEntityNumber(messageContext.getEntityNumber());
        job.setElementId(messageContext.getElementId());
    }

    private void copyJob(AbstractJobEntity from, AbstractJobEntity to) {
        // The id, lock owner, lock expiry, error code and source and root job links are not
        // carried over; the create date is kept and the modify date is set to now.
        to.setJobType(from.getJobType());
        to.setExclusive(from.isExclusive());
        to.setExecutionId(from.getExecutionId());
        to.setProcessInstanceId(from.getProcessInstanceId());
        to.setProcessDefinitionId(from.getProcessDefinitionId());
        to.setRetries(from.getRetries());
        to.setEntityNumber(from.getEntityNumber());
        to.setBusinessKey(from.getBusinessKey());
        to.setExceptionMessage(from.getExceptionMessage());
        to.setDuedate(from.getDuedate());
        to.setJobHandlerType(from.getJobHandlerType());
        to.setJobHandlerConfiguration(from.getJobHandlerConfiguration());
        to.setElementId(from.getElementId());
        to.setState(from.getState());
        to.setBizTraceNo(from.getBizTraceNo());
        to.setSource(from.getSource());
        to.setProcessType(from.getProcessType());
        to.setCreateDate(from.getCreateDate());
        to.setModifyDate(processEngineConfiguration.getClock().getCurrentTime());
    }

    private void deleteJob(AbstractJobEntity job) {
        // The job's own kind picks the manager that deletes it; any other kind is left alone.
        if (job instanceof JobEntity) {
            processEngineConfiguration.getJobEntityManager().delete((JobEntity) job);
        } else if (job instanceof TimerJobEntity) {
            processEngineConfiguration.getTimerJobEntityManager().delete((TimerJobEntity) job);
        } else if (job instanceof SuspendedJobEntity) {
            processEngineConfiguration.getSuspendedJobEntityManager().delete((SuspendedJobEntity) job);
        } else if (job instanceof DeadLetterJobEntity) {
            processEngineConfiguration.getDeadLetterJobEntityManager().delete((DeadLetterJobEntity) job);
        }
    }
}
