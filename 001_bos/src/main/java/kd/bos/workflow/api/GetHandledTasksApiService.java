/*
 * Returns a page of tasks a user has handled. start and limit are checked first: start must be at
 * least 0 and limit must be from 0 to 10000. The user id comes from the request or from the
 * current context, optional filters go into a string map, and a sort clause is built. These five
 * values go, in that order, to the workflow service's getHandledTasksByUserId. Errors while
 * reading the parameters give a format failure, and a KDException from the service call becomes an
 * exception result.
 */
package kd.bos.workflow.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;

public class GetHandledTasksApiService extends AbstractWorkflowApiService {

    //单据主题
    public static final String SUBJECT = "subject";
    //单据编号
    public static final String BILLNO = "billno";
    //实体名称
    public static final String ENTITYNAME = "entityName";
    //终端类型
    public static final String TERMINALTYPE = "terminalType";

    public static final String START = "start";
    public static final String LIMIT = "limit";


    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        // Values go through String.valueOf, so numbers and numeric strings both pass. For example,
        // start=0 with limit=10000 passes, while limit=10001 or start=-1 fails.
        if (  map.get(START) == null ||  Integer.parseInt(String.valueOf(map.get(START))) < 0
                || map.get(LIMIT) == null||  Integer.parseInt(String.valueOf(map.get((LIMIT)))) < 0
                || Integer.parseInt(String.valueOf(map.get((LIMIT)))) > 10000) {
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。","GetHandledTasksApiService_1","bos-wf-engine", new Object[0]));
        }
        this.assertInServiceAndLog("getHandledTasksByUserId", map);

        String userId;
        int start;
        int limit;
        String orderby;
        // The map always holds the keys subject, billno, entityName and terminalType, with empty
        // strings for values not supplied; archiveRouteKey is added only when it is present.
        Map<String, String> sqlParamMap = new HashMap();

        try{
            //操作人id，优先取传入的userId参数，都为空时取context中的userid
            if (WfUtils.isNotEmptyString(map.get("userId"))) {
                userId = map.get("userId").toString();
            } else if (WfUtils.isNotEmptyString(map.get("userid"))) {
                userId = map.get("userid").toString();
            } else {
                userId = RequestContext.get().getUserId();
            }
            // Parsed again after the check above; for valid input this gives the same integers.
            start = Integer.parseInt(map.get(START).toString());
            limit = Integer.parseInt(map.get(LIMIT).toString());
            String subject = WfUtils.isEmptyString(map.get(SUBJECT)) ? "" : map.get(SUBJECT).toString();
            //单据编号
            String billno = WfUtils.isEmptyString(map.get(BILLNO)) ? "" : map.get(BILLNO).toString();
            //实体名称
            String entityName = "";
            // The camelCase key wins when it is non-empty. For example, {"entityName":"",
            // "entityname":"x"} gives "x".
            if (WfUtils.isNotEmptyString(map.get(ENTITYNAME))) {
                entityName = map.get(ENTITYNAME).toString();
            } else if (WfUtils.isNotEmptyString(map.get("entityname"))) {
                entityName = map.get("entityname").toString();
            }
            String terminalType = "";
            if (WfUtils.isNotEmptyString(map.get(TERMINALTYPE))) {
                terminalType = map.get(TERMINALTYPE).toString();
            } else if (WfUtils.isNotEmptyString(map.get("terminaltype"))) {
                terminalType = map.get("terminaltype").toString();
            }
            sqlParamMap.put(SUBJECT, subject);
            sqlParamMap.put(BILLNO, billno);
            sqlParamMap.put(ENTITYNAME, entityName);
            sqlParamMap.put(TERMINALTYPE, terminalType);
            if (map.get("archiveRouteKey") != null) {
                // The value is cast to String, so a non-string archiveRouteKey throws and the
                // catch below reports it as a format failure.
                sqlParamMap.put("archiveRouteKey", (String)map.get("archiveRouteKey"));
            }
            // getOrderBy is called inside the try, so any exception it throws also becomes a
            // format failure.
            orderby = WfUtils.getOrderBy(map.get("sortField"), map.get("sortType"));
        } catch (Exception e) {
            String error = ResManager.loadKDString("参数格式错误，请检查。","GetHandledTasksApiService_2","bos-wf-engine", new Object[0]);
            return ApiResult.fail(error);
        }

        try {
            // The array order is start, limit, userId, filter map, then order-by.
            Object result = this.invokeBOSService("IWorkflowService", "getHandledTasksByUserId",new Object[]{start, limit, userId, sqlParamMap,orderby});
            return ApiResult.success(result);
        } catch (KDException e) {
            return ApiResult.ex(e);
        }
    }
}
