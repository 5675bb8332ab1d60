/*
 * Routes process suspend and activate notifications to an extension class configured per
 * ExtItfCallerType. The class name is read from WfConfigurationUtil.getSuspendConfigInfo, keyed by
 * the enum name. When a name is present, a small JSON descriptor naming the class is passed with a
 * SuspendInfo to ExternalInterfaceUtil. When a job is suspended and no AFTERSUSPENDPROCESS class
 * is configured, the admins are messaged through SendMessageToAdminsCmd instead.
 */
package kd.bos.workflow.engine;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.api.SuspendInfo;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.cmd.system.SendMessageToAdminsCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.exception.WFEngineException;

public class WfSuspendUtil {

	private WfSuspendUtil() {

	}

	public static void invokeSuspendOrActiveProcess(SuspendInfo suspendInfo, ExtItfCallerType type) {
		// A missing or empty class name means nothing is invoked.
		String className = getSuspendConfigInfo(type);
		if(WfUtils.isNotEmpty(className)) {
			invokeExtItfMethod(suspendInfo, type, className);
		}
	}
	
	public static String getSuspendConfigInfo(ExtItfCallerType type) {
		Map<String, String> suspendConfigInfo = WfConfigurationUtil.getSuspendConfigInfo();
		return suspendConfigInfo.get(type.name());
	}
	
	public static void invokeExtItfMethod(SuspendInfo suspendInfo, ExtItfCallerType type, String className) {
		// The descriptor serialises to an object with type "class" and value set to the class
		// name.
		Map<String, String> map = new HashMap<String, String>(2);
		map.put("type", "class");
		map.put("value", className);
		ExternalInterfaceUtil.executeExtItf(type, SerializationUtils.toJsonString(map), suspendInfo);
	}

	public static void sendMessageToAdmin(CommandContext commandContext, JobEntity job, WFEngineException engineException) {
		String className = getSuspendConfigInfo(ExtItfCallerType.AFTERSUSPENDPROCESS);
		if(WfUtils.isNotEmpty(className)) {
			invokeAfterSuspendProcess(job, engineException, className);
		}else {
			// Without an extension class, the admin message runs as a command within the current
			// command context.
			new SendMessageToAdminsCmd(job, true, engineException).execute(commandContext);
		}
	}

	private static void invokeAfterSuspendProcess(JobEntity job, WFEngineException engineException, String className) {
		SuspendInfo suspendInfo = new SuspendInfo();
		suspendInfo.setBusinessKey(job.getBusinessKey());
		suspendInfo.setEntityNumber(job.getEntityNumber());
		suspendInfo.setElementId(job.getElementId());
		suspendInfo.setProcessInstanceId(job.getProcessInstanceId());
		suspendInfo.setProcessDefinitionId(job.getProcessDefinitionId());
		suspendInfo.setErrMsg(engineException.getMessage());
		// The suspend info built from the job carries the admin user constant, not the request
		// user.
		suspendInfo.setUserId(WfConstanst.ADMIN);
		
		invokeExtItfMethod(suspendInfo, ExtItfCallerType.AFTERSUSPENDPROCESS, className);
	}

}
