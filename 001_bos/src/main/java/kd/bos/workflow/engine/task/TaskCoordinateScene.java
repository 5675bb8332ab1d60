/*
 * Enum of coordination steps: request, reply, withdraw, transfer and transfer withdraw.
 */
package kd.bos.workflow.engine.task;

/**
 * The step of a coordination (ask another user to help on a task) that raised a coordinate event.
 */
public enum TaskCoordinateScene {
    TASKCOORDINATEREQUEST,
    TASKCOORDINATEREPLY,
    TASKCOORDINATEWITHDRAW,
    TASKCOORDINATETRANFER,
    TASKCOORDINATETRANFERWITHDRAW
}
