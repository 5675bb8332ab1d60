/*
 * Declares the lookup of administrator user ids for the organisation of a process definition.
 */
package kd.bos.workflow.engine.impl.persistence.entity.system;

import java.util.Set;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface AdministratorEntityManager extends EntityManager<AdministratorEntity> {

    /** The users who administer the organisation of the process definition. */
    Set<Long> findAdminsByProcessDefinitionId(Long processDefinitionId);
}
