/*
 * Holds one property of a stencil: its name, group, default value and per-scene hide flags. It is
 * built from a metadata Property, and each node template clones it so it can set its own defaults.
 */
package kd.bos.workflow.design.plugin.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.domainmodel.Property;

/**
 * 节点属性配置：属性名、分组、默认值及各场景的隐藏状态
 */
public class StencilProperty implements Cloneable {

	private String propertyName;
	private String groupId;
	private Object defaultValue;
	/**
	 * Keys are scene names plus the general key "hide"; values are tested only against
	 * Boolean.TRUE.
	 */
	private Map<String, Object> hide = new HashMap<>();

	public StencilProperty() {
	}

	public StencilProperty(Property property) {
		this.propertyName = property.getPropertyName();
		this.groupId = property.getGroupId();
		this.defaultValue = property.getDefaultValue();
		if (property.getHide() != null) {
			// The hide entries are copied into this object's own map, so later changes to the
			// Property's map do not reach it.
			this.hide.putAll(property.getHide());
		}
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * A value kept under the scene's own key wins; otherwise the general "hide" flag applies.
	 */
	public boolean isHide(String scene) {
		// For example, with hide = {"hide": true, "scheme": false}, isHide("scheme") gives false,
		// while isHide("designer") and isHide(null) fall back to "hide" and give true. A
		// non-Boolean value such as the string "true" counts as false.
		Object value = scene != null && hide.containsKey(scene) ? hide.get(scene) : hide.get("hide");
		return Boolean.TRUE.equals(value);
	}

	@Override
	public StencilProperty clone() {
		StencilProperty copy = new StencilProperty();
		copy.propertyName = this.propertyName;
		copy.groupId = this.groupId;
		copy.defaultValue = this.defaultValue;
		// A new hide map keeps the copy's flags apart from this one's; the default value itself is
		// shared by reference.
		copy.hide = new HashMap<>(this.hide);
		return copy;
	}
}
