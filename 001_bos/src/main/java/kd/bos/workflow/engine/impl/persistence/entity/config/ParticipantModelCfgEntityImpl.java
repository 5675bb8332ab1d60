/*
 * Maps a participant model row onto its DynamicObject, whose type name comes from
 * EntityNumberConstant.PARTICIPANTMODELCONFIG. Each getter reads one string property with no
 * conversion.
 */
package kd.bos.workflow.engine.impl.persistence.entity.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ParticipantModelCfgEntityImpl extends AbstractEntity implements ParticipantModelCfgEntity {

    private static final long serialVersionUID = 1L;

    public ParticipantModelCfgEntityImpl() {
    }

    public ParticipantModelCfgEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * The attribute names the property this getter exposes; it equals the column name passed to
     * getString.
     */
    @Override
    @SimplePropertyAttribute(name = "number")
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    @SimplePropertyAttribute(name = "parser")
    public String getParser() {
        return dynamicObject.getString("parser");
    }

    @Override
    @SimplePropertyAttribute(name = "formid")
    public String getFormId() {
        return dynamicObject.getString("formid");
    }

    @Override
    public String getDynObjTypeName() {
        // Same constant that ParticipantModelCfgEntityManagerImpl.getEntityName returns, so entity
        // and manager refer to one table.
        return EntityNumberConstant.PARTICIPANTMODELCONFIG;
    }
}
