/*
 * Finds the process instances tied to a user through participant task links and switches them
 * between active and suspended together. execute collects the user's task ids and keeps the tasks
 * currently in the opposite state, gathering their distinct instance ids. It then suspends or
 * activates each instance that is still at runtime. Suspension pairs SuspendProcessInstanceCmd
 * with an inserted duration row marked ERRORTYPE_SUSPEND_BY_USER. Activation acts only where such
 * a row exists and deletes it afterwards, so the row is the shared marker this command and
 * RevokeSuspendProcessInstanceCmd both read.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cmd.ActivateProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessInstanceCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Suspends (for a reason) or activates the process instances that wait on a user: those holding
 * an open task in the other state that the user handles (a participant of it). A suspension opens a
 * duration row of the instance whose error type the instance list reads; the activation acts only on the
 * instances holding that row (suspended by user, not by the administrator or a dead letter) and removes it.
 */
public class SetProcessInstanceStateByUserIdCmd implements Command<Void> {

    /**
     * Passed as the suspend type to SuspendProcessInstanceCmd and stored as the duration row's
     * type.
     */
    public static final String SUSPEND_TYPE_USER = "user";
    /**
     * The error type of the marker rows; RevokeSuspendProcessInstanceCmd deletes rows with this
     * value too.
     */
    public static final String ERRORTYPE_SUSPEND_BY_USER = "suspendByUserId";

    private final Long userId;
    private final boolean suspend;
    private final ILocaleString suspendReason;

    public SetProcessInstanceStateByUserIdCmd(Long userId, boolean suspend, ILocaleString suspendReason) {
        this.userId = userId;
        this.suspend = suspend;
        this.suspendReason = suspendReason;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // The state a task must be in to count: ACTIVE when suspending and SUSPENDED when
        // activating, so each run only touches instances it can change.
        String fromState = (suspend ? ManagementConstants.ACTIVE : ManagementConstants.SUSPENDED).getStateCode();
        List<Long> taskIds = new ArrayList<>();
        // Only links of type participant for this user are read; their task ids drive the task
        // lookup below.
        for (IdentityLinkEntity link : commandContext.getIdentityLinkEntityManager().findByQueryFilters(
                new QFilter[] { new QFilter("userid", "=", userId), new QFilter("type", "=", "participant") })) {
            taskIds.add(link.getTaskId());
        }
        // One query for all linked tasks by id, rather than one lookup per link.
        List<TaskEntity> tasks = commandContext.getTaskEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("id", "in", taskIds) });
        // Keeps each instance once, in task order, even when several of its tasks match; e.g. two
        // active tasks of instance 7 still suspend it only once.
        Set<Long> processInstanceIds = new LinkedHashSet<>();
        for (TaskEntity task : tasks) {
            String state = task.getSuspensionState();
            // a task saved without a state is active
            boolean inFromState = state == null ? suspend : fromState.equalsIgnoreCase(state);
            // Tasks without a process instance are skipped.
            if (inFromState && task.getProcessInstanceId() != null) {
                processInstanceIds.add(task.getProcessInstanceId());
            }
        }
        // Each instance is checked and switched on its own, so one already removed from runtime
        // does not stop the others.
        for (Long processInstanceId : processInstanceIds) {
            QFilter[] suspendedByUser = new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId),
                    new QFilter("errortype", "=", ERRORTYPE_SUSPEND_BY_USER) };
            // Instances no longer at runtime are skipped. On activation, instances without a
            // suspended-by-user row are skipped as well, so one suspended by the administrator or
            // through a dead letter stays suspended.
            if (commandContext.getExecutionEntityManager().findById(processInstanceId) == null
                    || (!suspend && commandContext.getDurationDetailEntityManager().countByFilter("id", suspendedByUser, false) == 0)) {
                continue;
            }
            if (suspend) {
                // The instance is suspended first, and the marker row is written after that.
                new SuspendProcessInstanceCmd(processInstanceId, suspendReason, SUSPEND_TYPE_USER).execute(commandContext);
                DurationDetailEntity detail = commandContext.getDurationDetailEntityManager().create();
                detail.getDynamicObject().set("processinstanceid", processInstanceId);
                detail.getDynamicObject().set("type", SUSPEND_TYPE_USER);
                detail.getDynamicObject().set("errortype", ERRORTYPE_SUSPEND_BY_USER);
                // The start time comes from the engine clock, not the system time, so a clock set
                // in the engine configuration applies.
                detail.getDynamicObject().set("starttime", commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
                commandContext.getDurationDetailEntityManager().insert(detail);
            } else {
                new ActivateProcessInstanceCmd(processInstanceId).execute(commandContext);
                // Removing the marker after activating means a repeated activation finds no row
                // and leaves the instance alone.
                commandContext.getDurationDetailEntityManager().deleteByFilters(suspendedByUser);
            }
        }
        return null;
    }
}
