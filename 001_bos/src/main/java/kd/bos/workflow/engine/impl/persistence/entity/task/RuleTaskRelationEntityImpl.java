/*
 * Implements the rule-task relation by storing each property under a named key in a dynamic object
 * of type wf_ruletaskrelation. Each getter reads that key, and each setter writes it.
 * getPersistentState builds a map from the same keys, holding the id plus every property that is
 * not empty.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class RuleTaskRelationEntityImpl extends AbstractEntity implements RuleTaskRelationEntity {
    /**
     * Each constant serves as both the dynamic-object property name and the key in the
     * persistent-state map; note that PROCINSTID is stored as "processinstanceid".
     */
    public static final String TASKID ="taskid";
    public static final String RULEID ="ruleid";
    public static final String MARKID ="markid";
    public static final String USERID ="userid";
    public static final String RULETYPE ="ruletype";
    public static final String PRIORITY ="priority";
    public static final String CURRENTSUBJECT ="currentsubject";
    public static final String PROCINSTID ="processinstanceid";

    /**
     * Wraps an existing dynamic object, so the getters read whatever values that object already
     * holds.
     */
    public RuleTaskRelationEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    public RuleTaskRelationEntityImpl() {
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_ruletaskrelation";
    }

    @Override
    @SimplePropertyAttribute(name = TASKID)
    public Long getTaskid() {
        return dynamicObject.getLong(TASKID);

    }

    @Override
    public void setTaskid(Long taskid) {
        dynamicObject.set(TASKID, taskid);
    }

    @Override
    @SimplePropertyAttribute(name = RULEID)
    public Long getRuleid() {
        return dynamicObject.getLong(RULEID);
    }

    @Override
    public void setRuleid(Long ruleid) {
        dynamicObject.set(RULEID, ruleid);
    }

    @Override
    @SimplePropertyAttribute(name = RULETYPE)
    public String getRuletype() {
        return dynamicObject.getString(RULETYPE);
    }

    @Override
    public void setRuletype(String ruletype) {
        dynamicObject.set(RULETYPE, ruletype);
    }

    @Override
    @SimplePropertyAttribute(name = MARKID)
    public Long getMarkid() {
        return dynamicObject.getLong(MARKID);
    }

    @Override
    public void setMarkid(Long markid) {
        dynamicObject.set(MARKID,markid);
    }

    @Override
    @SimplePropertyAttribute(name = USERID)
    public Long getUserid() {
        return dynamicObject.getLong(USERID);
    }

    @Override
    public void setUserid(Long userid) {
        dynamicObject.set(USERID,userid);
    }

    @Override
    @SimplePropertyAttribute(name = PRIORITY)
    public Integer getPriority() {
        return dynamicObject.getInt(PRIORITY);
    }

    @Override
    public void setPriority(Integer priority) {
        dynamicObject.set(PRIORITY,priority);
    }

    /**
     * The id is always included, while every other value is added only when it is not empty. For
     * example, a relation with taskid 100, ruleid 7 and no rule type yields a map with id, taskid
     * and ruleid but no ruletype key.
     */
    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<String, Object>();
        persistentState.put("id", getId());
        Long taskid = getTaskid();
        if (WfUtils.isNotEmpty(taskid)) {
            persistentState.put(TASKID, taskid);
        }
        Long ruleid = getRuleid();
        if (WfUtils.isNotEmpty(ruleid)) {
            persistentState.put(RULEID, ruleid);
        }
        String ruletype = getRuletype();
        if (WfUtils.isNotEmpty(ruletype)) {
            persistentState.put(RULETYPE, ruletype);
        }
        Long markid = getMarkid();
        if (WfUtils.isNotEmpty(markid)) {
            persistentState.put(MARKID, markid);
        }
        Long userid = getUserid();
        if (WfUtils.isNotEmpty(userid)) {
            persistentState.put(USERID, userid);
        }
        Integer priority = getPriority();
        // Priority is tested only for null, so a priority of 0 is still stored.
        if (priority != null) {
            persistentState.put(PRIORITY, priority);
        }
        ILocaleString currentSubject = getCurrentSubject();
        // The subject is kept as a locale string, not reduced to a single language.
        if (WfUtils.isNotEmpty(currentSubject)) {
            persistentState.put(CURRENTSUBJECT, currentSubject);
        }
        Long procinstId = getProcinstId();
        if (WfUtils.isNotEmpty(procinstId)) {
            persistentState.put(PROCINSTID, procinstId);
        }
        return persistentState;
    }

    @Override
    @SimplePropertyAttribute(name = CURRENTSUBJECT)
    public ILocaleString getCurrentSubject() {
        return dynamicObject.getLocaleString(CURRENTSUBJECT);
    }

    @Override
    public void setCurrentSubject(ILocaleString currentSubject) {
        dynamicObject.set(CURRENTSUBJECT,currentSubject);
    }
    @Override
    @SimplePropertyAttribute(name = PROCINSTID)
    public Long getProcinstId() {
        return dynamicObject.getLong(PROCINSTID);
    }

    @Override
    public void setProcinstId(Long procinstId) {
        dynamicObject.set(PROCINSTID,procinstId);
    }
}
