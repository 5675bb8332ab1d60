/*
 * The configure panel of the process root. It shows the process's start condition as text and
 * opens the condition rule editor from that field's button. On load and when the editor answers,
 * the field is written between beginInit and initComplete. The rule itself is kept under
 * "startupcondrule", so the field holds only its display text.
 */
package kd.bos.workflow.design.plugin;

import java.util.EventObject;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.workflow.design.util.ConditionalRuleUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;

/**
 * 流程（根节点）属性配置插件：流程的通用属性及其启动条件（"startupcondrule"）
 */
public class WorkflowProcessPropConfPlugin extends AbstractWorkflowConfigurePlugin {

	protected static final String STARTUPCONDITION = "startupcondition";
	private static final String PROPERTY_STARTUPCONDITION = "startupcondrule";

	@Override
	public void initialize() {
		super.initialize();
		// The start condition is set apart as its own property, written only through the callback
		// below.
		addExclusiveProperty(PROPERTY_STARTUPCONDITION);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addStartConditionListener();
	}

	protected void addStartConditionListener() {
		TextEdit startCondition = this.getControl(STARTUPCONDITION);
		if (startCondition != null) {
			startCondition.addButtonClickListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The init phase is opened before the parent's load, and the finally ends it even when
		// loading fails.
		beginInit();
		try {
			super.afterCreateNewData(e);
			JSONObject properties = getCellProperties();
			if (properties != null) {
				initStartUpCondition(properties);
			}
		} catch (Exception ex) {
			// A load failure is logged and shown with its message rather than thrown, so the panel
			// still opens.
			showErrorMessage(ResManager.loadKDString("流程属性配置界面初始化失败！", "WorkflowProcessPropConfPlugin_1",
					"bos-wf-formplugin"), ex);
		} finally {
			initComplete(WorkflowProcessPropConfPlugin.class);
		}
	}

	/** Shows the text of the process's start condition. */
	@SuppressWarnings("unchecked")
	protected void initStartUpCondition(JSONObject properties) {
		Object condition = DesignerModelUtil.getProperty(properties, PROPERTY_STARTUPCONDITION);
		// Only a map is read as a rule; a missing or other value leaves the field empty.
		if (condition instanceof Map) {
			this.getModel().setValue(STARTUPCONDITION, ConditionalRuleUtil.getShowText((Map<String, Object>) condition));
		}
	}

	protected void showErrorMessage(String message, Exception ex) {
		log.error(WfUtils.getExceptionStacktrace(ex));
		this.getView().showErrorNotification(String.format("%s %s", message, ex.getMessage()));
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if (STARTUPCONDITION.equals(((Control) evt.getSource()).getKey())) {
			// The action id STARTUPCONDITION passed here is the one closedCallBack checks for, and
			// the property key names where the rule will be stored.
			DesignerPluginUtil.openConditionalRule(this.getView(), this, getCellProperties(), getModelJsonString(),
					itemId, ConditionalRuleType.processStartUp, PROPERTY_STARTUPCONDITION, STARTUPCONDITION);
		}
	}

	/** The rule page answers with the rule (with its "showtext"); it becomes the start condition. */
	@Override
	@SuppressWarnings("unchecked")
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		if (STARTUPCONDITION.equals(evt.getActionId()) && evt.getReturnData() instanceof Map) {
			Map<String, Object> rule = (Map<String, Object>) evt.getReturnData();
			// The whole returned map, with its show text, becomes the property value, and the
			// field only shows the text taken from it.
			setProperty(PROPERTY_STARTUPCONDITION, rule);
			beginInit();
			try {
				// The text is written inside an init phase like the one in afterCreateNewData, and
				// initComplete(null) ends it.
				this.getModel().setValue(STARTUPCONDITION, ConditionalRuleUtil.getShowText(rule));
			} finally {
				initComplete(null);
			}
		}
	}
}
