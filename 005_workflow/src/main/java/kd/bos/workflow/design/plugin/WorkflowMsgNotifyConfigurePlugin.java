/*
 * Edits the in-node and out-node message notifications of one workflow designer node as two entry
 * grids, inmsg and outmsg, whose rows hold send timing, message type, channels, receivers, subject
 * and content, and a send rule. On new data it first fills the combo options from the message
 * service configs and the node's stencil type. It then reads the node's cell properties into the
 * grids, converting the legacy message layout when the new one is absent. Clicks on the sv_ button
 * fields open modal editors whose close callbacks carry an action id, and closedCallBack writes
 * the returned data into the focused row. Raw columns hold JSON, while the sv_ columns hold
 * display text produced by getGridCellVal and getEntryFieldShowValue. The page cache holds the
 * default channel and the participant data, and the participant keys are removed before close.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.util.JSONUtils;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.ParticipantConfigureHelper;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.msg.util.MessageUtils;

/**
 * Builds on AbstractWorkflowConfigurePlugin and uses its stencilType, modelType, itemId, log and
 * cell-property helpers. Each grid field key starts with its entry key, and isOnlyEmailChannel
 * relies on that when it builds entryId + "_notifytype".
 */
public class WorkflowMsgNotifyConfigurePlugin extends AbstractWorkflowConfigurePlugin {

	/**
	 * Entry grid keys. They double as the entryId argument passed to showContent, setContent and
	 * updateMessageReceivers.
	 */
	private static final String INENTRY = "inmsg";
	private static final String OUTENTRY = "outmsg";
	private static final String OUTENTRY_SENDEVT = "outmsg_sendevt";
	private static final String OUTENTRY_NOTIFYTYPE = "outmsg_notifytype";
	private static final String INENTRY_NOTIFYTYPE = "inmsg_notifytype";
	private static final String INENTRY_SENDEVT = "inmsg_sendevt";
	private static final String OUTMSG_RULE = "outmsg_rule";
	/**
	 * Keys with the sv_ prefix are the visible button-edit columns; the matching unprefixed keys
	 * hold the stored raw value, and propertyChanged keeps the two in step when the display is
	 * cleared.
	 */
	private static final String SV_OUTMSG_RULE = "sv_outmsg_rule";
	private static final String INMSG_RULE = "inmsg_rule";
	private static final String SV_INMSG_RULE = "sv_inmsg_rule";
	private static final String SV_OUTENTRY_CONTENT = "sv_outmsg_content";
	private static final String SV_INENTRY_CONTENT = "sv_inmsg_content";
	private static final String SV_OUTENTRY_NOTIFYSUBJECT = "sv_outmsg_notifysubject";
	private static final String SV_INENTRY_NOTIFYSUBJECT = "sv_inmsg_notifysubject";
	private static final String OUTENTRY_CONTENT = "outmsg_content";
	private static final String INENTRY_CONTENT = "inmsg_content";
	private static final String OUTENTRY_NOTIFYSUBJECT = "outmsg_notifysubject";
	private static final String INENTRY_NOTIFYSUBJECT = "inmsg_notifysubject";
	private static final String OUTENTRY_RECEIVER = "outmsg_receiver";
	private static final String INENTRY_RECEIVER = "inmsg_receiver";
	private static final String SV_OUTENTRY_RECEIVER = "sv_outmsg_receiver";
	private static final String SV_INENTRY_RECEIVER = "sv_inmsg_receiver";
	private static final String OUTMSG_ID = "outmsg_id";
	private static final String INMSG_ID = "inmsg_id";
	private static final String INENTRY_MESSAGETYPE = "inmsg_messagetype";
	private static final String OUTENTRY_MESSAGETYPE = "outmsg_messagetype";
	/**
	 * Page cache key for the default channel string. initNotifytype writes it only when exactly
	 * one service name exists, and afterAddRow reads it for new rows.
	 */
	private static final String DEFNOTITYPE = "defNotifyType";
	private static final String DEALTABID = "tabpageap_deal";
	
	// 消息接收人控件
	private static final String ENTITY_PARTICIPANT_IN = "in_participant_entity";
	/**
	 * Used as close-callback action ids for the receiver picker rather than as listened controls;
	 * closedCallBack maps them back to the in or out grid.
	 */
	private static final String BTN_ADD_PAR_IN = "in_add_participant";
	private static final String PARTICIPANT_PICTURE_IN = "participant_picture_in";
	private static final String PARTICIPANT_VALUE_PREFIX_IN = "participant_sv_prefix_in";
	private static final String PARTICIPANT_SHOWVALUE_IN = "participant_showvalue_in";
	
	private static final String ENTITY_PARTICIPANT_OUT = "out_participant_entity";
	private static final String BTN_ADD_PART_OUT = "out_add_participant";
	private static final String PARTICIPANT_PICTURE_OUT = "participant_picture_out";
	private static final String PARTICIPANT_VALUE_PREFIX_OUT = "participant_sv_prefix_out";
	private static final String PARTICIPANT_SHOWVALUE_OUT = "participant_showvalue_out";

	/**
	 * Property names from the legacy notification layout, read by compatibleMessage and
	 * parseMessageModel.
	 */
	private static final String NOTIFYTYPE = "notifyType";
	private static final String NOTIFY = "notify";

	@Override
	public void initialize() {
		super.initialize();
		addExclusiveProperty(ENTITY_PARTICIPANT_IN, ENTITY_PARTICIPANT_OUT, PARTICIPANT_PICTURE_OUT, PARTICIPANT_VALUE_PREFIX_OUT, PARTICIPANT_SHOWVALUE_OUT, PARTICIPANT_PICTURE_IN, 
				PARTICIPANT_VALUE_PREFIX_IN, PARTICIPANT_SHOWVALUE_IN, SV_OUTMSG_RULE, SV_INMSG_RULE);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// These six sv_ fields are the ones click() dispatches on; any other click goes to the
		// base class.
		TextEdit outContent = (TextEdit) getControl(SV_OUTENTRY_CONTENT);
		outContent.addButtonClickListener(this);
		
		TextEdit inContent = (TextEdit) getControl(SV_INENTRY_CONTENT);
		inContent.addButtonClickListener(this);
		
		TextEdit outmsgRule = (TextEdit) getControl(SV_OUTMSG_RULE);
		outmsgRule.addButtonClickListener(this);
		
		TextEdit inmsgRule = (TextEdit) getControl(SV_INMSG_RULE);
		inmsgRule.addButtonClickListener(this);
		
		TextEdit outEntryReceiver = (TextEdit) getControl(SV_OUTENTRY_RECEIVER);
		outEntryReceiver.addButtonClickListener(this);
		TextEdit inEntryReceiver = (TextEdit) getControl(SV_INENTRY_RECEIVER);
		inEntryReceiver.addButtonClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Combo options are built before the grid rows are loaded from the cell properties, and
		// control visibility is adjusted last.
		initSendTimeItems();
		initNotifytype();
		loadMessageType();

		JSONObject properties = getCellProperties();
		// getMessage can rewrite the node's properties as a side effect when it converts legacy
		// data.
		JSONArray inMsg = getMessage(properties, INENTRY);
		JSONArray outMsg = getMessage(properties, OUTENTRY);

		initMessageGrid(inMsg, outMsg);
		initControlVisible();

	}

	private void initSendTimeItems() {
		initSendTimeWhenOut();
		initSendTimeWhenIn();
	}

	private void initNotifytype() {
		// Maps each service name to its key and gathers the keys of default services with a
		// trailing comma. Example: a single config A marked default gives "A,", which is cached as
		// "A"; a single non-default config A is cached as "A". With two or more distinct names
		// nothing is cached, so afterAddRow leaves the channel empty.
		List<MessageServiceConfig> configs = getRepositoryService().getMessageConfigs();
		Map<String, Object> items = new LinkedHashMap<String, Object>();
		if (configs != null && configs.size() > 0) {
			StringBuilder notifyType = new StringBuilder();
			for (MessageServiceConfig config : configs) {
				items.put(config.getServiceName(), config.getServiceKey());
				if (config.isDefaultService()) {
					notifyType.append(config.getServiceKey()).append(',');
				}
			}
			if (items.size() == 1) {
				if (notifyType.length() == 0) {
					notifyType.append(configs.get(0).getServiceKey());
				}
				// A comma is present only when default keys were appended, and the last character
				// is then always a comma, so it is cut off.
				if (notifyType.lastIndexOf(",") > -1) {
					this.getPageCache().put(DEFNOTITYPE, notifyType.substring(0, notifyType.length() - 1));
				} else {
					this.getPageCache().put(DEFNOTITYPE, notifyType.toString());
				}
			}
		}
		// Both channel combos get the same items, which is an empty map when no configs exist.
		PluginUtil.setComboForControl(items, (ComboEdit) getControl(OUTENTRY_NOTIFYTYPE));
		PluginUtil.setComboForControl(items, (ComboEdit) getControl(INENTRY_NOTIFYTYPE));
	}

	private void loadMessageType() {
		Map<String, Object> sendEvt = new LinkedHashMap<String, Object>();
		if (BpmnModelUtil.instanceofUserTask(stencilType)) {
			sendEvt.put(WFMultiLangConstants.getMessageTypeTodoName(), "todo");
		}
		sendEvt.put(WFMultiLangConstants.getMessageTypeNotifyName(), "notify");
		PluginUtil.setComboForControl(sendEvt, (ComboEdit) getControl(INENTRY_MESSAGETYPE));
	}
	
	private void initMessageGrid(JSONArray inMsg, JSONArray outMsg) {
		// Calls the base implementation directly because this class overrides initEntryGridValue
		// with an empty body.
		super.initEntryGridValue((EntryGrid) getControl(INENTRY), inMsg);
		super.initEntryGridValue((EntryGrid) getControl(OUTENTRY), outMsg);
	}

	/**
	 * Left empty so that calls reaching this override fill nothing; the two grids are loaded only
	 * through the explicit super calls in initMessageGrid.
	 */
	@Override
	protected void initEntryGridValue(EntryGrid grid, JSONArray array) {
		
	}

	@Override
	protected Object getEntryFieldValue(EntryGrid grid, JSONObject obj, String ctrlKey) {
		// For channel fields, keeps only the comma-separated types that equal a configured service
		// key (case-insensitive) and rejoins them. Example: "email,,fax" with only email
		// configured gives "email". If nothing matches, the result is "". A type that matches
		// several configs is appended once per match.
		Object val = super.getEntryFieldValue(grid, obj, ctrlKey);
		if (val != null && ctrlKey.contains("_notifytype")) {
			StringBuilder valBuilder = new StringBuilder();
			List<MessageServiceConfig> configs = getRepositoryService().getMessageConfigs();
			String[] types = ( (String) val ).split(",");
			for (String type : types) {

				if( StringUtils.isNotBlank(type)) {
					for (MessageServiceConfig cfg : configs) {
						if (cfg.getServiceKey().equalsIgnoreCase(type)) {
							valBuilder.append(type).append(',');
						}
					}
				}
			}
			String result = valBuilder.toString();
			// The trailing comma is cut only when something was appended; on an empty builder the
			// substring end would be -1.
			if(WfUtils.isNotEmpty(valBuilder.toString())){
				result = valBuilder.substring(0, valBuilder.length() - 1);
			}
			return result;
		}

		// Receiver lists are turned into JSON text because the receiver cell stores a string;
		// getGridCellVal parses it back.
		if (val instanceof List && (INENTRY_RECEIVER.equals(ctrlKey) || OUTENTRY_RECEIVER.equals(ctrlKey))) {
			return JSON.toJSONString(val);
		}

		return val;
	}

	private void initSendTimeWhenOut() {
		// The out send-time combo always has "end". Decision options are added only when there are
		// more than one, so a node with a single option offers just "end". Audit tasks read
		// decisionOptions, and other user tasks fall back to "operation" when decisionOptions is
		// absent. Each added option maps its name to its number.
		Map<String, Object> sendEvt = new LinkedHashMap<String, Object>();
		sendEvt.put(WFMultiLangConstants.getSentEvtOutName(), "end");
		JSONObject properties;
		JSONArray decisionOptions = null;
		try {
			properties = getCellProperties();
			if (BpmnModelUtil.instanceofAuditTask(stencilType)) {
				decisionOptions = properties.getJSONArray("decisionOptions");
			} else if (BpmnModelUtil.instanceofUserTask(stencilType)) {
				decisionOptions = properties.getJSONArray("decisionOptions");
				if( decisionOptions == null) {
					decisionOptions = properties.getJSONArray("operation");
				}
			}

			if (decisionOptions != null && decisionOptions.size() > 1) {
				for (int i = 0; i < decisionOptions.size(); i++) {
					JSONObject node = decisionOptions.getJSONObject(i);
					sendEvt.put(node.getString("name"),
							node.getString("number"));
				}
			}

		} catch (Exception e) {
			// On failure the error is shown and logged, but the combo is still filled with
			// whatever entries were collected before the exception.
			getView().showErrorNotification(
					ResManager.loadKDString("初始化发送时机失败！", "WorkflowMsgNotifyConfigurePlugin_1", "bos-wf-formplugin", new Object[0]));
			log.error(WfUtils.getExceptionStacktrace(e));
		}
		PluginUtil.setComboForControl(sendEvt, (ComboEdit) getControl(OUTENTRY_SENDEVT));
	}

	private void initSendTimeWhenIn() {
		// "start" is always offered. For user tasks, taskReceived is added unless the node is an
		// SSC approver or SSC image-upload node, and reject is added unless the model type is
		// BizFlowModel.
		Map<String, Object> sendEvt = new LinkedHashMap<String, Object>();
		sendEvt.put(WFMultiLangConstants.getSentEvtInName(), "start");
		if (BpmnModelUtil.instanceofUserTask(stencilType)) {
			if(!BpmnModelUtil.instanceofSSCApprover(stencilType)
					&& !BpmnModelUtil.instanceofSSCImageUpload(stencilType)) {
				sendEvt.put(WFMultiLangConstants.getSentEvtIntaskReceivedName(), "taskReceived");
			}

			if(!"BizFlowModel".equals(modelType)) {
				sendEvt.put(WFMultiLangConstants.getSentEvtInrejectName(), "reject");
			}
		}

		PluginUtil.setComboForControl(sendEvt, (ComboEdit) getControl(INENTRY_SENDEVT));
	}

	private void initControlVisible() {
		if (!BpmnModelUtil.instanceofUserTask(stencilType)) {
			getView().setVisible(Boolean.FALSE, new String[] { INENTRY_SENDEVT, OUTENTRY_SENDEVT });
			if ("NotifyTask".equalsIgnoreCase(stencilType)) {
				getView().setVisible(Boolean.FALSE, new String[] { DEALTABID });
				Tab tab = this.getControl("messagetab");
				tab.activeTab("tabpageap_todo");
			}
		}
		// The raw content columns are always hidden; users see and edit only the sv_ text columns.
		getView().setVisible(Boolean.FALSE, new String[] { INENTRY_CONTENT, OUTENTRY_CONTENT });
	}

	private JSONArray getMessage(JSONObject properties, String key) {
		// Reads "inMsg" or "outMsg". Legacy conversion is tried only for the grid that matches the
		// stencil: the in grid for NotifyTask and the out grid for every other type. It runs only
		// when the new-format property is missing.
		JSONArray messages = (JSONArray) properties.get(key.equals(INENTRY) ? "inMsg" : "outMsg");
		String entryKey = "NotifyTask".equalsIgnoreCase(stencilType) ? INENTRY : OUTENTRY;
		if (messages == null && entryKey.equals(key)) {// 兼容处理，历史的是 message
			messages = compatibleMessage(properties);
		}
		return messages;
	}

	/**
	 * For NotifyTask the top-level notify properties are converted into inMsg, and the old keys
	 * are deleted only when a row was produced. For other nodes the nested message object is
	 * converted into outMsg only if message.notify is true. In that branch outMsg is written even
	 * when the result is empty, and message is deleted in every case. Returns null when no
	 * conversion ran.
	 */
	private JSONArray compatibleMessage(JSONObject properties) {
		JSONArray val = null;
		if ("NotifyTask".equalsIgnoreCase(stencilType)) {
			val = parseMessageModel(properties, "inMsg.receiver");
			if (null != val && val.size() > 0) {
				setProperty("inMsg", val);
				deleteProperties(itemId, NOTIFYTYPE, "content", "notifyReceivers");
			}
		} else {
			Boolean isNotify = (Boolean) DesignerModelUtil.getProperty(properties, "message." + NOTIFY);
			if (null != isNotify && isNotify) {
				JSONObject oVal = (JSONObject) DesignerModelUtil.getProperty(properties, "message");
				val = parseMessageModel(oVal, "outMsg.receiver");
				setProperty("outMsg", val);
			}
			deleteProperty("message");
		}
		return val;
	}

	/**
	 * Builds at most one message row from the legacy fields: notify defaults to TRUE, timing is
	 * fixed to start, and the type is fixed to notify. Receivers may be an array or an object
	 * wrapping a participant array. Only three receiver kinds are converted; any other type is
	 * skipped.
	 */
	protected JSONArray parseMessageModel(JSONObject notifyObj, String propertyName) {
		JSONArray val = new JSONArray();
		JSONObject msg = new JSONObject();
		msg.put(NOTIFY, notifyObj.get(NOTIFY) == null ? Boolean.TRUE : notifyObj.get(NOTIFY));
		msg.put(NOTIFYTYPE, notifyObj.get(NOTIFYTYPE));
		msg.put("sendEvt", "start");// 通知时机，只能为进入时通知
		msg.put("messageType", "notify");// 只有通知
		msg.put("content", notifyObj.get("content"));
		// 通知接收人可能是数组，也可能是包含 participant 的对象
		JSONArray arr = null;
		Object receiver = notifyObj.get("notifyReceivers");
		if (receiver instanceof JSONArray) {
			arr = (JSONArray) receiver;
		} else if (receiver instanceof JSONObject
				&& ((JSONObject) receiver).get("participant") != null) {
			arr = (JSONArray) ((JSONObject) receiver).get("participant");
		}
		if (arr != null && arr.size() > 0) {
			JSONArray receivers = new JSONArray();
			for (int i = 0; i < arr.size(); i++) {
				JSONObject entry = arr.getJSONObject(i);
				String type = entry.getString("type");
				String value = entry.getString("value");
				if ("PROCESSPERSON".equalsIgnoreCase(type)
						&& "initiator".equalsIgnoreCase(value)) {// 关系:流程发起人本人
					JSONObject item = new JSONObject();
					item.put("defaultCondition", Boolean.FALSE);
					item.put("description", ResManager.loadKDString("关系：流程-流程发起人本人",
							"WorkflowMsgNotifyConfigurePlugin_2", "bos-wf-formplugin", new Object[0]));
					item.put("type", "relation");
					item.put("reportType", "admin_org");
					// The property path is the same one getGridCellVal stamps on receivers when
					// reading the grid back.
					item.put("property", propertyName);
					item.put("value", ResManager.loadKDString("流程-流程发起人本人",
							"WorkflowMsgNotifyConfigurePlugin_3", "bos-wf-formplugin", new Object[0]));
					item.put("roleId", "0");
					item.put("referencePerson", "PROC_initiator");
					item.put("personRelation", "self");
					receivers.add(item);
					continue;
				}
				if ("PERSON".equalsIgnoreCase(type)) {
					JSONObject item = new JSONObject();
					item.put("openpagebyformid", "bos_usertreelistf7_part");
					item.put("selectedType", "person");
					item.put("property", propertyName);
					item.put("type", "person");
					item.put("value", value);
					receivers.add(item);
					continue;
				}
				// Relation receivers copy their own fields. Only type and property are fixed here;
				// the rest keep their legacy values.
				if ("RELATION".equalsIgnoreCase(type)) {
					JSONObject item = new JSONObject();
					item.put("reportType", entry.getString("reportType"));
					item.put("defaultCondition", entry.getBoolean("defaultCondition"));
					item.put("value", entry.getString("value"));
					item.put("mainDescription", entry.getString("mainDescription"));
					item.put("type", entry.getString("type"));
					item.put("property", propertyName);
					item.put("orgUnitId", entry.getString("orgUnitId"));
					item.put("referencePerson", entry.getString("referencePerson"));
					item.put("personRelation", entry.getString("personRelation"));
					receivers.add(item);
					continue;
				}
			}
			msg.put("receiver", receivers);
		}
		// A row is produced only when there is both content and a receiver. Legacy data missing
		// either yields an empty array, and in the NotifyTask branch the old keys are then left in
		// place.
		if (WfUtils.isNotEmpty(msg.getString("content"))
				&& !WfUtils.isNullObject(msg.getJSONArray("receiver"))) {
			val.add(msg);
		}
		return val;
	}

	@Override
	public void click(EventObject evt) {
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();
		String sign = "";
		// Content clicks open the message editor, rule clicks open the conditional-rule form, and
		// receiver clicks open the receiver picker. Each passes the action id that closedCallBack
		// later switches on.
		switch (key) {
		case SV_OUTENTRY_CONTENT:
			showContent(OUTENTRY, SV_OUTENTRY_CONTENT);
			break;
		case SV_INENTRY_CONTENT:
			showContent(INENTRY, SV_INENTRY_CONTENT);
			break;
		case SV_OUTMSG_RULE:// 出处规则
			showMsgSendRule(OUTENTRY, SV_OUTMSG_RULE);
			break;
		case SV_INMSG_RULE:// 入处规则
			showMsgSendRule(INENTRY, SV_INMSG_RULE);
			break;
		case SV_OUTENTRY_RECEIVER:
			sign = "out";
			showMseReceiver(sign);
			break;
		case SV_INENTRY_RECEIVER:
			sign = "in";
			showMseReceiver(sign);
			break;
		default:
			super.click(evt);
		}
	}

	/**
	 * Opens the receiver picker modally with the focused row's stored receiver JSON as "data" and
	 * the whole model JSON. The result comes back under action id BTN_ADD_PAR_IN or
	 * BTN_ADD_PART_OUT.
	 */
	private void showMseReceiver(String sign) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("wf_nodemes_receiver");
		parameter.setCustomParam("itemId",itemId);
		parameter.setCustomParam("ModelJson", getModelJsonString());
		String receiver = "in".equals(sign) ?INENTRY_RECEIVER : OUTENTRY_RECEIVER;
		Object value = getModel().getValue(receiver,getEntryEntityFocusRow("in".equals(sign) ? INENTRY : OUTENTRY));
		parameter.setCustomParam("data", value);
		String actionId = "in".equals(sign)?BTN_ADD_PAR_IN:BTN_ADD_PART_OUT;
		// needSourceElement is true only for the in grid.
		parameter.setCustomParam("needSourceElement",  BTN_ADD_PAR_IN.equals(actionId));
		parameter.setCloseCallBack(new CloseCallBack(this, actionId));
		// referencePersonScene is sent only for in messages on user tasks that are neither SSC
		// approver nor SSC image-upload nodes. It is "taskReceived" when that send time is chosen
		// and "inmsg" otherwise.
		if ("in".equals(sign) && BpmnModelUtil.instanceofUserTask(stencilType)
				&& !BpmnModelUtil.instanceofSSCApprover(stencilType)
				&& !BpmnModelUtil.instanceofSSCImageUpload(stencilType)){
			if ("taskReceived".equals(getModel().getValue(INENTRY_SENDEVT))) {
				parameter.setCustomParam("referencePersonScene", "taskReceived");
			}else {
				parameter.setCustomParam("referencePersonScene", "inmsg");
			}
		}
		getView().showForm(parameter);
	}

	private void showMsgSendRule(String entryEntityName, String actionId) {

		// The rule is opened only when the grid's entry list exists in the cell properties;
		// otherwise a tip is shown and nothing opens.
		int focusRow = getEntryEntityFocusRow(entryEntityName);
		if (DesignerModelUtil.getProperty(getCellProperties(), entryEntityName) == null) {
			this.getView().showTipNotification(ResManager.loadKDString("单据不能为空。", "WorkflowMsgNotifyConfigurePlugin_7", "bos-wf-formplugin",new Object[0]), 3000);
			return;
		}
		openConditionalRule(getView(), getCellProperties(), getModelJsonString(), itemId, ConditionalRuleType.msgSendRule,
				entryEntityName, focusRow, "rule", actionId);
	}


	/**
	 * 打开条件规则配置界面，返回打开页面的 pageId
	 */
	public static String openConditionalRule(IFormView view, JSONObject properties, String modelJson, String itemId,
			ConditionalRuleType type, String entryEntityName, int focusRow, String property, String actionId) {
		// Static so it can run without a plugin instance, given only the view. focusRow must index
		// an existing element of the entry list, since the element is fetched directly. That
		// element's rule object, if any, is sent as JSON text under "value".
		JSONArray entryEntityProperties = (JSONArray) DesignerModelUtil.getProperty(properties, entryEntityName);
		JSONObject focusRowProperties = entryEntityProperties.getJSONObject(focusRow);
		JSONObject conditionRule = null;
		if (!WfUtils.isEmptyString(focusRowProperties.get(property))) {
			conditionRule = (JSONObject) focusRowProperties.get(property);
		}
		String typeStr = type.toString();
		// The rule form receives a context holding the rule type, model JSON, property name and
		// node itemId.
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("type", typeStr);
		context.put("model", modelJson);
		context.put("property", property);

		Map<String, Object> nodeProperties = new HashMap<String, Object>();
		nodeProperties.put("itemId", itemId);

		context.put("nodeProperties", nodeProperties);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("context", context);
		params.put("value", conditionRule != null ? conditionRule.toJSONString() : null);
		// needSourceElement is true only for the in-message rule, matching how showMseReceiver
		// sets it.
		params.put("needSourceElement",SV_INMSG_RULE.equals(actionId));
		String typeName = ConditionalRuleType.getTypeName(typeStr);
		FormShowParameter parameter = getFormShowParameter(view, "wf_conditionrule_update", actionId);
		parameter.setShowTitle(false);
		parameter.setCaption(typeName);
		parameter.setCustomParams(params);
		// Scheme information is copied from the current view's own show parameter so the rule form
		// opens in the same scheme.
		parameter.setCustomParam("isDefaultScheme",view.getFormShowParameter().getCustomParam("isDefaultScheme"));
		parameter.setCustomParam("schemeId",view.getFormShowParameter().getCustomParam("schemeId"));
		parameter.setHasRight(true);
		view.showForm(parameter);
		return parameter.getPageId();

	}

	private static FormShowParameter getFormShowParameter(IFormView view, String formId, String actionId) {
		// The close callback must target this plugin, and the static caller has no this reference,
		// so the instance registered in the view under this class name is fetched from the plugin
		// proxy.
		FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
		IFormPlugin plugin = pluginProxy.getPlugin(WorkflowMsgNotifyConfigurePlugin.class.getName());

		FormShowParameter parameter = new FormShowParameter();
		parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		return parameter;
	}

	/**
	 * Finds the bill entity the content editor binds to. AutoTask uses service.entityId resolved
	 * to its entity name, falling back to the process entraBill. User tasks use entityNumber,
	 * except that BillTask in-content uses sourceEntityNumber. CallActivity uses entityNumber, and
	 * every other type uses the process entraBill.
	 */
	private void showContent(String entryId, String actionId) {
		JSONObject properties = getCellProperties();
		String modelJson = getModelJsonString();
		String entityNumber = null;
		if ("AutoTask".equals(stencilType)) {
			String entityId = (String) DesignerModelUtil.getProperty(properties, "service.entityId");
			if (WfUtils.isNotEmpty(entityId)) {
				entityNumber = EntityMetadataCache.getDataEntityTypeById(entityId).getName();
			} else {
				JSONObject processProps = getProcessProperties();
				entityNumber = (String) processProps.get("entraBill");
			}
		} else if (BpmnModelUtil.instanceofUserTask(stencilType)) {
			if ("BillTask".equals(stencilType) && SV_INENTRY_CONTENT.equals(actionId)) {
				entityNumber = (String) DesignerModelUtil.getProperty(properties, "sourceEntityNumber");
			} else {
				entityNumber = (String) DesignerModelUtil.getProperty(properties, "entityNumber");
			}
		} else if ("CallActivity".equals(stencilType)) {
			entityNumber = (String) DesignerModelUtil.getProperty(properties, "entityNumber");
		}else {
			JSONObject processProps = getProcessProperties();
			entityNumber = (String) processProps.get("entraBill");
		}
		// Without an entity the editor is not opened; BillTask gets its own source-bill message.
		if (WfUtils.isEmpty(entityNumber)) {
			if ("BillTask".equals(stencilType)) {
				getView().showTipNotification(
						ResManager.loadKDString("来源单据不能为空。", "WorkflowMsgNotifyConfigurePlugin_6", "bos-wf-formplugin",new Object[0]));
			} else {
				getView().showTipNotification(
						ResManager.loadKDString("单据不能为空。", "WorkflowMsgNotifyConfigurePlugin_7", "bos-wf-formplugin",new Object[0]));
			}
			return;
		}
		Map<String, Object> content = new HashMap<String, Object>();
		content.put("modelJson", modelJson);
		content.put("entityNumber", entityNumber);
		content.put("showTitle", Boolean.TRUE);
		content.put("operationSource", "flowNode");

		EntryGrid grid = (EntryGrid) getControl(entryId);
		int index = grid.getEntryState().getFocusRow();
		// Nothing opens when no row has focus.
		if (index > -1) {
			DynamicObject obj = getModel().getEntryRowEntity(entryId, index);
			boolean isOnlyEmail = isOnlyEmailChannel(entryId);
			if (obj != null) {
				// 此处获取标题和类容（邮件主题和邮件内容）
				String msgContent = (String) obj.get(INENTRY.equals(entryId) ? INENTRY_CONTENT : OUTENTRY_CONTENT);
				String msgTitle = (String) obj.get(INENTRY.equals(entryId) ? INENTRY_NOTIFYSUBJECT : OUTENTRY_NOTIFYSUBJECT);

				// A prefilled value is sent only when the row has a title or content; otherwise
				// the editor opens empty.
				if (WfUtils.isNotEmpty(msgContent) || WfUtils.isNotEmpty(msgTitle)) {
					JSONObject jsonObject = new JSONObject();

					// Plain text is wrapped as a LocaleString under the current language. If
					// either value is JSON, both are parsed as JSON objects. Email-only channels
					// use the emailTitle and emailContent keys, which setContent checks for when
					// the editor returns.
					if ((!WfUtils.isJSONObject(msgTitle) && !WfUtils.isJSONObject(msgContent))) {
						ILocaleString titleStr = new LocaleString();
						ILocaleString contentStr = new LocaleString();
						String lang = Lang.get().toString();
						if (WfUtils.isNotEmpty(msgTitle)) {
							titleStr.setItem(lang, msgTitle);
						}
						if (WfUtils.isNotEmpty(msgContent)) {
							contentStr.setItem(lang, msgContent);
						}

						if (isOnlyEmail) {
							jsonObject.put("emailTitle", titleStr);
							jsonObject.put("emailContent", contentStr);
						} else {
							jsonObject.put("title", titleStr);
							jsonObject.put("content", contentStr);
						}
					} else {
						JSONObject titleObj = JSONObject.parseObject(msgTitle);
						JSONObject contentObj = JSONObject.parseObject(msgContent);

						if (isOnlyEmail) {
							jsonObject.put("emailTitle", titleObj);
							jsonObject.put("emailContent", contentObj);
						} else {
							jsonObject.put("title", titleObj);
							jsonObject.put("content", contentObj);
						}
					}
					content.put("value", jsonObject.toString());
				}
			}
			// FROM is set even when no prefilled value was added.
			content.put("FROM", "MSG");
			// 判断打开的内容面板，如果只有邮件，则显示邮件内容，其余显示消息内容
			String openPageFormId = isOnlyEmail ? "wf_emailcontent" : "wf_msgcontent";
			showForm(actionId, openPageFormId,
					ResManager.loadKDString("消息内容", "WorkflowMsgNotifyConfigurePlugin_4", "bos-wf-formplugin",new Object[0]), content);
		}
	}

	/**
	 * 根据消息发送渠道判断是否是只有邮件的类型，也就是消息通道配置的渠道中仅有邮件
	 */
	private boolean isOnlyEmailChannel(String entryId) {
		// Reads the channel string of the grid named by entryId. One leading and one trailing
		// comma are removed. Example: ",email," becomes "email", which is then checked as an email
		// channel. "email,sms" still contains a comma, so the result is false. A blank value also
		// gives false.
		boolean isOnlyEmail = Boolean.FALSE;

		Object channelValue = this.getModel().getValue(entryId + "_notifytype");
		if (StringUtils.isNotBlank(channelValue)) {
			String channels = (String) channelValue;

			// 去掉首尾的逗号
			channels = channels.substring(0, 1).equals(",") ? channels.substring(1, channels.length()) : channels;
			channels = channels.lastIndexOf(",") == channels.length() - 1
					? channels.substring(0, channels.length() - 1)
					: channels;

			if (!channels.contains(",")) {
				isOnlyEmail = MessageChannelUtils.isEmailChannel(channels);
			}
		}
		return isOnlyEmail;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		// Non-Map return data, such as a cancelled dialog, ends the callback here, so
		// super.closedCallBack is not reached in that case either.
		if (!(evt.getReturnData() instanceof Map)) {
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> returnData =(Map<String, Object>)evt.getReturnData();
		switch (actionId) {
		case SV_OUTENTRY_CONTENT:
			setContent(OUTENTRY, returnData);
			break;
		case SV_INENTRY_CONTENT:
			setContent(INENTRY, returnData);
			break;
		case BTN_ADD_PAR_IN:
			// The picker returns receivers as a JSON string, which is stored unchanged in the
			// focused row.
			String receiverStringIn = (String) returnData.get("receivers");
			updateMessageReceivers(INENTRY, receiverStringIn);
			break;
		case BTN_ADD_PART_OUT:
			String receiverStringOut = (String) returnData.get("receivers");
			updateMessageReceivers(OUTENTRY, receiverStringOut);
			break;
		case SV_OUTMSG_RULE:
			updateMsgSendRule(returnData, OUTENTRY, OUTMSG_RULE);
			break;
		case SV_INMSG_RULE:
			updateMsgSendRule(returnData, INENTRY, INMSG_RULE);
			break;
		default:
			super.closedCallBack(evt);
		}
	}

	/**
	 * An empty map clears the rule on the focused row. A non-empty map is stored as JSON text, but
	 * only when a row has focus.
	 */
	private void updateMsgSendRule(Object returnData, String entryEntityName, String propertyName) {
		log.info(String.format("更新消息发送规则的值returnData: %s", returnData));
		int focusRow = getEntryEntityFocusRow(entryEntityName);
		if (returnData instanceof Map) {
			Map<String, Object> data = (Map<String, Object>) returnData;
			log.info(String.format("returnData instanceof Map, %s", data));
			if (data.isEmpty()) {
				log.info(String.format("data is empty == true, propertyName[%s], focusRow[%s]", propertyName, focusRow));
				getModel().setValue(propertyName, null, focusRow);
				return ;
			}
			if (focusRow > -1) {
				log.info(String.format("returnData转换成JsonString,[%s]", SerializationUtils.toJsonString(data)));
				getModel().setValue(propertyName, SerializationUtils.toJsonString(data), focusRow);
			}
		}
	}
		
	/**
	 * Writes to the receiver column of the focused row in whichever grid msgEntryId names.
	 */
	private void updateMessageReceivers(String msgEntryId, String data) {
		
		String receiverId = INENTRY.equals(msgEntryId) ? INENTRY_RECEIVER : OUTENTRY_RECEIVER;
		String receiverEntity = INENTRY.equals(msgEntryId) ? INENTRY : OUTENTRY;
		
		int rowIndex = getEntryEntityFocusRow(receiverEntity);
		getModel().setValue(receiverId, data, rowIndex);
	}
	
	
	/**
	 * Works only on the focused row. Email keys take precedence when either is present. A JSON
	 * object is turned into display text by MessageUtils.handleData; any other value goes through
	 * String.valueOf.
	 */
	private void setContent(String entry, Map<String, Object> returnData) {

		EntryGrid grid = (EntryGrid) getControl(entry);
		int index = grid.getEntryState().getFocusRow();
		if (index > -1) {

			String content = "";
			String title = "";
			Object contentObj = null;
			Object titleObj = null;
			if (returnData.size() > 0) {
				JSONObject jsonObject = JSONObject.parseObject(SerializationUtils.toJsonString(returnData));
				
				if (returnData.containsKey("emailTitle") || returnData.containsKey("emailContent")) {
					contentObj = jsonObject.get("emailContent");
					titleObj = jsonObject.get("emailTitle");
				} else {
					contentObj = jsonObject.get("content");
					titleObj = jsonObject.get("title");
				}
				
				if (contentObj instanceof JSONObject) {
					content = MessageUtils.handleData((JSONObject) contentObj);
				} else {
					content = String.valueOf(contentObj);
				}
				
				if (titleObj instanceof JSONObject) {
					title = MessageUtils.handleData((JSONObject) titleObj);
				} else {
					title = String.valueOf(titleObj);
				}
			}
 
			// The raw columns keep String.valueOf of the returned objects, which is JSON text that
			// showContent later detects and parses. If the map was empty, the objects are still
			// null, so the raw columns receive the text "null" and the display columns receive "".
			this.getModel().setValue(INENTRY.equals(entry) ? INENTRY_CONTENT : OUTENTRY_CONTENT, String.valueOf(contentObj), index);
			this.getModel().setValue(INENTRY.equals(entry) ? INENTRY_NOTIFYSUBJECT : OUTENTRY_NOTIFYSUBJECT,String.valueOf(titleObj), index);
			this.getModel().setValue(INENTRY.equals(entry) ? SV_INENTRY_CONTENT : SV_OUTENTRY_CONTENT, content, index);
			this.getModel().setValue(INENTRY.equals(entry) ? SV_INENTRY_NOTIFYSUBJECT : SV_OUTENTRY_NOTIFYSUBJECT,title, index);

		}
	}

	@Override
	protected Object getGridCellVal(String name, DynamicObject dynObj) {
		if (INENTRY_RECEIVER.equals(name) || OUTENTRY_RECEIVER.equals(name)) {
			String data = dynObj.getString(name);
			if(!WfUtils.isNotEmpty(data)){
				return null;
			}
			try {
				JSONArray ret = (JSONArray) JSONUtils.cast(data, JSONArray.class);
				if (ret != null && !ret.isEmpty()) {
					for (int i = 0; i < ret.size(); i++) {
						Map receiverMap = (Map) ret.get(i);
						receiverMap.put("property", INENTRY_RECEIVER.equals(name) ? "inMsg.receiver" : "outMsg.receiver");
					}
				}
				return ret;
			} catch (IOException e) {
				this.getView().showErrorNotification(String.format(
						ResManager.loadKDString("获取 %s 属性值失败！", "WorkflowMsgNotifyConfigurePlugin_5", "bos-wf-formplugin",new Object[0]), name));
				log.info(WfUtils.getExceptionStacktrace(e));
			}
		} else if (INMSG_RULE.equals(name) || OUTMSG_RULE.equals(name)) {
			if(dynObj.get(name) != null && WfUtils.isNotEmpty(dynObj.get(name).toString())) {
				return SerializationUtils.fromJsonString(dynObj.get(name).toString(), Map.class);
			}
			else {
				return null;
			}
		}

		return super.getGridCellVal(name, dynObj);
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String gridKey = e.getEntryProp().getName();
		if (!isMessageSendGrid(gridKey)) {
			return;
		}
		RowDataEntity[] data = e.getRowDataEntities();
		if (data != null && data.length > 0) {
			int index = data[0].getRowIndex();
			if (index > -1) {
				String defNotifyType = this.getPageCache().get(DEFNOTITYPE);
				String receiver = null;				
				if (gridKey.equals(INENTRY)) {
					receiver = this.getPageCache().get(ParticipantConfigureHelper.getDatasCacheKey(ENTITY_PARTICIPANT_IN));
					this.getModel().setValue(INMSG_ID,BpmnDiffUtil.getListElementId("inMsg"),index);
					this.getView().getModel().setValue(INENTRY_RECEIVER, receiver, index);
					this.getView().getModel().setValue(INENTRY_SENDEVT, "start", index);
					this.getView().getModel().setValue(INENTRY_MESSAGETYPE, "notify", index); // 消息类型只能是普通通知
					if (defNotifyType != null) {
						this.getView().getModel().setValue(INENTRY_NOTIFYTYPE, defNotifyType, index);
					}
				} else if (gridKey.equals(OUTENTRY)) {
					receiver = this.getPageCache().get(ParticipantConfigureHelper.getDatasCacheKey(ENTITY_PARTICIPANT_OUT));
					this.getModel().setValue(OUTMSG_ID,BpmnDiffUtil.getListElementId("outMsg"),index);
					this.getView().getModel().setValue(OUTENTRY_RECEIVER, receiver, index);
					this.getView().getModel().setValue(OUTENTRY_MESSAGETYPE, "notify", index);
					this.getView().getModel().setValue(OUTENTRY_SENDEVT, "end", index);
					if (defNotifyType != null) {
						this.getView().getModel().setValue(OUTENTRY_NOTIFYTYPE, defNotifyType, index);
					}
				}
			}
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String gridKey = e.getEntryProp().getName();
		if (!isMessageSendGrid(gridKey)) {
			return;
		}
	}

	private boolean isMessageSendGrid(String key) {
		return INENTRY.equals(key) || OUTENTRY.equals(key);
	}

	@Override
	protected Object getEntryFieldShowValue(String property, Object value) {
		if ("rule".equals(property)) {
			if (!WfUtils.isEmptyString(value)) {
				String lang = RequestContext.get().getLang().toString();
				if (value instanceof String) {
					JSONObject json = JSONObject.parseObject((String) value);
					if (!json.isEmpty()) {
						return json.getJSONObject("showtext").get(lang);
					} else {
						return null;
					}
				} else if (value instanceof JSONObject) {
					JSONObject data = (JSONObject) value;
					JSONObject showText = null;
					if (!data.containsKey("showtext")
							|| (showText = data.getJSONObject("showtext")) == null) {
						return null;
					} else {
						return showText.get(lang);
					}
				}
			}
		}else if ((value instanceof List ||
				value instanceof String) && "receiver".equals(property)) {
			List<Map<String, Object>> receiver = null;
			if (value instanceof String && StringUtils.isNotBlank(value)) {
				receiver = (List<Map<String, Object>>) SerializationUtils.fromJsonString((String) value,List.class);
			}else if (value instanceof List) {
				receiver = (List<Map<String, Object>>) value;
			}
			StringBuilder receiverShowText = getReceiverShowText(receiver);
			return super.getEntryFieldShowValue(property, receiverShowText);

		}
		return super.getEntryFieldShowValue(property, value);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Clears the participant data cached for both grids so it is not left in the page cache.
		super.beforeClosed(e);
		this.getPageCache().remove(ParticipantConfigureHelper.getDatasCacheKey(ENTITY_PARTICIPANT_IN));
		this.getPageCache().remove(ParticipantConfigureHelper.getDatasCacheKey(ENTITY_PARTICIPANT_OUT));
	}
	
	/**
	 * Joins the receivers as prefix plus text, separated by " ; ". Example: two receivers give
	 * "P1T1 ; P2T2", with no separator after the last one. A null or empty list returns null.
	 */
	private StringBuilder getReceiverShowText(List<Map<String, Object>> receivers) {

		StringBuilder receiverShowText = new StringBuilder();
		if (receivers == null || receivers.isEmpty()) {
			return null;
		}

		final int size = receivers.size();
		for (int i = 0; i < size; i++) {
			Map<String, Object> receiver = receivers.get(i);
			// 获得参与人前缀
			String receiverPrefix = ParticipantHelper.receiverPrefix((String) receiver.get("type"));
			// 获得参与人名词
			String receiverValue = ParticipantConfigureHelper.getTextFromParams(receiver);
			receiverShowText.append(receiverPrefix).append(receiverValue);
			// 如果不是最后一个，则加上分号
			if (i < size - 1) {
				receiverShowText.append(' ').append(';').append(' ');
			}
		}
		return receiverShowText;
	}

	@Override
	protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {

		if (StringUtils.isBlank(newValue)) {
			if (SV_OUTMSG_RULE.equals(propName)) {
				this.getModel().setValue(OUTMSG_RULE, newValue, rowIndex);
				this.getModel().endInit();
			} else if (SV_INMSG_RULE.equals(propName)) {
				this.getModel().setValue(INMSG_RULE, newValue, rowIndex);
				this.getModel().endInit();
			} else if (SV_OUTENTRY_RECEIVER.equals(propName)) {// 出处消息接收人
				this.getModel().setValue(OUTENTRY_RECEIVER, null, rowIndex);
				super.propertyChanged(propName, newValue, oldValue, rowIndex);
			} else if (SV_INENTRY_RECEIVER.equals(propName)) { // 入处消息接收人
				this.getModel().setValue(INENTRY_RECEIVER, null, rowIndex);
				super.propertyChanged(propName, newValue, oldValue, rowIndex);
			} else if (SV_INENTRY_CONTENT.equals(propName)) {
				this.getModel().setValue(INENTRY_CONTENT, newValue, rowIndex);
				this.getModel().setValue(INENTRY_NOTIFYSUBJECT, newValue, rowIndex);
				super.propertyChanged(propName, newValue, oldValue, rowIndex);
			} else if (SV_OUTENTRY_CONTENT.equals(propName)) {
				this.getModel().setValue(OUTENTRY_CONTENT, newValue, rowIndex);
				this.getModel().setValue(OUTENTRY_NOTIFYSUBJECT, newValue, rowIndex);
				super.propertyChanged(propName, newValue, oldValue, rowIndex);
			}
			else {
				super.propertyChanged(propName, newValue, oldValue, rowIndex);
			}
		} else {
			// When the in send time changes and the row has both raw and display receivers, both
			// are rewritten with transformName so their participant labels match the new timing.
			if (INENTRY_SENDEVT.equals(propName)) {
				// 入处和发送时机都不为空，需要更新成同一类型的发送时机
				String inmsgReceiver = (String) this.getModel().getValue(INENTRY_RECEIVER,rowIndex);
				String svCurrentParticipantName = (String)this.getModel().getValue(SV_INENTRY_RECEIVER,rowIndex);
				if(WfUtils.isNotEmpty(inmsgReceiver) && WfUtils.isNotEmpty(svCurrentParticipantName)) {
					this.getModel().setValue(INENTRY_RECEIVER, transformName(newValue,inmsgReceiver), rowIndex);
					this.getModel().setValue(SV_INENTRY_RECEIVER, transformName(newValue,svCurrentParticipantName),rowIndex);
				}
			}
			super.propertyChanged(propName, newValue, oldValue, rowIndex);
		}

	}

	/**
	 * For taskReceived, the current-participant label is replaced with the task-receiver label;
	 * for any other send time, the swap is reversed. Example: switching from taskReceived back to
	 * start turns each task-receiver label back into the current-participant label. Empty input
	 * gives null.
	 */
	private String transformName(Object sendEvt, String oldString) {
		if (WfUtils.isNotEmptyString(oldString)) {
			if ("taskReceived".equals(sendEvt)) {
				return oldString.replace(WFMultiLangConstants.getCurrentParticipantName(),WFMultiLangConstants.getTaskReceiverName());
			} else {
				return oldString.replace(WFMultiLangConstants.getTaskReceiverName(),WFMultiLangConstants.getCurrentParticipantName());
			}
		}
		return null;
	}
}
