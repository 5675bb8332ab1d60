/*
 * Mutable holder for the input of one executor run. HistoryRepairTaskExecutor.execute takes it,
 * and a returned HistoryRepairTaskResult supplies the require map for the next one.
 */
package kd.bos.workflow.support.model;

import java.util.Map;

/**
 * What one run of a history repair executor is given: how many batches to run, the size of a
 * batch, and the resume point the previous run left in its result.
 */
public class HistoryRepairTaskParam {

    private int times;
    private int limitSize;
    /**
     * Kept as the same map instance that was passed in; it is not copied.
     */
    private Map<String, Object> require;

    /**
     * Leaves times and limitSize at 0 and require null until the setters are called.
     */
    public HistoryRepairTaskParam() {
    }

    public HistoryRepairTaskParam(int times, int limitSize, Map<String, Object> require) {
        this.times = times;
        this.limitSize = limitSize;
        this.require = require;
    }

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public int getLimitSize() {
        return limitSize;
    }

    public void setLimitSize(int limitSize) {
        this.limitSize = limitSize;
    }

    public Map<String, Object> getRequire() {
        return require;
    }

    public void setRequire(Map<String, Object> require) {
        this.require = require;
    }
}
