/*
 * Read-only interface; a task's plugin parameters are read the same way as on AgentExecution.
 */
package kd.bos.workflow.api;

import java.util.Date;
import java.util.Map;

/**
 * A task as the task listeners and plugins see it.
 */
public interface AgentTask {
    Long getTaskId();

    String getTaskDefinitionKey();

    Long getUserId();

    String getEntityNumber();

    String getEventName();

    Date getEndTime();

    Map<String, Object> getCurrentWFPluginParams();
}
