/*
 * Records the participants of a circulate setting: the value must be a non-null Circulate, and its
 * participant list is passed on unchanged.
 */
package kd.bos.workflow.bpmn.model.basedata;

import kd.bos.workflow.bpmn.model.Circulate;

public class CirculateProcessor implements IBaseDataProcessor {

    @Override
    public void process(BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
        Circulate circulate = (Circulate) baseDataRecord.getValue();
        BaseDataHelper.recordParticipants(circulate.getParticipant(), baseDataRecord, procDefId, schemeId);
    }
}
