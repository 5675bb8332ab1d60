/*
 * Loads role records and answers whether a user is a member of a role found by id or by number.
 * Both public checks fetch the role with the default select list, which includes the member rows.
 * They then share one private scan that compares each row's user id with the given id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class RoleEntityManagerImpl extends AbstractEntityManager<RoleEntity> implements RoleEntityManager {

	public RoleEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public RoleEntity create() {
		return new RoleEntityImpl();
	}

	@Override
	public RoleEntity create(DynamicObject dynamicObject) {
		return new RoleEntityImpl(dynamicObject);
	}

	@Override
	public Class<? extends RoleEntity> getManagedEntityClass() {
		return RoleEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		// roleentry.user has to stay in this list, because the membership scan reads it from each
		// loaded member row.
		return "id, number, name, orgUnit, usecount,  manager, description, roledimension," + " modifydate, modifier, createdate, creater" + ", roleentry.org, roleentry.user, roleentry.alternatetype, roleentry.alternateuser,roleentry.userposition,roleentry.functiontype";
	}

	@Override
	public String getEntityName() {
		return "wf_role";
	}

	@Override
	public boolean isUserBelongToRole(Long userId, Long roleId) {
		// If findById yields null, the shared check answers false.
		RoleEntity roleEntity = this.findById(roleId);
		return isUserBelongToRole(userId, roleEntity);
	}

	@Override
	public boolean isUserBelongToRole(Long userId, String roleNumber) {
		// An empty user id or role number, as WfUtils judges it, answers false before any query
		// runs.
		if (WfUtils.isEmpty(userId) || WfUtils.isEmptyString(roleNumber)) {
			return false;
		}

		EntityQueryBuilder<RoleEntity> queryBuilder = new EntityQueryBuilder<RoleEntity>(getEntityName(), getSelectFields());
		queryBuilder.addFilter("number", roleNumber);
		// Filters on the role number with the full select list, so member rows come back with the
		// role.
		RoleEntity roleEntity = findOneByCondition(queryBuilder);
		return isUserBelongToRole(userId, roleEntity);
	}

	private boolean isUserBelongToRole(Long userId, RoleEntity roleEntity) {
		if (roleEntity != null) {
			DynamicObjectCollection col = roleEntity.getRoleEntry();
			// Stops at the first row whose user reference id equals userId; rows with no user or
			// an empty id are skipped. E.g. rows with users 7 and 9 give true for 9 and false for
			// 8.
			for (DynamicObject obj : col) {
				DynamicObject user = (DynamicObject) obj.get("user");
				Long roleUserId;
				if (user != null) {
					roleUserId = user.getLong("id");
					if (WfUtils.isNotEmpty(roleUserId) && roleUserId.equals(userId)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
