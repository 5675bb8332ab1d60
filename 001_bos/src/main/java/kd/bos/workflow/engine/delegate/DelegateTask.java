package kd.bos.workflow.engine.delegate;

import java.util.Map;

/**
 * The task as task listeners and plugins see it.
 */
public interface DelegateTask {

    Long getId();

    Object getVariable(String variableName);

    void setCurrentWFPluginParams(Map<String, Object> currentWFPluginParams);
}
