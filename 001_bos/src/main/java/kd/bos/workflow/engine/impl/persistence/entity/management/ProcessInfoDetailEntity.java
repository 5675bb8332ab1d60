/*
 * Accessors for one activity row, its id and type, plus the id of the process info it belongs to.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

/**
 * One activity of a process info row.
 */
public interface ProcessInfoDetailEntity {

    Long getProcessInfoId();

    void setProcessInfoId(Long processInfoId);

    String getActivityId();

    void setActivityId(String activityId);

    String getActivityType();

    void setActivityType(String activityType);
}
