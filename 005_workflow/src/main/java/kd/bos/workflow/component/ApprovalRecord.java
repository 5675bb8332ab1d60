/*
 * Implements a client control for approval records that keeps a map of display parameters.
 * setArData sends those parameters with the record groups to the client. itemClick merges them
 * into the chat parameters inherited from YzjChat before sending a chat action.
 */
package kd.bos.workflow.component;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.form.ControlTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

/**
 * 审批记录控件：显示流程的审批记录（按组），并可由记录打开讨论组
 */
@DataEntityTypeAttribute(name = "kd.bos.workflow.component.ApprovalRecord")
public class ApprovalRecord extends YzjChat {

	private final Map<String, Object> parameters = new HashMap<>();

	public ApprovalRecord() {
		ControlTypes.register(this.getClass());
	}

	/** Display settings (isPC, hideChat, approvalIsNew, pageId ...), sent with the data. */
	public void setParameters(Map<String, Object> parameters) {
		// Merges rather than replaces, so keys from earlier calls persist unless overwritten.
		this.parameters.putAll(parameters);
	}

	/** Shows the records. */
	public void setArData(List<IApprovalRecordGroup> data) {
		// A copy, so the data entry never stays in the shared parameters for later calls.
		Map<String, Object> param = new HashMap<>(parameters);
		param.put("data", data);
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(getKey(), "setArData", new Object[] { param });
	}

	/**
	 * A click on a record's discussion: opens the discussion described by param (openIds,
	 * groupName, businesskey ...).
	 */
	public void itemClick(Map<String, Object> param) {
		// Later puts win: click values override display parameters, which override the inherited
		// chat defaults.
		Map<String, Object> chat = new HashMap<>(getYzjParameter());
		chat.putAll(parameters);
		chat.putAll(param);
		sendChatAction(chat);
	}
}
