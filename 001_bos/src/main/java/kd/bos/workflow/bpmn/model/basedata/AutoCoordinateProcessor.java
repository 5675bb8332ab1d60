/*
 * Records the participants of an auto-coordinate setting; the record's value must be a non-null
 * AutoCoordinate, whose participant list goes to BaseDataHelper unchanged.
 */
package kd.bos.workflow.bpmn.model.basedata;

import kd.bos.workflow.bpmn.model.AutoCoordinate;

public class AutoCoordinateProcessor implements IBaseDataProcessor {

    @Override
    public void process(BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
        AutoCoordinate autoCoordinate = (AutoCoordinate) baseDataRecord.getValue();
        BaseDataHelper.recordParticipants(autoCoordinate.getParticipant(), baseDataRecord, procDefId, schemeId);
    }
}
