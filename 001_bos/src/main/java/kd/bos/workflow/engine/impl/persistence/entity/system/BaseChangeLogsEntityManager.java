/*
 * A typed entity manager for change logs that declares nothing beyond EntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.system;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface BaseChangeLogsEntityManager extends EntityManager<BaseChangeLogsEntity> {
}
