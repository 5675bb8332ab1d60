/*
 * Adds to AgentTask the task id, a variable lookup by name and a setter for the current plugin's
 * parameters.
 */
package kd.bos.workflow.engine.delegate;

import java.util.Map;

import kd.bos.workflow.api.AgentTask;

/**
 * The task as task listeners and plugins see it.
 */
public interface DelegateTask extends AgentTask {

    Long getId();

    Object getVariable(String variableName);

    void setCurrentWFPluginParams(Map<String, Object> currentWFPluginParams);
}
