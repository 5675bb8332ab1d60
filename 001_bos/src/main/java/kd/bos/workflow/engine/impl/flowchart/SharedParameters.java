/*
 * A plain holder whose four fields are final and set only in the constructor, so every reader sees
 * the same process instance and node ids. The two maps are stored and handed out as given, not
 * copied, so an entry one reader adds shows up for every other holder of the same parameters.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

/**
 * What the node processors share with the helper that loads the records: the process instance and
 * node, the approvers by id and the latest transfer log by task id (filled after the processor is
 * made, through the same maps).
 */
public class SharedParameters {

    private final Long procInstId;
    private final String activityId;
    /**
     * Keyed by user id as a Long.
     */
    private final Map<Long, ApproverInfo> userMap;
    /**
     * Keyed by task id as a String, not a Long, so lookups must use the string form of the id.
     */
    private final Map<String, TaskHandleLogEntity> latestTransferLogMap;

    public SharedParameters(Long procInstId, String activityId, Map<Long, ApproverInfo> userMap,
            Map<String, TaskHandleLogEntity> latestTransferLogMap) {
        this.procInstId = procInstId;
        this.activityId = activityId;
        this.userMap = userMap;
        this.latestTransferLogMap = latestTransferLogMap;
    }

    public Long getProcInstId() {
        return procInstId;
    }

    public String getActivityId() {
        return activityId;
    }

    public Map<Long, ApproverInfo> getUserMap() {
        return userMap;
    }

    public Map<String, TaskHandleLogEntity> getLatestTransferLogMap() {
        return latestTransferLogMap;
    }
}
