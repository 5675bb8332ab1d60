/*
 * Exposes only getters, so code that holds this type can read a process info but not change it;
 * ids are Long except the business entity id, which is a string.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Ties a process definition to a scheme (with its organisation, resource and business entity),
 * with the activities of the process as detail rows.
 */
public interface ProcessInfoEntity extends Entity {

    Long getProcDefId();

    Long getSchemeId();

    String getSchemeType();

    Long getOrgId();

    Long getResourceId();

    String getProcessType();

    String getEntityId();

    List<ProcessInfoDetailEntity> getDetails();
}
