/*
 * Implements the common check for each node of a test run: validateNode checks the path item and
 * node id, hands over to the subclass's validateNodeDetail, and only then records the node. Every
 * failure is a KDBizException, so a failing node is never recorded and the caller sees the
 * message.
 */
package kd.bos.workflow.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPathEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

/**
 * Checks one passed node of a test run against the testing plan's expected path item. A node that
 * passes is recorded in the plan's validate data of its process instance; one that does not throws.
 */
public abstract class BaseBpmnNodeValidator {

    public void validateNode(HistoricActivityInstanceEntity activityInstance, TestingPathEntity pathItem, Long testingPlanId) {
        if (pathItem == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("Node check failed: %s has no item in the testing plan.",
                "BaseBpmnNodeValidator_0", "bos-wf-unittest", new Object[0]), activityInstance.getActivityName()));
        }
        // For example, node id audit2 passes for any activity id ending in audit2; a null on
        // either side fails at once.
        String activityId = activityInstance.getActivityId();
        // The plan keeps the node id, the instance the full definition key; it ends with the node id.
        if (activityId == null || pathItem.getNodeId() == null || !activityId.endsWith(pathItem.getNodeId())) {
            throw new KDBizException(String.format(ResManager.loadKDString("Node check failed: expected node %1$s, actual node %2$s.",
                "BaseBpmnNodeValidator_1", "bos-wf-unittest", new Object[0]), pathItem.getNodeId(), activityId));
        }
        validateNodeDetail(activityInstance, pathItem);
        // Recording comes last, so only fully checked nodes are stored; the key is the process
        // instance id as a string, which BpmnNodeValidateUtil.removeValidateDatas clears, and the
        // value is this activity instance id.
        WfCacheHelper.putTestingPlanData(String.valueOf(activityInstance.getProcessInstanceId()),
            new String[]{String.valueOf(activityInstance.getId())});
    }

    /**
     * The checks of the node's own kind, after its id matched.
     */
    protected abstract void validateNodeDetail(HistoricActivityInstanceEntity activityInstance, TestingPathEntity pathItem);

    /**
     * Always throws, so code after a fail call never runs for that node; the activity name leads
     * the message.
     */
    protected void fail(HistoricActivityInstanceEntity activityInstance, String reason) {
        throw new KDBizException(String.format(ResManager.loadKDString("Node check failed: %1$s, %2$s.",
            "BaseBpmnNodeValidator_2", "bos-wf-unittest", new Object[0]), activityInstance.getActivityName(), reason));
    }
}
