/*
 * Runs a step-by-step participant picker: a type-choice panel, then a panel for the chosen type
 * (role, relation, person, plugin or an extension form), then an optional condition-rule panel.
 * Each panel is a child form shown inside a container. It is opened once, and its page id is kept
 * in this view's page cache under its form id. Prev and Next call switchPanel, which swaps
 * containers, opens the child on first visit and resets the buttons. OK runs confirm, which
 * collects the type's data, then the condition rule, adds an id, returns the map to the parent
 * view and closes the child views and this one.
 */
package kd.bos.workflow.design.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.management.util.ConditionalRuleConvertUtil;

import org.apache.commons.beanutils.MethodUtils;

/**
 * Plugin for the participant assistant dialog. All step state lives in the page cache, so it
 * survives across requests rather than in fields.
 */
public class PartAssistPlugin extends AbstractWorkflowPlugin {
	
	private static Log log = LogFactory.getLog(PartAssistPlugin.class);

	/**
	 * Page-cache key holding the form id of the visible panel; prev and next branch on it.
	 */
	private static final String CURRENT_PANEL = "currentPanel";

	private static final String BTN_PREV = "btnprev";
	private static final String BTN_NEXT = "btnnext";
	private static final String BTN_OK = "btnok";

	/**
	 * Outer container keys; switchPanel hides these seven and then shows the one getContainer
	 * picks.
	 */
	private static final String CONTAINER_TYPE = "container_type";
	private static final String CONTAINER_ROLE = "container_role";
	private static final String CONTAINER_RELATION = "container_relation";
	private static final String CONTAINER_PERSON = "container_person";
	private static final String CONTAINER_PLUGIN = "container_plugin";
	/**
	 * Inner target for plugin and external-interface forms, used instead of CONTAINER_PLUGIN when
	 * opening them.
	 */
	private static final String CONTAINER_PLUGIN_BODY = "container_plugin_body";
	private static final String CONTAINER_CONDITION_RULE = "container_condition_rule";
	/**
	 * Inner target for the condition-rule form inside CONTAINER_CONDITION_RULE.
	 */
	private static final String CONTAINER_CONDRULE_BODY = "container_condrule_body";
	private static final String CONTAINER_EXTEND = "container_extend";
	/**
	 * Custom parameter read by confirm; when non-empty it becomes the returned participant id
	 * instead of a newly generated one.
	 */
	public static final String KEY_ID = "ID";
	/**
	 * Used three ways: as an incoming custom parameter, as a page-cache key for the form opened in
	 * edit mode, and as a key in the returned map.
	 */
	public static final String OPENPAGEBYFORMID = "openpagebyformid";

	private static final String OPERATION_EDIT = "operation_edit";

	/**
	 * Page-cache key for the type that getFormIdByType resolved, with every non-built-in type
	 * stored as "extend".
	 */
	private static final String MODIFYPAGETYPE = "modifyPageType";
	/**
	 * When this page-cache key is set (edit mode), confirm takes the type from it and skips
	 * reading the type panel.
	 */
	public static final String SELECTEDTYPE = "selectedType";
	/**
	 * Separator between user ids in a person participant's value string.
	 */
	public static final char PERSONSPLITCHAR = ',';

	/**
	 * Child forms closed by closeRelatedViews. The condition-rule form and extension forms are not
	 * in this list.
	 */
	private static final String[] fromIds = { "wf_part_type", "wf_part_role", "wf_part_relation",
			"bos_usertreelistf7_part", "wf_participant_plugin" };

	private static final String CONDRULE =  "condrule";
	private static final String PROCDEFID =  "procDefId";
	private static final String PARAMNAME="paramname";

	@Override
	public void registerListener(EventObject e) {
		// Registers the three footer buttons so click receives their events.
		this.addClickListeners(new String[] { BTN_PREV, BTN_NEXT, BTN_OK });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Without a "type" parameter the dialog starts at the type panel. With one, it opens the
		// matching type form directly in edit mode.
		super.afterCreateNewData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		 logger.info(
				"kd.bos.workflow.design.plugin.PartAssistPlugin.afterCreateNewData parameter customParameter: "
						+ parameter.getCustomParams());
		String type = (String) parameter.getCustomParam("type");
		if (WfUtils.isEmpty(type)) {
			this.switchPanel("wf_part_type", null, null);
		} else {
			// type is passed as both type and config number, so an unknown type is looked up as an
			// extension config. This call also writes MODIFYPAGETYPE, which the next line reads,
			// so the order matters. Example: type "role" with no openpagebyformid gives
			// "wf_part_role" and caches "role".
			String openFormId = this.getFormIdByType(type, type,
					(String) parameter.getCustomParam(OPENPAGEBYFORMID));
			this.showModifyPage(openFormId, this.getPageCache().get(MODIFYPAGETYPE));
			// The required flag is cached only on this edit path. On the new path the key is
			// absent, and confirm's Boolean.valueOf of null yields false.
			this.getPageCache().put("required", (String) parameter.getCustomParam("required"));
		}
	}

	@Override
	public void click(EventObject evt) {
		// Dispatches on the clicked control's key. Any other key falls through with no action.
		super.click(evt);
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();
		if (BTN_PREV.equals(key)) {
			this.prev();
		} else if (BTN_NEXT.equals(key)) {
			this.next();
		} else if (BTN_OK.equals(key)) {
			this.confirm();
		}
	}

	/**
	 * From the condition-rule panel, goes back to the type form derived from the type panel's
	 * current selection. If the type panel was never opened or has no selection, nothing happens.
	 * Every other panel goes back to the type panel.
	 */
	private void prev() {
		String currentPanel = this.getPageCache().get(CURRENT_PANEL);
		if ("wf_conditionrule_update".equals(currentPanel)) {
			// The type panel's own cache holds the selection under a key supplied by
			// PartTypePlugin.getSelectedKey.
			IPageCache pageCache = this.getChildPageCache("wf_part_type");
			String type;
			if (pageCache != null && WfUtils.isNotEmpty(type = pageCache.get(PartTypePlugin.getSelectedKey(pageCache)))) {
				String formId = this.getFormIdByType(type, pageCache.get("type_extend_number"), null);
				this.switchPanel(formId, null, null);
			} 
		} else {
			this.switchPanel("wf_part_type", null, null);
		}
	}

	/**
	 * From the type panel, opens the form for the selected type, or shows a tip if nothing is
	 * selected. From any other panel, Next always leads to the condition-rule panel.
	 */
	private void next() {
		String currentPanel = this.getPageCache().get(CURRENT_PANEL);
		 logger.info("kd.bos.workflow.design.plugin.PartAssistPlugin.next currentPanel:" + currentPanel);
		if ("wf_part_type".equals(currentPanel)) {
			IPageCache pageCache = this.getChildPageCache("wf_part_type");
			// If the type panel was never opened, Next does nothing and shows no message.
			if (pageCache != null) {
				String type;
				if (WfUtils.isNotEmpty(type = pageCache.get(PartTypePlugin.getSelectedKey(pageCache)))) {
					 logger.info("kd.bos.workflow.design.plugin.PartAssistPlugin.next type:" + type);
					String formId = this.getFormIdByType(type, pageCache.get("type_extend_number"), null);
					 logger.info("kd.bos.workflow.design.plugin.PartAssistPlugin.next formId:" + formId);
					// The raw selected type is passed on, not the normalized "extend" that
					// getFormIdByType caches.
					this.switchPanel(formId, type, null);
				} else {
					this.getView().showTipNotification("Please choose one data.");
				}
			}
		} else {
			this.switchPanel("wf_conditionrule_update", null, null);
		}
	}

	/**
	 * Stores the form id and the type so that confirm later reuses them. The edit operation makes
	 * refreshButtons hide Prev, so the user cannot leave this form.
	 */
	private void showModifyPage(String formId, String type) {
		this.getPageCache().put(OPENPAGEBYFORMID, formId);
		this.getPageCache().put(SELECTEDTYPE, type);
		this.switchPanel(formId, type, OPERATION_EDIT);
	}

	/**
	 * An explicit formId always wins. Otherwise the four built-in types map to fixed forms, and
	 * any other type is treated as an extension whose form comes from the participant model config
	 * named by formNumber. Example: type "abc", formNumber "n1", formId null gives cached type
	 * "extend" and the config form of "n1". type must be non-null, because a switch on a null
	 * String throws NullPointerException.
	 */
	private String getFormIdByType(String type, String formNumber, String formId) {
		logger.info("kd.bos.workflow.design.plugin.PartAssistPlugin.getFormIdByType " + "type: " + type + ";"
				+ "formNumber: " + formNumber + ";" + "formId: " + formId);
		switch (type) {
		case "role":
			formId = WfUtils.isEmpty(formId) ? "wf_part_role" : formId;
			break;
		case "relation":
			formId = WfUtils.isEmpty(formId) ? "wf_part_relation" : formId;
			break;
		case "person":
			formId = WfUtils.isEmpty(formId) ? "bos_usertreelistf7_part" : formId;
			break;
		case "plugin":
			formId = WfUtils.isEmpty(formId) ? "wf_participant_plugin" : formId;
			break;
		default:
			type = "extend";
			formId = WfUtils.isEmpty(formId) ? this.getExtendFormIdByCfgNumber(formNumber) : formId;
			break;
		}
		getPageCache().put(MODIFYPAGETYPE, type);
		return formId;
	}

	/**
	 * Hides every container, shows the target one, and opens the child form only when no page id
	 * is cached. Returning to a panel therefore reuses the existing child view and keeps what the
	 * user entered.
	 */
	private void switchPanel(String newPanel, String type, String operation) {
		this.getView().setVisible(Boolean.FALSE,
				new String[] { CONTAINER_TYPE, CONTAINER_ROLE, CONTAINER_RELATION, CONTAINER_PERSON, CONTAINER_PLUGIN,
						CONTAINER_CONDITION_RULE, CONTAINER_EXTEND });
		this.getView().setVisible(Boolean.TRUE, new String[] { this.getContainer(newPanel) });

		String pageId = this.getPageCache().get(newPanel);
		if (pageId == null) {
			FormShowParameter parameter = this.buildFormShowParameter(newPanel, type);
			// openType is forwarded so child forms can tell whether the dialog came from the
			// management center.
			parameter.setCustomParam("openType", this.getView().getFormShowParameter().getCustomParam("openType"));
			this.showForm(parameter);
			// Records the child's page id under its form id. getChildView, getChildModel,
			// getChildPageCache and closeRelatedViews all look children up through this mapping.
			this.getPageCache().put(newPanel, parameter.getPageId());
		}

		this.getPageCache().put(CURRENT_PANEL, newPanel);

		// Buttons are refreshed on every switch, including revisits, because Next depends on the
		// type panel's condition checkbox.
		refreshButtons(newPanel, type, operation);
	}

	/**
	 * Button rules, applied in order. On the type panel, only Next shows and OK is hidden. On the
	 * condition panel, Prev shows and Next is hidden. On any other panel, Prev shows and Next
	 * appears only when a condition rule is needed. An "extend" type then forces Prev on and Next
	 * off, and edit mode finally hides Prev. OK is visible on every panel except the type panel.
	 */
	private void refreshButtons(String newPanel, String type, String operation) {
		boolean isOk = true;
		if ("wf_part_type".equals(newPanel)) {
			this.getView().setVisible(Boolean.FALSE, new String[] { BTN_PREV });
			this.getView().setVisible(Boolean.TRUE, new String[] { BTN_NEXT });
			isOk = false;
		} else if ("wf_conditionrule_update".equals(newPanel)) {
			this.getView().setVisible(Boolean.TRUE, new String[] { BTN_PREV });
			this.getView().setVisible(Boolean.FALSE, new String[] { BTN_NEXT });
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[] { BTN_PREV });
			if (this.needCondition()) {
				this.getView().setVisible(Boolean.TRUE, new String[] { BTN_NEXT });
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[] { BTN_NEXT });
			}
		}
		if ("extend".equals(type)) {
			this.getView().setVisible(Boolean.TRUE, new String[] { BTN_PREV });
			this.getView().setVisible(Boolean.FALSE, new String[] { BTN_NEXT });
		}
		if(null != operation && OPERATION_EDIT.equals(operation)) this.getView().setVisible(Boolean.FALSE, new String[] { BTN_PREV });
		this.getView().setVisible(isOk, new String[] { BTN_OK });
	}

	/**
	 * Maps a child form id to the container it is shown in. Any unlisted form id, such as an
	 * extension form, goes to CONTAINER_EXTEND, and the external-interface form shares the plugin
	 * container.
	 */
	private String getContainer(String formId) {
		switch (formId) {
		case "wf_part_role":
			return CONTAINER_ROLE;
		case "wf_part_relation":
			return CONTAINER_RELATION;
		case "bos_usertreelistf7_part":
			return CONTAINER_PERSON;
		case "wf_participant_plugin":
		case "wf_external_interface":
			return CONTAINER_PLUGIN;
		case "wf_conditionrule_update":
			return CONTAINER_CONDITION_RULE;
		case "wf_part_type":
			return CONTAINER_TYPE;
		default:
			return CONTAINER_EXTEND;
		}
	}
	/**
	 * Builds the open parameters for one panel, passing on this dialog's "context" and "part"
	 * custom parameters. The extension branch is chosen only when type is exactly "extend".
	 * Otherwise the panel id picks the branch, with a generic form as the fallback.
	 */
	private FormShowParameter buildFormShowParameter(String panel, String type) {
		final FormShowParameter selfFormShowParameter = this.getView().getFormShowParameter();
		final Map<String, Object> context = (Map<String, Object>) selfFormShowParameter.getCustomParam("context");
		final Map<String, Object> part = (Map<String, Object>) selfFormShowParameter.getCustomParam("part");
		 logger.info("kd.bos.workflow.design.plugin.PartAssistPlugin.buildFormShowParameter " + "type: " + type + ";"
				+ "panel: " + panel + ";" + "part: " + part);
		if (!WfUtils.isEmpty(type) && "extend".equals(type)) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId(panel);
			parameter.setCustomParam("value", selfFormShowParameter.getCustomParam("value"));
			parameter.getOpenStyle().setShowType(ShowType.InContainer);
			parameter.getOpenStyle().setTargetKey(this.getContainer(panel));
			parameter.setShowTitle(false);
			parameter.setCustomParam("context", context);
			parameter.setCustomParam("part", part);
			return parameter;
		} else if ("wf_conditionrule_update".equals(panel)) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setShowTitle(false);
			parameter.getOpenStyle().setShowType(ShowType.InContainer);
			parameter.setFormId("wf_conditionrule_update");
			parameter.getOpenStyle().setTargetKey(CONTAINER_CONDRULE_BODY);
			// canBeDefault and hideBtns are passed through. hideBtns is set because this dialog's
			// own footer handles confirmation.
			Boolean canBeDefault = (Boolean)selfFormShowParameter.getCustomParam("canBeDefault");
        	 parameter.setCustomParam("canBeDefault", canBeDefault);
        	StyleCss sc = new StyleCss();
        	// Fixed height so the embedded rule form fits inside its container.
        	sc.setHeight("475px;");
        	parameter.getOpenStyle().setInlineStyleCss(sc);
		   parameter.setCustomParam("hideBtns", Boolean.TRUE);
		   String validateTime=null;
			if (part != null) {
				parameter.setCustomParam("part", part);
				if (part != null && part.get("condrule") != null) {
					// 将当前配置的条件规则传给条件规则表单，并取出其中的生效时间
					String condRegex = ".+,\"validtime\":\"([\\d-]+ [\\d:]+)\",.+";
					 String condrule = part.get("condrule").toString();
					parameter.setCustomParam("value",condrule);
			        validateTime = condrule.matches(condRegex) ? condrule.replaceFirst(condRegex,"$1") : null;
				}
			}
			// Management-center mode identifies the rule by process definition, node and existing
			// rule id. It also shows the captured effective time as this dialog's subtitle.
			if(this.isOpenFromManagermentCenter()){
				parameter.setCustomParam("openType", "managermentCenter");
				parameter.setCustomParam(PROCDEFID, context.get(PROCDEFID));
				parameter.setCustomParam("nodeid", context.get("taskactivityid"));
				parameter.setCustomParam("type",ConditionalRuleType.participant.toString());
				if(part!=null){
					Object condRuleId = part.get("condRuleId");
			        parameter.setCustomParam("condruleid", condRuleId == null ? null : condRuleId.toString());
				}
				if(validateTime!=null){
					getModel().setValue("subtitle", String.format(ResManager.loadKDString("生效时间：%s", "PartAssistPlugin_1", "bos-wf-formplugin", new Object[0]), validateTime));
					this.getView().setVisible(Boolean.TRUE, new String[]{"subtitle"});
				}
			}else{
				// Outside the management center, the context is tagged with type "participant"
				// before being passed to the rule form.
				context.put("type", "participant");
				parameter.setCustomParam("context", context);
			}
			return parameter;
		} else if ("bos_usertreelistf7_part".equals(panel)) {
			// Person panel: a lookup list over bos_user, limited to enabled users, with quick
			// filters hidden.
			ListShowParameter parameter = new ListShowParameter();
			parameter.setCaption(
					ResManager.loadKDString("参与人-人员", "PartAssistPlugin_16", "bos-wf-formplugin", new Object[0]));
			// The caption changes when this dialog was opened from evt_participantplugin.
			if ("evt_participantplugin".equals(selfFormShowParameter.getParentFormId())) {
				parameter.setCaption(
						ResManager.loadKDString("接收人-人员", "PartAssistPlugin_21", "bos-wf-formplugin", new Object[0]));
			}
			parameter.setShowTitle(false);
			parameter.getOpenStyle().setShowType(ShowType.InContainer);
			parameter.setFormId(panel);
			parameter.getOpenStyle().setTargetKey(this.getContainer(panel));
			parameter.setCustomParam("context", context);
			parameter.setCustomParam("externalUserType", "all");
			parameter.setShowQuickFilter(false);
			parameter.setBillFormId("bos_user");
			if (part != null && !part.isEmpty()) {
				parameter.setCustomParam("part", part);
				// Preselects the users already saved on the participant. Example: value "101, 102"
				// is split on commas, trimmed and parsed to [101, 102]. Any non-numeric piece
				// throws NumberFormatException.
				if ("person".equals(part.get("type"))) {
					String value = part.get("value").toString();
					String[] pks = value.split(",");
					Long[] pkIds = new Long[pks.length];
					for (int i = 0; i < pks.length; i++) {
						pkIds[i] = Long.valueOf(pks[i].trim());
					}
					parameter.setSelectedRows(pkIds);
				}
			}
			parameter.setLookUp(true);
			// 设置过滤参数
			ListFilterParameter listFilterParameter = new ListFilterParameter();
			QFilter qFilter = new QFilter("enable", "=", true);
			listFilterParameter.setFilter(qFilter);
			parameter.setListFilterParameter(listFilterParameter);
			return parameter;
		} else if ("wf_participant_plugin".equals(panel) || "wf_external_interface".equals(panel)) {
			
			// Plugin and external-interface panels receive the entry bill of the process, the
			// existing part as "data", and the allowed implementation kinds class and script.
			FormShowParameter parameter = this.getShowParameter("externalInterface", panel);
			
			parameter.setShowTitle(false);
			parameter.getOpenStyle().setShowType(ShowType.InContainer);
			parameter.getOpenStyle().setTargetKey(CONTAINER_PLUGIN_BODY);
			parameter.setCustomParam("entityId", this.getEntryBill(context));
			parameter.setCustomParam("data", part);
			parameter.setCustomParam("types", ExternalInterfaceUtil.getTypes("class", "script"));
			return parameter;
		} else {
			// Generic branch for role, relation, the type panel and any extension form not opened
			// with type "extend".
			FormShowParameter parameter = new FormShowParameter();
			parameter.setShowTitle(false);
			parameter.getOpenStyle().setShowType(ShowType.InContainer);
			parameter.setFormId(panel);
			parameter.getOpenStyle().setTargetKey(this.getContainer(panel));
			parameter.setCustomParam("context", context);
			parameter.setCustomParam("part", part);
			parameter.setCustomParam("needSourceElement",
					getView().getFormShowParameter().getCustomParam("needSourceElement"));
			//参与人子界面打开传递参数传递给下一级界面
			Object scene = getView().getFormShowParameter().getCustomParam("referencePersonScene");
			if(scene!=null) {
				parameter.setCustomParam("referencePersonScene", scene);
			}
			return parameter;
		}
	}

	/**
	 * Finds the entry bill number, first from a saved process definition id through the repository
	 * service, otherwise by parsing the BPMN model string in the context. Returns null when the
	 * context has neither key.
	 */
	private String getEntryBill(Map<String, Object> context) {
		String number = null;
		if (context.get(PROCDEFID) != null) {
			final ProcessDefinitionEntity procdef = this.getRepositoryService()
					.getProcessdefineById(Long.valueOf(context.get(PROCDEFID).toString()));
			number = procdef.getEntraBillId();
		} else if (context.get("model") != null) {
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(context.get("model").toString());
			number = bpmnModel.getMainProcess().getEntraBillId();
		}
		return number;
	}

	/**
	 * Order: resolve the type, store type-specific data, store the condition rule, then add the id
	 * and meta keys and return. Any step that fails returns early, leaving the dialog open; the
	 * failing store step usually shows its own tip first.
	 */
	private void confirm() {
		final Map<String, Object> part = new HashMap<>();

		String selectedType = this.getPageCache().get(SELECTEDTYPE);
		if (!WfUtils.isEmpty(selectedType)) {
			part.put("type", selectedType);
		} else {
			// In new mode the type comes from the type panel. Without a selection confirm stops
			// silently.
			if (!this.storeType(part)) {
				return;
			}
		}
		selectedType = (String) part.get("type");

		boolean specificPartDataStored = false;
		String formId;
		// Only the literal "extend" reaches the extension branch. Any other unknown type leaves
		// specificPartDataStored false, so confirm returns with nothing sent to the parent.
		switch (selectedType) {
		case "role":
			formId = "wf_part_role";
			specificPartDataStored = this.storeRoleData(formId, part);
			break;
		case "relation":
			formId = "wf_part_relation";
			specificPartDataStored = this.storeRelationData(formId, part);
			break;
		case "person":
			formId = "bos_usertreelistf7_part";
			specificPartDataStored = this.storePersonData(formId, part);
			break;
		case "plugin":
			formId = "wf_participant_plugin";
			specificPartDataStored = this.storePluginData(formId, part);
			break;
		case "extend":
			// In edit mode, the form id and the config number come from this dialog's cache and
			// "type" parameter. In new mode, both are derived from the type panel's extension
			// number.
			formId = this.getPageCache().get(OPENPAGEBYFORMID);
			String extendNumber = (String) this.getView().getFormShowParameter().getCustomParam("type");
			if (WfUtils.isEmpty(formId)) {
				IPageCache pageCache = this.getChildPageCache("wf_part_type");
				if (pageCache != null) {
					extendNumber = pageCache.get("type_extend_number");
					formId = this.getExtendFormIdByCfgNumber(extendNumber);
				} else {
					logger.error("PageCache is null!");
				}
			}
			specificPartDataStored = this.storeExtendData(formId, extendNumber, part);
			break;
		default:
			formId = null;
			break;
		}
		if (!specificPartDataStored) {
			return;
		}

		// Runs after the type data so that condition values read from part can overwrite value and
		// valueshowtext.
		if (!this.storeConditionRule("wf_conditionrule_update", part)) {
			return;
		}

		String id = (String) this.getView().getFormShowParameter().getCustomParam(KEY_ID);
		if (WfUtils.isNotEmpty(id)) {
			part.put("id", id);
		} else {
			// With no id passed in, a new element id for a participant is generated.
			part.put("id", BpmnDiffUtil.getListElementId("participant"));
		}

		part.put(OPENPAGEBYFORMID, formId);
		part.put(SELECTEDTYPE, selectedType);
		part.put("required", Boolean.valueOf(this.getPageCache().get("required")));

		// Data goes to the parent before the child views and this view are closed.
		this.getView().returnDataToParent(part);
		this.closeRelatedViews();
		this.getView().close();
	}

	/**
	 * The map's type becomes the extension config number, not "extend". When the child view or
	 * model is missing, this still returns true with only the type stored.
	 */
	private boolean storeExtendData(String formId, String extendNumber, Map<String, Object> map) {
		map.put("type", extendNumber);
		IFormView childView = this.getChildView(formId);
		if(null == childView){
			logger.error("childView is null! "+formId);
			return true;
		}
		IDataModel model = childView.getModel();
		if (model == null) {
			logger.error("ChildModel is null! "+formId);
			return true;
		}
		IPageCache childPacache = childView.getService(IPageCache.class);
		CustomEventArgs args = new CustomEventArgs(this.getView(), "validate", "validate", null);
		FormViewPluginProxy proxy = childView.getService(FormViewPluginProxy.class);
		// A stale validateResult is cleared first, so a message left by an earlier OK does not
		// block this one. Any validateResult present after the "validate" event is shown and
		// aborts.
		if(null != childPacache) childPacache.remove("validateResult");
		proxy.fireCustomEvent(args);
		if(childPacache != null && childPacache.get("validateResult") != null) {
			this.getView().showTipNotification(childPacache.get("validateResult"));
			return false;
		}
		// The whole child data entity is serialized to JSON as the value. showvalue becomes the
		// display text only if the child form has that control and it is non-empty.
		map.put("value", SerializationUtils.toJsonString(model.getDataEntity()));
		String showValueNumber = "showvalue";
		if (null != childView.getControl(showValueNumber) && WfUtils.isNotEmptyString(model.getValue(showValueNumber))) {
			map.put("valueshowtext", model.getValue(showValueNumber));
		}
		return true;
	}

	/**
	 * Closes each child from fromIds that was opened; form ids that were never opened have no
	 * cached page id and are skipped.
	 */
	private void closeRelatedViews() {
		for (String formId : PartAssistPlugin.fromIds) {
			String pageId = this.getPageCache().get(formId);
			if (pageId != null) {
				IFormView view = this.getView().getView(pageId);
				if (view != null) {
					view.close();
				}
			}
		}
	}

	/**
	 * Puts the type panel's selected type into the map. Returns false when that panel was never
	 * opened or has nothing selected.
	 */
	private boolean storeType(Map<String, Object> map) {
		IPageCache pageCache = this.getChildPageCache("wf_part_type");
		String selectedType;
		if (pageCache != null && WfUtils.isNotEmpty(selectedType = pageCache.get(PartTypePlugin.getSelectedKey(pageCache)))) {
			map.put("type", selectedType);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Skips empty keys and empty values, so missing attributes are left out of the map instead of
	 * being stored as null. Stored values are strings.
	 */
	private void putIfCheck(Map<String, Object> map, String key, Object value) {
		if (WfUtils.isEmpty(key) || WfUtils.isEmptyString(value)) {
			return;
		}
		map.put(key, value.toString());
	}

	@SuppressWarnings("unchecked")
	private boolean storeRelationData(String formId, Map<String, Object> map) {
		IDataModel model = this.getChildModel(formId);
		if (model == null) {
			// 当前参与人未在设计器上打开，无需校验，判断part是否为关系，如果是关系，直接根据part的值返回
			Map<String, Object> part = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("part");
			if (part != null && !part.isEmpty() && "relation".equals(part.get("type"))) {
				// 直接赋值
				putIfCheck(map, "referencePerson", part.get("referencePerson"));
				putIfCheck(map, "reportType", part.get("reportType"));
				putIfCheck(map, "personRelation", part.get("personRelation"));
				putIfCheck(map, "referenceOrg", part.get("referenceOrg"));
				putIfCheck(map, "orgRelation", part.get("orgRelation"));
				putIfCheck(map, "value", part.get("value"));
				putIfCheck(map, "valueshowtext", part.get("valueshowtext"));
				return true;
			} else {
				// 当前参与人的类型并非为关系，错误
				this.getView().showTipNotification(ResManager.loadKDString("当前参与人类型为关系，未设置具体的参与人",
						"PartAssistPlugin_2", "bos-wf-formplugin", new Object[0]), 1500);
				return false;
			}
		} else {
			// 选表单，则校验值
			Object relationType = model.getValue("relation_type");
			// Any relation_type other than "person" takes the org branch.
			Boolean person = "person".equals(relationType);
			Map<String, String> fields = new HashMap<>();
			boolean passCheck;
			if (person) {
				fields.put("ref_person",
						ResManager.loadKDString("参照人", "PartAssistPlugin_3", "bos-wf-formplugin", new Object[0]));
				fields.put("report_type",
						ResManager.loadKDString("汇报类型", "PartAssistPlugin_4", "bos-wf-formplugin", new Object[0]));
				fields.put("person_relation",
						ResManager.loadKDString("关系", "PartAssistPlugin_5", "bos-wf-formplugin", new Object[0]));
				passCheck = this.checkNull(model, fields);
				if (!passCheck) return false;
				map.put("referencePerson", model.getValue("ref_person"));
				map.put("reportType", model.getValue("report_type"));
				map.put("personRelation", model.getValue("person_relation"));
				IPageCache pageCache = this.getChildPageCache(formId);
				String valueShowText="";
				if(pageCache!=null){
					valueShowText = getValueShowTextForRelation(model, pageCache, "person");
				}else{
					logger.error("ChildPageCache is null! "+formId);
				}
				map.put("valueshowtext", valueShowText);
				// value and valueshowtext both hold the built display text.
				map.put("value", valueShowText);
				// In the person branch, the reference org is read from ref_org_person.
				map.put("referenceOrg", model.getValue("ref_org_person"));
				
				DynamicObjectCollection paramsColl = model.getEntryEntity("paramsentry");
				List<Map<String, String>> collaborationParams = new ArrayList<>();
				StringBuilder mustInputField = new StringBuilder();
				// Each parameter row becomes a map. Rows marked must-input that have no mapping
				// field are gathered by name. Example: a must-input "a" with no mapping and a
				// must-input "b" mapped to "x" give "a,", trimmed to "a" for the tip.
				for(DynamicObject d : paramsColl) {
					Map<String, String> m = new HashMap<>();
					m.put("number", d.getString(PARAMNAME));
					m.put("param", d.getString(PARAMNAME));
					m.put("paramType", d.getString("paramtype"));
					Boolean paramMustInput = d.getBoolean("paramustinput");
					String mappingField = d.getString("parammappingfield");
					if(paramMustInput && WfUtils.isEmpty(mappingField)) {
						mustInputField.append(d.getString(PARAMNAME)).append(',');
					}
					m.put("valueExpression", mappingField);
					m.put("valueFormat", d.getString("paramvalueformat"));
					m.put("description", d.getString("paramdesc"));
					m.put("entityObjectType", d.getString("entityobject"));
					collaborationParams.add(m);
				}
				if(mustInputField.length() > 0) {
					this.getView().showTipNotification(String.format(ResManager.loadKDString("%s参数值必录。",
							"PartAssistPlugin_17", "bos-wf-formplugin", new Object[0]), mustInputField.substring(0, mustInputField.lastIndexOf(","))));
					return false;
				}
				map.put("collaborationParams", collaborationParams);
			} else {
				fields.put("ref_org_org",
						ResManager.loadKDString("参照组织", "PartAssistPlugin_6", "bos-wf-formplugin", new Object[0]));
				fields.put("org_relation",
						ResManager.loadKDString("关系", "PartAssistPlugin_5", "bos-wf-formplugin", new Object[0]));
				passCheck = this.checkNull(model, fields);
				if (!passCheck) return false;
				map.put("orgRelation", model.getValue("org_relation"));
				IPageCache pageCache = this.getChildPageCache(formId);
				String valueShowText="";
				if(pageCache!=null){
					valueShowText = getValueShowTextForRelation(model, pageCache, "org");
				}else{
					logger.error("ChildPageCache is null! "+formId);
				}
				map.put("valueshowtext", valueShowText);
				map.put("value", valueShowText);
				map.put("referenceOrg", model.getValue("ref_org_org"));
			}
			map.put("relationType", relationType);
		}
		return true;
	}

	/**
	 * Builds "<reference caption><middle word><relation caption>" from combo items cached as JSON
	 * in the relation form's page cache. Any part with no matching item is left out.
	 * personRelationValue is non-null here because checkNull already required the relation field.
	 */
	private String getValueShowTextForRelation(IDataModel model, IPageCache pageCache,String relationType) {

		String reference = "ref_person";
		String relation = "person_relation";
		if ("org".equals(relationType)) {
			reference = "ref_org_org";
			relation = "org_relation";
		}
		StringBuilder description = new StringBuilder();

		String referencePersonValue = (String) model.getValue(reference);
		// The reference items are cached under the field key itself. pageCache.get(reference) must
		// hold a JSON list.
		List<ComboItem> personItems = SerializationUtils.fromJsonStringToList(pageCache.get(reference),
				ComboItem.class);
		for (ComboItem item : personItems) {
			if (WfUtils.isNotEmpty(referencePersonValue) && referencePersonValue.equals(item.getValue())) {
				description.append(item.getCaption().getLocaleValue());
				break;
			}
		}
		String personRelationValue = (String) model.getValue(relation);

		String middleWord = ResManager.loadKDString("的", "PartAssistPlugin_7", "bos-wf-formplugin", new Object[0]);
		LocaleString nameLocal = null;
		if ("org".equals(relationType)) {
			List<ValueMapItem> comboVItems = SerializationUtils.fromJsonStringToList(pageCache.get("org_relation"),
					ValueMapItem.class);
			if(WfUtils.isNotEmptyForCollection(comboVItems)){
				for (ValueMapItem c : comboVItems) {
					if (null != c && personRelationValue.equals(c.getValue())) {
						nameLocal = c.getName();
						if (null != nameLocal) {
							description.append(middleWord).append(nameLocal.getLocaleValue());
							break;
						}
					}
				}
			}
		} else {
			// Person relation items are cached per report type under
			// "<report_type>.person_relation". Example: report type "r" reads "r.person_relation".
			String reprotType = (String) model.getValue("report_type");
			String cacheKey = reprotType + ".person_relation";
			if (WfUtils.isNotEmpty(pageCache.get(cacheKey))) {
				List<ComboItem> comboItems = SerializationUtils.fromJsonStringToList(pageCache.get(cacheKey),
						ComboItem.class);
				if(WfUtils.isNotEmptyForCollection(comboItems)){
					for (ComboItem c : comboItems) {
						if (null != c && personRelationValue.equals(c.getValue())) {
							// For the "self" relation the middle word is dropped, so only the two
							// captions are joined.
							if("self".equals(c.getValue())){
								middleWord = "";
							}
							nameLocal = c.getCaption();
							if (null != nameLocal) {
								description.append(middleWord).append(nameLocal.getLocaleValue());
								break;
							}
						}
					}
				}
			}
		}
		return description.toString();
	}

	@SuppressWarnings("unchecked")
	private boolean storeRoleData(String formId, Map<String, Object> map) {
		IDataModel model = this.getChildModel(formId);
		if (model == null) {
			// 当前参与人未在设计器上打开，无需校验，判断part是否为角色，如果是角色，直接根据part的值返回
			Map<String, Object> part = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("part");
			if (part != null && !part.isEmpty() && "role".equals(part.get("type"))) {
				// 直接赋值
				putIfCheck(map, "orgUnitId", part.get("orgUnitId"));
				putIfCheck(map, "roleId", part.get("roleId"));
				putIfCheck(map, "businessOrgField", part.get("businessOrgField"));
				putIfCheck(map, "value", part.get("value"));
				putIfCheck(map, "valueshowtext", part.get("valueshowtext"));
				return true;
			} else {
				// 当前参与人的类型并非为角色，错误
				this.getView().showTipNotification(
						ResManager.loadKDString("当前参与人类型为角色，未设置具体的参与人", "PartAssistPlugin_8",
								"bos-wf-formplugin", new Object[0]),
						1500);
				return false;
			}
		}

		// 选表单，则校验值
		final Map<String, String> fields = new HashMap<>();
		fields.put("role", ResManager.loadKDString("角色", "PartAssistPlugin_9", "bos-wf-formplugin", new Object[0]));
		fields.put("bos_org", ResManager.loadKDString("单据组织字段", "PartAssistPlugin_10", "bos-wf-formplugin", new Object[0]));
		final boolean passCheck = this.checkNull(model, fields);
		if (!passCheck) {
			return false;
		}
		final DynamicObject role = (DynamicObject) model.getValue("role");
		map.put("roleId", this.getBaseDataId(role));
		map.put("value", WfUtils.getLocaleValue(role.getLocaleString("name")));

		// The model's bos_org value is replaced by the child page cache entry. When that cache is
		// missing, businessOrgField and dimensionField are not stored.
		Object businessOrgField = model.getValue("bos_org");
		IPageCache childPageCache = this.getChildPageCache(formId);
		if (childPageCache != null) {
			businessOrgField = childPageCache.get("bos_org");
			map.put("businessOrgField", businessOrgField);
			map.put("dimensionField", childPageCache.get("selectinfomap"));
		}

		return true;
	}

	/**
	 * Accepts a DynamicObject, whose "id" is read, or a Long. Any other non-null type throws
	 * ClassCastException. Returns null when the id is empty.
	 */
	private String getBaseDataId(Object bd) {
		String baseDataId = null;
		Long dataId = null;
		if (bd instanceof DynamicObject) {
			dataId = ((DynamicObject) bd).getLong("id");
		} else {
			dataId = (Long) bd;
		}
		if (WfUtils.isNotEmpty(dataId)) {
			baseDataId = dataId.toString();
		}
		return baseDataId;
	}

	@SuppressWarnings("unchecked")
	private boolean storePersonData(String formId, Map<String, Object> map) {
		IDataModel model = this.getChildModel(formId);
		if (model == null) {
			// 当前参与人未在设计器上打开，无需校验，判断part是否为人员，如果是人员，直接根据part的值返回
			Map<String, Object> part = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("part");
			if (part != null && !part.isEmpty() && "person".equals(part.get("type"))) {
				// 直接赋值
				putIfCheck(map, "value", part.get("value"));
				putIfCheck(map, "valueshowtext", part.get("valueshowtext"));
				return true;
			} else {
				// 当前参与人的类型并非为人员，错误
				this.getView().showTipNotification(
						ResManager.loadKDString("当前参与人类型为人员，未设置具体的参与人", "PartAssistPlugin_11", "bos-wf-formplugin",
								new Object[0]),
						1500);
				return false;
			}
		}

		String pageId = this.getPageCache().get("bos_usertreelistf7_part");
		// The page id is present here because a non-null child model means the person form was
		// opened.
		BillList billList = (BillList) this.getView().getView(pageId).getControl("billlistap");

		ListSelectedRowCollection collectionRep = billList.getSelectedRows();
		ListSelectedRowCollection collection = new ListSelectedRowCollection();
		if (collectionRep != null && !collectionRep.isEmpty()) {
			Set<Long> pkSet = new HashSet<>(collectionRep.size());
			for (ListSelectedRow listSelectedRow : collectionRep) {
				if (!pkSet.contains(listSelectedRow.getPrimaryKeyValue())) {
					pkSet.add((Long) listSelectedRow.getPrimaryKeyValue());
					collection.add(listSelectedRow);
				}
			}
			
		}
		// Also covers the case where the list reports no selection at all.
		if (collection.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前参与人类型为人员，未设置具体的参与人", "PartAssistPlugin_11", "bos-wf-formplugin",
							new Object[0]),
					1500);
			return false;
		}

		StringBuilder value = new StringBuilder();
		for (final ListSelectedRow row : collection) {
			value.append(row.getPrimaryKeyValue()).append(PERSONSPLITCHAR);
		}
		// The limit applies to the joined string, including the trailing separator. Example: ids
		// 11, 12, 11 give "11,12," (6 characters), which passes, and the trailing comma is then
		// removed, leaving "11,12".
		int valueLength = value.length();
		if (valueLength > 0) {
			final int valueLengthLimit = 2000;
			// 设置的人员过多时提示重新设置
			if(valueLength > valueLengthLimit) {
				this.getView().showTipNotification(ResManager.loadKDString("当前设置参与人过多，不能超过90人，请重新设置。",
						"PartAssistPlugin_19", "bos-wf-formplugin", new Object[0]));
				return false;
			}
			value.deleteCharAt(value.length() - 1);
		}

		
		map.put("value", value.toString());

		return true;
	}

	@SuppressWarnings("unchecked")
	private boolean storePluginData(String formId, Map<String, Object> map) {
		IDataModel model = this.getChildModel(formId);
		if (model == null) {
			// 当前参与人未在设计器上打开，无需校验，判断part是否为插件，如果是插件，直接根据part的值返回
			Map<String, Object> part = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("part");
			if (part != null && !part.isEmpty() && "plugin".equals(part.get("type"))) {
				// 直接赋值
				putIfCheck(map, "value", part.get("value"));
				putIfCheck(map, "valueshowtext", part.get("valueshowtext"));
				return true;
			} else {
				// 当前参与人的类型并非为插件，错误
				this.getView().showTipNotification(
						ResManager.loadKDString("当前参与人类型为插件，未设置具体的参与人", "PartAssistPlugin_12", "bos-wf-formplugin",
								new Object[0]),
						1500);
				return false;
			}
		}

		String pageId = this.getPageCache().get(formId);
		IFormView subView = this.getView().getView(pageId);
		FormViewPluginProxy pluginProxy = subView.getService(FormViewPluginProxy.class);
		IFormPlugin plugin = pluginProxy
				.getPlugin("kd.bos.workflow.design.plugin.WorkflowParticantForExternalInterfacePlugin");
		Map<String, String> result = null;
		try {
			result = (Map<String, String>) MethodUtils.invokeMethod(plugin, "confirm", new Object[0]);
		} catch (Exception e) {
			log.error(String.format("invoke WorkflowParticantForExternalInterfacePlugin confirm method error! %s", e.getMessage()));
			return false;
		}

		String value = result.get("value");
		if (WfUtils.isEmpty(value)) {
			this.getView().showTipNotification(result.get("msg"));
			return false;
		}

		String desc = result.get("desc");
		map.put("value", value);
		if (WfUtils.isNotEmpty(desc)) {
			map.put("valueshowtext", desc);
		} else {
			// With no description, the display text is formatted from the value itself.
			map.put("valueshowtext", ExternalInterfaceUtil.getFormattedShowValue(value));
		}

		// description mirrors the display text.
		map.put("description",map.get("valueshowtext"));
		return true;
	}

	@SuppressWarnings("unchecked")
	private boolean storeConditionRule(String formId, Map<String, Object> map) {
		// 当前未启用条件规则，无需校验条件规则
		if (!this.needCondition()) {
			return true;
		}

		IDataModel model = this.getChildModel(formId);
		if (model == null) {
			// 当前未在设计器上打开条件规则表单，判断part上是否保存有条件规则等属性
			Map<String, Object> part = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("part");
			if (part == null || part.isEmpty() || !this.containsCondition(part)) {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("条件规则存在错误：%s", "PartAssistPlugin_13", "bos-wf-formplugin", new Object[0]),
								ResManager.loadKDString("未设置具体的条件规则", "PartAssistPlugin_14", "bos-wf-formplugin", new Object[0])),
						1500);
				return false;
			}
			// 直接赋值
			putIfCheck(map, "conditionExpression", part.get("conditionExpression"));
			putIfCheck(map, CONDRULE, part.get(CONDRULE));
			putIfCheck(map, "condRuleId", part.get("condRuleId"));
			putIfCheck(map, "defaultCondition", part.get("defaultCondition"));
			putIfCheck(map, "condruleshowtext", part.get("condruleshowtext"));
			
			putIfCheck(map, "value", part.get("value"));
			putIfCheck(map, "valueshowtext", part.get("valueshowtext"));
			return true;
		}

		Object condRuleValue;
		// defaultCondition is stored before the rule plugin runs, even when its result later
		// fails.
		final Boolean defaultCondition = (Boolean) model.getValue("defaultcondition");
		map.put("defaultCondition", defaultCondition);

		// A fresh ConditionalRulePlugin bound to the open rule view does the validation. Its
		// result type decides the outcome: a String is an error message, a Map is rule data, and
		// an entity is a stored rule with an id. Anything else, including null, returns false with
		// no tip.
		ConditionalRulePlugin condRulePlugin = new ConditionalRulePlugin();
		String pageId = this.getPageCache().get(formId);
		condRulePlugin.setView(this.getView().getView(pageId));
		condRuleValue = condRulePlugin.confirm();

		if (condRuleValue instanceof String) {
			this.getView()
					.showTipNotification(
							String.format(
									ResManager.loadKDString("条件规则存在错误：%s", "PartAssistPlugin_13",
											"bos-wf-formplugin", new Object[0]),
									condRuleValue.toString()),
							1500);
			return false;
		} else if (condRuleValue instanceof Map) {
			Map<String, Object> condRule = (Map<String, Object>) condRuleValue;
			map.put("condruleshowtext", condRule.get("showtext"));
			map.put("conditionExpression", condRule.get("expression"));
			map.put(CONDRULE, condRule);
			return true;
		} else if (condRuleValue instanceof ConditionalRuleEntityImpl) {
			ConditionalRuleEntityImpl entity = (ConditionalRuleEntityImpl) condRuleValue;
			map.put("condruleshowtext", ((Object) entity.getShowtext()).toString());
			map.put("conditionExpression", entity.getExpression());
			map.put(CONDRULE, ConditionalRuleConvertUtil.conditionalRuleToJson(entity));
			map.put("condRuleId",entity.getId());
			return true;
		}
		return false;
	}

	/**
	 * A true defaultCondition is enough. Otherwise at least one of the rule id, the rule data or
	 * the expression must be present.
	 */
	private boolean containsCondition(Map<String, Object> part) {
		Object defaultCondition = part.get("defaultCondition");
		if (defaultCondition != null && Boolean.parseBoolean(defaultCondition.toString())) {
			return true;
		}
		Object condRuleId = part.get("condRuleId");
		Object condRule = part.get(CONDRULE);
		Object expression = part.get("conditionExpression");
		if (condRuleId == null && condRule == null && expression == null) {
			return false;
		}
		return true;
	}

	/**
	 * Shows a tip for the first empty field and stops. The fields map is a HashMap, so which empty
	 * field gets reported first is not fixed.
	 */
	private boolean checkNull(IDataModel model, Map<String, String> fields) {
		for (Map.Entry<String, String> entry : fields.entrySet()) {
			String field = entry.getKey();
			if (WfUtils.isEmptyString(model.getValue(field))) {
				this.getView().showTipNotification(
						String.format(
								ResManager.loadKDString("%s 不能为空。", "PartAssistPlugin_15", "bos-wf-formplugin",
										new Object[0]),
								entry.getValue()),
						1500);
				return false;
			}
		}
		return true;
	}

	/**
	 * 判断是否从管理中心打开->条件规则界面
	 */
	protected boolean isOpenFromManagermentCenter() {
		String openTye = (String)this.getView().getFormShowParameter().getCustomParam("openType");
		if("managermentCenter".equals(openTye)){
			return true;
		}else{
			return false;	
		} 
	}

	/**
	 * Null when the child form was never opened in this dialog.
	 */
	private IDataModel getChildModel(String childFormId) {
		final IFormView view = this.getChildView(childFormId);
		return view == null ? null : view.getModel();
	}

	protected IFormView getChildView(String childFormId) {
		final String pageId = this.getPageCache().get(childFormId);
		if (pageId == null) {
			return null;
		}
		return this.getView().getView(pageId);
	}

	/**
	 * Unlike getChildView, this calls methods on the looked-up view directly, without a null check
	 * on it.
	 */
	private IPageCache getChildPageCache(String childFormId) {
		final String pageId = this.getPageCache().get(childFormId);
		if (pageId == null) {
			return null;
		}
		return this.getView().getView(pageId).getService(IPageCache.class);
	}

	/**
	 * False when the type panel was never opened, as in edit mode. In that case Next stays hidden
	 * and the condition step is skipped on confirm.
	 */
	private Boolean needCondition() {
		IDataModel model = this.getChildModel("wf_part_type");
		if (model == null) {
			return false;
		}
		return (Boolean) model.getValue("checkbox_condition");
	}

	/**
	 * Returns null for an empty number; otherwise reads the form id from the participant model
	 * config with that number.
	 */
	private String getExtendFormIdByCfgNumber(String number) {
		String formId = null;
		if (WfUtils.isNotEmpty(number)) {
			formId = super.getRepositoryService().getParticipantModelCfgEntityByCfgNumber(number).getFormId();
		}
		return formId;
	}
}
