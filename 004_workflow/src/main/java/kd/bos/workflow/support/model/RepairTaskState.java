/*
 * The three outcome states a HistoryRepairTaskResult can carry.
 */
package kd.bos.workflow.support.model;

/**
 * State of a history repair task after one run of its executor.
 */
public enum RepairTaskState {
    RUNNING, FINISHED, ERRORED
}
