/*
 * Adapts a stored entry row to ConditionalEntity and reads each field by its key on every call.
 * ConditionalRuleEntityImpl.getEntryentity creates one of these per row.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A condition rule's entry row read from its stored row.
 */
public class ConditionalEntityImpl implements ConditionalEntity {

    /**
     * This is the same row object the rule's entry collection holds, so edits to that row show in
     * these getters.
     */
    private final DynamicObject row;

    public ConditionalEntityImpl(DynamicObject row) {
        this.row = row;
    }

    @Override
    public String getParamnumber() {
        return row.getString("paramnumber");
    }

    @Override
    public String getOperation() {
        return row.getString("operation");
    }

    @Override
    public String getValue() {
        return row.getString("value");
    }

    @Override
    public String getValuetype() {
        return row.getString("valuetype");
    }

    @Override
    public String getLogic() {
        return row.getString("logic");
    }
}
