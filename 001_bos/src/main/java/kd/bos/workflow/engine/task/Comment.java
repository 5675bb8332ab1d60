/*
 * Reads a comment's ids, type, time and localized texts. Setters cover user, task, time and the
 * decision's assignee, result and message.
 */
package kd.bos.workflow.engine.task;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A comment a user left on a task of a process instance.
 */
public interface Comment {

    Long getId();

    Long getUserId();

    Long getTaskId();

    Long getProcessInstanceId();

    String getType();

    Date getTime();

    /**
     * Plain-text message, beside the localized getCommentMessage.
     */
    String getMessage();

    ILocaleString getCommentMessage();

    ILocaleString getCommentResult();

    ILocaleString getTaskAssignee();

    ILocaleString getNodeName();

    String getTerminalWay();

    void setUserId(Long userId);

    void setTaskId(Long taskId);

    void setTime(Date time);

    void setAssignee(ILocaleString assignee);

    void setResultName(ILocaleString resultName);

    /**
     * Takes a localized string, although getMessage returns a plain String.
     */
    void setMessage(ILocaleString message);

    void setResultNumber(String resultNumber);

    void setDecisionType(String decisionType);
}
