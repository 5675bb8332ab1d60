/*
 * Exposes workflow model operations as open API endpoints: read calls return process definitions,
 * schemes, flow elements or instance variables, and two POST calls enable or disable a process
 * definition. Every endpoint follows one path: it rejects an empty required parameter with the
 * shared parameter-check error, fetches the WorkflowService from ServiceFactory by name, delegates
 * the call, and wraps the outcome in CustomApiResult. Any exception inside that block is logged
 * with its stack trace and returned as a failure result carrying an endpoint-specific code from
 * ModelErrorCodeEnum, so callers get a result object instead of an exception. The three
 * flow-element queries also pass their lists through clearNextNodes before returning.
 */
package kd.bos.workflow.api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.exception.ModelErrorCodeEnum;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

@ApiController(value = "wf", desc = "模型操作")
@ApiMapping("/")
public class ModelController implements Serializable {
    private static final long serialVersionUID = -4353762235592012879L;
    /**
     * Used by every endpoint, and only in its catch blocks, to record the full stack trace of a
     * failure.
     */
    private transient Log logger = LogFactory.getLog(getClass());
    /**
     * Name under which ServiceFactory registers the workflow service; the later endpoints pass the
     * same text as a literal.
     */
    private static final String WORKFLOW_SERVICE = "WorkflowService";

    @ApiGetMapping(value = "/getEnabledProcDefByEntityNumber", desc = "根据单据实体编码获取启用的流程")
    public CustomApiResult<List<Map<String, Object>>> getEnabledProcDefByEntityNumber(@ApiParam(value = "entityNumber",
            required = true)String entityNumber) {
        // Validation runs before the try block, so an empty entity number yields
        // PARAMS_CHECK_ERROR without any service lookup; what counts as empty is decided by
        // WfUtils.isEmpty.
        if(WfUtils.isEmpty(entityNumber)){
            return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        try {
            // The lookup sits inside the try, so a failed lookup or a failed cast is reported
            // under the same failure code as an error from the query itself.
            WorkflowService workflowService = (WorkflowService) ServiceFactory.getService(WORKFLOW_SERVICE);
            List<Map<String, Object>> result = workflowService.getEnabledProcDefByEntityNumber(entityNumber);
            // The list from the service is wrapped unchanged; no check for null or empty is made
            // here.
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            // The general catch collapses every failure into one fixed code and description, so
            // the cause is visible only in the log.
            return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCESSINFOBYENTITYNUMBER_FAIL.getCode(), ModelErrorCodeEnum.GETPROCESSINFOBYENTITYNUMBER_FAIL.getDesc());
        }
    }

    @ApiGetMapping(value = "/getProcDefById", desc = "根据流程id获取流程定义信息")
    public CustomApiResult<Map<String, Object>> getProcDefById(@ApiParam(value = "procDefId", required = true)Long procDefId) {
        // Whatever WfUtils.isEmpty treats as empty is turned away here; whether the id names an
        // existing definition is left to the service call.
        if(WfUtils.isEmpty(procDefId)){
            return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        try {
            WorkflowService workflowService = (WorkflowService) ServiceFactory.getService(WORKFLOW_SERVICE);
            Map<String, Object> result = workflowService.getProcDefById(procDefId);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCDEFINFOBYID_FAIL.getCode(), ModelErrorCodeEnum.GETPROCDEFINFOBYID_FAIL.getDesc());

        }
    }

    @ApiPostMapping(value = "/enableProcess", desc = "启用流程")
    public CustomApiResult<String> enableProcess(@ApiParam(value = "procDefId", required = true)Long procDefId) {
        if(WfUtils.isEmpty(procDefId)){
            return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        try{
            WorkflowService workflowService = (WorkflowService)ServiceFactory.getService(WORKFLOW_SERVICE);
            // Unlike the read endpoints, this call returns nothing, so success is signalled only
            // by reaching the next line without an exception.
            workflowService.enableProcess(procDefId);
            // The success text comes from ResManager under key ModelController_1 in the
            // bos-wf-engine resource, and its %s placeholder receives the id, so id 1001 is
            // written into the brackets of the localized message.
            return CustomApiResult.success(String.format(ResManager.loadKDString("流程[%s]启用成功。", "ModelController_1", "bos-wf-engine", new Object[0]), procDefId));
        }
        catch (KDBizException e){
            logger.error(WfUtils.getExceptionStacktrace(e));
            // The ENABLEPROCESS_FAIL_WITHERROR description serves as a format pattern with the
            // business message as its argument, so the caller sees why enabling was refused.
            return CustomApiResult.fail(ModelErrorCodeEnum.ENABLEPROCESS_FAIL_WITHERROR.getCode(), String.format(ModelErrorCodeEnum.ENABLEPROCESS_FAIL_WITHERROR.getDesc(), e.getMessage()));
        }
        catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            // Any other failure gets the fixed ENABLEPROCESS_FAIL text, without the exception
            // message.
            return CustomApiResult.fail(ModelErrorCodeEnum.ENABLEPROCESS_FAIL.getCode(), ModelErrorCodeEnum.ENABLEPROCESS_FAIL.getDesc());
        }
    }

    @ApiPostMapping(value = "/disableProcess", desc = "禁用流程")
    public CustomApiResult<String> disableProcess(@ApiParam(value = "procDefId", required = true)Long procDefId) {
        if(WfUtils.isEmpty(procDefId)){
            return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        try{
            WorkflowService workflowService = (WorkflowService)ServiceFactory.getService(WORKFLOW_SERVICE);
            // Mirrors enableProcess: the same validation and the same two-level catch, but with
            // the disable codes and message key ModelController_2.
            workflowService.disableProcess(procDefId);
            return CustomApiResult.success(String.format(ResManager.loadKDString("流程[%s]禁用成功。", "ModelController_2", "bos-wf-engine", new Object[0]), procDefId));
        }
        catch (KDBizException e){
            logger.error(WfUtils.getExceptionStacktrace(e));
            return CustomApiResult.fail(ModelErrorCodeEnum.DISABLEPROCESS_FAIL_WITHERROR.getCode(), String.format(ModelErrorCodeEnum.DISABLEPROCESS_FAIL_WITHERROR.getDesc(), e.getMessage()));
        }
        catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            return CustomApiResult.fail(ModelErrorCodeEnum.DISABLEPROCESS_FAIL.getCode(), ModelErrorCodeEnum.DISABLEPROCESS_FAIL.getDesc());
        }
    }

    @ApiGetMapping(value = "/getProcSchemeBySchemeId", desc = "根据方案id获取流程方案")
    public CustomApiResult<Map<String, Object>> getProcSchemeBySchemeId(@ApiParam(value = "schemeId", required = true)Long schemeId) {
        if(WfUtils.isEmpty(schemeId)){
            return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        try {
            // Same service name as the WORKFLOW_SERVICE constant, written as a literal.
            WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
            Map<String, Object> result = workflowService.getProcSchemeBySchemeId(schemeId);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCDEFINFOBYSCHEMEID_FAIL.getCode(), ModelErrorCodeEnum.GETPROCDEFINFOBYSCHEMEID_FAIL.getDesc());

        }
    }

    @ApiGetMapping(value = "/getProcSchemeBySchemeNumber", desc = "根据方案编码获取流程方案")
    public CustomApiResult<Map<String, Object>> getProcSchemeBySchemeNumber(@ApiParam(value = "schemeNumber", required = true)String schemeNumber) {
        if(WfUtils.isEmpty(schemeNumber)){
            return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        try {
            WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
            Map<String, Object> result = workflowService.getProcSchemeBySchemeNumber(schemeNumber);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCDEFBYSCHEMENUMBER_FAIL.getCode(), ModelErrorCodeEnum.GETPROCDEFBYSCHEMENUMBER_FAIL.getDesc());

        }
    }

    @ApiGetMapping(value = "/getProcElementsByProcDefId", desc = "根据流程定义id获取节点信息")
    public CustomApiResult<List<WFFlowElement>> getProcElementsByProcDefId(@ApiParam(value = "procDefId", required = true)Long procDefId) {
        if(WfUtils.isEmpty(procDefId)){
            return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        try {
            WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
            List<WFFlowElement> result = workflowService.getProcElementsByProcDefId(procDefId);
            // Clearing happens inside the try, so an exception raised while clearing, such as one
            // caused by a null element in the list, also becomes the
            // GETPROCELEMENTSBYPROCDEFID_FAIL result.
            clearNextNodes(result);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCELEMENTSBYPROCDEFID_FAIL.getCode(), ModelErrorCodeEnum.GETPROCELEMENTSBYPROCDEFID_FAIL.getDesc());

        }
    }

    @ApiGetMapping(value = "/getProcElementsBySchemeId", desc = "根据方案id获取节点信息")
    public CustomApiResult<List<WFFlowElement>> getProcElementsBySchemeId(@ApiParam(value = "schemeId", required = true)Long schemeId) {
        if(WfUtils.isEmpty(schemeId)){
            return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        try {
            WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
            List<WFFlowElement> result = workflowService.getProcElementsBySchemeId(schemeId);
            // As in the procDefId variant, successor links are stripped from each element before
            // the list is returned.
            clearNextNodes(result);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCELEMENTSBYSCHEMEID_FAIL.getCode(), ModelErrorCodeEnum.GETPROCELEMENTSBYSCHEMEID_FAIL.getDesc());

        }
    }

    @ApiGetMapping(value = "/getProcElementsBySchemeNumber", desc = "根据方案编码获取节点信息")
    public CustomApiResult<List<WFFlowElement>> getProcElementsBySchemeNumber(@ApiParam(value = "schemeNumber", required = true)String schemeNumber) {
        if(WfUtils.isEmpty(schemeNumber)){
            return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        try {
            WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
            List<WFFlowElement> result = workflowService.getProcElementsBySchemeNumber(schemeNumber);
            // Same stripping step for the scheme-number lookup; any exception it raises is
            // reported under GETPROCELEMENTSBYSCHEMENUMBER_FAIL.
            clearNextNodes(result);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCELEMENTSBYSCHEMENUMBER_FAIL.getCode(), ModelErrorCodeEnum.GETPROCELEMENTSBYSCHEMENUMBER_FAIL.getDesc());

        }
    }

    @ApiGetMapping(value = "/getProcDefByNumberAndVerson", desc = "根据编码和版本号获取流程定义")
    public CustomApiResult<Map<String, Object>> getProcDefByNumberAndVerson(
            @ApiParam(value = "processNumber", required = true)String processNumber,
            @ApiParam(value = "version") String version) {
        // Only processNumber is required; version may be absent and is passed to the service
        // unchanged, so the service decides which definition a null version selects.
        if(WfUtils.isEmpty(processNumber)){
            return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        try {
            WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
            Map<String, Object> result = workflowService.getProcDefByNumberAndVerson(processNumber, version);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCDEFINFOBYNUMBERANDVERSON_FAIL.getCode(), ModelErrorCodeEnum.GETPROCDEFINFOBYNUMBERANDVERSON_FAIL.getDesc());

        }
    }

    @ApiGetMapping(value = "/getProcSchemesByProcDefId", desc = "根据流程定义id获取方案列表")
    public CustomApiResult<List<Map<String, Object>>> getProcSchemesByProcDefId(@ApiParam(value = "procDefId", required = true)Long procDefId) {
        if(WfUtils.isEmpty(procDefId)){
            return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        try {
            WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
            List<Map<String, Object>> result = workflowService.getProcSchemesByProcDefId(procDefId);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            // Failures of this endpoint are reported under GETDYNCONFSCHEMESBYPROCDEFID_FAIL, the
            // constant to look for when tracing its errors.
            return CustomApiResult.fail(ModelErrorCodeEnum.GETDYNCONFSCHEMESBYPROCDEFID_FAIL.getCode(), ModelErrorCodeEnum.GETDYNCONFSCHEMESBYPROCDEFID_FAIL.getDesc());

        }
    }
    
    @ApiGetMapping(value = "/getVariablesByProcInstId", desc = "根据流程实例id获取变量信息")
    public CustomApiResult<Map<String, Object>> getVariablesByProcInstId(@ApiParam(value = "procInstId", required = true)Long procInstId,
            @ApiParam(value = "variableKeys", required = true) String variableKeys) {
        // Both inputs are required, and either one being empty gives the parameter-check error
        // before any lookup.
        if (WfUtils.isEmpty(procInstId) || WfUtils.isEmpty(variableKeys)) {
            return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        try {
            WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
            // The keys arrive as one comma-separated string and are split without trimming:
            // "amount,status" gives ["amount","status"], "a, b" keeps the space in " b", "a,,b"
            // yields an empty middle key, and String.split drops trailing empty keys, so "a,b,"
            // gives ["a","b"].
            String[] tVariableKeys = variableKeys.split(",");
            // The split keys go straight to the service, which decides what the returned map holds
            // for each key.
            Map<String, Object> result = workflowService.getVariablesByProcInstId(procInstId, tVariableKeys);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            return CustomApiResult.fail(ModelErrorCodeEnum.GETVARIABLESBYPROCINSTID_FAIL.getCode(), ModelErrorCodeEnum.GETVARIABLESBYPROCINSTID_FAIL.getDesc());
        }
    }
    
    /**
     * Empties each element's next-node list in place, so the returned elements carry no successor
     * references; clear() acts on whatever list getNextNodes returns, and nothing is copied here.
     * A null result list is skipped, but a null element or a null next-node list would throw, and
     * the calling endpoint turns that into its failure result.
     */
    private void clearNextNodes(List<WFFlowElement> result){
        if(result != null){
        	for(WFFlowElement element : result){
        		element.getNextNodes().clear();
        	}
        }
    }
}
