/*
 * Decides a bill's workflow status by reading all running jobs and all dead-letter jobs of its
 * business key. It then asks of each kind, in a fixed order, whether any job other than the
 * caller's own is of that kind. has() walks one list and skips the given job, while kindOf() maps
 * a handler type to one of three kinds or to -1. Only when no list matches does the execution
 * manager decide between waiting and no process.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.service.ProcessStatusEnum;

/**
 * Where the bill stands with the workflow when a message for it is handled by the given job. The
 * bill's other jobs decide first: a flow message, then a start message, then an addressing
 * message, each stopped on an error (a dead letter) before still running. Without one, the bill is
 * waiting in a process or not in a process at all.
 */
public class GetProcessStatusCmd implements Command<ProcessStatusEnum> {

    /**
     * Only the id and handler type are loaded, since has() reads nothing else from a job.
     */
    private static final String FIELDS = "id,jobHandlerType";

    /**
     * Kinds compared in has(); kindOf() returns -1 for a handler type of none of them, which never
     * matches.
     */
    private static final int KIND_FLOW = 0;
    private static final int KIND_START = 1;
    private static final int KIND_ADDRESS = 2;

    private final String businessKey;
    private final Long jobId;

    public GetProcessStatusCmd(String businessKey, Long jobId) {
        this.businessKey = businessKey;
        this.jobId = jobId;
    }

    @Override
    public ProcessStatusEnum execute(CommandContext commandContext) {
        List<JobEntity> jobs = commandContext.getJobEntityManager().findJobsByBusinessKey(businessKey, FIELDS);
        List<DeadLetterJobEntity> deadLetters = commandContext.getDeadLetterJobEntityManager()
                .findByQueryFilters(new QFilter[] {new QFilter("businessKey", "=", businessKey)}, FIELDS, null);
        // The order fixes precedence: each kind's dead letters are checked before its running
        // jobs, flow outranks start and start outranks address; for example a bill with a running
        // flow job and a dead start job reports FLOWMSGRUNNING.
        if (has(deadLetters, KIND_FLOW)) {
            return ProcessStatusEnum.FLOWMSGSUSPEND;
        }
        if (has(jobs, KIND_FLOW)) {
            return ProcessStatusEnum.FLOWMSGRUNNING;
        }
        if (has(deadLetters, KIND_START)) {
            return ProcessStatusEnum.STARTINGMSGSUSPEND;
        }
        if (has(jobs, KIND_START)) {
            return ProcessStatusEnum.STARTINGMSGRUNNING;
        }
        if (has(deadLetters, KIND_ADDRESS)) {
            return ProcessStatusEnum.ADDRESSMSGSUSPEND;
        }
        if (has(jobs, KIND_ADDRESS)) {
            return ProcessStatusEnum.ADDRESSMSGRUNNING;
        }
        // Reached only when neither list holds a job of a known kind other than the given one.
        Long processInstanceId = commandContext.getExecutionEntityManager().inProcess(businessKey);
        return WfUtils.isNotEmpty(processInstanceId) ? ProcessStatusEnum.WAITING : ProcessStatusEnum.NOPROCESS;
    }

    private boolean has(List<? extends AbstractJobEntity> jobs, int kind) {
        // A null list counts as holding no job.
        if (jobs == null) {
            return false;
        }
        for (AbstractJobEntity job : jobs) {
            // The job handling the current message is left out so it does not count itself; when
            // jobId is null no job is skipped.
            if (job.getId() != null && job.getId().equals(jobId)) {
                continue;
            }
            if (kindOf(job.getJobHandlerType()) == kind) {
                return true;
            }
        }
        return false;
    }

    private static int kindOf(String type) {
        if ("start-process-event".equalsIgnoreCase(type) || "start-callactivity-event".equalsIgnoreCase(type)) {
            return KIND_START;
        }
        if ("address-process-event".equalsIgnoreCase(type) || "event-address-process".equalsIgnoreCase(type)) {
            return KIND_ADDRESS;
        }
        // Any other handler type counts as a flow job if RuntimeUtil.isRunningJob accepts it,
        // otherwise it matches no kind.
        return RuntimeUtil.isRunningJob(type) ? KIND_FLOW : -1;
    }
}
