/*
 * Adds to the generic entity manager one lookup that returns the extension participant models.
 */
package kd.bos.workflow.engine.impl.persistence.entity.config;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ParticipantModelCfgEntityManager extends EntityManager<ParticipantModelCfgEntity> {

    List<ParticipantModelCfgEntity> getExtendParticipantModelCfgs();
}
