/*
 * A mutable, serializable payload of a transfer event. Each instance describes one task, and all
 * fields are null until set. Field types must stay serializable.
 */
package kd.bos.workflow.engine.task;

import java.io.Serializable;
import java.util.List;

/**
 * One transferred task, as the transfer event of several tasks tells it: the task, its bill and
 * its owners before the transfer.
 */
public class TasksTransferEventParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long taskId;
    private String businessKey;
    private String entityNumber;
    private String billNo;
    /**
     * A list despite the singular name: all owners the task had before the transfer.
     */
    private List<Long> ownerId;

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

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Long> getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(List<Long> ownerId) {
        this.ownerId = ownerId;
    }
}
