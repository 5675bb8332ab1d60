/*
 * Wraps one history participant row, of dynamic object type wf_hiparticipant, behind the
 * HistoricIdentityLinkEntity getters and setters. Each value is read and written by key on the
 * inherited dynamicObject. getPersistentState gathers a subset of those values into a map: ten
 * keys are always included and nine more only when their value is non-null. getUserNameFormatter
 * and getTrustNameFormat fall back to the plain user name or trust name when their own stored
 * value is empty.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 历史节点处理人实体实现类
 *
 */
public class HistoricIdentityLinkEntityImpl extends AbstractEntity implements HistoricIdentityLinkEntity, Serializable {

    private static final long serialVersionUID = 1L;

    public HistoricIdentityLinkEntityImpl() {

    }

    /**
     * Wraps an already loaded dynamic object, so every getter reads that row's values.
     */
    public HistoricIdentityLinkEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Object getPersistentState() {
        // Snapshot of the current values keyed by dynamic object property name, e.g. username and
        // compositetaskid in lower case. Values for usernameformatter, trustnameformat,
        // currentsubject, createdate and modifydate are never put in this map.
        Map<String, Object> persistentState = new HashMap<String, Object>(17);
        persistentState.put("id", getId());
        persistentState.put("type", getType());
        persistentState.put("subscribesign", getSubscribesign());
        persistentState.put("transferOpinion", getTransferOpinion());
        persistentState.put("ownerId", getOwnerId());
        persistentState.put("processDefId", getProcessDefId());
        persistentState.put("endTime", getEndTime());
        persistentState.put("durationInMillis", getDurationInMillis());
        persistentState.put("priority", getPriority());
        persistentState.put("readtime", getReadTime());
        // From here on a key is added only when its value is non-null, so a link whose userId is
        // null has no userId key at all.
        if (getUserId() != null) {
            persistentState.put("userId", getUserId());
        }
        if (getTaskId() != null) {
            persistentState.put("taskId", getTaskId());
        }
        if (getProcessInstanceId() != null) {
            persistentState.put("processInstanceId", getProcessInstanceId());
        }
        if (getParenttaskid() != null) {
            persistentState.put("parenttaskid", getParenttaskid());
        }
        if (getUserName() != null) {
            persistentState.put("username", getUserName());
        }
        if (getCompositeTaskId() != null) {
            persistentState.put("compositetaskid", getCompositeTaskId());
        }
        if (getDelegateId() != null) {
            persistentState.put("delegateid", getDelegateId());
        }
        if (isDisplay() != null) {
            persistentState.put("display", isDisplay());
        }
        if (getTrustName() != null) {
            persistentState.put("trustname", getTrustName());
        }
        return persistentState;
    }

    @Override
    public boolean isUser() {
        // True exactly when the normalized userId is non-null; per the interface, false marks a
        // group link. A stored user id therefore counts only if normalizeId returns it as
        // non-null.
        return getUserId() != null;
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
    @SimplePropertyAttribute(name = "userId")
    public Long getUserId() {
        // Ids read here pass through normalizeId, as do taskId, processInstanceId, processDefId
        // and ownerId. parenttaskid, compositetaskid, delegateid and durationInMillis are returned
        // as stored.
        return normalizeId(dynamicObject.getLong("userId"));
    }

    @Override
    public void setUserId(Long userId) {
        this.dynamicObject.set("userId", userId);
    }

    @Override
    @SimplePropertyAttribute(name = "taskId")
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public void setTaskId(Long taskId) {
        this.dynamicObject.set("taskId", taskId);
    }

    @Override
    @SimplePropertyAttribute(name = "processInstanceId")
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        this.dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    @SimplePropertyAttribute(name = "processDefId")
    public Long getProcessDefId() {
        return normalizeId(dynamicObject.getLong("processDefId"));
    }

    @Override
    public void setProcessDefId(Long processDefId) {
        this.dynamicObject.set("processDefId", processDefId);
    }

    @Override
    @SimplePropertyAttribute(name = "ownerId")
    public Long getOwnerId() {
        return normalizeId(dynamicObject.getLong("ownerId"));
    }

    @Override
    public void setOwnerId(Long ownerId) {
        this.dynamicObject.set("ownerId", ownerId);
    }

    @Override
    @SimplePropertyAttribute(name = "transferOpinion")
    public ILocaleString getTransferOpinion() {
        return dynamicObject.getLocaleString("transferOpinion");
    }

    @Override
    public void setTransferOpinion(ILocaleString transferOpinion) {
        dynamicObject.set("transferOpinion", transferOpinion);
    }

    @Override
    @SimplePropertyAttribute(name = "subscribesign")
    public boolean getSubscribesign() {
        return dynamicObject.getBoolean("subscribesign");
    }

    @Override
    public void setSubscribesign(boolean subscribesign) {
        this.dynamicObject.set("subscribesign", subscribesign);
    }

    @Override
    @SimplePropertyAttribute(name = "parenttaskid")
    public Long getParenttaskid() {
        return dynamicObject.getLong("parenttaskid");
    }

    @Override
    public void setParenttaskid(Long parenttaskid) {
        this.dynamicObject.set("parenttaskid", parenttaskid);
    }

    @Override
    public String getDynObjTypeName() {
        // Dynamic object type name under which this entity is stored.
        return "wf_hiparticipant";
    }

    @Override
    @SimplePropertyAttribute(name = "endTime")
    public Date getEndTime() {
        return dynamicObject.getDate("endTime");
    }

    @Override
    public void setEndTime(Date endTime) {
        dynamicObject.set("endTime", endTime);
    }

    @Override
    @SimplePropertyAttribute(name = "durationInMillis")
    public Long getDurationInMillis() {
        return dynamicObject.getLong("durationInMillis");
    }

    @Override
    public void setDurationInMillis(Long durationInMillis) {
        // Only a positive duration is written. For 0 or -5 the call leaves any earlier stored
        // duration unchanged, while 1500 is stored as 1500.
        if (durationInMillis > 0) {
            dynamicObject.set("durationInMillis", durationInMillis);
        }
    }

    @Override
    @SimplePropertyAttribute(name = "priority")
    public Integer getPriority() {
        return dynamicObject.getInt("priority");
    }

    @Override
    public void setPriority(Integer priority) {
        dynamicObject.set("priority", priority);
    }

    @Override
    public void setUserName(ILocaleString name) {
        dynamicObject.set("username", name);
    }

    @Override
    @SimplePropertyAttribute(name = "username")
    public ILocaleString getUserName() {
        return dynamicObject.getLocaleString("username");
    }

    @Override
    public void setUserNameFormatter(ILocaleString userNamefearter) {
        // The value goes through WfUtils.subILocaleString with 500 before it is stored under
        // usernameformatter.
        dynamicObject.set("usernameformatter", WfUtils.subILocaleString(userNamefearter, 500));

    }

    @Override
    @SimplePropertyAttribute(name = "usernameformatter")
    public ILocaleString getUserNameFormatter() {
        ILocaleString userNamefearter = dynamicObject.getLocaleString("usernameformatter");
        // When no formatted name is stored, for example when only setUserName was called, the
        // plain username is returned instead.
        if (WfUtils.isEmpty(userNamefearter)) {
            userNamefearter = getUserName();
        }
        return userNamefearter;
    }

    @Override
    public void setCompositeTaskId(Long compitaskid) {
        dynamicObject.set("compositetaskid", compitaskid);
    }

    @Override
    @SimplePropertyAttribute(name = "compositetaskid")
    public Long getCompositeTaskId() {
        return dynamicObject.getLong("compositetaskid");
    }

    @Override
    @SimplePropertyAttribute(name = "delegateid")
    public Long getDelegateId() {
        return dynamicObject.getLong("delegateid");
    }

    @Override
    public void setDelegateId(Long delegateId) {
        dynamicObject.set("delegateid", delegateId);
    }

    @Override
    @SimplePropertyAttribute(name = "display")
    public Boolean isDisplay() {
        // Boxed result of getBoolean; getPersistentState includes display only when this is
        // non-null.
        return dynamicObject.getBoolean("display");
    }

    @Override
    public void setDisplay(Boolean isDisplay) {
        dynamicObject.set("display", isDisplay);
    }

    @Override
    @SimplePropertyAttribute(name = "trustname")
    public ILocaleString getTrustName() {
        return dynamicObject.getLocaleString("trustname");
    }

    @Override
    public void setTrustName(ILocaleString trustName) {
        dynamicObject.set("trustname", trustName);
    }
    @Override
    public void setTrustNameFormat(ILocaleString trustName) {
        dynamicObject.set("trustnameformat", trustName);

    }

    @Override
    public ILocaleString getTrustNameFormat() {
        // Falls back to trustname when trustnameformat is empty, the same way getUserNameFormatter
        // falls back to username. Unlike most getters here, it carries no SimplePropertyAttribute.
        ILocaleString trustNameFormat = dynamicObject.getLocaleString("trustnameformat");
        if (WfUtils.isEmpty(trustNameFormat)) {
            trustNameFormat = getTrustName();
        }
        return trustNameFormat;
    }

    @Override
    public void setCurrenSubject(ILocaleString currentSubject) {
        dynamicObject.set("currentsubject", currentSubject);

    }

    @Override
    @SimplePropertyAttribute(name = "currentsubject")
    public ILocaleString getCurrenSubject() {
        return dynamicObject.getLocaleString("currentsubject");
    }

    @Override
    @SimplePropertyAttribute(name = "readtime")
    public Date getReadTime() {
        return dynamicObject.getDate("readtime");
    }

    @Override
    public void setReadTime(Date readTime) {
        dynamicObject.set("readtime", readTime);
    }

    @Override
    public Date getCreateDate() {
        // Creation and modification dates are only read here; no setter in this class writes
        // createdate or modifydate.
        return dynamicObject.getDate("createdate");
    }

    @Override
    public Date getModifyDate() {
        return dynamicObject.getDate("modifydate");
    }
}
