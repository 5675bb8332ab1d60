package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.basedata.IBaseData;
import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

public class MessageSendModel extends BaseElement implements IDynamicPartial, IBaseData {

	private static final long serialVersionUID = -3136641070719210520L;

	/**
	 * SENTEVT_ constants are the values for sendevt and MESSAGETYPE_ constants those for
	 * messagetype; neither setter checks its input against them.
	 */
	public static final String SENTEVT_OUT = "end";

	public static final String MESSAGETYPE_TODO = "todo";

	public static final String MESSAGETYPE_NOTIFY = "notify";

	public static final String SENTEVT_IN = "start";
	public static final String SENTEVT_INREJECT = "reject";
	public static final String SENTEVT_INTASKRECEIVED = "taskReceived";

	// 发送事件
	private String sendevt;

	// 消息类型
	private String messagetype;

	/*
	 * 通知方式 
	 */
	private String notifytype;

	/**
	 * 是否通知：true | false
	 */
	private boolean notify = false;

	/**
	 * This is an optional send condition; it may be null, and clone copies it only when present.
	 */
	private ConditionalRuleEntity rule;

	/**
	 * 通知内容
	 */
	private String content;

	/**
	 * 通知主题
	 */
	private String notifysubject;

	/**
	 * 接收人集合
	 */
	private List<ParticipantModelEntityImpl> receiver;

	/**
	 * 模板id
	 */
	private String templateid;
	
	/**
	 * 是否在消息中显示【处理/查看】按钮
	 */
	private boolean msgurl = false;

	/**
	 * Builds a new instance field by field. The rule and each receiver are cloned, so edits to the
	 * copy do not reach this object, while strings and booleans are copied directly. A null or
	 * empty receiver list leaves the clone's receiver null, so code reading getReceiver on a clone
	 * must handle null.
	 */
	@Override
	public MessageSendModel clone() {
		MessageSendModel clone = new MessageSendModel();
		clone.setSendevt(getSendevt());
		clone.setMessagetype(getMessagetype());
		clone.setNotifytype(getNotifytype());
		clone.setNotify(isNotify());
		if (getRule() != null) {
			// The cast to BaseConditionalRuleEntity reaches its clone method, and the result is
			// cast back for setRule.
			clone.setRule((ConditionalRuleEntity) ((BaseConditionalRuleEntity) getRule()).clone());
		}
		clone.setContent(getContent());
		clone.setNotifysubject(getNotifysubject());
		if (receiver != null && !receiver.isEmpty()) {
			List<ParticipantModelEntityImpl> target = new ArrayList<>(receiver.size());
			for (ParticipantModelEntityImpl entity : receiver) {
				target.add(entity.clone());
			}
			clone.setReceiver(target);
		}
		clone.setTemplateid(getTemplateid());
		clone.setMsgurl(isMsgurl());
		return clone;
	}

	public boolean isMsgurl() {
		return msgurl;
	}

	public void setMsgurl(boolean msgurl) {
		this.msgurl = msgurl;
	}

	public String getTemplateid() {
		return templateid;
	}

	public void setTemplateid(String templateid) {
		this.templateid = templateid;
	}

	public String getSendevt() {
		return sendevt;
	}

	public void setSendevt(String sendEvt) {
		this.sendevt = sendEvt;
	}

	public String getMessagetype() {
		return messagetype;
	}

	public void setMessagetype(String messageType) {
		this.messagetype = messageType;
	}

	public String getNotifytype() {
		return notifytype;
	}

	public void setNotifytype(String notifyType) {
		this.notifytype = notifyType;
	}

	public boolean isNotify() {
		return notify;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public ConditionalRuleEntity getRule() {
		return rule;
	}

	public void setRule(ConditionalRuleEntity rule) {
		this.rule = rule;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getNotifysubject() {
		return notifysubject;
	}

	public void setNotifysubject(String notifySubject) {
		this.notifysubject = notifySubject;
	}

	public List<ParticipantModelEntityImpl> getReceiver() {
		return receiver;
	}

	public void setReceiver(List<ParticipantModelEntityImpl> receiver) {
		this.receiver = receiver;
	}

	/**
	 * 部件类型
	 */
	@Override
	public String getPartialType() {
		// Both type methods return constants that do not depend on the object's fields.
		return "receiver";
	}

	/**
	 * 定位类型
	 */
	@Override
	public String getBaseDataType() {
		return "messageSend";
	}

}
