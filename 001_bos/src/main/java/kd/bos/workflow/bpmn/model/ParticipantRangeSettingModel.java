/*
 * Participant range setting: a list of allowed participants and a black list. Both are lists of
 * participant entities that start null rather than empty.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

import java.util.List;

public class ParticipantRangeSettingModel extends BaseElement {

    protected List<ParticipantModelEntityImpl> participantAllow;

    public List<ParticipantModelEntityImpl> getParticipantAllow() {
        return participantAllow;
    }

    protected List<ParticipantModelEntityImpl> participantBlackList;

    public List<ParticipantModelEntityImpl> getParticipantBlackList() {
        return participantBlackList;
    }

}
