/*
 * Declares the data of one feedback: its process instance, localized message, creator and creation
 * date, plus a business key that can be set but not read back through this interface.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A feedback given on a task; its history row mirrors it.
 */
public interface FeedbackEntity extends Entity {

    void setBusinessKey(String businessKey);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    ILocaleString getFeedbackMsg();

    void setFeedbackMsg(ILocaleString feedbackMsg);

    Long getCreatorId();

    void setCreatorId(Long creatorId);

    Date getCreateDate();

    void setCreateDate(Date createDate);
}
