/*
 * Finishes a testing plan record and clears the validate data cached for a run. The three public
 * markers differ only in the state string they hand to finishTestingPlan, which loads the
 * wf_testingplan record, stamps state and end time, adds error text only for failures, and saves.
 * removeValidateDatas keys the cache by the process instance id as a string, the same key
 * BaseBpmnNodeValidator writes under, so the two must stay in step.
 */
package kd.bos.workflow.validation.validator.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;

/**
 * Writes the outcome of a test run onto its testing plan, and drops the node checks recorded for a
 * process instance.
 */
public class BpmnNodeValidateUtil {

    private static final String TESTINGPLAN = "wf_testingplan";

    /**
     * Values written to the plan's state field; BpmnNodeValidatorTest reads "success" and
     * "terminated" back after a run.
     */
    public static final String STATE_SUCCESS = "success";
    public static final String STATE_TERMINATED = "terminated";
    public static final String STATE_FAILED = "failed";

    private BpmnNodeValidateUtil() {
    }

    public static void markTestingPlanSuccess(Long testingPlanId) {
        finishTestingPlan(testingPlanId, STATE_SUCCESS, null);
    }

    public static void markTestingPlanTerminated(Long testingPlanId) {
        finishTestingPlan(testingPlanId, STATE_TERMINATED, null);
    }

    public static void recordValidateFailed(Long testingPlanId, String errorInfo) {
        finishTestingPlan(testingPlanId, STATE_FAILED, errorInfo);
    }

    /**
     * Drops the node checks recorded for the process instance, so a failed run leaves none behind.
     */
    public static void removeValidateDatas(Long procInstId) {
        WfCacheHelper.removeTestingPlanData(String.valueOf(procInstId));
    }

    /**
     * A null id or a plan that no longer loads is ignored, so callers get no error when there is
     * nothing to finish.
     */
    private static void finishTestingPlan(Long testingPlanId, String state, String errorInfo) {
        if (testingPlanId == null) {
            return;
        }
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(testingPlanId, TESTINGPLAN);
        if (plan == null) {
            return;
        }
        plan.set("state", state);
        plan.set("endtime", WfUtils.now());
        // A null errorInfo leaves any error text already on the record untouched; only the failed
        // path passes one.
        if (errorInfo != null) {
            plan.set("errorinfo", errorInfo);
        }
        SaveServiceHelper.update(plan);
    }
}
