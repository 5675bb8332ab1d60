/*
 * Builds event-center jobs and moves them between the executable, timer and dead-letter stores
 * through the engine's entity managers. newEvtJob stamps every executable job with the same
 * defaults. Each move then copies the business fields with copyJobInfo, overrides the type and
 * retries, inserts the new row, deletes the old one and queues the job through eventSendMqdirct.
 * moveEvtJobToTimerJob makes a copy with one retry fewer and a due date ten seconds ahead, and
 * moveEvtJobToDeadLetterJob makes a copy that keeps the job's id. Both kinds of copy can be turned
 * back into executable jobs.
 */
package kd.bos.bec.engine.asyncexecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntityManagerImpl;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntity;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntityManagerImpl;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class DefaultEvtJobManager implements EvtJobManager {
    private static Log logger = LogFactory.getLog(DefaultEvtJobManager.class);
    public static final String JOB_TYPE_EVENT = "event";
    public static final String JOB_TYPE_TIMER = "timer";
    public static final String DISPATCH_HANDLER_TYPE = "async-event-dispatch";
    /**
     * The retries a new job starts with; each move to the timer store takes one off.
     */
    private static final int DEFAULT_RETRIES = 3;
    /** Seconds a failed job waits in the timer table before it runs again. */
    private static final int RETRY_WAIT_SECONDS = 10;

    /**
     * The executable-job manager is fetched from this configuration on each use, while the timer
     * and dead-letter managers are built once in the constructor.
     */
    private final ProcessEngineConfigurationImpl processEngineConfiguration;
    private final EvtTimerJobEntityManager evtTimerJobEntityManager;
    private final EvtDeadLetterJobEntityManager evtDeadLetterJobEntityManager;

    public DefaultEvtJobManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
        this.evtTimerJobEntityManager = new EvtTimerJobEntityManagerImpl(processEngineConfiguration);
        this.evtDeadLetterJobEntityManager = new EvtDeadLetterJobEntityManagerImpl(processEngineConfiguration);
    }

    private EvtJobEntityManager getEvtJobEntityManager() {
        return processEngineConfiguration.getEvtJobEntityManager();
    }

    /**
     * The returned job is not inserted yet; each caller decides whether to insert it.
     */
    private EvtJobEntity newEvtJob(String jobHandlerType, String configuration) {
        EvtJobEntity job = getEvtJobEntityManager().create();
        job.setJobType(JOB_TYPE_EVENT);
        job.setJobHandlerType(jobHandlerType);
        job.setJobHandlerConfiguration(configuration);
        job.setRetries(DEFAULT_RETRIES);
        job.setState(JobStateEnum.CREATED.getNumber());
        // Reads the trace id of the current request, so a request context must be bound. Moved
        // jobs later replace this value through copyJobInfo.
        job.setRootTraceNo(RequestContext.get().getTraceId());
        // a job of the engine's own store (the consumer finds its handling by the source), created now
        job.setSource(JobHandleStrategyFactory.getWFSource());
        job.setCreateDate(processEngineConfiguration.getClock().getCurrentTime());
        // The lock expires after the engine's lock time, so a job whose queue message is lost is
        // picked up again by the acquisition of expired event jobs.
        JobUtil.setJobLockProperty(job, processEngineConfiguration, processEngineConfiguration.getAsyncExecutor());
        return job;
    }

    @Override
    public EvtJobEntity createEventDispatchJob(Map<String, Object> params) {
        // The caller's map is copied, so adding the request context leaves it unchanged.
        Map<String, Object> config = new HashMap<>(params);
        config.put("_requestContext_", WfUtils.dumpRequestContext(RequestContext.get()));
        return newEvtJob(DISPATCH_HANDLER_TYPE, SerializationUtils.toJsonString(config));
    }

    @Override
    public EvtJobEntity createCommonEvtJob(EventDispatchContext ctx, String jobHandlerType) {
        // The whole context, its request-context snapshot included, becomes the handler
        // configuration JSON.
        EvtJobEntity job = newEvtJob(jobHandlerType, SerializationUtils.toJsonString(ctx));
        getEvtJobEntityManager().insert(job);
        return job;
    }

    @Override
    public void eventSendMqdirct(List<EvtJobEntity> jobs) {
        // The list is copied, so changes the caller makes after this call do not alter what the
        // listener sends.
        final List<EvtJobEntity> toSend = new ArrayList<>(jobs);
        CommandContext commandContext = Context.getCommandContext();
        // With no command context there is no commit to wait for, so the jobs are sent at once.
        if (commandContext == null) {
            JobUtil.sendMqDirect(toSend);
            return;
        }
        // Sent after the command context closes, when the job rows are committed.
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("eventSendMqdirct") {
            @Override
            public void closed(CommandContext commandContext) {
                JobUtil.sendMqDirect(toSend);
            }
        });
    }

    @Override
    public EvtTimerJobEntity moveEvtJobToTimerJob(EvtJobEntity job) {
        EvtTimerJobEntity timer = evtTimerJobEntityManager.create();
        // copyJobInfo also copies retries, so the decrement must come after it or it would be
        // overwritten. A job with 3 retries becomes a timer with 2.
        copyJobInfo(job, timer);
        timer.setJobType(JOB_TYPE_TIMER);
        timer.setRetries(job.getRetries() - 1);
        Date now = processEngineConfiguration.getClock().getCurrentTime();
        // The due date is the clock's now plus 10 seconds, so 12:00:00 gives 12:00:10. The
        // executable job itself is not deleted in this method.
        timer.setDuedate(new Date(now.getTime() + RETRY_WAIT_SECONDS * 1000L));
        evtTimerJobEntityManager.insert(timer);
        return timer;
    }

    @Override
    public EvtDeadLetterJobEntity moveEvtJobToDeadLetterJob(EvtJobEntity job, Throwable exception) {
        EvtDeadLetterJobEntity deadLetter = evtDeadLetterJobEntityManager.create();
        copyJobInfo(job, deadLetter);
        // The dead-letter row keeps the id of the job, so it can be found from the job's id.
        deadLetter.setId(job.getId());
        // A given exception takes precedence over the message stored on the job, and its full
        // stack trace is kept.
        if (exception != null) {
            deadLetter.setExceptionMessage(WfUtils.getExceptionStacktrace(exception));
        } else {
            deadLetter.setExceptionMessage(job.getExceptionMessage());
        }
        evtDeadLetterJobEntityManager.insert(deadLetter);
        return deadLetter;
    }

    @Override
    public EvtJobEntity moveEvtTimerJobToExecutableJob(EvtTimerJobEntity timerJob, StringBuilder sb) {
        // newEvtJob sets a fresh id, state and lock. copyJobInfo then overwrites the source, trace
        // number and retries with the timer's values, so the job stays on the timer's data source.
        EvtJobEntity job = newEvtJob(timerJob.getJobHandlerType(), timerJob.getJobHandlerConfiguration());
        copyJobInfo(timerJob, job);
        job.setJobType(JOB_TYPE_EVENT);
        job.setRetries(timerJob.getRetries());
        getEvtJobEntityManager().insert(job);
        evtTimerJobEntityManager.delete(timerJob);
        // sb collects one "timer job[old] -> job[new];" entry per moved job, so a caller that
        // moves many timers gets a single summary.
        sb.append(String.format("timer job[%s] -> job[%s];", timerJob.getId(), job.getId()));
        logger.info(String.format("move evt timer job[%s] to job[%s]", timerJob.getId(), job.getId()));
        List<EvtJobEntity> jobs = new ArrayList<>(1);
        jobs.add(job);
        // When a command context is open, the job is queued only after that command commits.
        eventSendMqdirct(jobs);
        return job;
    }

    @Override
    public EvtJobEntity moveEvtDeadLetterJobToExecutableJob(Long deadLetterJobId, int retries) {
        EvtDeadLetterJobEntity deadLetterJob = evtDeadLetterJobEntityManager.findById(deadLetterJobId);
        // An unknown id throws before anything is created or deleted.
        if (deadLetterJob == null) {
            throw new WFIllegalArgumentException(String.format("no dead letter job %s", deadLetterJobId));
        }
        EvtJobEntity job = newEvtJob(deadLetterJob.getJobHandlerType(), deadLetterJob.getJobHandlerConfiguration());
        copyJobInfo(deadLetterJob, job);
        job.setJobType(JOB_TYPE_EVENT);
        // The given retries replace the value copied from the dead-letter job.
        job.setRetries(retries);
        getEvtJobEntityManager().insert(job);
        evtDeadLetterJobEntityManager.delete(deadLetterJob);
        logger.info(String.format("move evt dead letter job[%s] to job[%s]", deadLetterJob.getId(), job.getId()));
        List<EvtJobEntity> jobs = new ArrayList<>(1);
        jobs.add(job);
        eventSendMqdirct(jobs);
        return job;
    }

    @Override
    public List<EvtTimerJobEntity> findEvtTimerJobsToExecute(Page page) {
        return evtTimerJobEntityManager.findEvtTimerJobsToExecute(page);
    }

    /**
     * Copies business and tracing fields but never the id, type, state, lock, create date or due
     * date; the target's own creation supplies those.
     */
    private void copyJobInfo(AbstractJobEntity from, AbstractJobEntity to) {
        to.setJobHandlerType(from.getJobHandlerType());
        to.setJobHandlerConfiguration(from.getJobHandlerConfiguration());
        to.setBusinessKey(from.getBusinessKey());
        to.setEntityNumber(from.getEntityNumber());
        to.setOperation(from.getOperation());
        to.setProcessInstanceId(from.getProcessInstanceId());
        to.setProcessDefinitionId(from.getProcessDefinitionId());
        to.setExecutionId(from.getExecutionId());
        to.setElementId(from.getElementId());
        to.setRetries(from.getRetries());
        to.setSrcJobId(from.getSrcJobId());
        to.setRootJobId(from.getRootJobId());
        to.setRootTraceNo(from.getRootTraceNo());
        to.setSource(from.getSource());
        to.setExceptionMessage(from.getExceptionMessage());
        // Only the four pairs below carry the trace id, biz key and root event instance. Any other
        // pair, such as timer to dead letter, skips them.
        if (from instanceof EvtJobEntity && to instanceof EvtTimerJobEntity) {
            EvtJobEntity f = (EvtJobEntity) from;
            EvtTimerJobEntity t = (EvtTimerJobEntity) to;
            t.setSrcTraceId(f.getSrcTraceId());
            t.setBizKey(f.getBizKey());
            t.setRootEventInstId(f.getRootEventInstId());
        } else if (from instanceof EvtJobEntity && to instanceof EvtDeadLetterJobEntity) {
            EvtJobEntity f = (EvtJobEntity) from;
            EvtDeadLetterJobEntity t = (EvtDeadLetterJobEntity) to;
            t.setSrcTraceId(f.getSrcTraceId());
            t.setBizKey(f.getBizKey());
            t.setRootEventInstId(f.getRootEventInstId());
        } else if (from instanceof EvtTimerJobEntity && to instanceof EvtJobEntity) {
            EvtTimerJobEntity f = (EvtTimerJobEntity) from;
            EvtJobEntity t = (EvtJobEntity) to;
            t.setSrcTraceId(f.getSrcTraceId());
            t.setBizKey(f.getBizKey());
            t.setRootEventInstId(f.getRootEventInstId());
        } else if (from instanceof EvtDeadLetterJobEntity && to instanceof EvtJobEntity) {
            EvtDeadLetterJobEntity f = (EvtDeadLetterJobEntity) from;
            EvtJobEntity t = (EvtJobEntity) to;
            t.setSrcTraceId(f.getSrcTraceId());
            t.setBizKey(f.getBizKey());
            t.setRootEventInstId(f.getRootEventInstId());
        }
    }
}
