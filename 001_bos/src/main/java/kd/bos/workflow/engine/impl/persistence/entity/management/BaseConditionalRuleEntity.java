/*
 * Gives every conditional-rule entity a public clone, typed to this base class and built on
 * super.clone().
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Base of the conditional rules: a rule can be cloned, so that a copied model does not share it.
 */
public abstract class BaseConditionalRuleEntity extends AbstractEntity implements ConditionalRuleEntity, Cloneable {

    public BaseConditionalRuleEntity() {
    }

    public BaseConditionalRuleEntity(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public BaseConditionalRuleEntity clone() {
        try {
            // If this reaches Object.clone, fields are copied by reference, so the copy shares any
            // object its fields point to.
            return (BaseConditionalRuleEntity) super.clone();
        } catch (CloneNotSupportedException e) {
            // The checked exception is rethrown as unchecked, so clone() declares none and callers
            // need no try block.
            throw new IllegalStateException(e);
        }
    }
}
