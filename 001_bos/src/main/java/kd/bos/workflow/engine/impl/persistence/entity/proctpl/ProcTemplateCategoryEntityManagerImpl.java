/*
 * Binds category entities to the entity name wf_proctemplatecategory and to the
 * ProcTemplateCategoryEntityImpl class. It also supplies the default select list and an id-ordered
 * lookup built on the inherited query builder.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import java.util.List;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ProcTemplateCategoryEntityManagerImpl extends AbstractEntityManager<ProcTemplateCategoryEntity> implements ProcTemplateCategoryEntityManager {
    public ProcTemplateCategoryEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ProcTemplateCategoryEntity> getManagedEntityClass() {
        return ProcTemplateCategoryEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_proctemplatecategory";
    }

    @Override
    public String getSelectFields() {
        // Yields "createDate,modifyDate,name,number,parent,creatorid,modifierid". The seven %s
        // slots match the seven array entries, so a new field must be added to both.
        return String.format("%s,%s,%s,%s,%s,%s,%s",
                new Object[]{"createDate", "modifyDate", "name", "number", "parent", "creatorid", "modifierid"});
    }

    @Override
    public List<ProcTemplateCategoryEntity> findAllProcTemplateCategories(String fields) {
        // The caller's field list replaces getSelectFields for this query, and rows come back in
        // ascending id order.
        String orderBy = String.format("%s ASC", new Object[]{"id"});
        return findByQueryBuilder(createQueryBuilder().setSelectFields(fields).orderBy(orderBy));
    }
}
