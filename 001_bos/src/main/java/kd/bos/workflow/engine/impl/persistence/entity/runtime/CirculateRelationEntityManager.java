package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface CirculateRelationEntityManager extends EntityManager<CirculateRelationEntity> {

    /**
     * Records that the bill of the execution has reached the element: a new underway relation row.
     */
    CirculateRelationEntity recordCirculateRelationShip(ExecutionEntity execution, FlowElement element);
}
