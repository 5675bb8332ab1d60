/*
 * A group holds its items through getChildren and setChildren, so the child list can be replaced
 * after the group is built.
 */
package kd.bos.workflow.component.approvalrecord;

import java.io.Serializable;
import java.util.List;

/**
 * 审批记录控件的一组记录：同一次处理（会签、协办等）的记录归为一组
 */
public interface IApprovalRecordGroup extends Serializable {

	String getGroup();

	List<IApprovalRecordItem> getChildren();

	void setChildren(List<IApprovalRecordItem> children);
}
