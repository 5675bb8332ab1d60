/*
 * Finds the business object for a bill and returns the workflow processes enabled for one of its
 * operations. entityNumber, operation and businessKey must all be non-empty. The object is
 * resolved through WfUtils.findBusinessObject and passed with the operation to the workflow
 * service's getEnabledProcesses. Only a KDException is turned into an error result.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;

public class GetEnabledProcessesApiService extends AbstractWorkflowApiService {

    public final static String PROCINSTID = "procInstId";
    private static final String ENTITYNUMBER = "entityNumber";
    private static final String OPERATION = "operation";
    private static final String BUSINESSKEY = "businessKey";

    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        // The null check on map comes first, so the get calls never run on null; each value is
        // cast to String.
        if (map == null || WfUtils.isEmpty((String) map.get(ENTITYNUMBER))
                || WfUtils.isEmpty((String) map.get(OPERATION))
                || WfUtils.isEmpty((String) map.get(BUSINESSKEY))) {
            return ApiResult.fail(WFMultiLangConstants.getParamsErrorName());
        }
        this.assertInServiceAndLog("GetEnabledProcesses", map);
        try{
            String entityNumber = map.get(ENTITYNUMBER).toString();
            String operation = map.get(OPERATION).toString();
            String businessKey = map.get(BUSINESSKEY).toString();
            Object result =
                    this.invokeBOSService("IWorkflowService", "getEnabledProcesses", WfUtils.findBusinessObject(businessKey, entityNumber), operation);
            return ApiResult.success(result);
        }catch(KDException e){
            return ApiResult.ex(e);
        }

    }
}
