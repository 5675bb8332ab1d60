/*
 * Resumes a suspended process instance by moving its dead letter jobs back to the executable jobs
 * and activating the instance. execute first works out which jobs and which instance to use from
 * the two ids. A job id wins, and its instance is read from the job; otherwise every dead letter
 * job of the given instance is taken. The instance is activated and its suspended-by-user duration
 * rows are deleted before the jobs are moved. Activation happens only while the instance still has
 * a runtime execution row.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.ActivateProcessInstanceCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * Takes a process instance out of its suspension: the given dead letter job (or every dead letter
 * job of the given instance) goes back to the executable jobs, and the
 * instance is activated, its manual suspensions ending now and its suspension by user removed.
 */
public class RevokeSuspendProcessInstanceCmd implements Command<Void> {

    /** Retries a job gets when it leaves the dead letter jobs. */
    private static final int RETRIES = 3;

    /**
     * Either id may be empty, but not both; when both are given, the job id decides the instance.
     */
    private final Long deadLetterJobId;
    private final Long processInstanceId;

    public RevokeSuspendProcessInstanceCmd(Long deadLetterJobId, Long processInstanceId) {
        this.deadLetterJobId = deadLetterJobId;
        this.processInstanceId = processInstanceId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Starts as the passed instance id and is replaced by the job's own instance when a job id
        // is given.
        Long procInstId = processInstanceId;
        List<DeadLetterJobEntity> deadLetterJobs = new ArrayList<>();
        // An unknown job id throws instead of quietly doing nothing, so a caller cannot mistake a
        // stale id for success.
        if (WfUtils.isNotEmpty(deadLetterJobId)) {
            DeadLetterJobEntity job = commandContext.getDeadLetterJobEntityManager().findById(deadLetterJobId);
            if (job == null) {
                throw new WFIllegalArgumentException(String.format("no dead letter job %s", deadLetterJobId));
            }
            deadLetterJobs.add(job);
            // The job's instance overrides any processInstanceId passed alongside, so the
            // activation below always matches the job being moved.
            procInstId = job.getProcessInstanceId();
        } else if (WfUtils.isNotEmpty(procInstId)) {
            // An instance without dead letter jobs is still activated below; the job loop then has
            // nothing to move.
            deadLetterJobs.addAll(commandContext.getDeadLetterJobEntityManager().findJobsByProcessInstanceId(procInstId));
        } else {
            throw new WFIllegalArgumentException("deadLetterJobId and processInstanceId are both empty");
        }
        // A finished instance has no execution row, so only its jobs are moved and no activation
        // is tried; a job whose instance id is empty also skips activation.
        if (WfUtils.isNotEmpty(procInstId) && commandContext.getExecutionEntityManager().findById(procInstId) != null) {
            new ActivateProcessInstanceCmd(procInstId).execute(commandContext);
            // Matches the duration rows SetProcessInstanceStateByUserIdCmd inserts on suspension,
            // so a later activation by user no longer picks this instance up.
            commandContext.getDurationDetailEntityManager().deleteByFilters(new QFilter("processinstanceid", "=", procInstId),
                    new QFilter("errortype", "=", SetProcessInstanceStateByUserIdCmd.ERRORTYPE_SUSPEND_BY_USER));
        }
        for (DeadLetterJobEntity deadLetterJob : deadLetterJobs) {
            // Each job leaves the dead letter jobs with RETRIES fresh retries.
            commandContext.getJobManager().moveDeadLetterJobToExecutableJob(deadLetterJob, RETRIES);
        }
        return null;
    }
}
