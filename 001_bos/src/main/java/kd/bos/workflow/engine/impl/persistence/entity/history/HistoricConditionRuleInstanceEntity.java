/*
 * Declares the stored fields of one history row for a conditional rule evaluation. These cover the
 * process, execution and activity it ran in, the rule id and version, the evaluated expression, a
 * log message, timing and audit dates, and the business key.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * One evaluation of a conditional rule in a process instance.
 */
public interface HistoricConditionRuleInstanceEntity extends Entity {

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    Long getExecutionId();

    void setExecutionId(Long executionId);

    String getActivityId();

    void setActivityId(String activityId);

    Long getActivityInstId();

    void setActivityInstId(Long activityInstId);

    Long getConditionalRuleId();

    void setConditionalRuleId(Long conditionalRuleId);

    String getVersion();

    void setVersion(String version);

    Date getEndTime();

    void setEndTime(Date endTime);

    /**
     * The Impl reads this value through normalizeId, the same path as the id fields, though it is
     * a length of time.
     */
    Long getDurationInMillis();

    void setDurationInMillis(Long durationInMillis);

    Date getCreateDate();

    void setCreateDate(Date createDate);

    Date getModifyDate();

    void setModifyDate(Date modifyDate);

    String getExpression();

    void setExpression(String expression);

    String getLogMsg();

    void setLogMsg(String logMsg);

    String getBusinessKey();

    void setBusinessKey(String businessKey);

    String getKey();

    void setKey(String key);
}
