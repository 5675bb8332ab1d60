/*
 * Base for the plugins of the node control tab: it answers whether a process template makes a node
 * mandatory, with no properties counting as not mandatory, and adds this plugin as button listener
 * to a field only when the page has it.
 */
package kd.bos.workflow.design.plugin;

import java.util.Map;

import kd.bos.form.field.TextEdit;

import kd.bos.workflow.design.proctpl.plugin.ProcTemplatePluginUtil;

/**
 * 节点控制页签（wf_nodecontrol_configure）插件基类
 */
public class WorkflowNodeControlPlugin extends AbstractWorkflowConfigurePlugin {

	/** A node a process template makes mandatory may not be skipped. */
	protected boolean isMandatory(Map<String, Object> properties) {
		return properties != null && ProcTemplatePluginUtil.isMandatory(properties);
	}

	/** The plugin hears the button click of the field; a field the page lacks is skipped. */
	protected void addButtonClickListener(TextEdit edit) {
		if (edit != null) {
			edit.addButtonClickListener(this);
		}
	}
}
