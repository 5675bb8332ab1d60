package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A file attached to a task.
 */
public interface HistoricAttachmentEntity extends Entity {

    Long getUserId();

    void setUserId(Long userId);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    String getType();

    void setType(String type);

    Long getTaskId();

    void setTaskId(Long taskId);

    String getUrlId();

    void setUrlId(String urlId);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    String getContentId();

    void setContentId(String contentId);

    Date getCreateDate();

    void setCreateDate(Date createDate);

    Date getModifyDate();

    void setModifyDate(Date modifyDate);
}
