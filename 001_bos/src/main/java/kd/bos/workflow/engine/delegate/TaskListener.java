package kd.bos.workflow.engine.delegate;

import kd.bos.workflow.api.AgentTask;

/**
 * Reacts to an event of a task (created, assigned, completed, ...) it is registered for on a node.
 */
public interface TaskListener extends BaseTaskListener {

    void notify(AgentTask task);
}
