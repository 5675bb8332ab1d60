package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class EventLogEntryEntityImpl extends AbstractEntity implements EventLogEntryEntity {

    public EventLogEntryEntityImpl() {
    }

    public EventLogEntryEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_eventlogentry";
    }
}
