/*
 * Task-event subclasses call handleCommonTaskFields to start their data map with the task's
 * identifying fields. They may add their own keys before passing the map to createEventLogEntry.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Log handler for task events: gathers the task's common fields into the entry's data.
 */
public abstract class AbstractTaskEventHandler extends AbstractDatabaseEventLoggerEventHandler {

    protected Map<String, Object> handleCommonTaskFields(TaskEntity task) {
        // A new HashMap is built for each call. Null fields are left out, so they are absent from
        // the JSON rather than written as null.
        Map<String, Object> data = new HashMap<>();
        putInMapIfNotNull(data, "id", task.getId());
        // The name is stored as its toString text.
        putInMapIfNotNull(data, "name", task.getName() != null ? task.getName().toString() : null);
        putInMapIfNotNull(data, "taskDefinitionKey", task.getTaskDefinitionKey());
        putInMapIfNotNull(data, "assigneeId", task.getAssigneeId());
        putInMapIfNotNull(data, "ownerId", task.getOwnerId());
        putInMapIfNotNull(data, "createDate", task.getCreateDate());
        putInMapIfNotNull(data, "category", task.getCategory());
        putInMapIfNotNull(data, "businessKey", task.getBusinessKey());
        putInMapIfNotNull(data, "entityNumber", task.getEntityNumber());
        putInMapIfNotNull(data, "executionId", task.getExecutionId());
        putInMapIfNotNull(data, "processInstanceId", task.getProcessInstanceId());
        putInMapIfNotNull(data, "processDefinitionId", task.getProcessDefinitionId());
        return data;
    }
}
