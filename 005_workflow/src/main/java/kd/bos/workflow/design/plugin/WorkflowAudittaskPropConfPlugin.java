/*
 * The configure panel of an approval node, built on the user-task panel. Its operation button
 * opens the decision page with the model, the node's properties and its current decision options.
 * When that page closes under "decision", the returned options replace the node's decision options
 * and the operation field is refilled from their names. Any other callback goes on to the parent.
 */
package kd.bos.workflow.design.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.workflow.design.proctpl.plugin.ProcTemplatePluginUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.BillPagePluginUtil;

/**
 * 审批节点属性配置插件：审批节点的操作即决策项，在决策项页面（wf_decision）中配置
 */
public class WorkflowAudittaskPropConfPlugin extends WorkflowUsertaskPropConfPlugin {

	private static final String ACTION_DECISION = "decision";
	private static final String KEY_DECISION_OPTIONS = "decisionOptions";

	/** The parent ends only its own part of the init; this panel ends its init phase here. */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initComplete(WorkflowAudittaskPropConfPlugin.class);
	}

	@Override
	protected void showOperationOrDecisionPage() {
		// The user-task page is replaced by the decision page, with no business model given.
		showDecisionPage(this.getView().getFormShowParameter(), getCellProperties(), null);
	}

	/**
	 * Opens the decision page for the node: it gets the model, the node's properties and its
	 * current decisions, and answers under "decision".
	 */
	protected void showDecisionPage(FormShowParameter parameter, JSONObject properties, String businessModel) {
		Map<String, Object> context = new HashMap<>();
		context.put("model", getModelJsonString());
		context.put("nodeProperties", getDecisionParamProperties(properties));
		Map<String, Object> params = new HashMap<>();
		params.put("context", context);
		// The node's current options are passed as "value" so the page opens with them;
		// "optionalActions" limits the operations it offers.
		params.put("value", DesignerModelUtil.getProperty(properties, KEY_DECISION_OPTIONS));
		params.put("business_model", businessModel);
		params.put("itemId", itemId);
		params.put("defaultRejectName", getDefaultRejectDecisionName());
		params.put("optionalActions", ProcTemplatePluginUtil.getOptionalOperationNumbers(properties));
		params.put("isDefaultScheme", parameter.getCustomParam("isDefaultScheme"));
		params.put("schemeId", parameter.getCustomParam("schemeId"));
		this.showForm(ACTION_DECISION, "wf_decision", params);
	}

	/** What the decision page needs to know of the node. */
	protected Map<String, Object> getDecisionParamProperties(JSONObject properties) {
		Map<String, Object> nodeProperties = new HashMap<>();
		nodeProperties.put("itemId", itemId);
		// Only the entity id and the variable group's variables are passed; the whole model
		// already goes in the context.
		nodeProperties.put("entityId", properties.get("entityId"));
		nodeProperties.put("variableGroup.variables", DesignerModelUtil.getProperty(properties, "variableGroup.variables"));
		return nodeProperties;
	}

	protected String getDefaultRejectDecisionName() {
		return ResManager.loadKDString("驳回", "WorkflowAudittaskPropConfPlugin_1", "bos-wf-formplugin");
	}

	@Override
	@SuppressWarnings("unchecked")
	public void closedCallBack(ClosedCallBackEvent evt) {
		if (ACTION_DECISION.equals(evt.getActionId()) && evt.getReturnData() instanceof Map) {
			Map<String, Object> data = (Map<String, Object>) evt.getReturnData();
			Object options = data.get(KEY_DECISION_OPTIONS);
			JSONArray decisions = new JSONArray();
			// Data that is not a list becomes an empty array, so such an answer clears the node's
			// decision options.
			if (options instanceof List) {
				decisions.addAll((List<Object>) options);
			}
			setProperty(KEY_DECISION_OPTIONS, decisions);
			// The operation field is refilled from the "name" values of the decisions just stored,
			// so field and property stay in step.
			this.getModel().setValue(PARTICIPANT_OPERATION, BillPagePluginUtil.getOperationInfosFromReturnValues(
					(List<Map<String, Object>>) (List<?>) decisions, "name"));
			// A handled decision answer does not reach the parent's callback.
			return;
		}
		super.closedCallBack(evt);
	}
}
