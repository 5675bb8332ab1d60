package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A bill conversion in a process instance: the source bill's execution and bill, the target bill
 * made from it, and the node at which the target bill entered the process.
 */
public interface ExeConversionEntity extends Entity {

    void setProcInstId(Long procInstId);

    Long getSrcExecutionId();

    void setSrcExecutionId(Long srcExecutionId);

    String getSrcBusinesskey();

    void setSrcBusinesskey(String srcBusinesskey);

    String getSrcEntityNumber();

    void setSrcEntityNumber(String srcEntityNumber);

    void setTagExecutionId(Long tagExecutionId);

    String getTagBusinesskey();

    void setTagBusinesskey(String tagBusinesskey);

    String getTagEntityNumber();

    void setTagEntityNumber(String tagEntityNumber);

    String getActivityId();

    void setActivityId(String activityId);

    void setConvertType(String convertType);
}
