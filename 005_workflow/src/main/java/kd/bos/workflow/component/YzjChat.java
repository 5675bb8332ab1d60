/*
 * Sends a discussion-group request to the client: a business context set once is merged on each
 * call with the members and group name, and the result travels as the single argument of the
 * client method openChat.
 */
package kd.bos.workflow.component;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.form.ControlTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;

/**
 * 讨论组控件：在客户端为一组人打开讨论组。
 *
 * The discussion is tied to a business: its key, a business id and the form it belongs to
 * (setYzjParameter). A control made in code, with no key, talks to the client as "yzjchat".
 */
@DataEntityTypeAttribute(name = "kd.bos.workflow.component.YzjChat")
public class YzjChat extends Control {

	private static final String DEFAULT_KEY = "yzjchat";

	private final Map<String, Object> yzjParameter = new HashMap<>();

	public YzjChat() {
		ControlTypes.register(this.getClass());
	}

	public void setYzjParameter(String businessKey, String businessId, String formId) {
		// Calling again replaces all three entries; null arguments are stored as null values under
		// their keys.
		yzjParameter.put("businesskey", businessKey);
		yzjParameter.put("businessid", businessId);
		yzjParameter.put("formid", formId);
	}

	/** Opens a discussion named groupName with the given people (their open ids). */
	public void openChat(String[] openIds, String groupName) {
		// Copying keeps each call's members and name out of the shared map, so one call never
		// leaks into the next.
		Map<String, Object> param = new HashMap<>(yzjParameter);
		param.put("openIds", openIds);
		param.put("groupName", groupName);
		sendChatAction(param);
	}

	protected void sendChatAction(Map<String, Object> param) {
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		// A control with no key falls back to the default key so the client still finds it.
		proxy.invokeControlMethod(getKey() != null ? getKey() : DEFAULT_KEY, "openChat", new Object[] { param });
	}

	protected Map<String, Object> getYzjParameter() {
		return yzjParameter;
	}
}
