/*
 * Supplies AbstractEntityManager with the relation-model entity class and field list. Each lookup
 * becomes an array of QFilters handed to findByQueryFilters. getEntityName is not overridden here,
 * so the entity name comes from the base class.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Reads the enabled bill relation models.
 */
public class BillRelationModelEntityManagerImpl extends AbstractEntityManager<BillRelationModelEntity> implements BillRelationModelEntityManager {

    public BillRelationModelEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends BillRelationModelEntity> getManagedEntityClass() {
        return BillRelationModelEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // The default columns. They include srcbill, targetbill and enable, the properties the
        // lookups filter on.
        return "id,number,relationtype,paramjson,srcbill,targetbill,enable";
    }

    @Override
    public List<BillRelationModelEntity> getRelationModelByTargetBill(String targetEntity) {
        // enable is compared with the string "1", so disabled models are left out. For example, a
        // target bill with one enabled and one disabled model yields a list of one.
        return findByQueryFilters(new QFilter[] {new QFilter("targetbill", "=", targetEntity), new QFilter("enable", "=", "1")});
    }

    @Override
    public List<BillRelationModelEntity> getRelationModelBySrcAndTargetBill(String srcEntity, String targetEntity) {
        // Adds a source-bill filter to the same target and enable filters, so the result is a
        // subset of getRelationModelByTargetBill for that target.
        return findByQueryFilters(new QFilter[] {new QFilter("srcbill", "=", srcEntity),
                new QFilter("targetbill", "=", targetEntity), new QFilter("enable", "=", "1")});
    }
}
