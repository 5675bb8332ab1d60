/*
 * Returns one page of the user's data from IWorkflowService.getApplyedProcessAssistantDatas. Most
 * inputs are accepted under both a camelCase and a lowercase key, and the order in which the two
 * are tried differs by parameter. The paging bounds are checked first, then the searchTime value
 * through validateSearchTimeField. The code then resolves userId, page size, start, search text,
 * time range and entity name, and collects the date range, entity name and optional archive route
 * key into a filter map for the service call.
 */
package kd.bos.workflow.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.workflow.engine.WfUtils;

public class GetApplyedProcessAssistantApiService extends AbstractWorkflowApiService {
	public static final String SUBJECT = "subject";
    public static final String ENTITYNAME = "entityName";
    public static final String ENTITYNAMELOWER = "entityname";
    public static final String START = "start";
    public static final String PAGESIZE = "pageSize";
    public static final String PAGESIZELOWER = "pagesize";
    public static final String USERID = "userId";
    public static final String USERIDLOWER = "userid";
    public static final String SEARCHTIME = "searchTime";
    public static final String SEARCHTIMELOWER = "searchtime";
    public static final String BEGINDATE = "beginDate";
    public static final String ENDDATE = "endDate";
    public static final String SEARCHVALUE = "searchValue";
    public static final String SEARCHVALUELOWER = "searchvalue";
    
    public static final String TIMECUSTOM = "timecustom";
    public static final String TIMETO = "timeto";
    public static final String TIMEYESTO = "timeyesto";
    public static final String TIMEWE = "timewe";
    public static final String TIMEMO = "timemo";
    public static final String TIMET = "timet";
    /**
     * Values accepted for searchTime; only timecustom also needs beginDate and endDate.
     */
    private static final String[] SEARCHTIMEARR ={TIMECUSTOM,TIMETO,TIMEYESTO,TIMEWE,TIMEMO,TIMET};

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // Because && binds tighter than ||, each clause stands alone: start must be at least 0,
        // and pageSize or pagesize must be between 0 and 10000 inclusive. A non-numeric value
        // throws NumberFormatException here, outside any try block.
        if (params.get(START) != null && Integer.parseInt(String.valueOf(params.get(START))) < 0 || params.get(PAGESIZE) != null && (
                Integer.parseInt(String.valueOf(params.get(PAGESIZE))) < 0 || Integer.parseInt(String.valueOf(params.get(PAGESIZE))) > 10000)
                || WfUtils.isNotEmptyString(params.get(PAGESIZELOWER)) && (
                Integer.parseInt(String.valueOf(params.get(PAGESIZELOWER))) < 0 || Integer.parseInt(String.valueOf(params.get(PAGESIZELOWER))) > 10000)) {
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetApplyedProcessAssistantApiService_0", "bos-wf-engine"));
        }

        // A non-null result is a ready-made failure response; null means searchTime is acceptable.
        ApiResult apiResult =this.validateSearchTimeField(params);
        if(apiResult !=null) {
        	return apiResult;
        }
        
        // The default page size is 11, which matches a requested size of 10 plus one.
        int pageSize = 11;
        int start = 0;
        String searchTime = "";
        String searchValue = "";
        String entityName = "";
        Map<String, Object> paramFilter = new HashMap<>();
        Long userId;
        // userId wins over userid, and the current request user is used only when neither is
        // given.
        if (WfUtils.isNotEmptyString(params.get(USERID))) {
        	userId = Long.valueOf(params.get(USERID).toString());
        }else if (WfUtils.isNotEmptyString(params.get(USERIDLOWER))) {
        	userId = Long.valueOf(params.get(USERIDLOWER).toString());
        }else {
        	userId = Long.valueOf(RequestContext.get().getUserId());
        }
        // Unlike userId, the lowercase key wins here. One is added to the requested size, so
        // pagesize 20 is sent as 21.
        if (WfUtils.isNotEmptyString(params.get(PAGESIZELOWER))) {
            pageSize = Integer.parseInt(params.get(PAGESIZELOWER).toString())+1;
        }else if (WfUtils.isNotEmptyString(params.get(PAGESIZE))) {
        	pageSize = Integer.parseInt(params.get(PAGESIZE).toString())+1;
        }
        start = (WfUtils.isEmptyString(params.get(START))? start : Integer.parseInt(params.get(START).toString()));
        // The lowercase searchtime key wins, the same order validateSearchTimeField used, so the
        // value validated is the value used.
        if (WfUtils.isNotEmptyString(params.get(SEARCHTIMELOWER))) {
            searchTime ="" + params.get(SEARCHTIMELOWER);
        }else if (WfUtils.isNotEmptyString(params.get(SEARCHTIME))) {
        	searchTime ="" + params.get(SEARCHTIME);
        }
        // The dates are copied only for timecustom, where validation has already ensured both are
        // present.
        if(TIMECUSTOM.equals(searchTime)){
            paramFilter.put(BEGINDATE, params.get(BEGINDATE).toString());
            paramFilter.put(ENDDATE, params.get(ENDDATE).toString());
        }
        if (WfUtils.isNotEmptyString(params.get(SEARCHVALUELOWER))) {
        	searchValue ="" + params.get(SEARCHVALUELOWER);
        }else if (WfUtils.isNotEmptyString(params.get(SEARCHVALUE))) {
        	searchValue ="" + params.get(SEARCHVALUE);
        }
        // entityName wins over entityname. The filter always carries this key, and it holds an
        // empty string when neither is given.
        if (WfUtils.isNotEmptyString(params.get(ENTITYNAME))) {
        	entityName = params.get(ENTITYNAME).toString();
        }else if (WfUtils.isNotEmptyString(params.get(ENTITYNAMELOWER))) {
        	entityName = params.get(ENTITYNAMELOWER).toString();
        }else {
        	entityName = "";
        }
        paramFilter.put(ENTITYNAME, entityName);
        // The archive route key is forwarded only when supplied; otherwise the filter omits it.
        if (params.get("archiveRouteKey") != null) {
            paramFilter.put("archiveRouteKey", params.get("archiveRouteKey"));
        }
        try {
            Object tasks = invokeBOSService("IWorkflowService", "getApplyedProcessAssistantDatas",userId,start,pageSize,
                    searchValue,searchTime,paramFilter);
            return ApiResult.success(tasks);
        } catch (Exception e) {
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetApplyedProcessAssistantApiService_2", "bos-wf-engine"));
        }

    }
    /**
     * Uses searchtime if it is non-empty and searchTime otherwise. A non-blank value must be a
     * String from SEARCHTIMEARR. For timecustom, both dates must parse as yyyy-MM-dd, and a begin
     * date one day after the end date is rejected while equal dates pass.
     */
    private ApiResult validateSearchTimeField(Map<String, Object> params){
        Object searchTimeVal = WfUtils.isNotEmptyString(params.get(SEARCHTIMELOWER)) ? params.get(SEARCHTIMELOWER) : params.get(SEARCHTIME);
        if(StringUtils.isNotBlank(searchTimeVal)){
            if(!(searchTimeVal instanceof  String)){
                return ApiResult.fail(ResManager.loadKDString("searchTime参数格式错误，请检查。", "GetApplyedProcessAssistantApiService_6", "bos-wf-engine"));
            }
            List<String> searchTimeList = Arrays.asList(SEARCHTIMEARR);
            if(!searchTimeList.contains(searchTimeVal)){
                return ApiResult.fail(ResManager.loadKDString("searchTime参数错误，请检查。", "GetApplyedProcessAssistantApiService_6", "bos-wf-engine"));
            }if(TIMECUSTOM.equals(searchTimeVal)) {
                Object beginDateVal = params.get(BEGINDATE);
                Object endDateVal = params.get(ENDDATE);
                if(beginDateVal == null || endDateVal ==null){
                    return ApiResult.fail(ResManager.loadKDString("searchTime参数必须配合beginDate起始时间、endDate结束时间使用。", "GetApplyedProcessAssistantApiService_5", "bos-wf-engine"));
                }
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date begineDate = simpleDateFormat.parse(beginDateVal.toString());
                    Date endDate = simpleDateFormat.parse(endDateVal.toString());
                    if(begineDate.after(endDate)){
                        return ApiResult.fail(ResManager.loadKDString("起始日期不能小于结束日期。", "GetApplyedProcessAssistantApiService_3", "bos-wf-engine"));
                    }
                }catch (ParseException parseException){
                    return ApiResult.fail(ResManager.loadKDString("请输入yyyy-MM-dd格式的日期数据。", "GetApplyedProcessAssistantApiService_4", "bos-wf-engine"));
                }

            }
        }
        // A blank searchTime skips every check and counts as valid.
        return null;
    }
}
