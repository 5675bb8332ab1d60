/*
 * Declares the stored record of one user's progress in a process instance. It holds the current
 * and last nodes with their activity ids, activity instance ids, names and execution, along with
 * the path, join flag, end time and end type.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Where a user stands in a process instance: the current and the last user node.
 */
public interface HiUserActInstEntity extends Entity {

    Date getModifyDate();

    void setModifyDate(Date modifyDate);

    Date getCreateDate();

    void setCreateDate(Date createDate);

    String getCurrentActId();

    void setCurrentActId(String currentActId);

    String getLastUserNodeActId();

    void setLastUserNodeActId(String lastUserNodeActId);

    String getBusinesskey();

    void setBusinesskey(String businesskey);

    /**
     * Ids are Long and node names are ILocaleString, so a name can carry text for several locales.
     */
    Long getProinstId();

    void setProinstId(Long proinstId);

    String getPathJson();

    void setPathJson(String pathJson);

    String getLastNodeCid();

    void setLastNodeCid(String lastNodeCid);

    Long getCurrentActinstId();

    void setCurrentActinstId(Long currentActinstId);

    Long getLastNodeActinstId();

    void setLastNodeActinstId(Long lastNodeActinstId);

    Date getEndTime();

    void setEndTime(Date endTime);

    Long getExecutionId();

    void setExecutionId(Long executionId);

    Long getTaskId();

    void setTaskId(Long taskId);

    ILocaleString getLastNodeName();

    void setLastNodeName(ILocaleString lastNodeName);

    ILocaleString getCurrentNodeName();

    void setCurrentNodeName(ILocaleString currentNodeName);

    Long getCurrentExecutionId();

    void setCurrentExecutionId(Long currentExecutionId);

    /**
     * The join flag and the end type are plain strings whose values come from the callers.
     */
    String getJoinFlag();

    void setJoinFlag(String joinFlag);

    String getEndType();

    void setEndType(String endType);
}
