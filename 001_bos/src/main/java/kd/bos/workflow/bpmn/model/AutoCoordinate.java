/*
 * Holds the participants and the suggestion text of an automatic coordination. The participant
 * list has no default and may be null.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

import java.util.List;

public class AutoCoordinate extends BaseElement {

    protected List<ParticipantModelEntityImpl> participant;

    public List<ParticipantModelEntityImpl> getParticipant() {
        return participant;
    }

    protected String suggestion;

    public String getSuggestion() {
        return suggestion;
    }

}
