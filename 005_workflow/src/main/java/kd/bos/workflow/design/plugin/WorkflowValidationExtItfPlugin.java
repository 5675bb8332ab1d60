/*
 * Lets the user pick what a workflow validation step calls: either a form operation or a class or
 * script external interface, then hands the chosen value back to the opening form. On creation the
 * incoming value decides the starting mode, and an external-interface subpage is embedded in a
 * panel with its page id kept in the page cache. Changing the type field swaps which panel is
 * visible and forwards the type to the subpage. Confirming either asks the subpage for its value
 * or reads the stored operation number, checks it, returns it to the parent and closes.
 */
package kd.bos.workflow.design.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.design.util.ExtItfPluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;

public class WorkflowValidationExtItfPlugin extends AbstractWorkflowPlugin {
	
	private static final String BUTTON_CONFIRM = "btnok";

	private static final String FIELD_TYPE = "type";

	private static final String FIELD_OPERATION = "operation";

	private static final String FIELD_OPERATIONVALUE = "operationvalue";
	
	private static final String PANEL_EXTITF = "panel_extitf";
	
	private static final String PANEL_TYPE = "panel_type";
	
	private static final String PANEL_OPERATION = "panel_operation";

	private static final String EXTITF_PANEL_TYPE = "typepanel";

	private static final String EXTITF_FIELD_TYPE = "typefield";

	/**
	 * The same text, "operation", is both the type value for operation mode and the key of the
	 * operation field, so click and confirm both match against it.
	 */
	private static final String KEY_OPERATION = "operation";
	
	/**
	 * Upper bound on a confirmed class or script value: a 246-character value is rejected in
	 * confirm, while one of 245 passes.
	 */
	private static final int MAX_LENGTH = 245;

	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		addClickListeners(new String[] { BUTTON_CONFIRM });
		
		// The button on the operation text field raises click with the key "operation", which
		// click routes to openOperationPage.
		TextEdit operation = (TextEdit) super.getControl(FIELD_OPERATION);
		operation.addButtonClickListener(this);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String entityId = (String) showParameter.getCustomParam("entityId");
		String entityNumber = (String) showParameter.getCustomParam("entityNumber");
		String value = (String) showParameter.getCustomParam("value");
		
		boolean isOperation = false;
		String type = KEY_OPERATION;
		// Any value that ExternalInterfaceUtil does not accept is treated as an operation number
		// and copied into the operation fields, then nulled so the subpage opens empty; with a
		// null value initOperationControl returns early and both fields stay blank.
		if (!ExternalInterfaceUtil.isValidValue(value)) {
			isOperation = true;
			this.initOperationControl(entityNumber, value);
			value = null;
		} else {
			type = ExternalInterfaceUtil.getExtItfType(value);
		}

		this.getModel().setValue(FIELD_TYPE, type);
		// The subpage is opened in both modes, so it exists and its page id is cached before the
		// user can switch to a class or script type.
		this.openExtItfPageInContainer(entityId, value);
		
		this.switchPanelVisible(isOperation);
	}

	private void initOperationControl(String entityNumber, String value) {
		if(WfUtils.isEmpty(value)) {
			return;
		}
		this.getModel().setValue(FIELD_OPERATION, WfUtils.getOperationName(entityNumber, value));
		this.getModel().setValue(FIELD_OPERATIONVALUE, value);
	}
	
	private void openExtItfPageInContainer(String entityId, String value) {
		String types = ExternalInterfaceUtil.getTypes(new String[] { "class", "script" });
		IFormView view = this.getView();
		
		view.getFormShowParameter().setCustomParam("hideParameterConfig", Boolean.TRUE);
		String pageId = DesignerPluginUtil.openExtItfInContainer(view, this, types, entityId, value, PANEL_EXTITF);
		// switchType and confirm find the subpage again in later requests only through this cached
		// id.
		this.getPageCache().put("pageId", pageId);
		IFormView subView = this.getView().getView(pageId);

		// The subpage's own type selector is hidden because this form's type field drives it
		// through switchType.
		subView.setVisible(Boolean.FALSE, new String[] { EXTITF_PANEL_TYPE });
		this.getView().sendFormAction(subView);

		this.getView().setVisible(Boolean.TRUE, new String[] { PANEL_TYPE });
	}
	
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		String propName = property.getName();

		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change row is read, which is enough for a single-valued header field such
		// as type.
		ChangeData changeData = changeSet[0];
		Object newValue = changeData.getNewValue();
		
		if(FIELD_TYPE.equals(propName)) {
			this.switchType((String) newValue);
		}
	}

	private void switchType(String newValue) {
		boolean isOperation = KEY_OPERATION.equals(newValue);
		this.switchPanelVisible(isOperation);
		
		// In class or script mode the chosen type is written into the subpage's typefield, and
		// sendFormAction pushes that subview change to the client.
		if (!isOperation) {
			String pageId = this.getPageCache().get("pageId");
			IFormView subView = this.getView().getView(pageId);
			subView.getModel().setValue(EXTITF_FIELD_TYPE, newValue);
			this.getView().sendFormAction(subView);
		}
	}

	/**
	 * The two panels are always shown in opposite states, so exactly one editor is visible.
	 */
	private void switchPanelVisible(boolean isOperation) {
		this.getView().setVisible(!isOperation, new String[] { PANEL_EXTITF });
		this.getView().setVisible(isOperation, new String[] { PANEL_OPERATION });
	}
	
	
	public void click(EventObject evt) {
		Control ctl = (Control) evt.getSource();
		// The key is lower-cased so it matches the lower-case constants whatever case the control
		// key uses.
		String key = ctl.getKey().toLowerCase();
		switch (key) {
		case BUTTON_CONFIRM:
			this.confirm();
			break;
		case FIELD_OPERATION:
			this.openOperationPage();
			break;

		}
	}

	private void confirm() {
		String value = null;
		final String type = (String) this.getModel().getValue(FIELD_TYPE);
		if (!KEY_OPERATION.equals(type)) {
			// The subpage's confirm method is invoked with this view and returns the value; an
			// empty result stops here without closing the form.
			value = ExtItfPluginUtil.invokeConfirmMethod(getView(), getPageCache().get("pageId"), new Object[] { getView() });
			if (WfUtils.isEmpty(value)) {
				return;
			}
			// The length limit is applied only to class or script values, not to operation
			// numbers.
			if (value.length() > MAX_LENGTH) {
				getView().showTipNotification(ResManager.loadKDString("插件或脚本值超长。", "WorkflowValidationExtItfPlugin_1", "bos-wf-formplugin",
						new Object[0]));
				return;
			}
		} else {
			value = (String) this.getModel().getValue(FIELD_OPERATIONVALUE);
			if(WfUtils.isEmpty(value)) {
				this.getView().showTipNotification(ResManager.loadKDString("操作不能为空。", "WorkflowValidationExtItfPlugin_2", "bos-wf-formplugin",
						new Object[0]));
				return;
			}
		}
		// Execution reaches this point only with a non-empty value, so the parent always receives
		// a string: either an interface value or an operation number.
		this.getView().returnDataToParent(value);
		this.getView().close();
	}
	
	private void openOperationPage() {
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
		Map<String, Object> processProperties = new HashMap<>();
		// The entity number is nested as context.processProperties.entraBill for the operation
		// picker.
		processProperties.put("entraBill", entityNumber);

		Map<String, Object> context = new HashMap<>();
		context.put("processProperties", processProperties);

		Map<String, Object> params = new HashMap<>();
		params.put("context", context);
		params.put("selchexkbox", false);
		params.put("optionalActions", this.getView().getFormShowParameter().getCustomParam("optionalActions"));
		// The key passed here, "operation", is the action id that closedCallBack compares against
		// to handle the picker's result.
		FormShowParameter showParameter = this.getShowParameter(KEY_OPERATION, "wf_formoperation");
		showParameter.setCustomParams(params);
		this.getView().showForm(showParameter);
	}
	
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// A closed picker with no selection returns null and leaves the current operation
		// unchanged.
		if (returnData == null) {
			return;
		}
		if (KEY_OPERATION.equals(actionId)) {
			operationClosedCallBack(returnData);
		}
	}

	@SuppressWarnings("unchecked")
	private void operationClosedCallBack(Object returnData) {
		if (returnData instanceof Map) {
			Map<String, Object> data = (Map<String, Object>) returnData;
			String name = (String) data.get("name");
			String number = (String) data.get("number");
			// Only letters, digits and underscores are accepted: "save_1" is stored, while
			// "save-1" shows a notice with name and number and keeps the old choice.
			if(!number.matches("[a-zA-Z_\\d]+")) {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("操作编码必须是字母、数字、下划线的组合，您选择的是：%1s（%2s）。", "WorkflowValidationExtItfPlugin_3", "bos-wf-formplugin",
								new Object[0]),name,number),
						6000);
				return;
			}
			// The field shows the operation's name, while the hidden operationvalue field keeps
			// the number that confirm returns.
			this.getModel().setValue(FIELD_OPERATION, name);
			this.getModel().setValue(FIELD_OPERATIONVALUE, number);
		}
	}
	
}
