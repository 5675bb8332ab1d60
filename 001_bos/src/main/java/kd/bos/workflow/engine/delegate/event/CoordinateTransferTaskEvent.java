/*
 * Event for a coordination passed on. It exposes the task entity, the previously asked users and
 * the new ones as id lists, and the scene.
 */
package kd.bos.workflow.engine.delegate.event;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.TaskCoordinateScene;

/**
 * A coordination of a task handed on: the users asked before and the users it went to.
 */
public interface CoordinateTransferTaskEvent extends ActivitiEvent {

    TaskEntity getTaskEntity();

    List<Long> getCoordinateUserIds();

    List<Long> getCoordinateTransferIds();

    TaskCoordinateScene getCoordinateScene();
}
