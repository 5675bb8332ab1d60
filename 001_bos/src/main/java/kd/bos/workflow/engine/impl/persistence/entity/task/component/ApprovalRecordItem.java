/*
 * Holds, as plain fields, what the approval record control shows for one record: task and process
 * ids, user and owner, node details, time, result, opinion, attachments, links, group data and
 * display flags. Every getter returns its field and every setter overwrites it, with no checks,
 * copies or derived values. Keeping related fields consistent is up to whoever fills the item.
 * Items can nest further items through the current record list.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import java.util.List;

import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.CustomizeLink;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

/** One record of the approval record control: who handled which task of which node, when, with what result and opinion. */
public class ApprovalRecordItem implements IApprovalRecordItem {

    private static final long serialVersionUID = 1L;

    /**
     * source and type are free text; this class fixes no values for them.
     */
    private String source;
    /**
     * The task, process instance, group, comment and current user ids are kept as text, while the
     * user and owner ids are Longs.
     */
    private String taskId;
    /**
     * userStr, assignee and userNameFormat are independent texts. showUserNameFormat only records
     * a choice and does not pick between them here.
     */
    private String userStr;
    private String groupId;
    /**
     * Primitive flags such as this one start false when never set.
     */
    private boolean coordinate;
    private boolean showTransferRecord;
    /**
     * result, decisionType, state, handleState and nodeType are each plain text set by the caller.
     * The item does not derive one from another.
     */
    private String result;
    private String openId;
    /**
     * Time is kept three times: time and formatStrTime as text and formatTime as a number. None of
     * them is derived from another here.
     */
    private String time;
    private String assignee;
    private String avatar;
    private String message;
    /**
     * attachments, links and currentApprovalRecordItem start null, unlike the group's child list,
     * so readers must allow for null.
     */
    private List<ApprovalAttachmentInfo> attachments;
    private String decisionType;
    /**
     * userId and ownerId are Longs and start null. Assigning an unset one to a long throws
     * NullPointerException on unboxing.
     */
    private Long userId;
    /**
     * activityName and activityId describe the node. subactivityname is a separate text, and its
     * name is used as it stands.
     */
    private String activityName;
    private String activityId;
    private List<CustomizeLink> links;
    private String state;
    private String subactivityname;
    private String type;
    private String commentId;
    /**
     * The group key and group decision type repeat those of ApprovalRecordGroup. Nothing here
     * links an item to a group object.
     */
    private String group;
    private String groupDecisionType;
    private String handleState;
    /**
     * ownerId and ownerIdStr are stored separately; setting one does not change the other.
     */
    private Long ownerId;
    private String ownerName;
    private String userNameFormat;
    /**
     * The add-sign message is kept on both the item and its group, and each is set on its own.
     */
    private String addSignMsg;
    private boolean artificialNode;
    private String bizIdentifyKey;
    private String businessKey;
    /**
     * A primitive here, while the group's callActivity is a Boolean that can be null.
     */
    private boolean callActivity;
    /**
     * A list of the same item interface, so one record can hold further records. The list is
     * stored and returned as is.
     */
    private List<IApprovalRecordItem> currentApprovalRecordItem;
    private String currentUserId;
    /**
     * delegate, artificialNode, coordinate and showTransferRecord are independent flags. Nothing
     * here checks combinations of them.
     */
    private boolean delegate;
    private String entityNumber;
    private String formatStrTime;
    /**
     * Starts at 0 when never set.
     */
    private long formatTime;
    /**
     * The only boxed flag of the item: it stays null until set.
     */
    private Boolean isPublic;
    private String nodeType;
    private String ownerIdStr;
    private String procInstId;
    /**
     * scene and terminalWay are texts like the scenes and terminal way of a task handle log.
     * Nothing here copies them from a log.
     */
    private String scene;
    private boolean showUserNameFormat;
    private String terminalWay;
    private String coordInviteOpinion;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getUserStr() {
        return userStr;
    }

    public void setUserStr(String userStr) {
        this.userStr = userStr;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public boolean isCoordinate() {
        return coordinate;
    }

    public void setCoordinate(boolean coordinate) {
        this.coordinate = coordinate;
    }

    public boolean isShowTransferRecord() {
        return showTransferRecord;
    }

    public void setShowTransferRecord(boolean showTransferRecord) {
        this.showTransferRecord = showTransferRecord;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<ApprovalAttachmentInfo> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<ApprovalAttachmentInfo> attachments) {
        // Stores the caller's list itself, so later changes to that list show through this item.
        this.attachments = attachments;
    }

    public String getDecisionType() {
        return decisionType;
    }

    public void setDecisionType(String decisionType) {
        this.decisionType = decisionType;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public List<CustomizeLink> getLinks() {
        return links;
    }

    public void setLinks(List<CustomizeLink> links) {
        this.links = links;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getSubactivityname() {
        return subactivityname;
    }

    public void setSubactivityname(String subactivityname) {
        this.subactivityname = subactivityname;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getGroupDecisionType() {
        return groupDecisionType;
    }

    public void setGroupDecisionType(String groupDecisionType) {
        this.groupDecisionType = groupDecisionType;
    }

    public String getHandleState() {
        return handleState;
    }

    public void setHandleState(String handleState) {
        this.handleState = handleState;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getUserNameFormat() {
        return userNameFormat;
    }

    public void setUserNameFormat(String userNameFormat) {
        this.userNameFormat = userNameFormat;
    }

    public String getAddSignMsg() {
        return addSignMsg;
    }

    public void setAddSignMsg(String addSignMsg) {
        this.addSignMsg = addSignMsg;
    }

    public boolean isArtificialNode() {
        return artificialNode;
    }

    public void setArtificialNode(boolean artificialNode) {
        this.artificialNode = artificialNode;
    }

    public String getBizIdentifyKey() {
        return bizIdentifyKey;
    }

    public void setBizIdentifyKey(String bizIdentifyKey) {
        this.bizIdentifyKey = bizIdentifyKey;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public boolean isCallActivity() {
        return callActivity;
    }

    public void setCallActivity(boolean callActivity) {
        this.callActivity = callActivity;
    }

    public List<IApprovalRecordItem> getCurrentApprovalRecordItem() {
        return currentApprovalRecordItem;
    }

    public void setCurrentApprovalRecordItem(List<IApprovalRecordItem> currentApprovalRecordItem) {
        this.currentApprovalRecordItem = currentApprovalRecordItem;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public void setCurrentUserId(String currentUserId) {
        this.currentUserId = currentUserId;
    }

    public boolean isDelegate() {
        return delegate;
    }

    public void setDelegate(boolean delegate) {
        this.delegate = delegate;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFormatStrTime() {
        return formatStrTime;
    }

    public void setFormatStrTime(String formatStrTime) {
        this.formatStrTime = formatStrTime;
    }

    public long getFormatTime() {
        return formatTime;
    }

    public void setFormatTime(long formatTime) {
        this.formatTime = formatTime;
    }

    /**
     * Returns null while unset. Using that result in a boolean test throws NullPointerException on
     * unboxing.
     */
    public Boolean getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(Boolean isPublic) {
        this.isPublic = isPublic;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getOwnerIdStr() {
        return ownerIdStr;
    }

    public void setOwnerIdStr(String ownerIdStr) {
        this.ownerIdStr = ownerIdStr;
    }

    public String getProcInstId() {
        return procInstId;
    }

    public void setProcInstId(String procInstId) {
        this.procInstId = procInstId;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public boolean isShowUserNameFormat() {
        return showUserNameFormat;
    }

    public void setShowUserNameFormat(boolean showUserNameFormat) {
        this.showUserNameFormat = showUserNameFormat;
    }

    public String getTerminalWay() {
        return terminalWay;
    }

    public void setTerminalWay(String terminalWay) {
        this.terminalWay = terminalWay;
    }

    public String getCoordInviteOpinion() {
        return coordInviteOpinion;
    }

    public void setCoordInviteOpinion(String coordInviteOpinion) {
        this.coordInviteOpinion = coordInviteOpinion;
    }
}
