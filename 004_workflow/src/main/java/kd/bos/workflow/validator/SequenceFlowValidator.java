/*
 * Checks sequence flows with nothing beyond the base class's id suffix check; the empty detail
 * step means a flow is recorded as soon as its id matches.
 */
package kd.bos.workflow.validator;

import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPathEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

/**
 * A sequence flow passes when the run took the expected one; it has nothing more to check.
 */
public class SequenceFlowValidator extends BaseBpmnNodeValidator {

    @Override
    protected void validateNodeDetail(HistoricActivityInstanceEntity activityInstance, TestingPathEntity pathItem) {
        // The matching flow id, checked by the base, is the whole check.
    }
}
