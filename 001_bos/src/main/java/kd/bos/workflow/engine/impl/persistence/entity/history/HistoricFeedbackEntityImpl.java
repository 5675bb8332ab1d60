/*
 * Wraps a DynamicObject as a feedback history entity; it adds no accessors and only names its
 * dynamic object type.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricFeedbackEntityImpl extends AbstractEntity implements HistoricFeedbackEntity {

    public HistoricFeedbackEntityImpl() {
    }

    public HistoricFeedbackEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hifeedback";
    }
}
