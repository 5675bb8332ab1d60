/*
 * Exposes a batch endpoint that updates workflow roles. Every role and every role entry is
 * validated before anything is sent, so one bad row rejects the whole batch. A valid batch is
 * passed in a single call to WorkflowService. The service's own result flag decides between
 * success and the role-update error code, and any thrown exception is logged and mapped to the
 * system error code.
 */
package kd.bos.workflow.api;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleEntry;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 工作流基础数据 api controller
 */
@ApiController(desc = "api", value = "wf")
@ApiMapping("/")
public class BasedataApiController implements Serializable {

	private static final long serialVersionUID = -2186582529648298713L;

	/**
	 * Instance logger built from the runtime class.
	 */
	private Log logger = LogFactory.getLog(getClass());

	// 参数检查错误
	private static final String CHECKERRORCODE = "39001";      
	// 系统错误
	private static final String SYSTEMERRORCODE = "39501";     
	// 更新工作流角色错误
	private static final String UPDATEWORKFLOWROLEERRORCODE = "39650"; 
	// 工作流角色行记录超过5000条
	private static final String MULTIENTRYERRORCODE = "39651";          
	
	/**
	 * Resolved once when the controller is constructed and reused for every request.
	 */
	private WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");

	@ApiPostMapping(value = "updateWorkflowRole", desc = "批量更新工作流角色")
	public CustomApiResult<WorkflowRoleResult> updateWorkflowRole(
			@ApiParam(value = "工作流角色实体", required = true) List<WorkflowRole> roles) {

		// A null or empty list fails fast with the parameter-check code.
		if (roles == null || roles.isEmpty()) {
			return CustomApiResult.fail(CHECKERRORCODE,
					ResManager.loadKDString("参数错误，请检查。", "BasedataApiController_0", "bos-wf-engine"));
		}

		for (WorkflowRole r : roles) {
			if (WfUtils.isEmpty(r.getNumber())) {
				return CustomApiResult.fail(CHECKERRORCODE,
						ResManager.loadKDString("参数错误，请检查。", "BasedataApiController_0", "bos-wf-engine"));
			}
			
			List<WorkflowRoleEntry> entry = r.getRoleEntry();
			// The limit is inclusive: 5000 entries are accepted and 5001 are rejected with
			// MULTIENTRYERRORCODE.
			if(entry.size()>5000) {
				return CustomApiResult.fail(MULTIENTRYERRORCODE,
						ResManager.loadKDString("工作流角色同步失败，失败原因：单个工作流角色超过5000条人员分录。", "BasedataApiController_2", "bos-wf-engine"));
}
			
			// Each entry needs a non-empty org, function type and user; the first entry missing
			// any of them fails the whole request.
			for (WorkflowRoleEntry e : entry) {
				if (WfUtils.isEmpty(e.getOrg()) || WfUtils.isEmpty(e.getFunctiontype())
						|| WfUtils.isEmpty(e.getUser())) {
					return CustomApiResult.fail(CHECKERRORCODE,
							ResManager.loadKDString("参数错误，请检查。", "BasedataApiController_0", "bos-wf-engine"));
				}
			}
		}

		try {
			WorkflowRoleResult result = workflowService.updateWorkflowRole(roles);
			// A false result is a business failure: the service's own description is returned
			// under 39650, while exceptions get the generic 39501 message.
			if (result.getResult()) {
				return CustomApiResult.success(result);
			} else {
				return CustomApiResult.fail(UPDATEWORKFLOWROLEERRORCODE, result.getDesc());
			}
		} catch (Exception e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(SYSTEMERRORCODE,
					ResManager.loadKDString("流程引擎异常。", "BasedataApiController_1", "bos-wf-engine"));
		}
	}
}
