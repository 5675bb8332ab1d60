/*
 * Two static steps for a job moved to the dead letters, both run on the caller's command context.
 * handleDeadLetterJob suspends the job's process instance, and recordDurationDetail saves a new
 * duration row that marks when the error hold began. Both do nothing for a null job or one without
 * a process instance. Both use SUSPEND_TYPE, so the suspension and its duration row share the type
 * "error".
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessInstanceCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * What follows when a job of a process ends in the dead letters: the process is suspended with the
 * job's error as the reason, and the time it is held from then on is recorded.
 */
public class DeadLetterJobHandler {

    public static final String SUSPEND_TYPE = "error";

    /**
     * Private so the class holds only static helpers and is never built.
     */
    private DeadLetterJobHandler() {
    }

    public static void handleDeadLetterJob(AbstractJobEntity job, CommandContext commandContext) {
        if (job == null || WfUtils.isEmpty(job.getProcessInstanceId())) {
            return;
        }
        ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findById(job.getProcessInstanceId());
        // A missing instance, or one already suspended, is left alone, so a second dead-lettered
        // job of the same process does not suspend it again.
        if (processInstance == null
                || ManagementConstants.SUSPENDED.getStateCode().equals(processInstance.getSuspensionState())) {
            return;
        }
        new SuspendProcessInstanceCmd(job.getProcessInstanceId(), WfUtils.getMultiLangValue(job.getExceptionMessage()),
                SUSPEND_TYPE).execute(commandContext);
    }

    /**
     * Opens the duration row of the error hold: the process, the job and when the hold began.
     */
    public static void recordDurationDetail(CommandContext commandContext, DeadLetterJobEntity job) {
        if (job == null || WfUtils.isEmpty(job.getProcessInstanceId())) {
            return;
        }
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(EntityNumberConstant.DURATIONDETAIL);
        detail.set("processinstanceid", job.getProcessInstanceId());
        detail.set("jobid", job.getId());
        detail.set("type", SUSPEND_TYPE);
        // Only the start time is set here, and it comes from the engine configuration's clock
        // rather than the system clock.
        detail.set("starttime", commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
        SaveServiceHelper.save(new DynamicObject[] {detail});
    }
}
