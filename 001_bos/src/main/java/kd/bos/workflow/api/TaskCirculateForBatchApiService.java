/*
 * Handles a REST request to circulate several tasks at once. getValidateMsg checks the four
 * parameters in a fixed order, and validateMapValue parses each one into an instance field as a
 * side effect. doCustomService resets those fields at the start of every call and runs validation.
 * Only if no message comes back does it pass the fields to IWorkflowService's
 * taskCirculateForBatch, returning that method's result as the success payload. The fields are
 * state shared between validation and the service call, so the call must come after validation has
 * filled them.
 */
package kd.bos.workflow.api;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.workflow.engine.WfUtils;

/**
 * 批量传阅功能 restful接口
 */
public class TaskCirculateForBatchApiService extends AbstractWorkflowApiService {

    //任务ids
    private static final String TASKIDS = "taskIds"; 
    //传阅人ids
    private static final String CIRCULATIONUSERIDS = "circulationUserIds"; 
    //发起传阅用户id
    private static final String SENDERUSERID = "senderUserId";
    //传阅原因
    private static final String CIRCULATIONMSG = "circulationMsg"; 
    
    /**
     * Filled by validateMapValue from comma-separated text, with empty segments skipped.
     */
    private List<Long> taskIds;
    private List<Long> circulationUserIds;
    /**
     * Stays 0L until the senderUserId parameter has been parsed.
     */
    private Long senderUserId;
    private ILocaleString circulationMsg;
    
    /**
     * 批量传阅接口
     * 解析restful方式传入的参数，再通过invokeBOSService调用对应的taskCirculateForBatch接口
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> paramMap) {
        assertInServiceAndLog("kd.bos.workflow.api.TaskCirculateForBatchApiService map：", paramMap);
        // Reset on every request so that ids from an earlier call on the same instance are not
        // carried into this one.
        this.taskIds = new ArrayList<>();
        this.circulationUserIds = new ArrayList<>();
        this.senderUserId = 0L;
        this.circulationMsg = new LocaleString();
        // 参数校验
        String validateMsg = getValidateMsg(paramMap);
        // A null or empty message means every check passed.
        if (null != validateMsg && !validateMsg.isEmpty()) {
            return ApiResult.fail(validateMsg);
        }
        try {
            // Arguments go by position in the order tasks, recipients, sender, message.
            Object taskCirculateForBatchInfo = invokeBOSService("IWorkflowService", "taskCirculateForBatch",this.taskIds,this.circulationUserIds,this.senderUserId,this.circulationMsg);
            return ApiResult.success(taskCirculateForBatchInfo);
        }
        catch (KDException e) {
            return ApiResult.ex(e);
        }
    }
    
    /**
     * 对传入的参数进行相关校验
     * @param paramMap
     * @return 校验失败信息，校验通过时为null
     */
    private String getValidateMsg(Map<String, Object> paramMap) {
        // Checking stops at the first failing key, in the order taskIds, circulationUserIds,
        // senderUserId, circulationMsg, so later fields keep their reset values when an earlier
        // key fails.
        String validateMsg;
        //传入的参数进行合法性校验
        if (null == paramMap || paramMap.isEmpty()) {
            return ResManager.loadKDString("传入的参数map为空，请检查。", "TaskCirculateForBatchApiService_0", "bos-wf-engine", new Object[0]);
        }
        //校验任务ids参数taskIds是否为空
        validateMsg = validateMapValue(paramMap, TASKIDS);
        if (null != validateMsg) {
            return validateMsg;
        }
        
        //校验传阅人ids参数circulationUserIds是否为空
        validateMsg = validateMapValue(paramMap, CIRCULATIONUSERIDS);
        if (null != validateMsg) {
            return validateMsg;
        }
        
        //校验发起传阅用户id参数senderUserId是否为空
        validateMsg = validateMapValue(paramMap, SENDERUSERID);
        if (null != validateMsg) {
            return validateMsg;
        }
        
        //校验传阅原因参数circulationMsg是否为空
        validateMsg = validateMapValue(paramMap, CIRCULATIONMSG);
        if (null != validateMsg) {
            return validateMsg;
        }
        
        return null;
    }
    
    /**
     * 对传入的map进行校验和对对应的参数进行赋值
     * @param paramMap
     * @param key
     * @return 校验失败信息，校验通过时为null
     */
    private String validateMapValue (Map<String, Object> paramMap, String key) {
        // A value counts as missing when it is null or its toString is empty; whitespace alone is
        // not treated as empty.
        Object valueObj = paramMap.get(key);
        //校验参数数据是否存在
        if (null == valueObj || valueObj.toString().isEmpty()) {
            return String.format(ResManager.loadKDString("参数（%s）为空，请检查。", "TaskCirculateForBatchApiService_1", "bos-wf-engine", new Object[0]), key);
        }
        //获取发送传阅的用户ID
        if (SENDERUSERID.equals(key)) {
            // The sender id and the message are single values, so they return before the comma
            // splitting below.
            this.senderUserId = Long.valueOf(valueObj.toString());
            return null;
        }
        //获取传阅原因
        if (CIRCULATIONMSG.equals(key)) {
            // JSON input is read for the zh_CN, zh_TW and en_US keys; anything else becomes a
            // single-text value.
            if (WfUtils.isJSONFormat(valueObj)) {
                JSONObject circulatMsg = (JSONObject) JSONObject.parse(valueObj.toString());
                this.circulationMsg = WfUtils.getMultiLangValue(circulatMsg.getString(Lang.zh_CN.name()), circulatMsg.getString(Lang.zh_TW.name()), circulatMsg.getString(Lang.en_US.name()));
            }
            else {
                this.circulationMsg = WfUtils.getMultiLangValue(valueObj.toString());
            }
            return null;
        }
        String[] valueStrs = valueObj.toString().split(",");
        // For "," the split returns no elements, so the parameter is reported as empty; for "1,,2"
        // it gives "1", "" and "2", and the loop skips the empty one.
        if (null == valueStrs || 0 == valueStrs.length) {
            return String.format(ResManager.loadKDString("参数（%s）为空，请检查。", "TaskCirculateForBatchApiService_1", "bos-wf-engine", new Object[0]), key);
        }
        for (String valueStr : valueStrs) {
            if (null == valueStr || valueStr.isEmpty()) {
                continue;
            }
            //赋值任务ID
            if (TASKIDS.equals(key)) {
                this.taskIds.add(Long.valueOf(valueStr));
            }
            //赋值传阅人Id
            else if (CIRCULATIONUSERIDS.equals(key)) {
                this.circulationUserIds.add(Long.valueOf(valueStr));
            }
        }
        return null;
    }

}
