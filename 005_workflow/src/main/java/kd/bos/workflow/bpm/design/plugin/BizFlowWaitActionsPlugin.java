/*
 * Backs a modal designer dialog that edits a flow's wait actions: a list of form operations plus a
 * close event made of a number, a name, parameters and a terminating condition. Each complex value
 * is kept twice, as a JSON string in the page cache and as display text in a model field, and the
 * set…Value methods are the single place that updates both together. The initial value passed in
 * by the opener fills the dialog through those setters. Clicking a field opens a child picker
 * whose returned data is routed back through closedCallBack into the same setters. Confirm
 * rebuilds the result from the cache and model, validates it, and returns it to the parent.
 */
package kd.bos.workflow.bpm.design.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;

/**
 * 等待执行的操作或事件配置
 */
public class BizFlowWaitActionsPlugin extends AbstractWorkflowPlugin {

	private static final String BTN_CONFIRM = "confirmbtn";
	
	/**
	 * Model field keys; the operation, event parameter and condition fields are also the click
	 * targets and the callback action ids used to route picker results.
	 */
	private static final String FIELD_OPERATION = "operation";
	private static final String FIELD_EVENTNUMBER = "eventnumber";
	private static final String FIELD_EVENTNAME = "eventname";
	private static final String FIELD_EVENTPARAMS = "eventparams";
	private static final String FIELD_TERMINATINGCONDITION = "terminatingcondition";
	
	/**
	 * Page cache keys under which the raw JSON of the operations, terminating condition and event
	 * parameters is kept between requests.
	 */
	private static final String VALUE_OPERATION = "operation";
	private static final String VALUE_CONDITION = "conditionValue";
	private static final String VALUE_EVENTPARAMS = "eventParamsValue";

	private static final String OPERATION_ID = "id";
	public static final String OPERATION_NAME = "name";
	private static final String OPERATION_NUMBER = "number";
	public static final String CLOSEEVENT_EVENTNAME = "name";
	private static final String CLOSEEVENT_EVENTNUMBER = "number";
	private static final String CLOSEEVENT_EVENTPARAMS = "params";
	private static final String CLOSEEVENT_CONDITION = "condition";
	
	/**
	 * Top-level keys of the wait-actions JSON, used both when reading the initial value and when
	 * building the result returned to the parent.
	 */
	public static final String WAITACTIONS_OPERATIONS = "operations";
	public static final String WAITACTIONS_CLOSEEVENT = "closeEvent";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(BTN_CONFIRM, FIELD_OPERATION, FIELD_EVENTPARAMS, FIELD_TERMINATINGCONDITION);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// The opener must pass "value" as a JSONObject or leave it out; any other type fails the
		// cast.
		JSONObject value = (JSONObject) parameter.getCustomParam("value");
		this.initWaitExecutedActions(value);
	}

	private void initWaitExecutedActions(JSONObject value) {
		// With no initial value every field stays blank and nothing is cached, so confirm will
		// report that nothing is configured.
		if (value == null || value.isEmpty()) {
			return;
		}
		// 设置"等待执行的操作"中的操作信息
		JSONArray operations = value.getJSONArray(WAITACTIONS_OPERATIONS);
		// A missing "operations" array arrives as null, which clears the operation cache and
		// field.
		setOperationValue(operations);
		// 设置结束事件信息
		JSONObject closeEvent = value.getJSONObject(WAITACTIONS_CLOSEEVENT);
		if (closeEvent != null) {
			Object eventName = closeEvent.get(CLOSEEVENT_EVENTNAME);
			this.getModel().setValue(FIELD_EVENTNAME, eventName);
			Object eventNumber = closeEvent.get(CLOSEEVENT_EVENTNUMBER);
			this.getModel().setValue(FIELD_EVENTNUMBER, eventNumber);
			JSONArray eventParams = closeEvent.getJSONArray(CLOSEEVENT_EVENTPARAMS);
			setEventParamsValue(eventParams);
			JSONObject condition = closeEvent.getJSONObject(CLOSEEVENT_CONDITION);
			setTerminatingConditionValue(condition);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		String propName = property.getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first entry of the change set is examined.
		Object newValue = changeData[0].getNewValue();
		switch (propName) {
		case FIELD_OPERATION:
			operationChanged(newValue);
			break;
		case FIELD_EVENTPARAMS:
			eventParamsChanged(newValue);
			break;
		case FIELD_TERMINATINGCONDITION:
			terminatingConditionChanged(newValue);
			break;
		default:
			super.propertyChanged(e);
			break;
		}
	}
	
	/**
	 * Display text for operations is written by setOperationValue, so this only reacts when the
	 * user blanks the field, dropping the cached JSON so confirm no longer sees the old selection.
	 */
	private void operationChanged(Object newValue) {
		if (newValue == null || "".equals(newValue.toString().trim())) {
			setOperationValue(null);
		}
	}
	
	private void eventParamsChanged(Object newValue) {
		if (newValue == null || "".equals(newValue.toString().trim())) {
			setEventParamsValue(null);
		}
	}
	
	private void terminatingConditionChanged(Object newValue) {
		if (newValue == null || "".equals(newValue.toString().trim())) {
			setTerminatingConditionValue(null);
		}
	}

	@Override
	public void click(EventObject evt) {
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();
		switch (key) {
		case BTN_CONFIRM:
			confirm();
			break;
		case FIELD_OPERATION:
			showOperation();
			break;
		case FIELD_EVENTPARAMS:
			showEventParams();
			break;
		case FIELD_TERMINATINGCONDITION:
			showTerminatingCondition();
			break;
		default:
			super.click(evt);
			break;
		}
	}

	/**
	 * The result always carries a closeEvent map, even an empty one, while operations, params and
	 * condition are included only when their cache entries exist.
	 */
	private void confirm() {
		Map<String, Object> result = new HashMap<>();
		JSONArray operations = null;
		String opers = this.getPageCache().get(VALUE_OPERATION);
		if (opers != null) {
			operations = JSON.parseArray(opers);
			result.put(WAITACTIONS_OPERATIONS, operations);
		}
		Map<String, Object> closeEvent = new HashMap<>();
		result.put(WAITACTIONS_CLOSEEVENT, closeEvent);
		String eventName = (String) this.getModel().getValue(FIELD_EVENTNAME);
		String eventNumber = (String) this.getModel().getValue(FIELD_EVENTNUMBER);
		closeEvent.put(CLOSEEVENT_EVENTNAME, eventName);
		closeEvent.put(CLOSEEVENT_EVENTNUMBER, eventNumber);
		JSONArray evtParams = null;
		String params = this.getPageCache().get(VALUE_EVENTPARAMS);
		if (params != null) {
			evtParams = JSON.parseArray(params);
			closeEvent.put(CLOSEEVENT_EVENTPARAMS, evtParams);
		}
		JSONObject condition = null;
		String terminatingCondition = this.getPageCache().get(VALUE_CONDITION);
		if (terminatingCondition != null) {
			condition = JSON.parseObject(terminatingCondition);
			closeEvent.put(CLOSEEVENT_CONDITION, condition);
		}
		// 校验等待执行的操作或事件是否存在，二者同时为空不允许提交
		if ((operations == null || operations.isEmpty())
				&& isCloseEventEmpty(eventNumber, eventName, evtParams, condition)) {
			this.getView().showTipNotification(ResManager.loadKDString("请配置需要等待执行的操作或事件。", "BizFlowWaitActionsPlugin_1", "bos-wf-formplugin"));
			return;
		}
		String tip = validateCloseEvent(eventNumber, eventName, evtParams, condition);
		if (tip != null) {
			this.getView().showTipNotification(tip);
			return;
		}
		this.getView().returnDataToParent(result);
		this.getView().close();
	}
	
	private String validateCloseEvent(String eventNumber, String eventName, JSONArray evtParams, JSONObject condition) {
		// The close event is accepted when it is either fully empty or has a well-formed number,
		// name and params; the condition alone is optional. A condition with no number, name or
		// params is rejected by the checks below.
		if ((WfUtils.isNotEmpty(eventNumber) && eventNumber.matches("^[A-Za-z][A-Za-z0-9_]*$")
				&& WfUtils.isNotEmpty(eventName) && evtParams != null)
				|| (isCloseEventEmpty(eventNumber, eventName, evtParams, condition))) {
			return null;
		}
		// 校验结束事件编码格式，只能包含字母、数字、下划线且必须以字母开头
		if (eventNumber == null || !eventNumber.matches("^[A-Za-z][A-Za-z0-9_]*$")) {
			return ResManager.loadKDString("事件编码不能为空，只能包含字母、数字、下划线且必须以字母开头。", "BizFlowWaitActionsPlugin_2", "bos-wf-formplugin");
		}
		// 校验结束事件名称不能为空
		if (WfUtils.isEmpty(eventName)) {
			return ResManager.loadKDString("事件名称不能为空。", "BizFlowWaitActionsPlugin_3", "bos-wf-formplugin");
		}
		// 校验结束事件参数不能为空
		if (evtParams == null) {
			return ResManager.loadKDString("事件参数不能为空。", "BizFlowWaitActionsPlugin_4", "bos-wf-formplugin");
		}
		return null;
	}
	
	private boolean isCloseEventEmpty(String eventNumber, String eventName, JSONArray evtParams,
			JSONObject condition) {
		// Empty only when all four parts are absent; a condition on its own makes the close event
		// non-empty.
		return WfUtils.isEmpty(eventNumber) && WfUtils.isEmpty(eventName) && evtParams == null && condition == null;
	}
	
	private void showOperation() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String entityId = (String) parameter.getCustomParam("entityId");
		String entityNumber = (String) parameter.getCustomParam("entityNumber");
		// 获取当前已选中数据，并传给操作选择列表进行选中
		String value = this.getPageCache().get(VALUE_OPERATION);
		// Joins the numbers of the cached operations with commas and no trailing comma, e.g.
		// "save,submit", so the picker can preselect them.
		StringBuilder selected = new StringBuilder();
		if (value != null) {
			JSONArray operations = JSON.parseArray(value);
			int size = operations.size();
			for (int i = 0; i < size; i++) {
				selected.append(operations.getJSONObject(i).getString(OPERATION_NUMBER));
				if (i < size - 1) {
					selected.append(",");
				}
			}
		}
		Map<String, Object> params = BillPagePluginUtil.getParamstersOperation(entityNumber, entityId, getView().getFormShowParameter(), true, selected.toString());
		this.showForm(getShowParameter(VALUE_OPERATION, "wf_formoperation", params));
	}
	
	private void showEventParams() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		FormShowParameter showParameter = new FormShowParameter();
		// The FIELD_EVENTPARAMS action id sends the picker's result to eventParamsCallBack.
		showParameter.setCloseCallBack(new CloseCallBack(this, FIELD_EVENTPARAMS));
		showParameter.setFormId("wf_nodeeventparams");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		String entityId = (String) parameter.getCustomParam("entityId");
		String modelJson = (String) parameter.getCustomParam("modelJson");
		String value = this.getPageCache().get(VALUE_EVENTPARAMS);
		JSONArray evtParams = null;
		if (value != null) {
			evtParams = JSON.parseArray(value);
		}
		// Passes the parsed parameter array, or null when none are cached, as the picker's
		// starting value.
		showParameter.setCustomParam("value", evtParams);
		showParameter.setCustomParam("entityId", entityId);
		showParameter.setCustomParam("modelJson", modelJson);
		showParameter.setCustomParam("hideValueColumn", Boolean.TRUE);
		this.getView().showForm(showParameter);
	}
	
	private void showTerminatingCondition() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String modelJson = (String) parameter.getCustomParam("modelJson");
		String itemId = (String) parameter.getCustomParam("itemId");
		String conditionValue = this.getPageCache().get(VALUE_CONDITION);
		// The raw cached JSON string is handed over unparsed, with the path of the condition
		// inside the wait-actions model and FIELD_TERMINATINGCONDITION as the callback key.
		DesignerPluginUtil.openConditionalRule(ConditionalRuleType.timingWait, this.getView(), this, conditionValue,
				modelJson, itemId, "billCloseConfig.waitActions.closeEvent.condition", FIELD_TERMINATINGCONDITION);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// A picker closed without returning data leaves the current cache and field unchanged.
		if (returnData == null) {
			return;
		}
		switch (actionId) {
		case FIELD_OPERATION:
			operationCallBack(returnData);
			break;
		case FIELD_EVENTPARAMS:
			eventParamsCallBack(returnData);
			break;
		case FIELD_TERMINATINGCONDITION:
			terminatingConditionCallBack(returnData);
			break;
		default:
			super.closedCallBack(evt);
			break;
		}
	}

	private void operationCallBack(Object returnData) {
		if (returnData instanceof List<?>) {
			// Limits the comma-joined operation numbers to 300 characters.
			int maxSize = 300;
			boolean overlength = false;
			@SuppressWarnings("unchecked")
			List<Map<String, String>> operations = (List<Map<String, String>>) returnData;
			// An empty selection is ignored, so the previously chosen operations stay in place.
			if (!operations.isEmpty()) {
				List<Object> data = new ArrayList<>(operations.size());
				StringBuilder numbers = new StringBuilder();
				for (Map<String, String> operation : operations) {
					numbers.append(operation.get(OPERATION_NUMBER));
					// The check runs after a number is appended but before its comma. With
					// ten-character numbers, 27 operations give 297 characters, and the 28th
					// number brings the total to 307, so only the first 27 are kept and the tip is
					// shown.
					if (numbers.length() > maxSize) {
						overlength = true;
						break;
					}
					// 为新增的操作设置BPMN ID
					if (operation.get(OPERATION_ID) == null) {
						// Writes the generated id into the map returned by the picker, so these
						// operations keep their id when reopened and saved.
						operation.put(OPERATION_ID, BpmnDiffUtil.getListElementId(WAITACTIONS_OPERATIONS));
					}
					data.add(operation);
					numbers.append(",");
				}
				// Runs even after a break, so the operations that fit are still stored; if the
				// first number alone is too long, the list is empty and the field is cleared.
				this.setOperationValue(data);
			}
			if (overlength) {// 提示操作字段超过上限（最多不超过300字符）
				this.getView().showTipNotification(WFMultiLangConstants.getOperationOverlengthTip());
			}
		}
	}
	
	/**
	 * Keeps the page cache and the display field in step: an empty or null list removes the cache
	 * entry and blanks the field, anything else stores the full JSON and shows the operation
	 * names.
	 */
	private void setOperationValue(List<Object> operations) {
		if (operations == null || operations.isEmpty()) {
			this.getPageCache().remove(VALUE_OPERATION);
			this.getModel().setValue(FIELD_OPERATION, null);
		} else {
			this.getPageCache().put(VALUE_OPERATION, JSON.toJSONString(operations));
			this.getModel().setValue(FIELD_OPERATION,
					BillPagePluginUtil.getOperationInfosFromReturnValues(operations, OPERATION_NAME));
		}
	}

	private void eventParamsCallBack(Object returnData) {
		// Only a fastjson JSONArray is accepted; a result of any other list type is ignored.
		if (returnData instanceof JSONArray) {
			JSONArray params = (JSONArray) returnData;
			setEventParamsValue(params);
		}
	}
	
	/**
	 * 设置结束事件参数，并将结束事件参数显示文本保存到视图
	 */
	private void setEventParamsValue(JSONArray params) {
		// As with operations, an empty array clears both the cache entry and the field rather than
		// storing "[]".
		if (params == null || params.isEmpty()) {
			this.getPageCache().remove(VALUE_EVENTPARAMS);
			this.getModel().setValue(FIELD_EVENTPARAMS, null);
		} else {
			this.getPageCache().put(VALUE_EVENTPARAMS, JSON.toJSONString(params));
			this.getModel().setValue(FIELD_EVENTPARAMS, DesignerPluginUtil.getNodeParamsShowText(params));
		}
	}

	private void terminatingConditionCallBack(Object returnData) {
		// A JSONObject passes this check because it implements Map.
		if (returnData instanceof Map<?, ?>) {
			@SuppressWarnings("unchecked")
			Map<String, Object> data = (Map<String, Object>) returnData;
			setTerminatingConditionValue(data);
		}
	}
	
	/**
	 * 设置结束事件触发条件，并将结束事件触发条件显示文本保存到视图
	 */
	private void setTerminatingConditionValue(Map<String, Object> condition) {
		if (condition == null || condition.isEmpty()) {
			this.getPageCache().remove(VALUE_CONDITION);
			this.getModel().setValue(FIELD_TERMINATINGCONDITION, null);
		} else {
			this.getPageCache().put(VALUE_CONDITION, JSON.toJSONString(condition));
			// The field shows the localized "showtext" entry of the condition, while the full
			// condition JSON stays in the cache for confirm and for reopening the editor.
			this.getModel().setValue(FIELD_TERMINATINGCONDITION, DesignerPluginUtil.getLocaleValue(condition.get("showtext")));
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Drops the cached condition and event-parameter JSON while the dialog closes.
		this.getPageCache().remove(VALUE_CONDITION);
		this.getPageCache().remove(VALUE_EVENTPARAMS);
	}

}
