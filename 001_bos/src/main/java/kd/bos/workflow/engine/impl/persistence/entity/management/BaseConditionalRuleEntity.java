package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.ArrayList;
import java.util.List;

public class BaseConditionalRuleEntity implements ConditionalRuleEntity, Cloneable {

    protected List<ConditionalEntity> entryentity = new ArrayList<>();

    @Override
    public List<ConditionalEntity> getEntryentity() {
        return entryentity;
    }

    @Override
    public BaseConditionalRuleEntity clone() {
        try {
            BaseConditionalRuleEntity clone = (BaseConditionalRuleEntity) super.clone();
            clone.entryentity = new ArrayList<>(entryentity);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
