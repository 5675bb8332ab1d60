package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Who handles a node of a free flow: its participants, added to the list it gives. */
public class WFParticipantModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<WFParticipantEntity> participant = new ArrayList<>();

    public List<WFParticipantEntity> getParticipant() {
        return participant;
    }

    public void setParticipant(List<WFParticipantEntity> participant) {
        this.participant = participant;
    }
}
