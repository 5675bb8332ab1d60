/*
 * Binds AbstractEntityManager to BillSubjectModelEntityImpl and the wf_billsubjectmodel entity. It
 * answers the entity-number lookup with a query builder instead of an array of QFilters.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Reads and writes the bill subject models.
 */
public class BillSubjectModelEntityManagerImpl extends AbstractEntityManager<BillSubjectModelEntity> implements BillSubjectModelEntityManager {

    public BillSubjectModelEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends BillSubjectModelEntity> getManagedEntityClass() {
        return BillSubjectModelEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_billsubjectmodel";
    }

    @Override
    public String getSelectFields() {
        // The default columns. mainfield, mobileformkeyname, biztraceno, biztracenodesc and the
        // create and modify dates, which the entity class reads or writes, are not listed.
        return "id,billsubject,billsubjectname,billsubjectmob,billsubjectmobname,billname,billid,entitynumber,formkey,formkeyname,mobileformkey,sample,businessfieldmappinginfo,referorganization,pushstatusplugin,permissionsplugin,creatorid,modifierid";
    }

    @Override
    public BillSubjectModelEntity findBillSubjectByEntityNumber(String entityNumber) {
        // Builds one equality filter on entitynumber with createQueryBuilder and hands it to
        // findOneByCondition.
        return findOneByCondition(createQueryBuilder().addFilter("entitynumber", entityNumber));
    }
}
