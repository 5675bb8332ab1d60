/*
 * Carries no data beyond its two constants, so callers tell the two cases apart by comparing
 * constants.
 */
package kd.bos.workflow.engine.enumeration;

/** Whether a task listener runs for a withdrawn task or for an ordinary task event. */
public enum TaskListenerInvocationType {
    WITHDRAW,
    NOTWITHDRAW
}
