package kd.bos.workflow.engine.delegate;

import java.util.Map;

/**
 * The task as task listeners and plugins see it.
 */
public interface DelegateTask {

    Long getId();

    void setCurrentWFPluginParams(Map<String, Object> currentWFPluginParams);
}
