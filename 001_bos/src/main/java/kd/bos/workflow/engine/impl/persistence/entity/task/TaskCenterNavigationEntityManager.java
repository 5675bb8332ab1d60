/*
 * Adds to the common entity operations a lookup of the navigation nodes stored for one user.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface TaskCenterNavigationEntityManager extends EntityManager<TaskCenterNavigationEntity> {

    List<TaskCenterNavigationEntity> getNavigationByUserid(Long userId);
}
