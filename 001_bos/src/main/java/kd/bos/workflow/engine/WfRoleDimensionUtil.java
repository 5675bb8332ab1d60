/*
 * Creates an empty DynamicObject of a named entity's type for role dimension parsing. It returns
 * null instead of throwing when EntityMetadataCache raises a KDException for the entity number.
 */
package kd.bos.workflow.engine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;

/**
 * 角色维度获取解析单据基础参数对象帮助类 
 */
public class WfRoleDimensionUtil {

	private WfRoleDimensionUtil() {}
	
	/**
	 * 获取单据参数对象
	 * @param entityNumber
	 * @return
	 */
	public static DynamicObject getObjectType(String entityNumber) {
		try {
			return new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
		} catch (KDException e) {
			return null;
		}
	}
}
