/*
 * Close listener that, once the command context has closed, logs and then runs a task listener in
 * a new command. The task's event name is set to the stored event, and non-empty params are set as
 * transient local variables. The listener is then notified, and the event name is cleared again.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Runs a task listener for an event once the command that planned it has committed, in a command
 * of its own; the listener sees the event name and the given parameters as transient task
 * variables. Nothing runs when the command failed.
 */
public class ExecuteTaskListenerTransactionListener implements CommandContextCloseListener {

    private static final Log log = LogFactory.getLog(ExecuteTaskListenerTransactionListener.class);

    protected final String name;
    protected final TaskListener listener;
    protected final TaskEntity task;
    protected final String eventName;
    protected final Map<String, Object> params;

    public ExecuteTaskListenerTransactionListener(String name, TaskListener listener, TaskEntity task,
            String eventName, Map<String, Object> params) {
        this.name = name;
        this.listener = listener;
        this.task = task;
        this.eventName = eventName;
        this.params = params;
    }

    @Override
    public void closing(CommandContext commandContext) {
    }

    @Override
    public void closed(CommandContext commandContext) {
        // A null listener makes closed a no-op, with no log line and no new command.
        if (listener == null) {
            return;
        }
        log.info(String.format("%s: task listener[%s] on [%s] after commit.", name, listener.getClass().getName(), eventName));
        commandContext.getProcessEngineConfiguration().getCommandExecutor()
                .execute(new CommandConfig().transactionRequiresNew(), innerContext -> {
                    task.setEventName(eventName);
                    // Null or empty params leave the task's transient variables untouched.
                    if (params != null && !params.isEmpty()) {
                        task.setTransientVariablesLocal(params);
                    }
                    // The finally block resets the event name even when the listener throws, so
                    // the task does not keep reporting this event; the exception still leaves the
                    // command.
                    try {
                        listener.notify(task);
                    } finally {
                        task.setEventName(null);
                    }
                    return null;
                });
    }

    @Override
    public void closeFailure(CommandContext commandContext) {
    }
}
