/*
 * Describes a stored variable as its value fields plus an id and a type name.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.variable.ValueFields;

/**
 * A stored process variable: its name, owners and value.
 */
public interface VariableInstance extends ValueFields {

    Long getId();

    String getTypeName();
}
