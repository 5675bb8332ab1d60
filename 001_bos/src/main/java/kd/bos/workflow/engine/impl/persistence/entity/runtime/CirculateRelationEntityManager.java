package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.bpmn.model.FlowElement;

/**
 * The circulate relations of business-flow bills (wf_circulaterelation).
 */
public interface CirculateRelationEntityManager extends EntityManager<CirculateRelationEntity> {

    /**
     * Records that the bill of the execution has reached the element: a new underway relation row.
     */
    CirculateRelationEntity recordCirculateRelationShip(ExecutionEntity execution, FlowElement element);

}
