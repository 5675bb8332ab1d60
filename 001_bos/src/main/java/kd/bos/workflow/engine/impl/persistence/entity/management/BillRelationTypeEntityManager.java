/*
 * Looks up a single relation type by its number, unlike the relation-model queries, which return
 * lists.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface BillRelationTypeEntityManager extends EntityManager<BillRelationTypeEntity> {

    BillRelationTypeEntity getRelationTypeByNumber(String number);
}
