/*
 * Reasons a process instance can't be handled: missing, running or retrying.
 */
package kd.bos.workflow.engine.impl.util;

/**
 * Why a process instance cannot be handled now; no state means it can.
 */
public enum ProcessInstanceHandleState {
    NOTEXIST,
    ISRUNNING,
    ISRETRYING
}
