/*
 * Takes a process instance id and checks that a row with that id exists in "wf_hiprocinst". If it
 * does, it returns the result of the workflow service's getPreComputorRecord for that id. The id
 * must arrive as a numeric string. A missing or empty value fails before anything is logged.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;

public class GetPreComputorRecordApiService extends AbstractWorkflowApiService {

    public final static String PROCINSTID = "procInstId";

    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        if (map == null || map.get(PROCINSTID) == null || WfUtils.isEmpty((String) map.get(PROCINSTID))) {
            return ApiResult.fail(WFMultiLangConstants.getParamsErrorName());
        }
        this.assertInServiceAndLog("GetPreComputorRecord", map);
        try{
            Long procinstId = Long.parseLong((String) map.get(PROCINSTID));
            // Only ids with a row in wf_hiprocinst go on to the service call. Otherwise the parsed
            // id fills the %s of the localized message, so an id of 123 shows as "(123)".
            boolean exist = QueryServiceHelper.exists("wf_hiprocinst", procinstId);
            if (!exist) {
                return ApiResult.fail(String.format(ResManager.loadKDString("流程实例(%s)不存在，请检查参数是否正确","GetPreComputorRecordApiService_0","bos-wf-engine", new Object[0]), procinstId));
            }
            Object result = this.invokeBOSService("IWorkflowService", "getPreComputorRecord", new Object[]{procinstId});
            return ApiResult.success(result);
        }catch(KDException e){
            return ApiResult.ex(e);
        }
    }
}
