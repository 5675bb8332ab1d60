/*
 * Maps an attachment onto a dynamic object of type wf_hiattachment, with one property key per
 * accessor. The five id getters (userid, taskid, urlid, processinstanceid, contentid) pass getLong
 * through normalizeId; name is read with getLocaleString and the two dates with getDate. Setters
 * store values under the same keys that their getters and SimplePropertyAttribute names use.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricAttachmentEntityImpl extends AbstractEntity implements HistoricAttachmentEntity {

    public HistoricAttachmentEntityImpl() {
    }

    public HistoricAttachmentEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "userid")
    public Long getUserId() {
        // userid records the user tied to the attachment; as with every id here, the stored long
        // is passed through normalizeId before it is returned.
        return normalizeId(dynamicObject.getLong("userid"));
    }

    @Override
    public void setUserId(Long userId) {
        dynamicObject.set("userid", userId);
    }

    @Override
    @SimplePropertyAttribute(name = "name")
    public ILocaleString getName() {
        // name holds one text per language, and setName replaces the whole locale string under
        // this key.
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    @SimplePropertyAttribute(name = "description")
    public String getDescription() {
        return dynamicObject.getString("description");
    }

    @Override
    public void setDescription(String description) {
        dynamicObject.set("description", description);
    }

    @Override
    @SimplePropertyAttribute(name = "type")
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    @SimplePropertyAttribute(name = "taskid")
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskid"));
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskid", taskId);
    }

    @Override
    @SimplePropertyAttribute(name = "urlid")
    public Long getUrlId() {
        // urlid and contentid are ids of other records and are read like the other ids, through
        // normalizeId.
        return normalizeId(dynamicObject.getLong("urlid"));
    }

    @Override
    public void setUrlId(Long urlId) {
        dynamicObject.set("urlid", urlId);
    }

    @Override
    @SimplePropertyAttribute(name = "processinstanceid")
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processinstanceid"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processinstanceid", processInstanceId);
    }

    @Override
    @SimplePropertyAttribute(name = "contentid")
    public Long getContentId() {
        return normalizeId(dynamicObject.getLong("contentid"));
    }

    @Override
    public void setContentId(Long contentId) {
        dynamicObject.set("contentid", contentId);
    }

    @Override
    @SimplePropertyAttribute(name = "createdate")
    public Date getCreateDate() {
        // createdate and modifydate are set independently; nothing in this class updates
        // modifydate when another property changes.
        return dynamicObject.getDate("createdate");
    }

    @Override
    public void setCreateDate(Date createDate) {
        dynamicObject.set("createdate", createDate);
    }

    @Override
    @SimplePropertyAttribute(name = "modifydate")
    public Date getModifyDate() {
        return dynamicObject.getDate("modifydate");
    }

    @Override
    public void setModifyDate(Date modifyDate) {
        dynamicObject.set("modifydate", modifyDate);
    }

    @Override
    public String getDynObjTypeName() {
        // The type name is given as a literal, and it binds this class to the wf_hiattachment
        // entity.
        return "wf_hiattachment";
    }
}
