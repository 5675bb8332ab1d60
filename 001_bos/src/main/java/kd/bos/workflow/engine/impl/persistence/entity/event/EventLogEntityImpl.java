/*
 * Maps an event log onto a dynamic object whose type name comes from EntityNumberConstant.EVT_LOG,
 * with one property key per accessor. The eventid and jobid getters run getLong through
 * normalizeId, while the event number, entity number, business key, scene and content are plain
 * strings. create hands callers an empty instance to fill through the setters.
 */
package kd.bos.workflow.engine.impl.persistence.entity.event;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class EventLogEntityImpl extends AbstractEntity implements EventLogEntity {

    public EventLogEntityImpl() {
    }

    public EventLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * A new, unsaved event log.
     */
    public static EventLogEntity create() {
        // The result is returned as the interface type, so callers work through EventLogEntity
        // methods only; the no-argument constructor sets no property itself.
        return new EventLogEntityImpl();
    }

    @Override
    @SimplePropertyAttribute(name = "eventid")
    public Long getEventid() {
        // The stored event id is read as a long and then passed through normalizeId, the same
        // handling that jobid gets.
        return normalizeId(dynamicObject.getLong("eventid"));
    }

    @Override
    public void setEventid(Long eventid) {
        dynamicObject.set("eventid", eventid);
    }

    @Override
    @SimplePropertyAttribute(name = "eventnumber")
    public String getEventnumber() {
        return dynamicObject.getString("eventnumber");
    }

    @Override
    public void setEventnumber(String eventnumber) {
        dynamicObject.set("eventnumber", eventnumber);
    }

    @Override
    @SimplePropertyAttribute(name = "jobid")
    public Long getJobid() {
        return normalizeId(dynamicObject.getLong("jobid"));
    }

    @Override
    public void setJobid(Long jobid) {
        dynamicObject.set("jobid", jobid);
    }

    @Override
    @SimplePropertyAttribute(name = "entitynumber")
    public String getEntitynumber() {
        return dynamicObject.getString("entitynumber");
    }

    @Override
    public void setEntitynumber(String entitynumber) {
        dynamicObject.set("entitynumber", entitynumber);
    }

    @Override
    @SimplePropertyAttribute(name = "businesskey")
    public String getBusinesskey() {
        return dynamicObject.getString("businesskey");
    }

    @Override
    public void setBusinesskey(String businesskey) {
        dynamicObject.set("businesskey", businesskey);
    }

    @Override
    @SimplePropertyAttribute(name = "scene")
    public String getScene() {
        return dynamicObject.getString("scene");
    }

    @Override
    public void setScene(String scene) {
        dynamicObject.set("scene", scene);
    }

    @Override
    @SimplePropertyAttribute(name = "content")
    public String getContent() {
        // Content is a plain string here, unlike the locale-string content of a resource.
        return dynamicObject.getString("content");
    }

    @Override
    public void setContent(String content) {
        dynamicObject.set("content", content);
    }

    /**
     * serviceid and subscribeid are only written; neither this class nor its interface has a
     * getter for them.
     */
    @Override
    public void setServiceid(Long serviceid) {
        dynamicObject.set("serviceid", serviceid);
    }

    @Override
    public void setSubscribeid(Long subscribeid) {
        dynamicObject.set("subscribeid", subscribeid);
    }

    @Override
    public String getDynObjTypeName() {
        // The type name comes from the shared constant, so that constant's value decides which
        // stored entity these properties belong to.
        return EntityNumberConstant.EVT_LOG;
    }
}
