/*
 * Contract for a role record: getters and setters for its number, name, using organisation id,
 * manager id, description, member rows, usage count and role dimension.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 角色实体
 * 
 */
public interface RoleEntity extends Entity {

	/**
	 * number:编码
	 */
	String getNumber();

	void setNumber(String number);

	/**
	 * name:名称
	 */
	String getName();

	void setName(String name);

	/**
	 * orgUnit:使用组织id
	 */
	Long getOrgUnit();

	void setOrgUnit(Long orgUnit);

	/**
	 * manager:管理员id
	 */
	Long getManager();

	void setManager(Long manager);

	/**
	 * description:描述
	 */
	String getDescription();

	void setDescription(String description);

	/**
	 * roleentry:成员
	 */
	DynamicObjectCollection getRoleEntry();
	
	/**
	 * Member rows; RoleEntityManagerImpl decides membership by reading the user reference id from
	 * each row.
	 */
	void setRoleEntry(DynamicObjectCollection col);

	/**
	 * useCount:使用次数
	 */
	Integer getUseCount();
	
	void setUseCount(Integer useCount);
	
	/**
	 * roledimension:角色维度
	 */
	String getRoleDimension(); 
	
	void setRoleDimension(String roleDimension);
}
