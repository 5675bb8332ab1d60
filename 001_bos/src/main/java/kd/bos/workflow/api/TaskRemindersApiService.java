/*
 * Handles a REST request to send a reminder for a process instance. It requires a
 * processInstanceId that parses as a Long and a non-empty reminderMsg. It then invokes
 * IWorkflowService's taskReminders and returns that method's result as the success payload.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;

/**
 * 流程催办功能 restful接口
 */
public class TaskRemindersApiService extends AbstractWorkflowApiService {
	
	private static final String PROCESSINSTANCEID = "processInstanceId";
	private static final String REMINDERMSG = "reminderMsg";

	/**当前接口提供催办功能
	 */
	@Override
	public ApiResult doCustomService(Map<String, Object> map) {
		
		Object processInstanceIdObj = map.get(PROCESSINSTANCEID);
		if (WfUtils.isEmptyString(processInstanceIdObj)) {
			return ApiResult.fail(ResManager.loadKDString("参数（processInstanceId）为空，请检查。", "TaskRemindersApiService_0", "bos-wf-engine", new Object[0]));
		}
		Long processInstanceId = null;
		try {
			// Values such as "12a" or "1.5" fail here and produce the type error instead of being
			// passed on.
			processInstanceId = Long.valueOf(processInstanceIdObj.toString());
		}
		catch (Exception e) {
			return ApiResult.fail(ResManager.loadKDString("参数（processInstanceId）格式错误（需要Long类型），请检查。", "TaskRemindersApiService_1", "bos-wf-engine", new Object[0]));
		}
		Object reminderMsgObj = map.get(REMINDERMSG);
		if (WfUtils.isEmptyString(reminderMsgObj)) {
			return ApiResult.fail(ResManager.loadKDString("参数（reminderMsg）为空，请检查。", "TaskRemindersApiService_2", "bos-wf-engine", new Object[0]));
		}
        this.assertInServiceAndLog("taskReminders", map);
        try {
			// Unlike the circulation services, the message is not parsed as JSON; its text is
			// wrapped directly in a LocaleString.
			ILocaleString reminderMsg = new LocaleString(reminderMsgObj.toString());
            Object taskRemindersInfo = invokeBOSService("IWorkflowService", "taskReminders",processInstanceId,reminderMsg);
            return ApiResult.success(taskRemindersInfo);
        }
        catch (KDException e) {
            // Only KDException is caught, and it is returned to the caller as an exception result.
            return ApiResult.ex(e);
        }
	}
}
