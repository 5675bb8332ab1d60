/*
 * Carries the data of a coordination event to the listeners that read it through the
 * CoordinateTaskEvent getters. The one constructor sets every value, and there are no setters, so
 * an event never changes after it is built.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.CoordinateTaskEvent;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.TaskCoordinateScene;

/**
 * A coordination on a task: who asked, who coordinates, the opinion given and the scene.
 */
public class CoordinateTaskEventImpl extends ActivitiEventImpl implements CoordinateTaskEvent {

    private TaskEntity taskEntity;
    /**
     * Kept exactly as passed in, with no copy, so a caller that later changes its list changes
     * what getCoordinateInitiatorIds returns.
     */
    private List<Long> coordinateInitiatorIds;
    private List<Long> coordinateUserIds;
    private ILocaleString coordinateOpinion;
    private TaskCoordinateScene coordinateScene;

    public CoordinateTaskEventImpl(ActivitiEventType type, TaskEntity taskEntity, List<Long> coordinateInitiatorIds,
            List<Long> coordinateUserIds, ILocaleString coordinateOpinion, TaskCoordinateScene coordinateScene) {
        super(type);
        this.taskEntity = taskEntity;
        this.coordinateInitiatorIds = coordinateInitiatorIds;
        this.coordinateUserIds = coordinateUserIds;
        this.coordinateOpinion = coordinateOpinion;
        this.coordinateScene = coordinateScene;
        // Runs last, once the fields are assigned, and hands the task to the inherited
        // setIdsOfTask as given; a null taskEntity is not checked here.
        setIdsOfTask(taskEntity);
    }

    @Override
    public TaskEntity getTaskEntity() {
        return taskEntity;
    }

    @Override
    public List<Long> getCoordinateInitiatorIds() {
        return coordinateInitiatorIds;
    }

    @Override
    public List<Long> getCoordinateUserIds() {
        return coordinateUserIds;
    }

    public ILocaleString getCoordinateOpinion() {
        return coordinateOpinion;
    }

    @Override
    public TaskCoordinateScene getCoordinateScene() {
        return coordinateScene;
    }
}
