/*
 * Exposes a POST endpoint that returns the archive route keys for an archive entity. Each entry of
 * the conditions map is wrapped in an ArchiveRouteIndexCondition, and the list goes to
 * WorkflowService, which is looked up from ServiceFactory on every call. Bad input or a failed
 * conversion is answered with the check-error code. A KDException from the service is answered
 * with the archive-query error code.
 */
package kd.bos.workflow.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.exception.EngineAPIExceptionEnum;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

@ApiController(value = "wf", desc = "workflow archive api")
@ApiMapping("/")
public class ArchiveController implements Serializable{

	private static Log logger = LogFactory.getLog(ArchiveController.class);

	
	/**
	 * 获取归档路由
	 */
	@ApiPostMapping(value = "/getArchiveRouteKeys", desc = "获取归档路由")
	public CustomApiResult<Object> getArchiveRouteKeys(@ApiParam("archiveEntity") String archiveEntity,
			@ApiParam("conditions") Map<String, Object> conditions) {
		// Both checks run before logging, so a rejected request leaves no log line; an empty
		// conditions map still passes and reaches the service with an empty list.
		if (WfUtils.isEmpty(archiveEntity) || conditions == null) {
			return CustomApiResult.fail(EngineAPIExceptionEnum.CHECKERRORCODE.getCode(),
					EngineAPIExceptionEnum.CHECKERRORCODE.getDesc());
		}
		logger.info(String.format("requestApi[%s] and param[%s]", "getArchiveRouteKeys", archiveEntity));
		
		List<ArchiveRouteIndexCondition> archiveRouteIndexConditions = new ArrayList<ArchiveRouteIndexCondition>();
		// Any exception thrown while building the conditions is reported as a parameter error
		// instead of propagating.
		try {
			Set<Map.Entry<String, Object>> entrySet = conditions.entrySet();
			for(Map.Entry<String, Object> entry:entrySet) {
				archiveRouteIndexConditions.add(new ArchiveRouteIndexCondition(entry.getKey(),entry.getValue()));
			}
		} catch (Exception e) {
			return CustomApiResult.fail(EngineAPIExceptionEnum.CHECKERRORCODE.getCode(),
					EngineAPIExceptionEnum.CHECKERRORCODE.getDesc());
		}
		
		try {
			WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
			Object result = workflowService.getArchiveRouteKeys(archiveEntity, archiveRouteIndexConditions);
			return CustomApiResult.success(result);
		} catch (KDException e) {
			return CustomApiResult.fail(EngineAPIExceptionEnum.ARCHIVEQUERYERROR.getCode(),
					EngineAPIExceptionEnum.ARCHIVEQUERYERROR.getDesc());
		}
	}
}
