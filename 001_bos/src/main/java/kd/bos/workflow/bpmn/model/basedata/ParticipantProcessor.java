/*
 * Records a participant list that is stored directly as the value; the unchecked cast only checks
 * that the value is a List, so the element types are not checked here.
 */
package kd.bos.workflow.bpmn.model.basedata;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

public class ParticipantProcessor implements IBaseDataProcessor {

    @Override
    public void process(BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
        @SuppressWarnings("unchecked")
        List<ParticipantModelEntityImpl> participants = (List<ParticipantModelEntityImpl>) baseDataRecord.getValue();
        BaseDataHelper.recordParticipants(participants, baseDataRecord, procDefId, schemeId);
    }
}
