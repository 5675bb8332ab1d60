package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.repository.Deployment;

/**
 * One deployment of process models; the definitions it produced name it by their deployment id.
 */
public interface DeploymentEntity extends Entity, Deployment {
}
