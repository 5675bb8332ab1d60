package kd.bos.workflow.engine.impl.persistence.entity.basedata;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * One reference of a process (definition and scheme) to a base data record: type of the base data
 * (workflowRole, WorkflowKeyAuditor, ...) and its id as value.
 */
public interface BaseDataRefRecordEntity extends Entity {

    /** The number of the referencing process. */
    String getProcnum();
}
