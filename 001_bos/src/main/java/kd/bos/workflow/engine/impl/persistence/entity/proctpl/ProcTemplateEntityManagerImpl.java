/*
 * Binds process templates to the entity name wf_proctemplate and to the ProcTemplateEntityImpl
 * class. It supplies the default fifteen-field select list and deletes each template together with
 * its resource.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ProcTemplateEntityManagerImpl extends AbstractEntityManager<ProcTemplateEntity> implements ProcTemplateEntityManager {
    public ProcTemplateEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ProcTemplateEntity> getManagedEntityClass() {
        return ProcTemplateEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_proctemplate";
    }

    @Override
    public String getSelectFields() {
        String createDate = "createDate";
        String modifyDate = "modifyDate";
        // Fifteen %s slots match fifteen names, from "createDate,modifyDate,name" through
        // "parent,resourceid,publish"; keep the two counts equal when adding a field.
        return String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
                new Object[]{createDate, modifyDate, "name", "number", "identification", "entity", "description", "level", "category", "org", "creatorid", "modifierid", "parent", "resourceid", "publish"});
    }

    @Override
    public void delete(ProcTemplateEntity entity) {
        // remove the template's resource before the template itself
        Long resourceId = entity.getResourceId();
        // If the resource delete throws, super.delete is never reached and the template stays. The
        // resource id is passed exactly as the entity returns it, with no null check.
        this.getResourceEntityManager().delete(resourceId);
        super.delete(entity);
    }
}
