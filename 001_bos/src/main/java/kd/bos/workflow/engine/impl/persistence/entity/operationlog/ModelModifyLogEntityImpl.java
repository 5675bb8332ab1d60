/*
 * Implements the model change log row over a DynamicObject of type wf_modelmodifylog. Each getter
 * reads one string field and its setter writes the same key, with nothing cached, so the backing
 * object holds all the state. Columns such as resourceid, schemeid, procdefid, revision,
 * modifierid and modifytime have no accessor here; ModelModifyLogEntityManagerImpl writes them
 * straight into the backing object.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ModelModifyLogEntityImpl extends AbstractEntity implements ModelModifyLogEntity {

    /**
     * Starts without a given row; the backing object is left to AbstractEntity's no-argument
     * constructor.
     */
    public ModelModifyLogEntityImpl() {
    }

    /**
     * Wraps the given row, so every accessor reads and writes that object's fields.
     */
    public ModelModifyLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "elementid")
    public String getElementId() {
        return dynamicObject.getString("elementid");
    }

    @Override
    public void setElementId(String elementId) {
        dynamicObject.set("elementid", elementId);
    }

    @Override
    @SimplePropertyAttribute(name = "elementname")
    public String getElementName() {
        return dynamicObject.getString("elementname");
    }

    @Override
    public void setElementName(String elementName) {
        dynamicObject.set("elementname", elementName);
    }

    @Override
    @SimplePropertyAttribute(name = "groupname")
    public String getGroupName() {
        return dynamicObject.getString("groupname");
    }

    @Override
    public void setGroupName(String groupName) {
        dynamicObject.set("groupname", groupName);
    }

    @Override
    @SimplePropertyAttribute(name = "propertyname")
    public String getPropertyName() {
        return dynamicObject.getString("propertyname");
    }

    @Override
    public void setPropertyName(String propertyName) {
        dynamicObject.set("propertyname", propertyName);
    }

    @Override
    @SimplePropertyAttribute(name = "content")
    public String getContent() {
        return dynamicObject.getString("content");
    }

    @Override
    public void setContent(String content) {
        dynamicObject.set("content", content);
    }

    @Override
    @SimplePropertyAttribute(name = "oldval")
    public String getOldval() {
        return dynamicObject.getString("oldval");
    }

    @Override
    public void setOldval(String oldval) {
        dynamicObject.set("oldval", oldval);
    }

    @Override
    public String getDynObjTypeName() {
        // The dynamic object type whose fields the keys in this class name.
        return "wf_modelmodifylog";
    }
}
