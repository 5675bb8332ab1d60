package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class FeedbackEntityImpl extends AbstractEntity implements FeedbackEntity {

    public FeedbackEntityImpl() {
    }

    public FeedbackEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_feedback";
    }
}
