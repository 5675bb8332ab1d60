/*
 * Supplies AbstractEntityManager with the relation-type class and field list. It resolves a number
 * to at most one enabled type through findOneByCondition.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class BillRelationTypeEntityManagerImpl extends AbstractEntityManager<BillRelationTypeEntity> implements BillRelationTypeEntityManager {

    public BillRelationTypeEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends BillRelationTypeEntity> getManagedEntityClass() {
        return BillRelationTypeEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Also passed explicitly as the field list of the number lookup.
        return "id,number,name,parseclass,enable";
    }

    /**
     * The enabled relation type with the number; null when there is none.
     */
    @Override
    public BillRelationTypeEntity getRelationTypeByNumber(String number) {
        // Filters on number and on enable = "1", so a disabled type with the number counts as
        // missing. No ordering is passed.
        return findOneByCondition(new QFilter[] {new QFilter("number", "=", number), new QFilter("enable", "=", "1")}, getSelectFields(), null);
    }
}
