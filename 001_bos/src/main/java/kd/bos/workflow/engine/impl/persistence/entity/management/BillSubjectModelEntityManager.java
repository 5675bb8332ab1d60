/*
 * Adds a single lookup of a bill's subject model by the bill's entity number to the generic
 * EntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface BillSubjectModelEntityManager extends EntityManager<BillSubjectModelEntity> {

    /**
     * The subject model of a bill, or null when the bill has none.
     */
    BillSubjectModelEntity findBillSubjectByEntityNumber(String entityNumber);
}
