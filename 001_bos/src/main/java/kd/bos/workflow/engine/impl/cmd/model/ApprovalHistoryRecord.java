/*
 * Holds one entry of an approval history: who acted (user id, display name, open id, avatar,
 * assignee), at which activity and subactivity, the comment text and attachments, the decision
 * type and result, and the process instance and business document the entry belongs to. Every
 * field starts at the Java default (null or false) and changes only through its setter. No getter
 * derives or checks anything, so readers get back exactly what was stored. Accessors marked
 * @Override come from IApprovalRecordItem.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.List;

import kd.bos.script.annotations.KSMethod;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.CustomizeLink;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

public class ApprovalHistoryRecord implements IApprovalRecordItem {

	private static final long serialVersionUID = -1204511541714055402L;

	private String taskId;// 任务id
	
	/**
	 * A Long rather than a long, so null means the user was never set, not user 0.
	 */
	private Long userId;
	
	private String userStr;// 审批人名字
	
	private String openId;//审批人id
	
	private String avatar;//审批人头像

	private String activityId;//当前审批节点id
	
	private String activityName;//当前审批节点名称

	/**
	 * The all-lowercase name is matched by getSubactivityname and setSubactivityname.
	 */
	private String subactivityname;
	
	private String message;//批注评语
	
	private List<ApprovalAttachmentInfo> attachments;//评论的附件文件
	
	private String decisionType;//审批意见的状态
	
	private String result; //审批结果

	private String groupId; //多人审批多人通过，记录的所属hostId
	
	/**
	 * Kept as the string the caller supplies; it is never parsed or format-checked here.
	 */
	private String time;//审批时间

	private String assignee;//审批人id-介面需要
	
	private boolean backToBack;//背靠背-是否展示
	
	private boolean coordinate;//是否是协同发起人
	
	private boolean showTransferRecord;//是否为转交节点，是否不展示
	
	private List<CustomizeLink> links;//自定义扩展
	
	private String type;//审批，已评论

	private String commentId;//评论id

	private String procInstId;

	/**
	 * False until setCallActivity(true) is called.
	 */
	private boolean callActivity;
	
	private String entityNumber;//审批对应单据标识
	
	private String businessKey;//业务键
	
	private String source;
	
	private String scene;//实体-场景业务单元
	
	/**
	 * Sets no fields, so a new record reads null or false everywhere until its setters run.
	 */
	public ApprovalHistoryRecord() {
		super();
	}
	
	public String getScene() {
		return scene;
	}
	public void setScene(String scene) {
		this.scene = scene;
	}
	
	@Override
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	
	@Override
	public String getTaskId() {
		return taskId;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	@Override
	public String getUserStr() {
		return userStr;
	}
	
	@Override
	public void setUserStr(String userStr) {
		this.userStr = userStr;
	}
	
	@Override
	public String getGroupId() {
		return groupId;
	}
	
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	
	public boolean isBackToBack() {
		return backToBack;
	}

	public void setBackToBack(boolean backToBack) {
		this.backToBack = backToBack;
	}
	
	public boolean isCoordinate() {
		return coordinate;
	}

	@Override
	public void setCoordinate(boolean coordinate) {
		this.coordinate = coordinate;
	}
	
	public boolean isShowTransferRecord() {
		return showTransferRecord;
	}
	
	@Override
	public void setShowTransferRecord(boolean showTransferRecord) {
		this.showTransferRecord = showTransferRecord;
	}

	@Override
	public void setResult(String result) {
		this.result = result;
	}
	
	@Override
	public String getResult() {
		return result;
	}

	@Override
	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getOpenId() {
		return openId;
	}

	public void setTime(String time) {
		this.time = time;
	}
	
	@Override
	public String getTime() {
		return time;
	}
	
	@Override
	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	@Override
	public String getAssignee() {
		return assignee;
	}
	
	@Override
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getAvatar() {
		return avatar;
	}
	
	@Override
	public void setMessage(String message) {
		this.message = message;
	}
	
	@Override
	public String getMessage() {
		return message;
	}
	@Override
	public void setAttachments(List<ApprovalAttachmentInfo> attachments) {
		this.attachments = attachments;
	}

	/**
	 * Returns the same list instance passed to setAttachments, so changes to it show up in this
	 * record.
	 */
	public List<ApprovalAttachmentInfo> getAttachments() {
		return attachments;
	}
	public void setDecisionType(String decisionType) {
		this.decisionType = decisionType;
	}
	
	@Override
	public String getDecisionType() {
		return decisionType;
	}
	
	public void setUserId(Long userId) {
		this.userId = userId;
	}

	@Override
	public Long getUserId() {
		return this.userId;
	}

	@Override
	public String getActivityName() {
		return activityName;
	}

	@Override
	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	@Override
	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	/**
	 * Like attachments, the links list is held by reference, not copied.
	 */
	@KSMethod
	public List<CustomizeLink> getLinks() {
		return links;
	}
	
	@Override
	@KSMethod
	public void setLinks(List<CustomizeLink> links) {
		this.links = links;
	}
	
	/**
	 * No state field exists, so this always returns null whatever was passed to setState.
	 */
	public String getState() {
		return null;
	}

	@Override
	public void setState(String state) {}


	@Override
	public String getSubactivityname() {
		return subactivityname;
	}

	public void setSubactivityname(String subactivityname) {
		this.subactivityname = subactivityname;
	}

	@KSMethod
	public String getType() {
		return type;
	}

	@Override
	@KSMethod
	public void setType(String type) {
		this.type = type;
	}
	@Override
	@KSMethod
	public String getCommentId() {
		return commentId;
	}
	@Override
	@KSMethod
	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public String getProcInstId() {
		return procInstId;
	}

	public void setProcInstId(String procInstId) {
		this.procInstId = procInstId;
	}

	public boolean isCallActivity() {
		return callActivity;
	}

	public void setCallActivity(boolean callActivity) {
		this.callActivity = callActivity;
	}
	
	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getEntityNumber() {
		return entityNumber;
	}
	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	/**
	 * Declared after the methods but behaves like the other fields: null until setOwnerId is
	 * called.
	 */
	private Long ownerId;

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	/**
	 * Held as given; nothing in the class derives or validates it.
	 */
	private String bizIdentifyKey;

	public void setBizIdentifyKey(String bizIdentifyKey) {
		this.bizIdentifyKey = bizIdentifyKey;
	}

	public String getBizIdentifyKey() {
		return bizIdentifyKey;
	}
	
	
}
