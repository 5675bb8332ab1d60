/*
 * Immutable and serializable: the constructor sets all four texts and there are no setters, so an
 * instance can be shared and passed along as it is.
 */
package kd.bos.workflow.api;

import java.io.Serializable;

/**
 * Where a bill stands in its process: the state of the process, the node it waits at and who handles it.
 */
public class BizProcessStatus implements Serializable {
    private static final long serialVersionUID = 1L;
    private String status;
    private String statusName;
    private String participantName;
    private String nodeName;

    public BizProcessStatus(String status, String statusName, String participantName, String nodeName) {
        this.status = status;
        this.statusName = statusName;
        this.participantName = participantName;
        this.nodeName = nodeName;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusName() {
        return statusName;
    }

    public String getParticipantName() {
        return participantName;
    }

    public String getNodeName() {
        return nodeName;
    }
}
