/*
 * Reads one collaboration parameter row field by field. Each getter goes straight to the wrapped
 * row with no caching or conversion, so a later change to the row shows in the next call.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One collaboration parameter row of a participant model: its number, the value (a literal or an
 * expression), the value format ("1" for a literal), the parameter type and, for an object
 * parameter, its entity type.
 */
public class CollaborationParam {

    /**
     * Every getter reads this row by field key, so a null row makes each getter throw.
     */
    private final DynamicObject row;

    public CollaborationParam(DynamicObject row) {
        this.row = row;
    }

    public String getNumber() {
        return row.getString("number");
    }

    public String getValueExpression() {
        return row.getString("valueexpression");
    }

    public String getValueFormat() {
        return row.getString("valueformat");
    }

    public String getParamType() {
        return row.getString("paramtype");
    }

    public String getEntityObjectType() {
        return row.getString("entityobjecttype");
    }
}
