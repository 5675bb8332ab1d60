/*
 * Read-only view of one entry row of a task center rule, giving its operation key and its
 * parameter text.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * An operation of a task center rule (an entry row of the rule): its key and its parameters as
 * JSON.
 */
public interface TaskCenterOperationMetaEntity extends Entity {

    String getOperationkey();

    String getOperateparams();
}
