/*
 * Handles a REST request to circulate one workflow task to other users. It checks that taskId,
 * userId and circulationMsg are present, then loads the historical task record from wf_hitaskinst.
 * The task's process definition, process instance and task definition key are used to find the
 * node in the BPMN model and confirm that it allows circulation. The comma-separated user ids are
 * then split, and the request is rejected if its only recipient is the current user or if any
 * named user is unavailable. The message becomes a multi-language value, and every check reports a
 * localized failure through ApiResult.fail; only after all of them pass is IWorkflowService's
 * taskCirculate invoked.
 */
package kd.bos.workflow.api;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 任务节点传阅功能 restful接口
 */
public class TaskCirculateApiService extends AbstractWorkflowApiService {

    /**
     * 执行传阅操作
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> paramMap) {
        // 参数校验
        if (WfUtils.isEmptyString(paramMap.get("taskId"))) {
            // Each missing parameter returns at once with its own key name formatted into the
            // message, so checking stops at the first empty one in the order taskId, userId,
            // circulationMsg.
            return ApiResult.fail(String.format(ResManager.loadKDString("参数（%s）为空，请检查。", "TaskCirculateForBatchApiService_1",
                                                                      "bos-wf-engine", new Object[0]), "taskId"));
        }
        if (WfUtils.isEmptyString(paramMap.get("userId"))) {
            return ApiResult.fail(String.format(ResManager.loadKDString("参数（%s）为空，请检查。", "TaskCirculateForBatchApiService_1",
                                                                      "bos-wf-engine", new Object[0]), "userId"));
        }
        if (WfUtils.isEmptyString(paramMap.get("circulationMsg"))) {
            return ApiResult.fail(String.format(ResManager.loadKDString("参数（%s）为空，请检查。", "TaskCirculateForBatchApiService_1",
                                                                      "bos-wf-engine", new Object[0]), "circulationMsg"));
        }
        // Reached only when all three parameters are non-empty, so requests rejected above return
        // before this call.
        assertInServiceAndLog("taskCirculate", paramMap);

        // Declared outside the try so the service call below can use the values parsed inside it;
        // the 0L start for taskId is never sent, because any parse failure returns first.
        Long taskId = 0L;
        List<Long> userIds = new ArrayList<Long>();
        ILocaleString circulationMsg = null;
        try {
            // A non-numeric taskId throws here, inside the outer try, so it yields the
            // parameter-format failure rather than the node-parsing one.
            taskId = Long.parseLong(paramMap.get("taskId").toString());
            try {// 根据taskId判断该节点是否支持传阅
                // Any exception from this load through the model lookup is caught below and
                // reported with its stack trace as a node-parsing error.
                DynamicObject taskObj = BusinessDataServiceHelper.loadSingle(taskId,
                                                                             "wf_hitaskinst");
                if (taskObj == null) {
                    // 未找到相关任务，数据已经被删除，不可传阅
                    return ApiResult.fail(String.format(ResManager.loadKDString("未找到相关任务，数据已经被删除，不可%s。",
                                                                              "TaskCirculationCmd_3", "bos-wf-engine",
                                                                              new Object[0]),
                                                        WfConfigurationUtil.getCirculationName()));
                }
                WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
                // The model is looked up by both the process definition id and the process
                // instance id read from the loaded task.
                BpmnModel bpmnModel = wfService.getRepositoryService()
                                               .getBpmnModel(taskObj.getLong("processdefinitionid"),
                                                             taskObj.getLong("processinstanceid"));
                FlowElement flowElement = bpmnModel
                                                   .getFlowElement(taskObj.getString("taskdefinitionkey"));
                // The node is rejected when it is not a UserTask (this includes no element
                // matching the key, since null fails instanceof), when it has no circulate model,
                // or when isCirculateWhenMatch is false.
                if (!(flowElement instanceof UserTask)
                        || ((UserTask) flowElement).getCirculateModel() == null
                        || !((UserTask) flowElement).getCirculateModel().isCirculateWhenMatch()) {
                    // 该任务节点不支持{0}功能，请检查流程配置。
                    return ApiResult.fail(String.format(ResManager.loadKDString("该任务节点不支持%s功能，请检查流程配置。",
                                                                                "TaskCirculateApiService_2",
                                                                                "bos-wf-engine", new Object[0]),
                                                        WfConfigurationUtil.getCirculationName()));
                }
            } catch (Exception e) {
                return ApiResult.fail(String.format(ResManager.loadKDString(
                                                                            "解析节点信息出错，请检查taskId是否正确。错误信息：%s",
                                                                            "TaskCirculateApiService_3", "bos-wf-engine",
                                                                            new Object[0]),
                                                    WfUtils.getExceptionStacktrace(e)));
            }
            // 获取传阅人
            String userStr = paramMap.get("userId").toString();
            if (WfUtils.isNotEmpty(userStr)) {
                // Splitting "1001,1002" gives two ids; an empty segment, as in "1001,,1002", makes
                // Long.valueOf throw, and the outer catch reports that as a format error.
                String[] arrs = userStr.split(",");
                for (String val : arrs) {
                    userIds.add(Long.valueOf(val));
                }
            }
            // Input made only of commas, such as ",", splits into no elements and leaves the list
            // empty, so the request ends here.
            if (userIds.isEmpty()) {
                return ApiResult.fail(String.format(ResManager.loadKDString("%s人的参数错误，请检查userId是否正确。",
                                                                          "TaskCirculateApiService_4", "bos-wf-engine",
                                                                          new Object[0]),
                                                    WfConfigurationUtil.getCirculationName()));
            } else if (userIds.size() == 1 && userIds.contains(Long.valueOf(RequestContext.get().getUserId()))) {
                // Only a list holding exactly the current user is rejected: "1001" fails when the
                // current user is 1001, but "1001,1002" passes this check.
                return ApiResult.fail(
                                      // %1$s不能%2$s给自己，请检查。
                                      String.format(ResManager.loadKDString("%1$s不能%2$s给自己，请检查。",
                                                                            "TaskCirculateApiService_5",
                                                                            "bos-wf-engine", new Object[0]),
                                                    WfConfigurationUtil.getCirculationName(),
                                                    WfConfigurationUtil.getCirculationName()));
            }
            // 传阅人用户可用性校验
            for (Long userId : userIds) {
                // Recipients are checked in order, and the first unavailable one ends the request,
                // so none of the listed users receives the circulation.
                boolean userEnable = UserServiceHelper.isUserEnable(userId);
                if (!userEnable) {
                    // %1$s人不可用(不存在或禁用状态)，不能够%2$s，请重新设置。
                    return ApiResult.fail(String.format(ResManager.loadKDString("%1$s人不可用(不存在或禁用状态)，不能够%2$s，请重新设置。",
                                                                                "TaskCirculationForBatchCmd_4",
                                                                                "bos-wf-engine", new Object[0]),
                                                        WfConfigurationUtil.getCirculationName(),
                                                        WfConfigurationUtil.getCirculationName()));
                }
            }
            // 拼接传阅原因，支持多语言
            String circulationMsgStr = paramMap.get("circulationMsg").toString();
            // A message wrapped in braces is read as JSON holding per-language texts keyed by the
            // Lang names zh_CN, zh_TW and en_US, e.g. {"zh_CN":"请阅","en_US":"please read"}; a key
            // missing from the object reaches getMultiLangValue as null.
            if (circulationMsgStr != null && circulationMsgStr.startsWith("{") && circulationMsgStr.endsWith("}")) {
                JSONObject circulatMsg = (JSONObject) JSONObject.parse(circulationMsgStr);
                circulationMsg = WfUtils.getMultiLangValue(circulatMsg.getString(Lang.zh_CN.name()),
                                                           circulatMsg.getString(Lang.zh_TW.name()),
                                                           circulatMsg.getString(Lang.en_US.name()));
            } else {
                // Any other text, including text that starts with a brace but does not end with
                // one, is passed as a single value.
                circulationMsg = WfUtils.getMultiLangValue(circulationMsgStr);
            }
        } catch (Exception e) {
            // Catches failures from taskId parsing, user id splitting and JSON parsing, for
            // example a braced message that is not valid JSON.
            return ApiResult.fail(String.format(ResManager.loadKDString("参数格式错误，请检查。错误信息：%s",
                                                                      "TaskCirculateApiService_7", "bos-wf-engine",
                                                                      new Object[0]),
                                                WfUtils.getExceptionStacktrace(e)));
        }
        try {
            // 调用工作流服务执行传阅
            invokeBOSService("IWorkflowService",
                             "taskCirculate",
                             taskId,
                             userIds,
                             circulationMsg);
            return ApiResult.success("taskCirculate sucesss");
        } catch (KDException e) {
            // Only KDException is turned into an exception result; the success text above is
            // fixed, and the service's return value is not used.
            return ApiResult.ex(e);
        }
    }
}
