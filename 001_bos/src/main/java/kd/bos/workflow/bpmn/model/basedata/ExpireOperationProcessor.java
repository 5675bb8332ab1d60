/*
 * Parses the operation's JSON config and records one participant only when the config is an object
 * with a non-blank roleId; that participant carries the role id and the config's type, and every
 * other case records nothing.
 */
package kd.bos.workflow.bpmn.model.basedata;

import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

/** Records the role an expiry operation's config hands the task to (a transfer to a role). */
public class ExpireOperationProcessor implements IBaseDataProcessor {

    @Override
    public void process(BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
        ExpireOperation operation = (ExpireOperation) baseDataRecord.getValue();
        if (operation == null || WfUtils.isEmpty(operation.getConfig())) {
            return;
        }
        Object parsed = JSON.parse(operation.getConfig());
        // fastjson parses a JSON object into a Map, so an array or a scalar config is skipped.
        if (!(parsed instanceof Map)) {
            return;
        }
        Map<?, ?> config = (Map<?, ?>) parsed;
        Object roleId = config.get("roleId");
        if (WfUtils.isNullObject(roleId) || WfUtils.isEmpty(String.valueOf(roleId))) {
            return;
        }
        ParticipantModelEntityImpl participant = new ParticipantModelEntityImpl();
        participant.setType((String) config.get("type"));
        // roleId may be a number or a string: 123 and "123" both become 123L through
        // String.valueOf and then Long.valueOf.
        participant.setRoleId(Long.valueOf(String.valueOf(roleId)));
        BaseDataHelper.recordParticipants(Collections.singletonList(participant), baseDataRecord, procDefId, schemeId);
    }
}
