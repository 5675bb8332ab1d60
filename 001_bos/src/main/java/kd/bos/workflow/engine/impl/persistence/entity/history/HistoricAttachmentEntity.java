/*
 * Declares the stored properties of a task attachment and also extends Attachment, so one object
 * serves both this persistence layer and code that accepts an Attachment. The name is a locale
 * string, while description and type are plain strings; the user, task, url, process instance and
 * content are referenced by Long ids.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.task.Attachment;

/**
 * A file attached to a task.
 */
public interface HistoricAttachmentEntity extends Entity, Attachment {

    Long getUserId();

    void setUserId(Long userId);

    ILocaleString getName();

    void setName(ILocaleString name);

    String getDescription();

    void setDescription(String description);

    String getType();

    void setType(String type);

    Long getTaskId();

    void setTaskId(Long taskId);

    Long getUrlId();

    void setUrlId(Long urlId);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    Long getContentId();

    void setContentId(Long contentId);

    Date getCreateDate();

    void setCreateDate(Date createDate);

    Date getModifyDate();

    void setModifyDate(Date modifyDate);
}
