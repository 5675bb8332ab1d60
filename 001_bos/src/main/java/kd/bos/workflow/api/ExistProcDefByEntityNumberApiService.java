/*
 * Reports whether a process definition exists for a business entity number. The entityNumber
 * parameter is checked and the call is logged through assertInServiceAndLog. The query is then
 * delegated to IWorkflowService.existProcDefByEntityNumber, and its result is returned as-is
 * inside a success result.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;

/**
 * 判断当前业务单据实体编码对应的流程版本是否存在
 * 
 */

public class ExistProcDefByEntityNumberApiService extends AbstractWorkflowApiService {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // The emptiness check runs before assertInServiceAndLog, so rejected requests are not
        // logged.
        if (WfUtils.isEmptyString(params.get("entityNumber"))) {
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查！", "GetTaskCountApiService_1", "bos-wf-engine"));
        }
        assertInServiceAndLog("procdefIsexistsByEntityNumber", params);

        String entityNumber ;
        try {
        	entityNumber = params.get("entityNumber").toString();
        } catch (Exception e) {
        	return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查！", "GetTaskCountApiService_2", "bos-wf-engine"));
        }
        
        try {
            Object procdefIsexist = invokeBOSService("IWorkflowService", "existProcDefByEntityNumber", entityNumber);
            return ApiResult.success(procdefIsexist);
        } catch (KDException e) {
            return ApiResult.ex(e);
        }
    }
}
