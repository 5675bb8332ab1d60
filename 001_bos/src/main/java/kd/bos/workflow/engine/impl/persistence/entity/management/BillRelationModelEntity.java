/*
 * A read-only view of a relation model: its relation type and its parameters kept as a JSON
 * string.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A configured relation between a source bill and a target bill, read through its relation type.
 */
public interface BillRelationModelEntity extends Entity {

    String getRelationtype();

    String getParamJson();
}
