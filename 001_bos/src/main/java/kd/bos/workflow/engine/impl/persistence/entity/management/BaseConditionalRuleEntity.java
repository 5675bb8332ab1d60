package kd.bos.workflow.engine.impl.persistence.entity.management;

public class BaseConditionalRuleEntity implements ConditionalRuleEntity, Cloneable {

    @Override
    public BaseConditionalRuleEntity clone() {
        try {
            return (BaseConditionalRuleEntity) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
