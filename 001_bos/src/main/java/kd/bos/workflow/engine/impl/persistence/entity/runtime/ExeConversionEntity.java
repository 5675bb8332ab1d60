/*
 * Declares the stored link between a source bill and the target bill converted from it. It holds
 * the process instance, the source and target execution ids, entity numbers and business keys, the
 * node, and a conversion type. setProcInstId and setProcessInstanceId both write the same
 * procinstid property in the implementation.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * One conversion in a business flow: a source bill (its bill execution) was converted at a node
 * into a target bill.
 */
public interface ExeConversionEntity extends Entity {

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    Long getSrcExecutionId();

    void setSrcExecutionId(Long srcExecutionId);

    String getSrcEntityNumber();

    void setSrcEntityNumber(String srcEntityNumber);

    String getSrcBusinesskey();

    void setSrcBusinesskey(String srcBusinesskey);

    Long getTagExecutionId();

    void setTagExecutionId(Long tagExecutionId);

    String getTagEntityNumber();

    void setTagEntityNumber(String tagEntityNumber);

    String getTagBusinesskey();

    void setTagBusinesskey(String tagBusinesskey);

    /**
     * The node at which the target bill entered the flow.
     */
    String getActivityId();

    void setActivityId(String activityId);

    void setConvertType(String convertType);

    void setProcInstId(Long procInstId);

}
