/*
 * An extra plugin on the node property page of the process template designer. The node's own
 * configure plugin fills the common fields. On init this plugin sets the "mandatory" field from
 * the node's controlIntensity settings. When that field changes, it writes the flag back into the
 * graph cell's properties and asks the host plugin to cache the model JSON. All other property
 * changes go to the base class.
 */
package kd.bos.workflow.design.proctpl.plugin;

import java.util.Map;

import kd.bos.workflow.design.plugin.AbstractWorkflowConfigPlugin;
import kd.bos.workflow.design.plugin.AbstractWorkflowConfigurePlugin;

/**
 * 流程模板设计器中节点属性页面的附加插件：维护节点的管控属性（是否必选）
 *
 * The node's own configure plugin fills the page; this one only shows and keeps the template
 * settings of the node ("controlIntensity").
 */
public class WorkflowProcTemplateNodePropConfPlugin extends AbstractWorkflowConfigurePlugin {

	private static final String FIELD_MANDATORY = "mandatory";

	/** The node's own plugin fills the common properties; this one fills the template ones. */
	@Override
	protected void initPropertiesValue() {
		// beginInit and initComplete bracket the setting of values. initComplete sits in finally
		// so the init phase is closed even if reading the properties throws.
		beginInit();
		try {
			initProcTemplateProp();
		} finally {
			initComplete(null);
		}
	}

	/** Shows whether the template makes this node mandatory. */
	protected void initProcTemplateProp() {
		Map<String, Object> properties = getCellProperties();
		// The value is set only when the cell has properties and the page has a "mandatory"
		// control, so pages without the field are left alone.
		if (properties != null && this.getView().getControl(FIELD_MANDATORY) != null) {
			this.getModel().setValue(FIELD_MANDATORY, ProcTemplatePluginUtil.isMandatory(properties));
		}
	}

	@Override
	protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
		if (FIELD_MANDATORY.equals(propName)) {
			// Anything other than Boolean.TRUE is stored as false. The cell's property map is
			// changed in place, which is why the model must be cached afterwards.
			ProcTemplatePluginUtil.setMandatoryProperty(getGraphCell().getProperties(), Boolean.TRUE.equals(newValue));
			afterSetMandatoryProperty(propName, newValue);
			// Returning here keeps the base class from also handling the mandatory field.
			return;
		}
		super.propertyChanged(propName, newValue, oldValue, rowIndex);
	}

	protected void afterSetMandatoryProperty(String name, Object value) {
		updateModelInCache();
	}

	/** Keeps the changes made in place on the node for the designer's next request. */
	protected void updateModelInCache() {
		AbstractWorkflowConfigPlugin host = getHostPlugin();
		// With no host plugin the change stays only on the in-memory cell.
		if (host != null) {
			host.cacheModelJson();
		}
	}
}
