/*
 * Wraps a list of participant rules that starts empty rather than null, though setParticipant can
 * replace it with any list, null included.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.ArrayList;
import java.util.List;
import java.io.Serializable;

/**
 * The participant rules of a task; their users together take the task.
 */
public class WFParticipantModel {

    private List<WFParticipantEntity> participant = new ArrayList<>();

    public List<WFParticipantEntity> getParticipant() {
        return participant;
    }

    public void setParticipant(List<WFParticipantEntity> participant) {
        this.participant = participant;
    }

    private static final long serialVersionUID = 1L;

}
