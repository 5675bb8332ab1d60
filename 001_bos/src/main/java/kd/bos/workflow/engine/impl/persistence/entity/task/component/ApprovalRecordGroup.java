/*
 * Holds, as plain fields, one group of the approval record control: its key, decision type,
 * activity name, add-sign message, display flags and the items shown inside it. It does no work
 * beyond storing what its setters are given. The caller builds the items and adds them to the
 * child list.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

/** The records of one handling (a joint audit, a coordination, ...) shown together in the approval record control. */
public class ApprovalRecordGroup implements IApprovalRecordGroup {

    private static final long serialVersionUID = 1L;

    /**
     * These group fields match fields that each item also carries. Nothing in this class keeps the
     * two in step.
     */
    private String group;
    private String groupDecisionType;
    private String activityName;
    private String addSignMsg;
    /**
     * callActivity and showAutoCoordinate are boxed, so they stay null until set. showCoordnate is
     * a primitive and starts false.
     */
    private Boolean callActivity;
    private String groupType;
    private Boolean showAutoCoordinate;
    private boolean showCoordnate;
    private String throughRule;
    /**
     * Starts as an empty list, so a fresh group never returns null children. getChildren hands out
     * this list itself, so items added to it belong to the group.
     */
    private List<IApprovalRecordItem> children = new ArrayList<>();

    @Override
    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    @Override
    public List<IApprovalRecordItem> getChildren() {
        return children;
    }

    public void setChildren(List<IApprovalRecordItem> children) {
        // Stores the list as given, without copying. Passing null makes getChildren return null.
        this.children = children;
    }

    public String getGroupDecisionType() {
        return groupDecisionType;
    }

    public void setGroupDecisionType(String groupDecisionType) {
        this.groupDecisionType = groupDecisionType;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getAddSignMsg() {
        return addSignMsg;
    }

    public void setAddSignMsg(String addSignMsg) {
        this.addSignMsg = addSignMsg;
    }

    public Boolean getCallActivity() {
        return callActivity;
    }

    public void setCallActivity(Boolean callActivity) {
        this.callActivity = callActivity;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public Boolean getShowAutoCoordinate() {
        return showAutoCoordinate;
    }

    public void setShowAutoCoordinate(Boolean showAutoCoordinate) {
        this.showAutoCoordinate = showAutoCoordinate;
    }

    public boolean isShowCoordnate() {
        return showCoordnate;
    }

    public void setShowCoordnate(boolean showCoordnate) {
        this.showCoordnate = showCoordnate;
    }

    public String getThroughRule() {
        return throughRule;
    }

    public void setThroughRule(String throughRule) {
        this.throughRule = throughRule;
    }
}
