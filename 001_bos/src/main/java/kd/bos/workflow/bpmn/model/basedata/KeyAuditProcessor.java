/*
 * Records key auditors: the value must be a list of ids whose string forms parse as longs. For
 * example, 1001 and "1001" both give 1001L, and the ids are collected in order for
 * BaseDataHelper.recordKeyAudit.
 */
package kd.bos.workflow.bpmn.model.basedata;

import java.util.ArrayList;
import java.util.List;

public class KeyAuditProcessor implements IBaseDataProcessor {

    @Override
    public void process(BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
        List<Long> ids = new ArrayList<>();
        for (Object id : (List<?>) baseDataRecord.getValue()) {
            ids.add(Long.valueOf(String.valueOf(id)));
        }
        BaseDataHelper.recordKeyAudit(ids, baseDataRecord, procDefId, schemeId);
    }
}
