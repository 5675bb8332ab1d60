/*
 * Checks end events with the common id check, then an exact end-type match when the plan gives
 * one, then a set end time.
 */
package kd.bos.workflow.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPathEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

/**
 * An end event passes when the run ended through it with the expected kind of end.
 */
public class EndEventValidator extends BaseBpmnNodeValidator {

    @Override
    protected void validateNodeDetail(HistoricActivityInstanceEntity activityInstance, TestingPathEntity pathItem) {
        if (pathItem.getActivityType() != null && !pathItem.getActivityType().equals(activityInstance.getActivityType())) {
            fail(activityInstance, String.format(ResManager.loadKDString("expected end type %s",
                "EndEventValidator_0", "bos-wf-unittest", new Object[0]), pathItem.getActivityType()));
        }
        // A null end time fails the node even when the type matched.
        if (activityInstance.getEndTime() == null) {
            fail(activityInstance, ResManager.loadKDString("the end event has not ended", "EndEventValidator_1",
                "bos-wf-unittest", new Object[0]));
        }
    }
}
