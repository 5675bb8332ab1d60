/*
 * Holds the configuration of one designer stencil (node type). setProperties turns the element
 * type's Property list into a name-keyed map of StencilProperty and sorts the properties marked as
 * shared into general and advanced maps. getStencilProperty looks a property up by name with a
 * case-insensitive fallback. clone gives node templates their own property map to change.
 */
package kd.bos.workflow.design.plugin.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.domainmodel.Property;

/**
 * 设计器中一种节点（stencil）的配置：标识、名称、图标、配置界面、分类、属性及共享属性
 */
public class StencilConfig implements Cloneable {

	private String id;
	private String stencilName;
	private String formId;
	private String image;
	private String baseType;
	private String category;
	private boolean container;
	private boolean visible;
	private String template;
	private String stencilTime;
	/**
	 * The raw property list, as setProperties received it.
	 */
	private List<Property> properties = new ArrayList<>();
	/**
	 * Name-keyed view of the properties in list order; rebuilt only by setProperties.
	 */
	private Map<String, StencilProperty> propertiesMap = new LinkedHashMap<>();
	private Map<String, ShareConfig> generalSharedProps = new LinkedHashMap<>();
	private Map<String, ShareConfig> advancedSharedProps = new LinkedHashMap<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStencilName() {
		return stencilName;
	}

	public void setStencilName(String stencilName) {
		this.stencilName = stencilName;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getBaseType() {
		return baseType;
	}

	public void setBaseType(String baseType) {
		this.baseType = baseType;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public boolean isContainer() {
		return container;
	}

	public void setContainer(boolean container) {
		this.container = container;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** The stencil type a node template points to; empty for a built-in stencil. */
	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getStencilTime() {
		return stencilTime;
	}

	public void setStencilTime(String stencilTime) {
		this.stencilTime = stencilTime;
	}

	public List<Property> getProperties() {
		return properties;
	}

	/**
	 * Keeps the element type's properties and builds the property map from them. A property whose
	 * editor config names a "share" kind ("general" or "adv") is also kept as a shared property of
	 * that kind, keyed by its name.
	 */
	public void setProperties(List<Property> properties) {
		// A null list is stored as an empty list, so the loop and getProperties never meet null.
		// All three maps are replaced with new ones rather than cleared, so maps handed out
		// earlier keep their old contents.
		this.properties = properties != null ? properties : new ArrayList<>();
		this.propertiesMap = new LinkedHashMap<>();
		this.generalSharedProps = new LinkedHashMap<>();
		this.advancedSharedProps = new LinkedHashMap<>();
		for (Property property : this.properties) {
			propertiesMap.put(property.getPropertyName(), new StencilProperty(property));
			Map<String, Object> editor = property.getEditor();
			// A property with no editor, or whose editor has no "share" entry, is kept only in
			// propertiesMap.
			Object share = editor != null ? editor.get("share") : null;
			if (share == null) {
				continue;
			}
			// The ShareConfig records the id current at this moment, so setId must be called
			// before setProperties or the shared configs carry a stale or null stencil type.
			ShareConfig config = new ShareConfig(id, property.getGroupId(), property.getPropertyName());
			// Only the exact value "general" selects the general map. Any other non-null value,
			// "adv" or not, goes to the advanced map.
			if ("general".equals(share)) {
				generalSharedProps.put(property.getPropertyName(), config);
			} else {
				advancedSharedProps.put(property.getPropertyName(), config);
			}
		}
	}

	public Map<String, StencilProperty> getPropertiesMap() {
		return propertiesMap;
	}

	/** The property of the name, in any case (a panel names its controls in lower case). */
	public StencilProperty getStencilProperty(String propName) {
		// An exact key match is tried first; only on a miss are the keys scanned in order,
		// ignoring case. For example, with key "approvalType", a lookup of "approvaltype" misses
		// the map and then matches the scan. A name absent in every case gives null.
		StencilProperty property = propertiesMap.get(propName);
		if (property == null) {
			for (Map.Entry<String, StencilProperty> entry : propertiesMap.entrySet()) {
				if (entry.getKey().equalsIgnoreCase(propName)) {
					return entry.getValue();
				}
			}
		}
		return property;
	}

	public Map<String, ShareConfig> getGeneralSharedProps() {
		return generalSharedProps;
	}

	public Map<String, ShareConfig> getAdvancedSharedProps() {
		return advancedSharedProps;
	}

	/**
	 * A copy whose property map is copied property by property, so defaults set on the copy (a node
	 * template's own defaults) leave this config unchanged.
	 */
	@Override
	public StencilConfig clone() {
		try {
			// super.clone copies field references, so the copy shares the properties list and both
			// shared-property maps with this config. Only propertiesMap is rebuilt, with each
			// StencilProperty cloned in turn.
			StencilConfig copy = (StencilConfig) super.clone();
			copy.propertiesMap = new LinkedHashMap<>(propertiesMap.size());
			for (Map.Entry<String, StencilProperty> entry : propertiesMap.entrySet()) {
				copy.propertiesMap.put(entry.getKey(), entry.getValue().clone());
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since the class implements Cloneable; it is wrapped only to satisfy
			// the checked exception.
			throw new IllegalStateException(e);
		}
	}
}
