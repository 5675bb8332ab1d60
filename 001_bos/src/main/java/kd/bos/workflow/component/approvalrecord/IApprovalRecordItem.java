/*
 * A serializable contract for one row of the approval record control. Setters exist only for
 * fields that may be adjusted on an existing row, such as the user text, result, assignee,
 * message, attachments and links. The source, the task, group and activity ids, the time and the
 * decision type are read-only here.
 */
package kd.bos.workflow.component.approvalrecord;

import java.io.Serializable;
import java.util.List;

/**
 * 审批记录控件的一条记录：谁（审批人、转交人）在哪个节点、何时、以何结论与意见处理了任务
 */
public interface IApprovalRecordItem extends Serializable {

	String getSource();

	String getTaskId();

	String getUserStr();

	void setUserStr(String userStr);

	String getGroupId();

	void setCoordinate(boolean coordinate);

	void setShowTransferRecord(boolean showTransferRecord);

	void setResult(String result);

	String getResult();

	String getOpenId();

	void setOpenId(String openId);

	String getTime();

	void setAssignee(String assignee);

	String getAssignee();

	void setAvatar(String avatar);

	void setMessage(String message);

	String getMessage();

	void setAttachments(List<ApprovalAttachmentInfo> attachments);

	String getDecisionType();

	Long getUserId();

	String getActivityName();

	void setActivityName(String activityName);

	String getActivityId();

	void setLinks(List<CustomizeLink> links);

	void setState(String state);

	String getSubactivityname();

	void setType(String type);

	String getCommentId();

	void setCommentId(String commentId);

	List<ApprovalAttachmentInfo> getAttachments();

	/**
	 * Reads back the flag set by setShowTransferRecord.
	 */
	boolean isShowTransferRecord();

	/** Name of the task's owner; records without an owner have none. */
	default String getOwnerName() {
		return null;
	}
}
