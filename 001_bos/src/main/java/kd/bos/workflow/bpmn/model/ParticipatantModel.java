/*
 * Participants of a node, with display and handling flags. skipNodeWithoutPart,
 * allowNoneParticipant, displaySetting and personrangeformanual are primitives that read false
 * when unset, while the participant list and displayInfo start null. The participant list is the
 * only field with a setter, and it stores the list it is given without copying it.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

import java.util.List;

public class ParticipatantModel extends BaseElement {

    protected boolean skipNodeWithoutPart;

    public boolean isSkipNodeWithoutPart() {
        return skipNodeWithoutPart;
    }

    protected List<ParticipantModelEntityImpl> participant;

    public List<ParticipantModelEntityImpl> getParticipant() {
        return participant;
    }

    public void setParticipant(List<ParticipantModelEntityImpl> participant) {
        this.participant = participant;
    }

    protected String displayInfo;

    public String getDisplayInfo() {
        return displayInfo;
    }

    protected boolean allowNoneParticipant;

    public boolean isAllowNoneParticipant() {
        return allowNoneParticipant;
    }

    protected boolean displaySetting;

    public boolean isDisplaySetting() {
        return displaySetting;
    }

    protected boolean personrangeformanual;

    public boolean isPersonrangeformanual() {
        return personrangeformanual;
    }

}
