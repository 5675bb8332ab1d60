/*
 * A serializable bean for one predicted step of a path, which PreComputorHelper reads through
 * IPreComputorRecordItem. All fields are plain values with no checks or defaults, so every one of
 * them, including the Boolean isNormal and the assignee list, stays null unless the producer sets
 * it. The helper reads isNormal, nodeType, nodeId and assignee to pick the nodes that come after
 * the current one.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/** One node of a pre-computed path: the node, who will handle it, and the error met there if any. */
public class PreComputorRecordItem implements IPreComputorRecordItem, Serializable {

    private static final long serialVersionUID = 1L;

    private ILocaleString errMsg;
    private String nodeId;
    private ILocaleString nodeName;
    /**
     * The helper compares this with "SequenceFlow" to tell flows from nodes.
     */
    private String nodeType;
    /**
     * User ids for the node. getNextAfterAuditNode looks up a user here with contains, and it
     * treats a null list as holding no one.
     */
    private List<Long> assignee;
    private ILocaleString assigneeName;
    private List<String> nextNodeId;
    /**
     * Boxed, so it can be left unset; the helper keeps an item only when this is Boolean.TRUE, so
     * null acts like false.
     */
    private Boolean isNormal;
    private String status;
    private String auditNumber;
    private String bizIdentifyKey;
    private String errType;
    private String exceptionMsg;

    @Override
    public ILocaleString getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(ILocaleString errMsg) {
        this.errMsg = errMsg;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public ILocaleString getNodeName() {
        return nodeName;
    }

    public void setNodeName(ILocaleString nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public List<Long> getAssignee() {
        // Returns the stored list itself, not a copy.
        return assignee;
    }

    public void setAssignee(List<Long> assignee) {
        this.assignee = assignee;
    }

    public ILocaleString getAssigneeName() {
        return assigneeName;
    }

    public void setAssigneeName(ILocaleString assigneeName) {
        this.assigneeName = assigneeName;
    }

    public List<String> getNextNodeId() {
        return nextNodeId;
    }

    public void setNextNodeId(List<String> nextNodeId) {
        this.nextNodeId = nextNodeId;
    }

    public Boolean getIsNormal() {
        // May return null, so unboxing the result directly to boolean throws on an unset item.
        return isNormal;
    }

    public void setIsNormal(Boolean isNormal) {
        this.isNormal = isNormal;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAuditNumber() {
        return auditNumber;
    }

    public void setAuditNumber(String auditNumber) {
        this.auditNumber = auditNumber;
    }

    public String getBizIdentifyKey() {
        return bizIdentifyKey;
    }

    public void setBizIdentifyKey(String bizIdentifyKey) {
        this.bizIdentifyKey = bizIdentifyKey;
    }

    public String getErrType() {
        return errType;
    }

    public void setErrType(String errType) {
        this.errType = errType;
    }

    public String getExceptionMsg() {
        return exceptionMsg;
    }

    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }
}
