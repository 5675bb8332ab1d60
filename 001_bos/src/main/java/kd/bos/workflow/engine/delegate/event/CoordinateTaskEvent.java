/*
 * Coordination event that exposes the engine's task entity rather than a delegate view, two id
 * lists and the scene.
 */
package kd.bos.workflow.engine.delegate.event;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.TaskCoordinateScene;

/**
 * A coordination step on a task: who asked for it, who is asked, and which step it was.
 */
public interface CoordinateTaskEvent extends ActivitiEvent {

    /**
     * Returns the task entity, not a DelegateTask view.
     */
    TaskEntity getTaskEntity();

    List<Long> getCoordinateInitiatorIds();

    List<Long> getCoordinateUserIds();

    TaskCoordinateScene getCoordinateScene();
}
