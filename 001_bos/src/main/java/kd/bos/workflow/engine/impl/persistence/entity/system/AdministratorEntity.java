package kd.bos.workflow.engine.impl.persistence.entity.system;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A workflow administrator (wf_administrator).
 */
public interface AdministratorEntity extends Entity {
}
