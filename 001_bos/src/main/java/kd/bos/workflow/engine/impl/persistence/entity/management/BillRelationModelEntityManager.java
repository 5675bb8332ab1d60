/*
 * Finds relation models by target bill alone, or by source and target bill together. Both return
 * lists, since more than one model can match.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface BillRelationModelEntityManager extends EntityManager<BillRelationModelEntity> {

    List<BillRelationModelEntity> getRelationModelByTargetBill(String targetEntity);

    List<BillRelationModelEntity> getRelationModelBySrcAndTargetBill(String srcEntity, String targetEntity);
}
