/*
 * Maps testing-plan fields onto a DynamicObject of type wf_testingplan. Getters read its
 * properties directly and the three setters write into it, with no caching in between.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TestingPlanEntityImpl extends AbstractEntity implements TestingPlanEntity {

    private static final long serialVersionUID = 1L;

    public TestingPlanEntityImpl() {
    }

    public TestingPlanEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_testingplan";
    }

    @Override
    public boolean isAutoTest() {
        // Read with getBoolean, so the primitive result is what the dynamic object's boolean
        // accessor yields.
        return dynamicObject.getBoolean("autotest");
    }

    @Override
    public String getState() {
        return dynamicObject.getString("state");
    }

    @Override
    public void setState(String state) {
        // Changes only the in-memory DynamicObject; nothing in this class writes the row to
        // storage.
        dynamicObject.set("state", state);
    }

    @Override
    public Date getEndTime() {
        return dynamicObject.getDate("endtime");
    }

    @Override
    public void setEndTime(Date endTime) {
        dynamicObject.set("endtime", endTime);
    }

    @Override
    public String getErrorInfo() {
        return dynamicObject.getString("errorinfo");
    }

    @Override
    public void setErrorInfo(String errorInfo) {
        dynamicObject.set("errorinfo", errorInfo);
    }

    @Override
    public Long getNewSchemeId() {
        // Like the other id fields, the stored long is passed through normalizeId before it is
        // returned.
        return normalizeId(dynamicObject.getLong("newschemeid"));
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businesskey");
    }
}
