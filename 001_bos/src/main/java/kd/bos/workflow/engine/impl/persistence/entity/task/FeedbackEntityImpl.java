/*
 * Stores each feedback field under one key of the wrapped DynamicObject, whose type is
 * wf_feedback. Ids are read through normalizeId and written unchanged. Unlike CommentEntityImpl,
 * the getters carry no SimplePropertyAttribute, and the localized message is returned whole rather
 * than reduced to one language.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class FeedbackEntityImpl extends AbstractEntity implements FeedbackEntity {

    public FeedbackEntityImpl() {
    }

    public FeedbackEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // The type name of the wrapped data. The accessors below read and write keys of this type.
        return "wf_feedback";
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businesskey", businessKey);
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processinstanceid"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processinstanceid", processInstanceId);
    }

    @Override
    public ILocaleString getFeedbackMsg() {
        return dynamicObject.getLocaleString("feedbackmsg");
    }

    @Override
    public void setFeedbackMsg(ILocaleString feedbackMsg) {
        dynamicObject.set("feedbackmsg", feedbackMsg);
    }

    @Override
    public Long getCreatorId() {
        // Creator and process instance ids pass through normalizeId only on the way out.
        return normalizeId(dynamicObject.getLong("creatorid"));
    }

    @Override
    public void setCreatorId(Long creatorId) {
        dynamicObject.set("creatorid", creatorId);
    }

    @Override
    public Date getCreateDate() {
        return dynamicObject.getDate("createdate");
    }

    @Override
    public void setCreateDate(Date createDate) {
        dynamicObject.set("createdate", createDate);
    }
}
