/*
 * Entity manager contract for process templates, with no added methods.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ProcTemplateEntityManager extends EntityManager<ProcTemplateEntity> {
}
