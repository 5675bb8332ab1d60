/*
 * Static factories for each kind of engine event. Entity events take a type and an entity,
 * optionally with the three ids. Async message events are built from an ExecuteJob or from
 * explicit values, and a failure cause can be added on top. Coordination and delegation events go
 * straight to their constructors. Business execute and signal events are filled field by field.
 * Events built here on ActivitiEventImpl throw IllegalArgumentException for a null type.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.task.TaskCoordinateScene;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.delegate.event.CoordinateTransferTaskEvent;
import kd.bos.workflow.engine.delegate.DelegateTaskEventProperties;
import kd.bos.workflow.engine.delegate.event.CoordinateTaskEvent;
import kd.bos.workflow.engine.delegate.event.DelegateTaskEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiSignalEvent;
import kd.bos.dataentity.entity.ILocaleString;
import java.util.List;
import java.util.Map;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Builds the events the engine dispatches.
 */
public class ActivitiEventBuilder {
    /**
     * The execution, process instance and definition ids stay null. Use the next overload when
     * listeners need them.
     */
    public static ActivitiEntityEvent createEntityEvent(ActivitiEventType type, Object entity) {
        return new ActivitiEntityEventImpl(entity, type);
    }

    /**
     * The ids are set after construction, and each of the three may be null.
     */
    public static ActivitiEntityEvent createEntityEvent(ActivitiEventType type, Object entity, Long executionId,
            Long processInstanceId, Long processDefinitionId) {
        ActivitiEntityEventImpl event = new ActivitiEntityEventImpl(entity, type);
        event.setExecutionId(executionId);
        event.setProcessInstanceId(processInstanceId);
        event.setProcessDefinitionId(processDefinitionId);
        return event;
    }

    /** An event about the job: its handler type is the message name. */
    public static ActivitiAsyncMessageEvent createAsyncMessageEvent(ActivitiEventType type, String messageName,
            Object messageData, ExecuteJob job) {
        // All values come from the job, and its element id becomes the activity id. A null job
        // throws NullPointerException before any event is built.
        return createAsyncMessageEvent(type, messageName, messageData, job.getElementId(), job.getExecutionId(),
                job.getProcessInstanceId(), job.getProcessDefinitionId(), job.getBusinessKey(), job.getId(),
                job.getEntityNumber());
    }

    public static ActivitiAsyncMessageEvent createAsyncMessageEvent(ActivitiEventType type, String messageName,
            Object messageData, ExecuteJob job, Throwable cause) {
        // Builds the plain job event first, then attaches the cause. A null cause gives the same
        // event as the four-argument form.
        ActivitiAsyncMessageEvent event = createAsyncMessageEvent(type, messageName, messageData, job);
        event.setCause(cause);
        return event;
    }

    /**
     * Three positional String arguments (activityId, businessKey, entityNumber) share a type, so
     * their order must match: entityNumber comes last, after jobId.
     */
    public static ActivitiAsyncMessageEvent createAsyncMessageEvent(ActivitiEventType type, String messageName,
            Object messageData, String activityId, Long executionId, Long processInstanceId, Long processDefinitionId,
            String businessKey, Long jobId, String entityNumber) {
        ActivitiAsyncMessageEvent event = new ActivitiAsyncMessageEvent(type);
        event.setMessageName(messageName);
        event.setMessageData(messageData);
        event.setActivityId(activityId);
        event.setExecutionId(executionId);
        event.setProcessInstanceId(processInstanceId);
        event.setProcessDefinitionId(processDefinitionId);
        event.setBusinessKey(businessKey);
        event.setJobId(jobId);
        event.setEntityNumber(entityNumber);
        return event;
    }

    /**
     * Sets every field by setter. Only the type is checked; taskId, params and result may each be
     * null.
     */
    public static BusinessExecuteEvent createBusinessExecuteEvent(ActivitiEventType type, Long executionId,
            Long processInstanceId, Long processDefinitionId, Long taskId, String businessKey, String operation,
            Object params, String result) {
        BusinessExecuteEvent event = new BusinessExecuteEvent(type);
        event.setExecutionId(executionId);
        event.setProcessInstanceId(processInstanceId);
        event.setProcessDefinitionId(processDefinitionId);
        event.setTaskId(taskId);
        event.setBusinessKey(businessKey);
        event.setOperation(operation);
        event.setParams(params);
        event.setResult(result);
        return event;
    }

    /**
     * The opinion is passed to the constructor, though CoordinateTaskEvent has no getter for it.
     */
    public static CoordinateTaskEvent createCoordinateTaskEvent(ActivitiEventType type, TaskEntity taskEntity,
            List<Long> coordinateInitiatorIds, List<Long> coordinateUserIds, ILocaleString coordinateOpinion,
            TaskCoordinateScene coordinateScene) {
        return new CoordinateTaskEventImpl(type, taskEntity, coordinateInitiatorIds, coordinateUserIds, coordinateOpinion,
                coordinateScene);
    }

    /**
     * The asked users come before the transfer targets, in the same order as the constructor takes
     * them.
     */
    public static CoordinateTransferTaskEvent createCoordinateTransferTaskEvent(ActivitiEventType type, TaskEntity taskEntity,
            List<Long> coordinateUserIds, List<Long> coordinateTransferIds, ILocaleString coordinateOpinion,
            TaskCoordinateScene coordinateScene) {
        return new CoordinateTransferTaskEventImpl(type, taskEntity, coordinateUserIds, coordinateTransferIds,
                coordinateOpinion, coordinateScene);
    }

    /**
     * Hands the list of delegation properties to the event as given.
     */
    public static DelegateTaskEvent createDelegateTaskEvent(ActivitiEventType type, TaskEntity taskEntity,
            List<DelegateTaskEventProperties> delegateTaskEventProperties, String triggerScene) {
        return new DelegateTaskEventImpl(type, taskEntity, delegateTaskEventProperties, triggerScene);
    }

    /**
     * The signal data map is stored as given, so later changes by the caller show through the
     * event.
     */
    public static ActivitiSignalEvent createSignalEvent(ActivitiEventType type, String activityId, String signalName,
            Map<String, Object> signalData, Long executionId, Long processInstanceId, Long processDefinitionId,
            String businessKey) {
        ActivitiSignalEventImpl event = new ActivitiSignalEventImpl(type);
        event.setActivityId(activityId);
        event.setSignalName(signalName);
        event.setSignalData(signalData);
        event.setExecutionId(executionId);
        event.setProcessInstanceId(processInstanceId);
        event.setProcessDefinitionId(processDefinitionId);
        event.setBusinessKey(businessKey);
        return event;
    }
}
