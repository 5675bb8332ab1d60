/*
 * Exposes workflow engine operations as open API POST endpoints: unsuspend, suspend, jump, abort,
 * add-sign, pre-computation record and instance lookup by bill. All of them delegate to one
 * WorkflowService obtained in the constructor. Each catches KDException and logs the stack trace.
 * It returns the exception's own code and message when EngineAPIExceptionEnum recognises the code,
 * and otherwise an endpoint-specific enum code. Only addSign checks the caller's permission first,
 * and exceptions other than KDException are not caught.
 */
package kd.bos.workflow.api;

import java.io.Serializable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.engine.AddsignInfoForApi;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.exception.EngineAPIExceptionEnum;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

@ApiController(value = "wf", desc = "引擎api")
@ApiMapping("/")
public class ApiEngineController implements Serializable {
	private static final long serialVersionUID = 1653376362626959895L;
	private Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Fetched by name from ServiceFactory in the constructor and shared by every endpoint.
	 */
	private WorkflowService workflowService = null;

	public ApiEngineController() {
		workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
	}

	/**
	 * Passes the single id to revokeSuspendProcessInstancesByIds.
	 */
	@ApiPostMapping(value = "/revokeProcessInstancesByProcessInstanceId", desc = "手工解挂")
	public CustomApiResult<String> revokeProcessInstancesByProcessInstanceId(@ApiParam(value = "流程实例id", required = true) Long processInstanceId) {
		try {
			workflowService.revokeSuspendProcessInstancesByIds(processInstanceId);
			return CustomApiResult.success(ResManager.loadKDString("手工解挂成功。", "ApiEngineController_7", "bos-wf-engine"));
		} catch (KDException e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
			// A null error code, or a code the enum does not know, falls through to the endpoint's
			// own fallback code below.
			if (e.getErrorCode()!=null && EngineAPIExceptionEnum.isExistCode(e.getErrorCode().getCode())) {
				return CustomApiResult.fail(e.getErrorCode().getCode(), e.getErrorCode().getMessage());
			}
			// Fallback used when the exception's code is unknown or missing.
			return CustomApiResult.fail(EngineAPIExceptionEnum.REVOKEERRORCODE.getCode(),
					EngineAPIExceptionEnum.REVOKEERRORCODE.getDesc());
		}
	}

	/**
	 * Same error mapping as above, with SUSPENDERRORCODE as the fallback.
	 */
	@ApiPostMapping(value = "/suspendProcessInstanceByProcessInstanceId", desc = "手工挂起")
	public CustomApiResult<String> suspendProcessInstanceByProcessInstanceId(@ApiParam(value = "流程实例id", required = true) Long processInstanceId) {
		try {
			workflowService.suspendProcessInstanceByProcessInstanceId(processInstanceId);
			return CustomApiResult.success(ResManager.loadKDString("手工挂起成功。", "ApiEngineController_9", "bos-wf-engine"));
		} catch (KDException e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
			if (e.getErrorCode()!=null && EngineAPIExceptionEnum.isExistCode(e.getErrorCode().getCode())) {
				return CustomApiResult.fail(e.getErrorCode().getCode(), e.getErrorCode().getMessage());
			}
			return CustomApiResult.fail(EngineAPIExceptionEnum.SUSPENDERRORCODE.getCode(),
					EngineAPIExceptionEnum.SUSPENDERRORCODE.getDesc());
		}
	}

	/**
	 * Moves the instance from srcId to destId; note the service takes destination before source.
	 */
	@ApiPostMapping(value = "/jumpToNode", desc = "流程跳转")
	public CustomApiResult<String> jumpToNode(@ApiParam(value = "流程实例id", required = true) Long processInstanceId,
			@ApiParam(value = "目标节点id", required = true) String destId,
			@ApiParam(value = "源节点id", required = true) String srcId) {
		try {
			workflowService.jumpToNode(processInstanceId, destId, srcId);
			return CustomApiResult.success(ResManager.loadKDString("流程跳转成功。", "ApiEngineController_13", "bos-wf-engine"));
		} catch (KDException e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
			if (e.getErrorCode()!=null && EngineAPIExceptionEnum.isExistCode(e.getErrorCode().getCode())) {
				return CustomApiResult.fail(e.getErrorCode().getCode(), e.getErrorCode().getMessage());
			}
			return CustomApiResult.fail(EngineAPIExceptionEnum.SKIPERRORCODE.getCode(),
					EngineAPIExceptionEnum.SKIPERRORCODE.getDesc());
		}
	}

	/**
	 * Fallback code here is ABORTERRORCODE.
	 */
	@ApiPostMapping(value = "/abortProcessInstance", desc = "流程实例强制终止")
	public CustomApiResult<String> abortProcessInstance(@ApiParam(value = "流程实例id", required = true) Long processInstanceId) {
		try {
			workflowService.abortProcessInstance(processInstanceId);
			return CustomApiResult.success(ResManager.loadKDString("流程实例强制终止成功。", "ApiEngineController_15", "bos-wf-engine"));
		} catch (KDException e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
			if (e.getErrorCode()!=null && EngineAPIExceptionEnum.isExistCode(e.getErrorCode().getCode())) {
				return CustomApiResult.fail(e.getErrorCode().getCode(), e.getErrorCode().getMessage());
			}
				return CustomApiResult.fail(EngineAPIExceptionEnum.ABORTERRORCODE.getCode(),
						EngineAPIExceptionEnum.ABORTERRORCODE.getDesc());
		}
	}

	/**
	 * Grants access to holders of task-handler permission. Otherwise it grants access only when a
	 * wf_hiparticipant row links taskId to the current request user.
	 */
	private boolean checkParticipantPermission(Long taskId) {

		// 判断当前登录账号是否有处理者管理的权限
		if (WfPermUtils.hasTaskHandlerPerm()) {
			return true;
		}
		// 判断当前登录账号是否为指定参与者
		QFilter q1 = new QFilter("taskid", "=", taskId);
		QFilter q2 = new QFilter("userid", "=", RequestContext.get().getCurrUserId());
		boolean isExist = QueryServiceHelper.exists("wf_hiparticipant", new QFilter[] { q1, q2 });
		if (isExist) {
			return true;
		}

		return false;
	}

	/**
	 * Runs in order: permission check, type check, copy into the engine's AddSignInfo, then the
	 * service call, whose string result decides success.
	 */
	@ApiPostMapping(value = "/addSign", desc = "加签")
	public CustomApiResult<String> addSign(@ApiParam(value = "任务id", required = true) Long taskId,
											@ApiParam(value = "加签信息", required = true) AddsignInfoForApi addSignInfo) {
		try {
			if (!checkParticipantPermission(taskId)) {
				return CustomApiResult.fail(EngineAPIExceptionEnum.USER_DONT_HAVE_PERMISSION.getCode(),
						EngineAPIExceptionEnum.USER_DONT_HAVE_PERMISSION.getDesc());
			}

			String addSignType = addSignInfo.getAddSignType();
			// Only these two values pass; anything else, including null, fails before the engine
			// is called.
			if (!"addsignbefore".equals(addSignType) && !"addsignafter".equals(addSignType)) {
				return CustomApiResult.fail(EngineAPIExceptionEnum.CHECKERRORCODE.getCode(),
						EngineAPIExceptionEnum.CHECKERRORCODE.getDesc());
			}

			AddSignInfo addSign = new AddSignInfo();
			addSign.setAddSignDealType(addSignInfo.getAddSignDealType());
			// "addsignbefore" becomes "http_api_addsignbefore"; the messages below still test the
			// unprefixed value.
			addSign.setAddSignType("http_api_" + addSignInfo.getAddSignType());
			addSign.setAddSingMsg(addSignInfo.getAddSingMsg());
			addSign.setAllowAddSign(addSignInfo.getAllowAddSign());
			addSign.setUserIds(addSignInfo.getUserIds());
			addSign.setYzjType(addSignInfo.getYzjType());
			addSign.setNodeNames(addSignInfo.getNodeNames());
			String result = workflowService.addSign(taskId, addSign);

			// Success is signalled only by this exact string; any other non-null string is
			// returned as the failure message, and null falls back to the SYSTEMERRORCODE
			// description.
			if ("addsignsucces".equals(result)) {
				if ("addsignbefore".equals(addSignInfo.getAddSignType())) {
					return CustomApiResult.success(ResManager.loadKDString("前加签成功。", "ApiEngineController_17", "bos-wf-engine"));
				} else {
					return CustomApiResult.success(ResManager.loadKDString("后加签成功。", "ApiEngineController_19", "bos-wf-engine"));
				}
			} else {
				return CustomApiResult.fail(EngineAPIExceptionEnum.SYSTEMERRORCODE.getCode(),
						result == null ? EngineAPIExceptionEnum.SYSTEMERRORCODE.getDesc() : result);
			}

		} catch (KDException e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
			if (e.getErrorCode()!=null && EngineAPIExceptionEnum.isExistCode(e.getErrorCode().getCode())) {
				return CustomApiResult.fail(e.getErrorCode().getCode(), e.getErrorCode().getMessage());
			}

			// With an unrecognised error code, only "addsignbefore" maps to ADDBEFOREERRORCODE;
			// every other type value reports ADDAFTERERRORCODE.
			if ("addsignbefore".equals(addSignInfo.getAddSignType())) {
				return CustomApiResult.fail(EngineAPIExceptionEnum.ADDBEFOREERRORCODE.getCode(),
						EngineAPIExceptionEnum.ADDBEFOREERRORCODE.getDesc());
			} else {
				return CustomApiResult.fail(EngineAPIExceptionEnum.ADDAFTERERRORCODE.getCode(),
						EngineAPIExceptionEnum.ADDAFTERERRORCODE.getDesc());
			}

		}
	}

	/**
	 * Returns the engine's pre-computation record for the instance; the fallback code is
	 * NEXTERRORCODE.
	 */
	@ApiPostMapping(value = "/getPreComputorRecord", desc = "预计算")
	public CustomApiResult<IPreComputorRecord> getPreComputorRecord(
			@ApiParam(value = "流程实例id", required = true) Long processInstanceId) {
		try {
			IPreComputorRecord data = workflowService.getPreComputorRecord(processInstanceId);
			return CustomApiResult.success(data);
		} catch (KDException e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
			if (e.getErrorCode()!=null && EngineAPIExceptionEnum.isExistCode(e.getErrorCode().getCode())) {
				return CustomApiResult.fail(e.getErrorCode().getCode(), e.getErrorCode().getMessage());
			}
			return CustomApiResult.fail(EngineAPIExceptionEnum.NEXTERRORCODE.getCode(),
					EngineAPIExceptionEnum.NEXTERRORCODE.getDesc());
		}
	}

	/**
	 * Looks up the instance id from the bill id and entity number; the fallback code is
	 * GETIDRRORCODE.
	 */
	@ApiPostMapping(value = "/getProInsIdByBusinessKeyAndEntityNumber", desc = "根据单据id和实体编码获取流程实例id")
	public CustomApiResult<Long> getProInsIdByBusinessKeyAndEntityNumber(
			@ApiParam(value = "单据id", required = true) String businessKey,
			@ApiParam(value = "实体编码", required = true) String entityNumber) {
		try {
			Long processInstanceId = workflowService.getProcessInstanceIdByBusinessKeyAndEntityNumber(businessKey, entityNumber);
			return CustomApiResult.success(processInstanceId);
		} catch (KDException e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
			if (e.getErrorCode()!=null && EngineAPIExceptionEnum.isExistCode(e.getErrorCode().getCode())) {
				return CustomApiResult.fail(e.getErrorCode().getCode(), e.getErrorCode().getMessage());
			}
				return CustomApiResult.fail(EngineAPIExceptionEnum.GETIDRRORCODE.getCode(),
						EngineAPIExceptionEnum.GETIDRRORCODE.getDesc());
		}
	}
}
