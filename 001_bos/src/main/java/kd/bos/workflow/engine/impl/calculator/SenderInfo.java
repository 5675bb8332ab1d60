package kd.bos.workflow.engine.impl.calculator;

import kd.bos.dataentity.entity.ILocaleString;

public class SenderInfo {

    private Long assigneeId;

    public Long getAssigneeId() {
        return assigneeId;
    }

    private ILocaleString assignee;

    public ILocaleString getAssignee() {
        return assignee;
    }

    private String taskId;

    public String getTaskId() {
        return taskId;
    }
}
