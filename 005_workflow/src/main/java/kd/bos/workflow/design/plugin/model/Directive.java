/*
 * Carries one property update for the designer: the view that issued it, the node id, the property
 * group, the property name and the new value. All five are set once by the constructor and only
 * read afterwards.
 */
package kd.bos.workflow.design.plugin.model;

import kd.bos.form.IFormView;

/**
 * 发给设计器的属性更新指令：节点、分组、属性及值，及发出指令的界面
 */
public class Directive {

	private IFormView currentView;
	private String itemId;
	private String group;
	private String property;
	private Object value;

	public Directive(IFormView currentView, String itemId, String group, String property, Object value) {
		this.currentView = currentView;
		this.itemId = itemId;
		this.group = group;
		this.property = property;
		this.value = value;
	}

	public IFormView getCurrentView() {
		return currentView;
	}

	public String getItemId() {
		return itemId;
	}

	public String getGroup() {
		return group;
	}

	public String getProperty() {
		return property;
	}

	public Object getValue() {
		return value;
	}
}
