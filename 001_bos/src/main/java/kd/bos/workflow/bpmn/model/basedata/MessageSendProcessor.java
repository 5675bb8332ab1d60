/*
 * Records a message setting's receivers: the value must be a non-null MessageSendModel, and its
 * receiver list is recorded as participants.
 */
package kd.bos.workflow.bpmn.model.basedata;

import kd.bos.workflow.bpmn.model.MessageSendModel;

public class MessageSendProcessor implements IBaseDataProcessor {

    @Override
    public void process(BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
        MessageSendModel messageSend = (MessageSendModel) baseDataRecord.getValue();
        BaseDataHelper.recordParticipants(messageSend.getReceiver(), baseDataRecord, procDefId, schemeId);
    }
}
