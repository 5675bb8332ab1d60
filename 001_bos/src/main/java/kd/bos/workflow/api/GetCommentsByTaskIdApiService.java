/*
 * Reads a task id from the request map and sets an archive routing condition for "wf_hicomment"
 * keyed on "ftaskid". It then confirms the task exists and returns the result of the workflow
 * service's getCommentsByTaskId. Parsing, routing and the existence check share one try block, so
 * any failure there, such as a non-numeric id, gives the same parameter-format failure. Only a
 * KDException from the service call is reported through ApiResult.ex.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.ArchiveService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;

/**
 * @Description:获取历史任务数据中的审批记录
 */
public class GetCommentsByTaskIdApiService extends AbstractWorkflowApiService {
    private static final String TASKID = "taskId";

    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        // A missing key and an empty value both fail here, before logging or parsing; a value that
        // is present but not numeric passes and is caught at the parse below.
        if (WfUtils.isEmptyString(map.get(TASKID))) {
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查！", "GetCommentsByTaskIdApiService_0", "bos-wf-engine", new Object[0]));
        }
        this.assertInServiceAndLog("getCommentsByTaskId", map);
        long taskId;
        try {
            taskId = Long.parseLong(map.get(TASKID).toString());
            ArchiveRouteIndexCondition archiveRouteIndexCondition = new ArchiveRouteIndexCondition("ftaskid", taskId);
            // The route condition is set before isTaskExist and the service call, so both run
            // after it.
            ArchiveService.create().injectArchiveRouteInfo("wf_hicomment", archiveRouteIndexCondition);
            if (!isTaskExist(taskId)){
                return ApiResult.fail(ResManager.loadKDString("任务不存在，请检查taskId是否正确！", "GetCommentsByTaskIdApiService_1", "bos-wf-engine", new Object[0]));
            }
        }catch (Exception e){
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查！", "GetCommentsByTaskIdApiService_2", "bos-wf-engine", new Object[0]));
        }
        try {
            Object result = this.invokeBOSService("IWorkflowService", "getCommentsByTaskId", taskId);
            return ApiResult.success(result);
        } catch (KDException e) {
            return ApiResult.ex(e);
        }
    }
}
