/*
 * Lets an administrator clear add-sign on one activity of a process instance. It checks both
 * required parameters, logs and asserts the engine through the base, parses them, and calls
 * IWorkflowService.addSignClearByAdmin. A format error and a KDException from the service map to
 * different results.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;

public class AddSignClearByAdminApiService extends AbstractWorkflowApiService {
    private static final String PROCINSTID = "procinstId";
    private static final String ACTIVITYID = "activityId";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // An empty value fails here, before the engine check that assertInServiceAndLog performs.
        if (WfUtils.isEmptyString(params.get(PROCINSTID))
            || WfUtils.isEmptyString(params.get(ACTIVITYID))) {
            return ApiResult.fail(WFMultiLangConstants.getParamsErrorName());
        }

        assertInServiceAndLog("AddSignClearByAdmin", params);
        Long procinstId = null;
        String activityId = null;

        try {
            // A non-numeric id such as "abc" throws NumberFormatException, which the catch returns
            // as the format error.
            procinstId = Long.parseLong(params.get(PROCINSTID).toString());
            activityId = params.get(ACTIVITYID).toString();
        } catch (Exception e) {
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "AddSignClearByAdminApiService_1", "bos-wf-engine"));
        }

        try {
            Object taskResult =
                    invokeBOSService("IWorkflowService", "addSignClearByAdmin", procinstId, activityId);
            return ApiResult.success(taskResult);
        } catch (KDException e) {
            return ApiResult.ex(e);
        }
    }
}
