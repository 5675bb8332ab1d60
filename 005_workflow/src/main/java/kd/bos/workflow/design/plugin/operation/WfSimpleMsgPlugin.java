/*
 * Backs a dialog that sets up a send-message operation ("sendMessageExpire"). Two fields hold the
 * message: msgcontent keeps the full message as JSON, and sv_msgcontent keeps a display form built
 * by MessageUtils.spliceData or the raw text. afterCreateNewData restores both fields from
 * "openParams". A click on the display field opens the "wf_msgcontent" editor with the process
 * model and entity. closedCallBack writes the editor's map back into both fields. returnData
 * requires content and emits a "config" JSON with notifyType and msgContent.
 */
package kd.bos.workflow.design.plugin.operation;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.util.MessageUtils;

public class WfSimpleMsgPlugin extends AbstractWorkflowPlugin implements IWfOperationPlugin {
	public static final String NOTIFYTYPE = "notifytype";
	public static final String MSGCONTENT = "msgcontent";
	public static final String SV_MSGCONTENT = "sv_msgcontent";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// click() does not check which control fired, so the display field must be the only one
		// registered here.
		addClickListeners(new String[] { SV_MSGCONTENT });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Object params = getView().getFormShowParameter().getCustomParam("openParams");
		if ((params != null) && (WfUtils.isNotEmptyString(params))) {
			Map<String, Object> m = null;
			if ((params instanceof Map)) {
				m = (Map) params;
			} else {
				m = (Map) SerializationUtils.fromJsonString(params.toString(), Map.class);
			}
			Object msgContent = m.get("msgContent");
			if (null != msgContent) {
				// Content that is already JSON is stored as is, and its display text is derived
				// from it.
				if (WfUtils.isJSONObject(msgContent)) {
					getModel().setValue(MSGCONTENT, msgContent);
					getModel().setValue(SV_MSGCONTENT,
							MessageUtils.spliceData(JSONObject.parseObject(msgContent.toString())));
				} else {
					// plain text content: wrap it as a localized message for the current language
					ILocaleString content = new LocaleString();
					// Plain text is stored only under the current language, then wrapped as
					// {"content": …}; the display copy keeps the raw text instead.
					content.setItem(Lang.get().toString(), (String) msgContent);
					JSONObject conObj = new JSONObject();
					conObj.put("content", content);
					JSONObject svConObj = new JSONObject();
					svConObj.put("content", msgContent);
					getModel().setValue(SV_MSGCONTENT, svConObj);
					getModel().setValue(MSGCONTENT, conObj);
				}
			} else {
				// Saved params without "msgContent" clear both fields.
				getModel().setValue(MSGCONTENT, null);
				getModel().setValue(SV_MSGCONTENT, null);
			}

		}
	}

	@Override
	public void click(EventObject evt) {
		Map<String, Object> content = new HashMap();
		content.put("modelJson", getView().getFormShowParameter().getCustomParam("modelJson"));
		content.put("entityNumber", getView().getFormShowParameter().getCustomParam("entityNumber"));
		content.put("FROM", "MSG");
		// The current content is passed as "value", so the editor opens showing it.
		content.put("value", getModel().getValue(MSGCONTENT));
		content.put("showTitle", Boolean.TRUE);
		content.put("operationSource", "flowNodeTimeLimit");
		showForm(MSGCONTENT, "wf_msgcontent",
				ResManager.loadKDString("消息内容", "WfSimpleMsgPlugin_1", "bos-wf-formplugin", new Object[0]), content);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		Object returnData = evt.getReturnData();
		// A non-map result leaves both fields unchanged; an empty map clears them.
		if ((returnData instanceof Map)) {
			Map<String, Object> data = (Map) returnData;
			if (!data.isEmpty()) {
				// The map is serialized and parsed again to get a JSONObject, so msgcontent holds
				// a JSON string after editing.
				JSONObject obj = JSONObject.parseObject(SerializationUtils.toJsonString(returnData));
				getModel().setValue(MSGCONTENT, obj.toString());
				getModel().setValue(SV_MSGCONTENT,
						MessageUtils.spliceData(JSONObject.parseObject(SerializationUtils.toJsonString(returnData))));
			} else {
				getModel().setValue(MSGCONTENT, null);
				getModel().setValue(SV_MSGCONTENT, null);
			}
		}
	}

	@Override
	public Map<String, Object> returnData() {
		String controlType = (String) getView().getFormShowParameter().getCustomParam("controlType");
		Map<String, Object> returnData = new HashMap();
		String name = ResManager.loadKDString("发送预警消息", "WfSimpleMsgPlugin_2", "bos-wf-formplugin", new Object[0]);
		// The title is "send alarm message" only for "afterDuration"; any other control type keeps
		// the warning title.
		if ("afterDuration".equals(controlType)) {
			name = ResManager.loadKDString("发送报警消息", "WfSimpleMsgPlugin_3", "bos-wf-formplugin", new Object[0]);
		}
		returnData.put("name", name);
		returnData.put("operationNumber", "sendMessageExpire");
		Object msgContent = getModel().getValue(MSGCONTENT);
		// Without content, a tip goes to the parent view and null is returned instead of the map.
		if (WfUtils.isEmptyString(msgContent)) {
			getView().getParentView().showTipNotification(
					ResManager.loadKDString("消息内容为空。", "WfSimpleMsgPlugin_4", "bos-wf-formplugin", new Object[0]),
					Integer.valueOf(3000));
			return null;
		} else {
			Map<String, Object> m = new HashMap();
			// The control type is passed through as notifyType, even when it is null.
			m.put("notifyType", controlType);
			m.put("msgContent", msgContent);
			returnData.put("config", SerializationUtils.toJsonString(m));
		}
		return returnData;
	}
}
