/*
 * Backs RoleEntity with the DynamicObject held by AbstractEntity. Each getter reads, and each
 * setter writes, the property of the same name, so no values are kept in fields of this class. The
 * reference properties orgUnit and manager are unwrapped to a Long id. getPersistentState flattens
 * the header and the member rows into plain maps.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 角色基础资料
 * 
 */
public class RoleEntityImpl extends AbstractEntity implements RoleEntity, Serializable {

	private static final long serialVersionUID = 1L;

	public RoleEntityImpl() {
	}

	public RoleEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	@SimplePropertyAttribute(name = "id")
	public Long getId() {
		Long ret = normalizeId(dynamicObject.getLong("id"));
		return ret == null ? null : ret;
	}

	@Override
	@SimplePropertyAttribute(name = "number")
	public String getNumber() {
		return dynamicObject.getString("number");
	}

	@Override
	public void setNumber(String number) {
		dynamicObject.set("number", number);
	}

	@Override
	@SimplePropertyAttribute(name = "name")
	public String getName() {
		return dynamicObject.getString("name");
	}

	@Override
	public void setName(String name) {
		dynamicObject.set("name", name);
	}

	@Override
	@SimplePropertyAttribute(name = "orgUnit")
	public Long getOrgUnit() {
		// orgUnit may hold a loaded reference object or a bare Long id, depending on how it was
		// set; e.g. after setOrgUnit(5L) the Long branch returns 5. Any other value, null
		// included, yields 0L rather than null.
		Object orgUnit = dynamicObject.get("orgUnit");
		if (orgUnit instanceof DynamicObject) {
			return ((DynamicObject) orgUnit).getLong("id");
		} else if (orgUnit instanceof Long) {
			return (Long) orgUnit;
		} else {
			return 0L;
		}
	}

	@Override
	public void setOrgUnit(Long orgUnit) {
		dynamicObject.set("orgUnit", orgUnit);
	}

	@Override
	@SimplePropertyAttribute(name = "manager")
	public Long getManager() {
		// Same unwrapping as getOrgUnit: a reference object gives its id, a Long is returned as
		// is, and anything else gives 0L.
		Object manager = dynamicObject.get("manager");
		if (manager instanceof DynamicObject) {
			return ((DynamicObject) manager).getLong("id");
		} else if (manager instanceof Long) {
			return (Long) manager;
		} else {
			return 0L;
		}
	}

	@Override
	public void setManager(Long manager) {
		dynamicObject.set("manager", manager);
	}

	@Override
	@SimplePropertyAttribute(name = "description")
	public String getDescription() {
		return dynamicObject.getString("description");
	}

	@Override
	public void setDescription(String description) {
		dynamicObject.set("description", description);
	}

	@Override
	@SimplePropertyAttribute(name = "useCount")
	public Integer getUseCount() {
		// getInt gives a primitive int that is then boxed into Integer.
		return dynamicObject.getInt("useCount");
	}

	@Override
	public void setUseCount(Integer useCount) {
		dynamicObject.set("useCount", useCount);
	}

	@Override
	public String getDynObjTypeName() {
		// Same type name that RoleEntityManagerImpl.getEntityName returns, so entities and queries
		// use one object type.
		return "wf_role";
	}

	@Override
	public Object getPersistentState() {
		super.getPersistentState();
		// Because getOrgUnit and getManager are used, an unset reference is stored here as 0L, not
		// null.
		Map<String, Object> state = new HashMap<String, Object>();
		state.put("number", getNumber());
		state.put("name", getName());
		state.put("orgUnit", getOrgUnit());
		state.put("manager", getManager());
		state.put("description", getDescription());
		state.put("roleentry", getRoleEntryState());
		state.put("useCount", getUseCount());
		return state;
	}

	private List<Map<String, Object>> getRoleEntryState() {
		List<Map<String, Object>> roleEntryStates = null;
		// Null when no roleentry collection exists; otherwise one map per member row with its id,
		// user, org, alternate type and alternate user. Values are taken as the row holds them, so
		// references stay DynamicObjects.
		if (getRoleEntry() != null) {
			roleEntryStates = new ArrayList<Map<String, Object>>();
			for (DynamicObject entry : getRoleEntry()) {
				Map<String, Object> state = new HashMap<String, Object>();
				state.put("id", entry.get("id"));
				state.put("user", entry.get("user"));
				state.put("org", entry.get("org"));
				state.put("alternateType", entry.get("alternateType"));
				state.put("alternateUser", entry.get("alternateUser"));
				roleEntryStates.add(state);
			}
		}
		return roleEntryStates;
	}

	@Override
	@SimplePropertyAttribute(name = "roleentry")
	public DynamicObjectCollection getRoleEntry() {
		return dynamicObject.getDynamicObjectCollection("roleentry");
	}

	@Override
	public void setRoleEntry(DynamicObjectCollection col) {
		dynamicObject.set("roleentry", col);
	}

	@Override
	@SimplePropertyAttribute(name = "roledimension")
	public String getRoleDimension() {
		return dynamicObject.getString("roledimension");
	}

	@Override
	public void setRoleDimension(String roleDimension) {
		dynamicObject.set("roledimension", roleDimension);
	}
	
}
