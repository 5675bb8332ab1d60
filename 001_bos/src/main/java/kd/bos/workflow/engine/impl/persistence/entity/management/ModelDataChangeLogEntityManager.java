/*
 * One call: remove every change log tied to a process definition id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

/**
 * The change logs kept for the data of a deployed process model (wf_modeldatachangelog).
 */
public interface ModelDataChangeLogEntityManager {

    void deleteChangeLogsByProcDefId(Long procDefId);
}
