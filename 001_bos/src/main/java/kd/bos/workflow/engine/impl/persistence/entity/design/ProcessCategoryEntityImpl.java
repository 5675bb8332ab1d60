/*
 * Stores a process category (name, number, description, application id and a leaf flag) as
 * properties of the dynamic object that AbstractEntity wraps. Each getter and setter pair reads
 * and writes the same property key, and the getter's SimplePropertyAttribute names that key too,
 * so all three must change together. getDynObjTypeName supplies the entity type this object is
 * bound to.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ProcessCategoryEntityImpl extends AbstractEntity implements ProcessCategoryEntity {

    private static final long serialVersionUID = 1L;

    public ProcessCategoryEntityImpl() {
    }

    public ProcessCategoryEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "name")
    public String getName() {
        return dynamicObject.getString("name");
    }

    @Override
    public void setName(String name) {
        dynamicObject.set("name", name);
    }

    @Override
    @SimplePropertyAttribute(name = "number")
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set("number", number);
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
    @SimplePropertyAttribute(name = "applicationid")
    public String getApplicationId() {
        return dynamicObject.getString("applicationid");
    }

    @Override
    public void setApplicationId(String applicationId) {
        dynamicObject.set("applicationid", applicationId);
    }

    /**
     * The stored key is isleaf while the accessors are isLeaf and setLeaf; the value is read with
     * getBoolean, so callers always get true or false, never null.
     */
    @Override
    @SimplePropertyAttribute(name = "isleaf")
    public boolean isLeaf() {
        return dynamicObject.getBoolean("isleaf");
    }

    @Override
    public void setLeaf(boolean leaf) {
        dynamicObject.set("isleaf", leaf);
    }

    /**
     * Unlike the resource types beside it, the type name comes from the shared
     * EntityNumberConstant rather than a literal, so that constant's value decides which stored
     * entity these properties map to.
     */
    @Override
    public String getDynObjTypeName() {
        return EntityNumberConstant.PROCESSCATEGORY;
    }
}
