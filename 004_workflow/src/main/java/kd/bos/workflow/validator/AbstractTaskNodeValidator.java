/*
 * Holds the shared detail check for task-like nodes; the audit, user and YunzhijiaTask validators
 * inherit it and add nothing of their own.
 */
package kd.bos.workflow.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPathEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

/**
 * A task node passes when it is of the expected kind and a task was made for it.
 */
public abstract class AbstractTaskNodeValidator extends BaseBpmnNodeValidator {

    @Override
    protected void validateNodeDetail(HistoricActivityInstanceEntity activityInstance, TestingPathEntity pathItem) {
        // A path item without an activity type skips this check, and the comparison is exact and
        // case-sensitive; fail throws, so a type mismatch stops before the task check.
        if (pathItem.getActivityType() != null && !pathItem.getActivityType().equals(activityInstance.getActivityType())) {
            fail(activityInstance, String.format(ResManager.loadKDString("expected node type %s",
                "AbstractTaskNodeValidator_0", "bos-wf-unittest", new Object[0]), pathItem.getActivityType()));
        }
        if (WfUtils.isEmpty(activityInstance.getTaskId())) {
            fail(activityInstance, ResManager.loadKDString("no task was created", "AbstractTaskNodeValidator_1",
                "bos-wf-unittest", new Object[0]));
        }
    }
}
