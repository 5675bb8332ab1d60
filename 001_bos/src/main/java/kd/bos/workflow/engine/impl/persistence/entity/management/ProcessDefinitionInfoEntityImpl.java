/*
 * Backs ProcessDefinitionInfoEntity with the inherited dynamicObject. Every getter reads one key
 * of it and every setter writes that same key, and each getter's SimplePropertyAttribute names the
 * key too. Id getters pass the stored long through normalizeId, while the setters store the Long
 * as given.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ProcessDefinitionInfoEntityImpl extends AbstractEntity implements ProcessDefinitionInfoEntity {

    public ProcessDefinitionInfoEntityImpl() {
    }

    public ProcessDefinitionInfoEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "processdefinitionid")
    public Long getProcessDefinitionId() {
        // The key here and in setProcessDefinitionId must stay equal to the attribute name, or a
        // value that is set would not be read back.
        return normalizeId(dynamicObject.getLong("processdefinitionid"));
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        // Stores the Long as passed, null included; nothing here checks that the definition
        // exists.
        dynamicObject.set("processdefinitionid", processDefinitionId);
    }

    @Override
    @SimplePropertyAttribute(name = "operation")
    public String getOperation() {
        return dynamicObject.getString("operation");
    }

    @Override
    public void setOperation(String operation) {
        dynamicObject.set("operation", operation);
    }

    @Override
    @SimplePropertyAttribute(name = "actid")
    public String getActId() {
        // The activity id is stored as a plain string, with no trimming or validation.
        return dynamicObject.getString("actid");
    }

    @Override
    public void setActId(String actId) {
        dynamicObject.set("actid", actId);
    }

    @Override
    @SimplePropertyAttribute(name = "entitynumber")
    public String getEntityNumber() {
        return dynamicObject.getString("entitynumber");
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entitynumber", entityNumber);
    }

    @Override
    @SimplePropertyAttribute(name = "infojsonid")
    public Long getInfoJsonId() {
        // Same id handling as getProcessDefinitionId: the raw long goes through normalizeId before
        // it is returned.
        return normalizeId(dynamicObject.getLong("infojsonid"));
    }

    @Override
    public void setInfoJsonId(Long infoJsonId) {
        dynamicObject.set("infojsonid", infoJsonId);
    }

    @Override
    @SimplePropertyAttribute(name = "entityname")
    public ILocaleString getEntityName() {
        // Read through getLocaleString, so callers get an ILocaleString rather than a plain string
        // like the entity number.
        return dynamicObject.getLocaleString("entityname");
    }

    @Override
    public void setEntityName(ILocaleString entityName) {
        dynamicObject.set("entityname", entityName);
    }

    @Override
    public String getDynObjTypeName() {
        // Reports wf_processdefinitioninfo as this entity's dynamic object type; the keys used
        // above belong to that type.
        return "wf_processdefinitioninfo";
    }
}
