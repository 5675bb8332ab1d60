/*
 * Carries the data of a delegation event to the listeners that read it through DelegateTaskEvent.
 * It holds the task, one DelegateTaskEventProperties entry per delegation and the scene, all set
 * once by the constructor.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import java.util.List;

import kd.bos.workflow.engine.delegate.DelegateTaskEventProperties;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.DelegateTaskEvent;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * A delegation (or its resumption) on a task: who delegated to whom, per identity link, and the scene.
 */
public class DelegateTaskEventImpl extends ActivitiEventImpl implements DelegateTaskEvent {

    private TaskEntity taskEntity;
    /**
     * The list is kept as passed in, without a copy. The scene is a free string and is not checked
     * against any fixed set of values.
     */
    private List<DelegateTaskEventProperties> delegateTaskEventProperties;
    private String triggerScene;

    public DelegateTaskEventImpl(ActivitiEventType type, TaskEntity taskEntity,
            List<DelegateTaskEventProperties> delegateTaskEventProperties, String triggerScene) {
        super(type);
        this.taskEntity = taskEntity;
        this.delegateTaskEventProperties = delegateTaskEventProperties;
        this.triggerScene = triggerScene;
        setIdsOfTask(taskEntity);
    }

    @Override
    public TaskEntity getTaskEntity() {
        return taskEntity;
    }

    @Override
    public List<DelegateTaskEventProperties> getDelegateTaskEventProperties() {
        return delegateTaskEventProperties;
    }

    @Override
    public String getTriggerScene() {
        return triggerScene;
    }
}
