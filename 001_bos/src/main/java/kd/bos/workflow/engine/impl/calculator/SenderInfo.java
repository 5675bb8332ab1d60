/*
 * Carries a sender's assignee id, localized assignee name and task id, which the constructor sets
 * once and the getters only read, as no setters exist.
 */
package kd.bos.workflow.engine.impl.calculator;

import kd.bos.dataentity.entity.ILocaleString;

public class SenderInfo {

    public SenderInfo(Long assigneeId, ILocaleString assignee, Long taskId) {
        this.assigneeId = assigneeId;
        this.assignee = assignee;
        this.taskId = taskId;
    }

    private Long assigneeId;

    public Long getAssigneeId() {
        return assigneeId;
    }

    private ILocaleString assignee;

    public ILocaleString getAssignee() {
        return assignee;
    }

    private Long taskId;

    public Long getTaskId() {
        return taskId;
    }
}
