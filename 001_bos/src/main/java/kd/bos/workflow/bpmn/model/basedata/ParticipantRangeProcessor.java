/*
 * Records a participant range setting by merging its allow list and black list into one list,
 * allow entries first, and recording all of them as participants; the call keeps no mark of which
 * list an entry came from.
 */
package kd.bos.workflow.bpmn.model.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.ParticipantRangeSettingModel;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

public class ParticipantRangeProcessor implements IBaseDataProcessor {

    @Override
    public void process(BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
        ParticipantRangeSettingModel range = (ParticipantRangeSettingModel) baseDataRecord.getValue();
        List<ParticipantModelEntityImpl> participants = new ArrayList<>();
        // Either list may be null and is then skipped, so an empty range records an empty list.
        if (range.getParticipantAllow() != null) {
            participants.addAll(range.getParticipantAllow());
        }
        if (range.getParticipantBlackList() != null) {
            participants.addAll(range.getParticipantBlackList());
        }
        BaseDataHelper.recordParticipants(participants, baseDataRecord, procDefId, schemeId);
    }
}
