package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * A task for people: arriving creates the task, with the node's subject, for the participants the
 * node's participant settings give (each linked to it as a participant, their delegates added) and
 * the execution waits; the node's page parameters are kept for the task, and the node's automatic
 * coordinators get a coordination job once the task is announced. When the task is completed the
 * execution is triggered and leaves.
 */
public class UserTaskActivityBehavior extends TaskActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected UserTask userTask;

    public UserTaskActivityBehavior(UserTask userTask) {
        this.userTask = userTask;
    }

    @Override
    public void execute(DelegateExecution execution) {
        CommandContext commandContext = Context.getCommandContext();
        ExecutionEntity executionEntity = (ExecutionEntity) execution;
        TaskEntity task = buildTaskEntity(execution);
        executionEntity.setCurrentTask(task);
        List<Long> userIds = getParticipants(execution);
        TaskBehaviorUtil.updateParticipantVariable(task, userIds,
                userTask.getParticipant() != null && userTask.getParticipant().isAllowNoneParticipant());
        TaskBehaviorUtil.calcTaskSubject(userTask, task, execution.getBusinessKey());
        commandContext.getTaskEntityManager().insert(task, executionEntity);
        executionEntity.setCurrentTask(task); // stored now that the task has its id
        for (Long userId : new LinkedHashSet<>(userIds)) {
            task.addUserIdentityLink(userId, TaskEntityImpl.PARTICIPANT);
        }
        TaskHelper.planSavePageParameter(userTask, task);
        List<Long> autoCoordinatorIds = TaskBehaviorUtil.calcAutoCoordinatorIds(commandContext, executionEntity, task,
                userTask);
        TaskBehaviorUtil.taskDelegate(task, userIds, autoCoordinatorIds);
        if (canCreateTodo(commandContext, String.valueOf(task.getId()), execution)) {
            TaskBehaviorUtil.dispatchTaskAssignListener(task, task.getCategory());
            if (userTask.isAllowSendTodo()) {
                commandContext.getMessageService().createToDo(task);
            }
            if (autoCoordinatorIds != null && !autoCoordinatorIds.isEmpty()) {
                JobManager jobManager = commandContext.getJobManager();
                jobManager.scheduleAsyncJob(jobManager.createAutoCoordinateJob(executionEntity,
                        Long.valueOf(RequestContext.get().getUserId()), autoCoordinatorIds));
            }
        }
    }

    /** The users the node's participant settings give. */
    protected List<Long> getParticipants(DelegateExecution execution) {
        return Context.getProcessEngineConfiguration().getParticipantCalculator().getUserIds(
                execution.getProcessInstanceId(), userTask.getId(), execution.getBusinessKey(), execution, true);
    }

    public TaskEntity buildTaskEntity(DelegateExecution execution) {
        return TaskBehaviorUtil.buildTaskEntity(execution, userTask);
    }

    /**
     * Whether the new task is announced to its participants as a to-do.
     */
    protected boolean canCreateTodo(CommandContext commandContext, String taskId, DelegateExecution execution) {
        return true;
    }

    @Override
    public void trigger(DelegateExecution execution, String signalName, Object signalData) {
        leaveByRightWay(execution);
    }
}
