/*
 * Mutable result of HistoryRepairTaskExecutor.execute: a RepairTaskState, plus the require map to
 * pass into the next HistoryRepairTaskParam. Both are null until set.
 */
package kd.bos.workflow.support.model;

import java.util.Map;

/**
 * Outcome of one run of a history repair executor: its state and the resume point for the next run.
 */
public class HistoryRepairTaskResult {

    private RepairTaskState state;
    private Map<String, Object> require;

    public RepairTaskState getState() {
        return state;
    }

    public void setState(RepairTaskState state) {
        this.state = state;
    }

    public Map<String, Object> getRequire() {
        return require;
    }

    public void setRequire(Map<String, Object> require) {
        this.require = require;
    }
}
