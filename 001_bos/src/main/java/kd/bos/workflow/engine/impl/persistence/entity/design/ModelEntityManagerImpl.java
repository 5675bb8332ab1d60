/*
 * Stores process models as ModelEntityImpl rows in wf_model. Both insert and updateModel call
 * stampDates before delegating to the base class, so every save made through these two methods
 * carries a current modify date. Saves that call update directly skip the stamping.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.Date;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Reads and writes the process models.
 */
public class ModelEntityManagerImpl extends AbstractEntityManager<ModelEntity> implements ModelEntityManager {

    public ModelEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ModelEntity> getManagedEntityClass() {
        return ModelEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_model";
    }

    @Override
    public void insert(ModelEntity model, boolean fireCreateEvent) {
        // The dates must be set before super.insert so that they are part of the inserted row.
        stampDates(model);
        super.insert(model, fireCreateEvent);
    }

    @Override
    public ModelEntity updateModel(ModelEntity model) {
        stampDates(model);
        // Calls update directly after stamping rather than the interface default, which would only
        // delegate again.
        return update(model);
    }

    /**
     * A model stored for the first time gets its create date; every save gives it its modify date.
     */
    private void stampDates(ModelEntity model) {
        // One clock reading feeds both dates, so a first save gets equal create and modify dates.
        // For example, an insert at time T gives createdate T and modifydate T. A later
        // updateModel at T2 on the same object keeps createdate T and sets modifydate T2.
        Date now = getClock().getCurrentTime();
        // Checks the raw property rather than a getter because ModelEntity declares no create-date
        // getter. Any non-null value is left untouched.
        if (model.getDynamicObject().get("createdate") == null) {
            model.setCreateDate(now);
        }
        model.setModifyDate(now);
    }

    @Override
    public String getSelectFields() {
        // createdate and modifydate are not in this list, so a model loaded by a query does not
        // carry them among its selected fields.
        return "id,key,name,description,version,type,categoryid,operation,entrabill,entrabillid,businessid,applicationid,orgunitid,deploymentid,bpmnxmlid,publish,discard,creatorid,modifierid";
    }
}
