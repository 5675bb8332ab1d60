/*
 * Configures a workflow wait node, whose wait type is delay, condition (timing) or event, through
 * a property form bound to the selected diagram cell. Creation runs inside a beginInit and
 * initComplete bracket: it fills the base fields, offers only the delay and timing types outside
 * business flows, and sets field visibility from the cell's timingModel. Later edits go through
 * propertyChanged, which re-runs the visibility rules on type changes and writes duration and
 * condition back as node properties. The condition is edited in a separate conditional-rule dialog
 * whose result returns through closedCallBack. Choosing an event can also switch the node's entity
 * to the event's entity.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.design.plugin.model.StencilProperty;
import kd.bos.workflow.design.util.BizFlowPluginUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;

public class WorkflowWaitTaskConfigurePlugin extends AbstractWorkflowEventConfigurePlugin {
	
	/**
	 * DURATION is the stencil property name, and FIELD_DURATION is the form field key; both are
	 * the text "duration".
	 */
	private static final String DURATION = "duration";
	
	/* 组件属性 */
	private static final String FIELD_TYPE = "type";
	private static final String FIELD_DURATION = "duration";
	private static final String FIELD_CONDITION = "condition";
    private static final String FIELD_ALLOWSTARTPROCESS = "allowstartprocess";
    
    private static final String PANEL_WAITDURATION = "waitdurationpanel";

	public void initialize() {
		super.initialize();
		this.addExclusiveProperty(DURATION, FIELD_CONDITION);
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { FIELD_CONDITION });
	}

	public void afterCreateNewData(EventObject e) {
		// Without a stencil type there is no cell to read, so the form is left uninitialised.
		if (stencilType == null) {
			return;
		}
		
		IFormView parentView = getView().getParentView();
		// When the form is embedded in the wf_nodeconfigview parent, flexpanelap is hidden.
		if (parentView != null && parentView.getFormShowParameter() != null
				&& "wf_nodeconfigview".equals(parentView.getFormShowParameter().getFormId())) {
		    getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap" });
		}

		// initComplete sits in finally so the init bracket is always closed, even when an
		// exception has already been reported by showInitErrorMessage.
		try {
			this.beginInit();
			super.afterCreateNewData(e);
			JSONObject properties = this.getCellProperties();
			this.initWaitTypeItems();
			initByTimingModel(properties.getJSONObject("timingModel"));
			initEventParamsText();
		} catch (Exception ex) {
			showInitErrorMessage(ex);
			return;
		} finally {
			this.initComplete(WorkflowWaitTaskConfigurePlugin.class);
		}
	}
	
	private void initWaitTypeItems() {
		// Outside business flows the type combo is limited to delay and timing, so event waits are
		// offered only in business flows.
		if (!BizFlowPluginUtil.isBizFlow(getModelType())) {
			List<ComboItem> items = new ArrayList<>();
			items.add(new ComboItem(
					new LocaleString(
							ResManager.loadKDString("延时等待", "WorkflowWaitTaskConfigurePlugin_1", "bos-wf-formplugin",
									new Object[0])),
					"delay"));
			items.add(new ComboItem(
					new LocaleString(
							ResManager.loadKDString("条件等待", "WorkflowWaitTaskConfigurePlugin_2", "bos-wf-formplugin",
									new Object[0])),
					"timing"));
			ComboEdit type = (ComboEdit) this.getView().getControl("type");
			type.setComboItems(items);
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("tips", getWaitTypeTips());
			this.getView().updateControlMetadata("type", data);
		}
	}
	
	private Map<String, Object> getWaitTypeTips() {
		Map<String, Object> tips = new HashMap<String, Object>();
		Map<String, String> content = new HashMap<String, String>();

		// The tip content is keyed by the current request language, and its three lines are joined
		// with newlines into a single string.
		String lang = RequestContext.get().getLang().toString();
		String tipA = ResManager.loadKDString("等待方式分为延时等待和条件等待：",
				"WorkflowWaitTaskConfigurePlugin_3", "bos-wf-formplugin", new Object[0]) + "\n";
		String tipB = ResManager.loadKDString("延时等待：等待n时间后，继续向下流转；",
				"WorkflowWaitTaskConfigurePlugin_4", "bos-wf-formplugin", new Object[0]) + "\n";
		String tipC = ResManager.loadKDString("条件等待：等待n时间后，判断是否满足等待条件，满足条件则往下流转，不满足则继续等待n时间。",
				"WorkflowWaitTaskConfigurePlugin_5", "bos-wf-formplugin", new Object[0]);

		content.put(lang, String.format("%s%s%s", tipA, tipB, tipC));
		tips.put("content", content);
		
		return tips;
	}
	
	private void initByTimingModel(JSONObject timingModel) {
		// Cells with no timingModel keep the form's default visibility.
		if(timingModel == null) {
			return;
		}
		String type = timingModel.getString("type");
		this.initVisibility(type);
		if("event".equals(type)) {
			this.initEventControlVisible(timingModel.get("eventType"));
		}
	}
	
	public void click(EventObject evt) {
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();
		if (FIELD_CONDITION.equals(key)) {
			// The rule editor edits timingModel.condition with the timingWait rule type, and uses
			// the condition key as its callback action id, which closedCallBack matches.
			DesignerPluginUtil.openConditionalRule(this.getView(), this, this.getCellProperties(),
                    this.getModelJsonString(), this.itemId, ConditionalRuleType.timingWait, "timingModel.condition",
                    FIELD_CONDITION);
		} else {
			super.click(evt);
		}
	}
	
	protected void initPropertyValue(StencilProperty property, Control control, JSONObject properties,
			String propName, List<Object> updateProperties, Map<String, Object> isvPropsConfig) {
		Object value = null;
		String propertyName = property.getPropertyName();
		// A duration whose stored value is null falls through to the superclass, because the
		// assignment inside the condition yields null.
		if (DURATION.equals(propertyName) && (value = this.getInitPropValue(properties, propName)) != null) {
			this.getModel().setValue(FIELD_DURATION, String.valueOf(value));
		} else if (FIELD_CONDITION.equals(propertyName)) {
			value = this.getInitPropValue(properties, propName);
			// A missing condition falls back to the stencil default; only a Map is shown by its
			// localized showtext, and any other value is left to the superclass.
			value = value != null ? value : this.getDefaultValue(properties, property, isvPropsConfig);
			if (value instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> data = (Map<String, Object>) value;
				this.getModel().setValue(FIELD_CONDITION, DesignerPluginUtil.getLocaleValue(data.get("showtext")));
			} else {
				super.initPropertyValue(property, control, properties, propName, updateProperties, isvPropsConfig);
			}
		} else {
			super.initPropertyValue(property, control, properties, propName, updateProperties, isvPropsConfig);
		}
	}

	protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
		switch (propName) {
		case FIELD_TYPE:
			this.typeChanged(propName, (String)newValue, oldValue, rowIndex);
			break;
		case FIELD_DURATION:
			this.durationChanged(newValue);
			break;
		case FIELD_CONDITION:
			this.conditionalChanged(newValue);
			break;
		default:
			super.propertyChanged(propName, newValue, oldValue, rowIndex);
			break;
		}
	}

	private void conditionalChanged(Object newValue) {
		// Only a blank or whitespace-only entry clears the stored condition; typed text is not
		// stored, because the condition is set through conditionCallBack.
		if (newValue == null || "".equals(newValue.toString().trim())) {
			this.setProperty(FIELD_CONDITION, null);
		}
	}

	private void durationChanged(Object newValue) {
		this.setProperty(FIELD_DURATION, String.valueOf(newValue));
	}

	private void typeChanged(String propName, String newType, Object oldValue, int rowIndex) {
		// Visibility is updated before the superclass records the new type.
		this.initVisibility(newType);
		super.propertyChanged(propName, newType, oldValue, rowIndex);
	}

	private void initVisibility(String type) {
	    // A null type is logged and changes nothing.
	    if (type == null) {
            log.info("init visibility failed! type is null!");
            return;
        }
		// Each type shows its own fields: delay shows the duration panel, timing adds the
		// condition, and event shows the event name, type and condition but hides duration. Any
		// other type changes no visibility.
		switch (type) {
		case "delay":
			this.getView().setVisible(Boolean.TRUE, new String[] { PANEL_WAITDURATION });
			this.getView().setVisible(Boolean.FALSE, new String[] { FIELD_CONDITION, "eventname", "eventtype", "event", FIELD_ALLOWSTARTPROCESS, "evtparams" });
			break;
		case "timing":
			this.getView().setVisible(Boolean.TRUE, new String[] { PANEL_WAITDURATION, FIELD_CONDITION });
			this.getView().setVisible(Boolean.FALSE, new String[] { "eventname", "eventtype", "event", FIELD_ALLOWSTARTPROCESS,  "evtparams" });
			break;
		case "event":
			this.getView().setVisible(Boolean.TRUE, new String[] { "eventname", "eventtype", FIELD_CONDITION});
			this.getView().setVisible(Boolean.FALSE, new String[] { PANEL_WAITDURATION });
			// Event parameters are shown only when the event type is "cusevent".
			this.getView().setVisible("cusevent".equals(this.getModel().getValue("eventtype")), new String[] {
                    "evtparams" });
			break;
		}
	}
	
	@Override
	protected Map<String, Object> getOpenEvtParamsCustomParams() {
	    Map<String, Object> params = super.getOpenEvtParamsCustomParams();
        params.put("hideValueColumn", Boolean.TRUE);
        return params;
	}

	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// Any action that returns null data is ignored here, including actions the superclass
		// would otherwise handle.
		if (returnData == null) {
			return;
		}

		if (FIELD_CONDITION.equals(actionId)) {
			this.conditionCallBack(returnData);
		} else {
			super.closedCallBack(evt);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void eventCallBack(Object returnData) {
		// The superclass handles the event first; then, if the returned Map carries a non-empty
		// Long id, the event's entity is read from evt_event.
		super.eventCallBack(returnData);

		Long eventId = null;
		final String KEY_ENTITYID = "entity";
		final String EVENT_FORMID = "evt_event";
		if (!(returnData instanceof Map) || !WfUtils.isNotEmpty(eventId = (Long) ((Map<String, Object>) returnData).get("id"))) {
			return;
		}
		
		DynamicObject event = QueryServiceHelper.queryOne(EVENT_FORMID, KEY_ENTITYID,
				new QFilter[] { new QFilter("id", "=", eventId) });
		String entityNumber = event.getString(KEY_ENTITYID);
		// Nothing more happens when the event has no entity or its entity already matches the
		// node's entityNumber property.
		if (!WfUtils.isNotEmpty(entityNumber) || entityNumber.equals(this.getProperty("entityNumber"))) {
			return;
		}
		
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		String entityName = String.valueOf(entityType.getDisplayName());
		Map<String, String> mapData = new HashMap<>();
		mapData.put("id", MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity));
		mapData.put("name", entityName);
		mapData.put("number", entityNumber);
		// The event's entity is passed to entityCallBack in the same id, name and number shape as
		// an entity pick.
		this.entityCallBack(mapData);
	}

	private void conditionCallBack(Object returnData) {
		if (returnData instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> data = (Map<String, Object>) returnData;
			this.getModel().setValue(FIELD_CONDITION, DesignerPluginUtil.getLocaleValue(data.get("showtext")));
			// An empty Map clears the stored condition by setting it to null, while a non-empty
			// Map is stored whole.
			this.setProperty(FIELD_CONDITION, data.size() == 0 ? null : data);
		}
	}
	
}
