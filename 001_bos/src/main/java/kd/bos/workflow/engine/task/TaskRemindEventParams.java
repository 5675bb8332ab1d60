/*
 * A mutable, serializable payload of a reminder event. Each instance describes one task, and all
 * fields are null until the event publisher sets them.
 */
package kd.bos.workflow.engine.task;

import java.io.Serializable;
import java.util.List;

/**
 * One reminded task, as the reminder event tells it: the task, its bill and the users reminded.
 */
public class TaskRemindEventParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long taskId;
    /**
     * The bill's key as text, matching the String business keys elsewhere in the engine.
     */
    private String businessKey;
    private String entityNumber;
    private String billNo;
    /**
     * Null until set; stored as passed, not copied, so changes made to the list later show
     * through.
     */
    private List<Long> reminderUserIds;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public List<Long> getReminderUserIds() {
        return reminderUserIds;
    }

    public void setReminderUserIds(List<Long> reminderUserIds) {
        this.reminderUserIds = reminderUserIds;
    }
}
