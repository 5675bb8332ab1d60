/*
 * Describes the link row between a process's activity instance and an outside process; apart from
 * its id, only the relation value can be changed.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Ties an activity instance of a process to a process of another system (for example an RPA task):
 * the other system's id, its kind, and the comment that shows its progress.
 */
public interface TrdProcRelationEntity extends Entity {

    Long getProcessInstanceId();

    Long getActInstId();

    Long getCommentId();

    String getRelationValue();

    void setRelationValue(String relationValue);

    String getRelationType();
}
