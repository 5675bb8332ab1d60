package kd.bos.workflow.engine.impl.cmd.management;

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
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Suspends (for a reason) or activates the process instances that wait on a user: those holding
 * a task assigned to the user in the other state.
 */
public class SetProcessInstanceStateByUserIdCmd implements Command<Void> {

    public static final String SUSPEND_TYPE_USER = "user";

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
        String fromState = (suspend ? ManagementConstants.ACTIVE : ManagementConstants.SUSPENDED).getStateCode();
        List<TaskEntity> tasks = commandContext.getTaskEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("assigneeid", "=", userId) });
        Set<Long> processInstanceIds = new LinkedHashSet<>();
        for (TaskEntity task : tasks) {
            String state = task.getSuspensionState();
            // a task saved without a state is active
            boolean inFromState = state == null ? !suspend : fromState.equalsIgnoreCase(state);
            if (inFromState && task.getProcessInstanceId() != null) {
                processInstanceIds.add(task.getProcessInstanceId());
            }
        }
        for (Long processInstanceId : processInstanceIds) {
            if (commandContext.getExecutionEntityManager().findById(processInstanceId) == null) {
                continue;
            }
            if (suspend) {
                new SuspendProcessInstanceCmd(processInstanceId, suspendReason, SUSPEND_TYPE_USER).execute(commandContext);
            } else {
                new ActivateProcessInstanceCmd(processInstanceId).execute(commandContext);
            }
        }
        return null;
    }
}
