/*
 * Describes one node a pre-computed process is expected to reach: its id, localized name and type,
 * the assignee ids, and the ids of the nodes after it. It also carries a normal flag, a status and
 * error details. Several details can be set but not read back through this interface: assignee
 * name, audit number, business key, error type and exception message.
 */
package kd.bos.workflow.engine.precomputor;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

public interface IPreComputorRecordItem {

    ILocaleString getErrMsg();

    void setErrMsg(ILocaleString errMsg);

    String getNodeId();

    void setNodeId(String nodeId);

    ILocaleString getNodeName();

    void setNodeName(ILocaleString nodeName);

    String getNodeType();

    void setNodeType(String nodeType);

    List<Long> getAssignee();

    void setAssignee(List<Long> assignee);

    void setAssigneeName(ILocaleString assigneeName);

    List<String> getNextNodeId();

    void setNextNodeId(List<String> nextNodeId);

    Boolean getIsNormal();

    void setIsNormal(Boolean isNormal);

    String getStatus();

    void setStatus(String status);

    void setAuditNumber(String auditNumber);

    void setBizIdentifyKey(String bizIdentifyKey);

    void setErrType(String errType);

    void setExceptionMsg(String exceptionMsg);
}
