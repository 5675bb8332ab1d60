/*
 * Chooses the listener method from the invocation type given at construction; any type other than
 * WITHDRAW, null included, goes to notify. It sets no invocation result, so getInvocationResult
 * returns null.
 */
package kd.bos.workflow.engine.impl.delegate.invocation;

import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Tells a task listener of an event of the task: of a withdraw through notifyByWithdraw, of any
 * other event through notify.
 */
public class TaskListenerInvocation extends DelegateInvocation {

    protected final TaskListener taskListener;
    protected final TaskEntity task;
    protected final TaskListenerInvocationType invocationType;

    public TaskListenerInvocation(TaskListener taskListener, TaskEntity task, TaskListenerInvocationType invocationType) {
        this.taskListener = taskListener;
        this.task = task;
        this.invocationType = invocationType;
    }

    @Override
    protected void invoke() {
        if (TaskListenerInvocationType.WITHDRAW == invocationType) {
            taskListener.notifyByWithdraw(task);
        } else {
            taskListener.notify(task);
        }
    }
}
