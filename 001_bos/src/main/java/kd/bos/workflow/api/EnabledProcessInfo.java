/*
 * Carries one process definition's id, number and name as a serializable value; all three start as
 * null and are set one by one, so a caller sees only what the producer filled.
 */
package kd.bos.workflow.api;

import java.io.Serializable;

/**
 * A process that would start for a bill and an operation: its definition's id, number and name.
 */
public class EnabledProcessInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * A boxed Long, so an unset id reads as null rather than zero.
     */
    private Long processDefinitionId;
    private String processNumber;
    private String processName;

    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public String getProcessNumber() {
        return processNumber;
    }

    public void setProcessNumber(String processNumber) {
        this.processNumber = processNumber;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }
}
