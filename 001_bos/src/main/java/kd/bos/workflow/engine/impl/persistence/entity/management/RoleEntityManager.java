/*
 * Tests whether a user belongs to a role, with the role given either by its id or by its number.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface RoleEntityManager extends EntityManager<RoleEntity> {

    boolean isUserBelongToRole(Long userId, Long roleId);

    boolean isUserBelongToRole(Long userId, String roleNumber);
}
