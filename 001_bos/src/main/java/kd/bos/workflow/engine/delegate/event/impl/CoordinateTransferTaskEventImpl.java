/*
 * Carries the data of a coordination-transfer event to the listeners that read it through the
 * CoordinateTransferTaskEvent getters. The constructor sets every value once, and there are no
 * setters.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.CoordinateTransferTaskEvent;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.TaskCoordinateScene;

/**
 * A coordination handed on: the coordinators who passed it and the users who take it over.
 */
public class CoordinateTransferTaskEventImpl extends ActivitiEventImpl implements CoordinateTransferTaskEvent {

    private TaskEntity taskEntity;
    /**
     * Both id lists are stored as the caller passed them, with no copy. Only the constructor's
     * argument order tells them apart, so swapping the two lists still compiles and goes
     * unnoticed.
     */
    private List<Long> coordinateUserIds;
    private List<Long> coordinateTransferIds;
    private ILocaleString coordinateOpinion;
    private TaskCoordinateScene coordinateScene;

    public CoordinateTransferTaskEventImpl(ActivitiEventType type, TaskEntity taskEntity, List<Long> coordinateUserIds,
            List<Long> coordinateTransferIds, ILocaleString coordinateOpinion, TaskCoordinateScene coordinateScene) {
        super(type);
        this.taskEntity = taskEntity;
        this.coordinateUserIds = coordinateUserIds;
        this.coordinateTransferIds = coordinateTransferIds;
        this.coordinateOpinion = coordinateOpinion;
        this.coordinateScene = coordinateScene;
        // Called after all fields are set; the task goes to the inherited setIdsOfTask unchanged,
        // null included.
        setIdsOfTask(taskEntity);
    }

    @Override
    public TaskEntity getTaskEntity() {
        return taskEntity;
    }

    @Override
    public List<Long> getCoordinateUserIds() {
        return coordinateUserIds;
    }

    @Override
    public List<Long> getCoordinateTransferIds() {
        return coordinateTransferIds;
    }

    public ILocaleString getCoordinateOpinion() {
        return coordinateOpinion;
    }

    @Override
    public TaskCoordinateScene getCoordinateScene() {
        return coordinateScene;
    }
}
