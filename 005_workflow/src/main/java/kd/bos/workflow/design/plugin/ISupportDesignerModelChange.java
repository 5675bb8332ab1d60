/*
 * Declares how another page edits a node's list and object properties in the designer model.
 * Implementations supply the list read and the object write. The default remove and update both
 * find the first item whose idKey equals idValue and change that item in the list returned, so
 * their effect depends on that list being the one the model holds. A missing list makes both do
 * nothing.
 */
package kd.bos.workflow.design.plugin;

import java.util.List;
import java.util.Map;

/**
 * 支持从其他页面修改设计器模型的插件：按节点读写列表属性与对象属性
 */
public interface ISupportDesignerModelChange {

	/** The list kept in the node's property, or null when the node or the property is missing. */
	List<Map<String, Object>> getListPropertyValue(String nodeId, String property);

	void setObjectProperty(String nodeId, String property, Object value);

	/** Removes the first item whose idKey has idValue. */
	default void removeListProperty(String nodeId, String property, String idKey, String idValue) {
		List<Map<String, Object>> list = getListPropertyValue(nodeId, property);
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			// idValue is the receiver of equals, so a null idValue throws NullPointerException
			// even when the list is not empty.
			if (idValue.equals(list.get(i).get(idKey))) {
				// Removing by index and returning at once avoids changing the list while iterating
				// over it further.
				list.remove(i);
				return;
			}
		}
	}

	/** Writes the key/value pairs of datas into the first item whose idKey has idValue. */
	default void updateListProperty(String nodeId, String property, String idKey, String idValue, String... datas) {
		List<Map<String, Object>> list = getListPropertyValue(nodeId, property);
		if (list == null) {
			return;
		}
		for (Map<String, Object> item : list) {
			if (idValue.equals(item.get(idKey))) {
				// datas is read as key/value pairs; with ("name", "A", "desc") only name=A is
				// written and the odd trailing key is ignored.
				for (int i = 0; i + 1 < datas.length; i += 2) {
					item.put(datas[i], datas[i + 1]);
				}
				return;
			}
		}
	}
}
