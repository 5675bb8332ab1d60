/*
 * Names one property that nodes may share: the stencil type it was declared on, its group id and
 * its property name, all fixed at construction.
 */
package kd.bos.workflow.design.plugin.model;

/**
 * 节点间可共享的属性：所在节点类型、分组与属性名
 */
public class ShareConfig {

	private String stencilType;
	private String groupId;
	private String propertyName;

	public ShareConfig(String stencilType, String groupId, String propertyName) {
		this.stencilType = stencilType;
		this.groupId = groupId;
		this.propertyName = propertyName;
	}

	public String getStencilType() {
		return stencilType;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getPropertyName() {
		return propertyName;
	}
}
