/*
 * The single reason a task can't be handled: it does not exist.
 */
package kd.bos.workflow.engine.impl.util;

/**
 * Why a task cannot be handled now; no state means it can.
 */
public enum TaskHandleState {
    NOTEXIST
}
