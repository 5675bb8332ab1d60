/*
 * Exposes workflow task operations as open API POST endpoints: withdrawing a transfer, withdrawing
 * a handled task by id or by business key, requesting, replying to and withdrawing coordination,
 * circulating one or many tasks, and sending reminders on a running process. Every endpoint
 * follows the same order: reject empty parameters, check that the calling user may act on the
 * task, confirm the task or process exists in the engine, run operation-specific checks, then
 * delegate to WorkflowService or its TaskService. Failures are not thrown to the caller; each
 * becomes a CustomApiResult failure carrying a TaskErrorCodeEnum code and a description or engine
 * message. Permission checks share one rule: a user with task handler permission passes, otherwise
 * the current request user must appear among the task's recorded people, gathered by
 * checkParticipantPermission or by collectAllPerson with singleCollectionUserIds.
 */
package kd.bos.workflow.api;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.modle.TaskCirculateRequestParams;
import kd.bos.workflow.api.modle.TaskCoordinateRequestParams;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.exception.TaskErrorCodeEnum;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

import org.apache.commons.collections.CollectionUtils;

/**
 * 任务操作 支持撤回转交，任务撤回等任务操作功能
 */
@ApiController(value = "wf", desc = "任务操作")
@ApiMapping("/")
public class TaskController implements Serializable {

    /**
     * Instance logger; KDException stack traces are written here before a failure result is built,
     * except in replyCoordinateTask and the circulation message parsing blocks, which return
     * without logging.
     */
    private Log logger = LogFactory.getLog(this.getClass());

    /**
     * Resolved once when the class is loaded and shared by every instance and request. Some
     * endpoints look the service up again into a local variable of the same name, which shadows
     * this field inside those methods.
     */
    private static WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");

    /**
     * 任务撤回转交。
     *
     * @param taskId 需操作的任务id
     * @param ownerId 撤回转交操作用户
     */
    @ApiPostMapping(value = "/withdrawTransferTask", desc = "任务撤回转交")
    public CustomApiResult<String> withdrawTransferTask(@ApiParam(value = "taskId", required = true) Long taskId,
                                                        @ApiParam(value = "ownerId", required = true) Long ownerId) {
        // Checks run before any lookup, so an incomplete request costs no query; the result is
        // PARAMS_CHECK_ERROR whichever value is missing.
        if (WfUtils.isEmpty(taskId) || WfUtils.isEmpty(ownerId)) {
            return CustomApiResult.
                    fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        try {
            TaskService taskService = workflowService.getTaskService();
            // Without task handler permission, the current request user (not ownerId) must be the
            // ownerid of a "transfer" row in wf_taskhandlelog for this task. With the permission,
            // this query is skipped entirely.
            if(!WfPermUtils.hasTaskHandlerPerm()){
        		QFilter q1 = new QFilter("type", "=", "transfer");
                QFilter q2 = new QFilter("taskid", "=", taskId);
                QFilter q4 = new QFilter("ownerid", "=", RequestContext.get().getCurrUserId());
                boolean isExist = QueryServiceHelper.exists("wf_taskhandlelog", new QFilter[]{q1, q2,q4});
                if(!isExist) {
                	return CustomApiResult.
                            fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(), TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
                };
            }
            // Looked up through TaskService rather than HistoryService, so only a task the engine
            // still returns as a current task passes; otherwise TASK_NOT_EXITS is returned and no
            // withdraw is attempted.
            TaskEntity taskEntity = (TaskEntity) taskService.createTaskQuery().addFilter("id", taskId).singleResult();
            if (taskEntity == null) {
                return CustomApiResult.
                        fail(TaskErrorCodeEnum.TASK_NOT_EXITS.getCode(), TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
            }

            // The engine reports its outcome as a map. Any key other than "success" is treated as
            // an error code with its value as the message, and the first such entry ends the
            // method. Example: {"success": true} falls through to the success result, while
            // {"someCode": "msg"} returns fail("someCode", "msg"). An empty map also counts as
            // success.
            Map<String, Object> result = workflowService.withdrawTransferTask(taskId, ownerId);
            for (Map.Entry<String, Object> entry : result.entrySet()) {
                if (!"success".equals(entry.getKey())) {
                    return CustomApiResult.fail(entry.getKey(), entry.getValue().toString());
                }
            }
        } catch (KDException e) {
            // Only KDException is converted into a failure result; any other runtime exception
            // from the service calls is not caught in this method.
            logger.error(WfUtils.getExceptionStacktrace(e));
            return CustomApiResult.
                    fail(TaskErrorCodeEnum.WITHDRAW_TRANSFER_TASK_FAILE.getCode(), TaskErrorCodeEnum.WITHDRAW_TRANSFER_TASK_FAILE.getDesc());
        }
        // Reached only when no failure key was found above; the text is localized through
        // ResManager under TaskController_1.
        return CustomApiResult.success(ResManager.loadKDString("撤回转交任务成功。", "TaskController_1", "bos-wf-engine", new Object[0]));
    }

    /**
     * 任务撤回。
     *
     * @param historicTaskId 需撤回的任务id
     * @param userId 撤回用户
     */
    @ApiPostMapping(value = "/withdrawTaskByTaskId")
    public CustomApiResult<String> withdrawTaskByTaskId(@ApiParam(value = "historicTaskId", required = true) Long historicTaskId,
                                                        @ApiParam(value = "userId", required = true) Long userId) {
        if (WfUtils.isEmpty(historicTaskId) || WfUtils.isEmpty(userId)) {
            return CustomApiResult.
                    fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        try {
        	// The participant check runs before the task is loaded and tests the current request
        	// user; the userId parameter is compared separately against the assignee below.
        	if(!checkParticipantPermission(historicTaskId)) {
                return CustomApiResult.
                        fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(), TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
        	};
            HistoryService taskService = workflowService.getHistoryService();
            // Looked up through HistoryService, so a task that is no longer current can still be
            // found.
            HistoricTaskInstanceEntity taskEntity = (HistoricTaskInstanceEntity)taskService.createHistoricTaskInstanceQuery().addFilter("id", historicTaskId).singleResult();
            if (taskEntity == null) {
                return CustomApiResult.
                        fail(TaskErrorCodeEnum.TASK_NOT_EXITS.getCode(), TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
            }
            // Only the user recorded as the task's assignee may withdraw it; comparison uses
            // Long.equals, so a null assignee id never matches.
            if (!userId.equals(taskEntity.getAssigneeId())) {
                return CustomApiResult.
                        fail(TaskErrorCodeEnum.USER_NOT_ASSIGNEE.getCode(), TaskErrorCodeEnum.USER_NOT_ASSIGNEE.getDesc());
            }

            // The same id is loaded as a wf_hitaskinst data entity only to read its category; a
            // category of "BillTask" is refused with BILL_TASK_NOT_WITHDRAW. If no entity is
            // loaded, the category check is skipped and the withdraw proceeds.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(historicTaskId, "wf_hitaskinst");
            if (dynamicObject != null) {
                Object category = dynamicObject.get("category");
                if ("BillTask".equals(category)) {
                    return CustomApiResult.
                            fail(TaskErrorCodeEnum.BILL_TASK_NOT_WITHDRAW.getCode(), TaskErrorCodeEnum.BILL_TASK_NOT_WITHDRAW.getDesc());
                }
            }

            workflowService.withdrawTask(historicTaskId, userId);
        } catch (KDException e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            // A KDException with code "bos.wf.canNotWithdraw" keeps the engine's own message under
            // WITHDRAW_TASK_RULE_VAILD_FAILE; every other KDException gets the generic
            // WITHDRAW_TASK_FAILE description.
            if ("bos.wf.canNotWithdraw".equals(e.getErrorCode().getCode())) {
                return CustomApiResult.
                        fail(TaskErrorCodeEnum.WITHDRAW_TASK_RULE_VAILD_FAILE.getCode(), e.getMessage());
            }
            return CustomApiResult.
                    fail(TaskErrorCodeEnum.WITHDRAW_TASK_FAILE.getCode(), TaskErrorCodeEnum.WITHDRAW_TASK_FAILE.getDesc());
        }
        return CustomApiResult.success(ResManager.loadKDString("撤回任务成功。", "TaskController_2", "bos-wf-engine", new Object[0]));
    }

    /**
     * 任务撤回。
     *
     * @param businessKey 业务标识
     * @param userId 撤回用户
     */
    @ApiPostMapping(value = "/withdrawTaskByBusinessKey")
    public CustomApiResult<String> withdrawTaskByBusinessKey(@ApiParam(value = "businessKey", required = true) String businessKey,
                                                             @ApiParam(value = "userId", required = true) Long userId) {
        if (WfUtils.isEmptyString(businessKey) ||  WfUtils.isEmpty(userId)) {
            return CustomApiResult.
                    fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        try {
            TaskService taskService = workflowService.getTaskService();
            // The business key is first resolved to a historic task id through
            // getLatestHiTaskIdByBusinessKeyAndUserId so the permission check below has a task to
            // test; if no id comes back the call fails with HISTASK_NOT_EXITS_BY_BUSINESS.
            Long historicTaskId = taskService.getLatestHiTaskIdByBusinessKeyAndUserId(businessKey, userId);
            if(!WfUtils.isNotEmpty(historicTaskId)){
                return CustomApiResult.
                fail(TaskErrorCodeEnum.HISTASK_NOT_EXITS_BY_BUSINESS.getCode(), TaskErrorCodeEnum.HISTASK_NOT_EXITS_BY_BUSINESS.getDesc());
            }
            if(!checkParticipantPermission(historicTaskId)) {
                return CustomApiResult.
                        fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(), TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
            };
            // The withdraw itself is issued by business key and userId, not by the resolved id,
            // which here serves only the permission check.
            workflowService.withdrawTaskByBusinessKeyAndUserId(businessKey, userId);
            return CustomApiResult.success(ResManager.loadKDString("撤回任务成功。", "TaskController_2", "bos-wf-engine", new Object[0]));
        } catch (KDException e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            // Same error mapping as withdrawTaskByTaskId: the rule code passes the engine message
            // through, anything else becomes WITHDRAW_TASK_FAILE.
            if ("bos.wf.canNotWithdraw".equals(e.getErrorCode().getCode())) {
                return CustomApiResult.
                        fail(TaskErrorCodeEnum.WITHDRAW_TASK_RULE_VAILD_FAILE.getCode(), e.getMessage());
            }
            return CustomApiResult.
                    fail(TaskErrorCodeEnum.WITHDRAW_TASK_FAILE.getCode(), TaskErrorCodeEnum.WITHDRAW_TASK_FAILE.getDesc());
        }
    }
    

    /**
     * 任务协办请求。
     *
     * @param taskCoordinateRequestParams 请求协办参数对象
     * @ApiParam taskId  协办请求任务
     * @ApiParam userIds 被协办人
     * @ApiParam coordinateMsg 协办意见
     * @ApiParam isPublic 是否公开意见
     * @ApiParam ownerId 发起协办人
     */
    @ApiPostMapping(value = "/requestTaskCoordinate")
    public CustomApiResult<String> requestTaskCoordinate(@ApiParam(value = "taskCoordinateRequestParams", required = true) TaskCoordinateRequestParams taskCoordinateRequestParams) {
        // Any missing field, including an empty userIds list or a blank coordinateMsg, fails with
        // PARAMS_CHECK_ERROR; the object test comes first and || stops at the first failing test.
        if (ObjectUtils.isEmpty(taskCoordinateRequestParams) ||
                WfUtils.isEmpty(taskCoordinateRequestParams.getTaskId()) ||
                CollectionUtils.isEmpty(taskCoordinateRequestParams.getUserIds()) ||
                WfUtils.isEmptyString(taskCoordinateRequestParams.getCoordinateMsg()) ||
                WfUtils.isEmpty(taskCoordinateRequestParams.getOwnerId())) {
            return CustomApiResult.
                    fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }

        long taskId = taskCoordinateRequestParams.getTaskId();
        List<Long> userIds = taskCoordinateRequestParams.getUserIds();
        // The plain message is wrapped as a single LocaleString; unlike the circulation endpoints,
        // no JSON multi-language parsing is attempted.
        ILocaleString coordinateMsg = new LocaleString(taskCoordinateRequestParams.getCoordinateMsg());
        boolean isPublic = taskCoordinateRequestParams.isPublic();

        try {
        	// Participant permission is checked against the task id before the task is loaded.
        	if(!checkParticipantPermission(taskCoordinateRequestParams.getTaskId())) {
                return CustomApiResult.
                        fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(), TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
        	};
            WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
            TaskService taskService = workflowService.getTaskService();
            // Coordination is requested on a current task, so the task must be returned by
            // TaskService, not only by history.
            TaskEntity taskEntity = (TaskEntity) taskService.createTaskQuery().addFilter("id", taskId).singleResult();
            if (taskEntity == null) {
                return CustomApiResult.
                        fail(TaskErrorCodeEnum.TASK_NOT_EXITS.getCode(), TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
            }
            // Every target user must exist in bos_user; the first missing id stops the loop and is
            // formatted into the message. Example: userIds [101, 102] with 102 unknown returns
            // USERID_NOT_EXTIS naming 102, and no coordination is requested for 101 either.
            for(Long user : userIds) {
            	if(!QueryServiceHelper.exists("bos_user", user)) {
                    return CustomApiResult.
                            fail(TaskErrorCodeEnum.USERID_NOT_EXTIS.getCode(),String.format(ResManager.loadKDString( "用户%s不存在，请检查。", "TaskController_6", "bos-wf-engine", new Object[0]),user));
            	};
            }
            Long ownerId = taskCoordinateRequestParams.getOwnerId();
            // The second argument is fixed to false; the engine's string result is returned as the
            // success payload.
            String result = taskService.taskCoordinateRequest(taskId, false, userIds, coordinateMsg, ownerId, isPublic);
            return CustomApiResult.success(result);
        } catch (KDException e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            // Three engine error codes map to their own fixed TaskErrorCodeEnum entries; any other
            // KDException returns TASK_COORDINATE_REQUEST_FAILE with the exception's message.
            if ("bos.wf.task.participantExistForWorksTransferError".equals(e.getErrorCode().getCode())) {
                return CustomApiResult.
                        fail(TaskErrorCodeEnum.PARTICIPANT_EXIST_FOR_WORK_STRANSFER_ERROR.getCode(), TaskErrorCodeEnum.PARTICIPANT_EXIST_FOR_WORK_STRANSFER_ERROR.getDesc());
            }
            if ("bos.wf.task.participantExistForCoordinateError".equals(e.getErrorCode().getCode())) {
                return CustomApiResult.
                        fail(TaskErrorCodeEnum.PARTICIPANT_EXIST_FOR_COORDINATE_ERROR.getCode(), TaskErrorCodeEnum.PARTICIPANT_EXIST_FOR_COORDINATE_ERROR.getDesc());
            }
            if ("bos.wf.task.participantIsNullForCoordinateError".equals(e.getErrorCode().getCode())) {
                return CustomApiResult.
                        fail(TaskErrorCodeEnum.PARTICIPANT_IS_NULL_FOR_COORDINAT_EERROR.getCode(),TaskErrorCodeEnum.PARTICIPANT_IS_NULL_FOR_COORDINAT_EERROR.getDesc());
            }
            return CustomApiResult.
                    fail(TaskErrorCodeEnum.TASK_COORDINATE_REQUEST_FAILE.getCode(), e.getMessage());
        }
    }

    
    /**
     * 撤回协办回复
     * @param historicTaskId ：撤回的任务ID
     * @param userId ：操作人ID
     */
    @ApiPostMapping(value = "/withdrawCoordinateTaskReply")
    public CustomApiResult<String> withdrawCoordinateTaskReply(@ApiParam(value = "historicTaskId", required = true) Long historicTaskId,
                                                             @ApiParam(value = "userId", required = true) Long userId) {
        if (WfUtils.isEmpty(historicTaskId) ||  WfUtils.isEmpty(userId)) {
            return CustomApiResult.
                    fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        try {
        	if(!checkParticipantPermission(historicTaskId)) {
                return CustomApiResult.
                        fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(), TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
        	};
            WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
            HistoryService taskService = workflowService.getHistoryService();
            // The historic task only has to exist; no assignee comparison happens in this method,
            // and userId is passed straight to withdrawCoordinateTaskReply.
            HistoricTaskInstanceEntity taskEntity = (HistoricTaskInstanceEntity)taskService.createHistoricTaskInstanceQuery().addFilter("id", historicTaskId).singleResult();
            if (taskEntity == null) {
                return CustomApiResult.
                        fail(TaskErrorCodeEnum.TASK_NOT_EXITS.getCode(), TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
            }
            workflowService.withdrawCoordinateTaskReply(historicTaskId, userId);
            return CustomApiResult.success(ResManager.loadKDString("协办任务回复撤回成功。", "TaskController_3", "bos-wf-engine", new Object[0]));
        } catch (KDException e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            // The "bos.wf.canNotWithdraw" code keeps the engine message under
            // WITHDRAW_COORDINATE_TASK_RULE_VAILD_FAILE; other KDExceptions get the fixed
            // reply-withdraw failure description.
            if ("bos.wf.canNotWithdraw".equals(e.getErrorCode().getCode())) {
                return CustomApiResult.
                        fail(TaskErrorCodeEnum.WITHDRAW_COORDINATE_TASK_RULE_VAILD_FAILE.getCode(), e.getMessage());
            }
            return CustomApiResult.
                    fail(TaskErrorCodeEnum.WITHDRAW_COORDINATE_TASK_REPLY_FAILE.getCode(), TaskErrorCodeEnum.WITHDRAW_COORDINATE_TASK_REPLY_FAILE.getDesc());
        }
    }
    
    
    /**
     * 回复协办任务。
     *
     * @param taskId                 协办请求任务ID
     * @param taskCoordinateOpinion  协办意见
     * @param userId                 协办人id
     */
    @ApiPostMapping(value = "/replyCoordinateTask")
    public CustomApiResult<String> replyCoordinateTask(@ApiParam(value = "taskId", required = true) Long taskId,
                                                       @ApiParam(value = "taskCoordinateOpinion", required = true) String taskCoordinateOpinion,
                                                       @ApiParam(value = "userId", required = true) Long userId) {
        if (WfUtils.isEmptyString(taskId) || WfUtils.isEmptyString(taskCoordinateOpinion) || WfUtils.isEmpty(userId)) {
            return CustomApiResult.
                    fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }

        try {
        	if(!checkParticipantPermission(taskId)) {
                return CustomApiResult.
                        fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(), TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
        	};
            ILocaleString coordinateOpinion = new LocaleString(taskCoordinateOpinion);
            TaskService taskService = workflowService.getTaskService();
            // The reply is made on a current task, so it must be returned by TaskService.
            TaskEntity taskEntity = (TaskEntity) taskService.createTaskQuery().addFilter("id", taskId).singleResult();
            if (taskEntity == null) {
                return CustomApiResult.
                        fail(TaskErrorCodeEnum.TASK_NOT_EXITS.getCode(), TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
            }
            // Only a user asked to coordinate may reply: wf_taskhandlelog must hold a "coordinate"
            // row for this task whose assigneeid equals userId. Example: for task 10 with a
            // coordinate row whose assigneeid is 7, userId 7 passes and userId 8 gets
            // USER_NOT_COORDINATE_REPLY.
            QFilter q1 = new QFilter("type", "=", "coordinate");
            QFilter q2 = new QFilter("taskid", "=", taskId);
            QFilter q4 = new QFilter("assigneeid", "=", userId);
            boolean isExist = QueryServiceHelper.exists("wf_taskhandlelog", new QFilter[]{q1, q2,q4});
            if(!isExist) {
            	return CustomApiResult.
                        fail(TaskErrorCodeEnum.USER_NOT_COORDINATE_REPLY.getCode(), TaskErrorCodeEnum.USER_NOT_COORDINATE_REPLY.getDesc());
            };

            // The third argument is passed as null.
            workflowService.taskCoordinateReply(taskId, coordinateOpinion, null, userId);
        } catch (KDException e) {
            // Not logged; the exception message is returned under COORDINATE_TASK_REPLY_FAILE, and
            // only a KDException is converted.
            return CustomApiResult.
                    fail(TaskErrorCodeEnum.COORDINATE_TASK_REPLY_FAILE.getCode(), e.getMessage());
        }
        return CustomApiResult.success(ResManager.loadKDString("协办任务回复成功。", "TaskController_4", "bos-wf-engine", new Object[0]));
    }
    
    /**
     * 任务传阅。
     *
     * @param taskId            任务ID
     * @param userIds           被传阅用户ID的集合
     * @param circulationMsg    传阅消息,json格式,例：{"zh_CN":"测试sdk传阅消息","zh_TW":"","en_US":""}或直接国际化字符串,例：测试sdk传阅消息
     * @param ownerId           传阅发起人ID
     */
    @ApiPostMapping(value = "/circulateTask")
    public CustomApiResult<Map<String, Object>> circulateTask(@ApiParam(value = "taskId", required = true) Long taskId,
                                                              @ApiParam(value = "userIds", required = true) List<Long> userIds,
                                                              @ApiParam(value = "circulationMsg", required = true) String circulationMsg,
                                                              @ApiParam(value = "ownerId", required = true) Long ownerId) {
        if (WfUtils.isEmpty(taskId) || CollectionUtils.isEmpty(userIds) || WfUtils.isEmptyString(circulationMsg) || WfUtils.isEmpty(ownerId)) {
            return CustomApiResult.
                    fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }

        // Looked up through HistoryService rather than TaskService, and before the permission
        // check, so an unknown id returns TASK_NOT_EXITS even for callers without permission.
        HistoryService historyService = workflowService.getHistoryService();
        HistoricTaskInstanceEntity historicTaskInstanceEntity = (HistoricTaskInstanceEntity)historyService.createHistoricTaskInstanceQuery().addFilter("id", taskId).singleResult();
        if (historicTaskInstanceEntity == null) {
            return CustomApiResult.
                    fail(TaskErrorCodeEnum.TASK_NOT_EXITS.getCode(), TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
        }
        // The single id is wrapped in a list so the same collectAllPerson routine used by the
        // batch endpoint applies.
        List<Long> taskIds = new ArrayList<Long>();
        taskIds.add(taskId);
		// Without handler permission, the current user must be among the task's starter,
		// participants, or wf_taskhandlelog owners and assignees; a task with no collected users
		// is denied.
		if(!WfPermUtils.hasTaskHandlerPerm()){
			boolean hasPerPassCirculatePer = true;
        	Map<Long,Set<Long>> allPerson = collectAllPerson(taskIds,"circulate");
        	for(Long task:taskIds) {
        		if(CollectionUtils.isEmpty(allPerson.get(task)) || !allPerson.get(task).contains(RequestContext.get().getCurrUserId())) {
        			hasPerPassCirculatePer = false;
        			break;
        		}
        	}
        	if(!hasPerPassCirculatePer) {
                return CustomApiResult.
                        fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(), TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
        	}
        }
        // Null entries inside userIds are rejected after the permission check and before any
        // further query.
        for (Long userId : userIds){
            if (userId == null){
                return CustomApiResult.
                        fail(TaskErrorCodeEnum.USER_IS_NULL.getCode(), TaskErrorCodeEnum.USER_IS_NULL.getDesc());
            }
        }

        // The sender ownerId must have a wf_hiparticipant row for this task, otherwise
        // PARTICIPANT_IS_NOT_EXIST.
        QFilter q1 = new QFilter("taskid", "=", taskId);
        QFilter q2 = new QFilter("userid", "=", ownerId);
        boolean isExist = QueryServiceHelper.exists("wf_hiparticipant", new QFilter[]{q1, q2});
        if(!isExist) {
        	return CustomApiResult.
                    fail(TaskErrorCodeEnum.PARTICIPANT_IS_NOT_EXIST.getCode(), TaskErrorCodeEnum.PARTICIPANT_IS_NOT_EXIST.getDesc());
        };

        ILocaleString circulationMsgI = null;
        try {
            // The process model is loaded for the task's definition and instance, and the task's
            // activity must be a UserTask with a circulate model whose isCirculateWhenMatch is
            // true. Any other element type, a missing circulate model, or a false flag returns
            // TASK_ACTIVITY_NOT_COORDINATE.
            BpmnModel bpmnModel = workflowService.getRepositoryService().getBpmnModel(historicTaskInstanceEntity.getProcessDefinitionId(), historicTaskInstanceEntity.getProcessInstanceId());
            FlowElement flowElement = bpmnModel.getFlowElement(historicTaskInstanceEntity.getTaskDefinitionKey());
            if (!(flowElement instanceof UserTask) || ((UserTask) flowElement).getCirculateModel() == null || !((UserTask) flowElement).getCirculateModel().isCirculateWhenMatch()){
                return CustomApiResult.
                        fail(TaskErrorCodeEnum.TASK_ACTIVITY_NOT_COORDINATE.getCode(), TaskErrorCodeEnum.TASK_ACTIVITY_NOT_COORDINATE.getDesc());
            }
        } catch (Exception e) {
            // Any exception while loading the model or reading the element is logged at info level
            // and reported as PARSE_ACTIVITY_FAILE instead of escaping the endpoint.
            logger.info(WfUtils.getExceptionStacktrace(e));
            return CustomApiResult.
                    fail(TaskErrorCodeEnum.PARSE_ACTIVITY_FAILE.getCode(), TaskErrorCodeEnum.PARSE_ACTIVITY_FAILE.getDesc());
        }

        try {
            // If WfUtils.isJSONFormat accepts the text, it is read as a JSONObject and its zh_CN,
            // zh_TW and en_US values, keyed by the Lang enum names, are combined into one
            // multi-language value; otherwise the whole string becomes a single value. Any
            // exception here, including a failed cast to JSONObject, becomes
            // TASK_CIRCULATE_MSG_ERROR.
            if(WfUtils.isJSONFormat(circulationMsg)){
                JSONObject circulatMsg = (JSONObject)JSONObject.parse(circulationMsg);
                circulationMsgI = WfUtils.getMultiLangValue(circulatMsg.getString(Lang.zh_CN.name()), circulatMsg.getString(Lang.zh_TW.name()), circulatMsg.getString(Lang.en_US.name()));
            }else{
                circulationMsgI = WfUtils.getMultiLangValue(circulationMsg);
            }
        } catch (Exception e) {
            return CustomApiResult.
                    fail(TaskErrorCodeEnum.TASK_CIRCULATE_MSG_ERROR.getCode(), TaskErrorCodeEnum.TASK_CIRCULATE_MSG_ERROR.getDesc());
        }

        try {
            TaskService taskService = workflowService.getTaskService();
            // The engine's result map is returned unchanged as the success payload.
            Map<String, Object> result = taskService.taskCirculation(taskId, userIds, circulationMsgI, ownerId);
            return CustomApiResult.success(result);
        } catch (KDException e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            return CustomApiResult.
                    fail(TaskErrorCodeEnum.TASK_CIRCULATION_FAILE.getCode(), TaskErrorCodeEnum.TASK_CIRCULATION_FAILE.getDesc());
        }
    }
    
    /**
     * 根据taskid,获取所有参与信息
     * @param taskIds 任务ID集合
     * @param scense 场景，reminder时不加入经办者
     * @return Map<Long,Set<Long>> taskid,userids
     */
    private Map<Long,Set<Long>> collectAllPerson(List<Long> taskIds,String scense) {
    	// Builds a map from task id to the ids of everyone tied to that task, merging three
    	// queries into the same map. Example: task 10 with starterid 5, participant rows (10,7)
    	// and (10,8), and a wf_taskhandlelog row with ownerid 7 and assigneeid 9 gives {10: {5, 7,
    	// 8, 9}}; with scense "reminder" the log query is skipped and the result is {10: {5, 7,
    	// 8}}. Task ids matched by none of the queries get no key.
    	Map<Long,Set<Long>> ret = new HashMap<>();
    	QFilter q1 = new QFilter("id", "in", taskIds);
    	DynamicObjectCollection col = QueryServiceHelper.query("wf_hitaskinst", "id,starterid", new QFilter[] {q1});
    	// 加入发起者
    	singleCollectionUserIds(ret,col, "id", new String[] {"starterid"});
    	 // The filter field switches from "id" to "taskid" because the participant and log tables
    	 // refer to the task through that column.
    	 q1 = new QFilter("taskid", "in", taskIds);
         col = QueryServiceHelper.query("wf_hiparticipant", "taskid,userid", new QFilter[]{q1});
         singleCollectionUserIds(ret,col, "taskid", new String[] {"userid"});
         // The comparison ignores case, and any other value, including null, adds the owners and
         // assignees from wf_taskhandlelog.
         if(!"reminder".equalsIgnoreCase(scense)) {
        	 // 加入经办者
	        q1 = new QFilter("taskid", "in", taskIds);
	        col = QueryServiceHelper.query("wf_taskhandlelog", "taskid,ownerid,assigneeid", new QFilter[]{q1});
	        singleCollectionUserIds(ret,col, "taskid", new String[] {"ownerid","assigneeid"});
        }
         return ret;
    }
    
    /*
     * 根据DynamicObjectCollection获取所有参与信息
     * @param 	ret:可获得的Map<Long,Set<Long>> 
     * @param	col:查询结果
     * @param	key:ret的key的字段
     * @param	userFields userids的字段
     */
    private void singleCollectionUserIds(Map<Long,Set<Long>> ret,DynamicObjectCollection col,String key,String[] userFields) {
    	// A null or empty collection leaves ret untouched.
    	if(col != null && !col.isEmpty()) {
        	Iterator<DynamicObject> it = col.iterator();
        	while(it.hasNext()) {
        		DynamicObject op = it.next();
        		// 收集用户id
        		Long taskid = op.getLong(key);
        		// Rows for the same task share one set, so later collections add to the users
        		// already gathered instead of replacing them.
        		Set<Long> t = ret.get(taskid);
        		if(t == null) {
        			t = new HashSet<>();
        		}
        		for(String p : userFields) {
        			Long tmp = op.getLong(p);
            		// Ids that WfUtils.isNotEmpty rejects are skipped, but the task still gets a
            		// key, possibly with an empty set, which callers treat like a missing entry
            		// through CollectionUtils.isEmpty.
            		if(WfUtils.isNotEmpty(tmp)) {
            			t.add(tmp);
            		}
        		}
        		// Putting the set back matters only when it was newly created; for an existing set
        		// it reinserts the same object.
        		ret.put(taskid,t);
        	}
        }
    }

    /**
     * 任务传阅批量接口。
     *
     * @param taskCirculateRequestParams 请求传阅参数对象
     * @ApiParam taskIds                 传阅任务ID
     * @ApiParam circulationUserIds      被传阅人
     * @ApiParam circulationMsg          传阅意见
     * @ApiParam senderUserId            发起传阅人
     */
    @ApiPostMapping(value = "/circulateTaskForBatch")
    public CustomApiResult<BatchOperateResult> circulateTaskForBatch(@ApiParam(value = "taskCirculateRequestParams", required = true) TaskCirculateRequestParams taskCirculateRequestParams) {
        // All four fields are required; an empty taskIds or circulationUserIds list fails with
        // PARAMS_CHECK_ERROR.
        if (CollectionUtils.isEmpty(taskCirculateRequestParams.getTaskIds()) ||
                CollectionUtils.isEmpty(taskCirculateRequestParams.getCirculationUserIds()) ||
                WfUtils.isEmptyString(taskCirculateRequestParams.getCirculationMsg()) ||
                WfUtils.isEmpty(taskCirculateRequestParams.getSenderUserId())) {
            return CustomApiResult.
                    fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
		// Permission for the batch is all-or-nothing: without handler permission the current user
		// must be among the collected people of every listed task, and the first task that fails
		// rejects the whole batch. Example: taskIds [1, 2] where the user is a participant only of
		// task 1 returns USER_DONT_HAVE_PERMISSION and nothing is circulated.
		if(!WfPermUtils.hasTaskHandlerPerm()){
			boolean hasPerPassCirculatePer = true;
	    	Map<Long,Set<Long>> allPerson = collectAllPerson(taskCirculateRequestParams.getTaskIds(),"circulate");
	    	for(Long task:taskCirculateRequestParams.getTaskIds()) {
	    		if(CollectionUtils.isEmpty(allPerson.get(task)) || !allPerson.get(task).contains(RequestContext.get().getCurrUserId())) {
	    			hasPerPassCirculatePer = false;
	    			break;
	    		}
	    	}
	    	if(!hasPerPassCirculatePer) {
	            return CustomApiResult.
	                    fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(), TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
	    	}
		}
        for (Long userId : taskCirculateRequestParams.getCirculationUserIds()){
            if (userId == null){
                return CustomApiResult.
                        fail(TaskErrorCodeEnum.USER_IS_NULL.getCode(), TaskErrorCodeEnum.USER_IS_NULL.getDesc());
            }
        }
        // With the "in" filter this passes when the sender is a participant of at least one listed
        // task, not necessarily all. Example: taskIds [1, 2] with a sender row only for task 1
        // still passes.
        QFilter q1 = new QFilter("taskid", "in", taskCirculateRequestParams.getTaskIds());
        QFilter q2 = new QFilter("userid", "=", taskCirculateRequestParams.getSenderUserId());
        boolean isExist = QueryServiceHelper.exists("wf_hiparticipant", new QFilter[]{q1, q2});
        if(!isExist) {
        	return CustomApiResult.
                    fail(TaskErrorCodeEnum.PARTICIPANT_IS_NOT_EXIST.getCode(), TaskErrorCodeEnum.PARTICIPANT_IS_NOT_EXIST.getDesc());
        };

        ILocaleString circulationMsgI = null;
        try {
            // Same JSON-or-plain message handling as circulateTask, with the same
            // TASK_CIRCULATE_MSG_ERROR on any exception.
            if(WfUtils.isJSONFormat(taskCirculateRequestParams.getCirculationMsg())){
                JSONObject circulatMsg = (JSONObject)JSONObject.parse(taskCirculateRequestParams.getCirculationMsg());
                circulationMsgI = WfUtils.getMultiLangValue(circulatMsg.getString(Lang.zh_CN.name()), circulatMsg.getString(Lang.zh_TW.name()), circulatMsg.getString(Lang.en_US.name()));
            }else{
                circulationMsgI = WfUtils.getMultiLangValue(taskCirculateRequestParams.getCirculationMsg());
            }
        } catch (Exception e) {
            return CustomApiResult.
                    fail(TaskErrorCodeEnum.TASK_CIRCULATE_MSG_ERROR.getCode(), TaskErrorCodeEnum.TASK_CIRCULATE_MSG_ERROR.getDesc());
        }

        try {
            WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
            // The BatchOperateResult from the service is returned as the success payload; only a
            // KDException from the whole call becomes TASK_CIRCULATION_FORBATCH_FAILE.
            BatchOperateResult result = workflowService.taskCirculateForBatch(taskCirculateRequestParams.getTaskIds(),taskCirculateRequestParams.getCirculationUserIds(), taskCirculateRequestParams.getSenderUserId(), circulationMsgI);
            return CustomApiResult.success(result);
        } catch (KDException e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            return CustomApiResult.
                    fail(TaskErrorCodeEnum.TASK_CIRCULATION_FORBATCH_FAILE.getCode(), TaskErrorCodeEnum.TASK_CIRCULATION_FORBATCH_FAILE.getDesc());
        }
    }

    /**
     * 任务催办。
     *
     * @param processInsId       流程实例ID
     * @param reminderMsg        催办意见
     * @param userId             催办人ID
     */
    @ApiPostMapping(value = "/remindersTask")
    public CustomApiResult<Map<String, Object>> remindersTask(@ApiParam(value = "processInsId", required = true) Long processInsId,
                                                              @ApiParam(value = "reminderMsg", required = true) String reminderMsg,
                                                              @ApiParam(value = "userId", required = true) Long userId) {
        if (WfUtils.isEmpty(processInsId) || WfUtils.isEmptyString(reminderMsg) || WfUtils.isEmpty(userId)) {
            return CustomApiResult.
                    fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }

        try {
            HistoricProcessInstanceEntity entity = workflowService.getHistoryService().getHistoricProcessInstance(processInsId);
            // A process that cannot be found or already has an end time is reported as
            // PROCESS_NOT_EXTIS, so reminders are sent only while the process is running.
            if (ObjectUtils.isEmpty(entity) || entity.getEndTime() != null) {
                return CustomApiResult.
                        fail(TaskErrorCodeEnum.PROCESS_NOT_EXTIS.getCode(), TaskErrorCodeEnum.PROCESS_NOT_EXTIS.getDesc());
            }
            
            QFilter q1 = new QFilter("id", "=", processInsId);
            // The relevant users are read from the startuserid of wf_hiprocinst, reusing
            // singleCollectionUserIds with "id" as the key, so the set holds at most the process
            // starter.
            DynamicObjectCollection col = QueryServiceHelper.query("wf_hiprocinst", "id,startuserid", new QFilter[] {q1});
        	Map<Long,Set<Long>> ret = new HashMap<>();
        	singleCollectionUserIds(ret,col, "id", new String[] {"startuserid"});
            // Without handler permission, the current request user must be that starter to
            // continue.
            Set<Long> relUserIds = ret.get(processInsId);
            // 校验权限
            if(!WfPermUtils.hasTaskHandlerPerm() && !relUserIds.contains(RequestContext.get().getCurrUserId())){
            	return CustomApiResult.
                        fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(), TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
            }
            ILocaleString reminderMsgI = new LocaleString(reminderMsg);
            // The userId sending the reminder is checked independently of the current user.
            // Example: with starter 5, userId 5 passes and userId 6 returns
            // PARTICIPANT_IS_NOT_EXIST_AND_NOT_REDMINDERS even when the current user has handler
            // permission.
            if (!relUserIds.contains(userId)) {
            	// 校验是否为流程发起人
                return CustomApiResult.
                        fail(TaskErrorCodeEnum.PARTICIPANT_IS_NOT_EXIST_AND_NOT_REDMINDERS.getCode(), TaskErrorCodeEnum.PARTICIPANT_IS_NOT_EXIST_AND_NOT_REDMINDERS.getDesc());
            }
            // "submit" is passed as a fixed third argument; the engine's result map is returned as
            // the success payload.
            Map<String, Object> result = workflowService.getTaskService().taskAssigneeReminders(processInsId, reminderMsgI, "submit",userId);
            return CustomApiResult.success(result);
        } catch (KDException e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            return CustomApiResult.
                    fail(TaskErrorCodeEnum.TASK_REMINDERS_FAILE.getCode(), TaskErrorCodeEnum.TASK_REMINDERS_FAILE.getDesc());

        }

    }
    
    /*
     * 校验当前用户是否为任务参与人，有任务处理权限时直接通过
     */
    private boolean checkParticipantPermission(Long taskId) {
    	// Handler permission bypasses the lookup entirely.
    	if(WfPermUtils.hasTaskHandlerPerm()) {
    		return true;
    	}
        // Otherwise the current request user, not any user id passed to the endpoint, must have a
        // wf_hiparticipant row for this task id; unlike collectAllPerson, the starter and the
        // wf_taskhandlelog users are not considered here.
        QFilter q1 = new QFilter("taskid", "=", taskId);
        QFilter q2 = new QFilter("userid", "=", RequestContext.get().getCurrUserId());
        boolean isExist = QueryServiceHelper.exists("wf_hiparticipant", new QFilter[]{q1, q2});
        if(isExist) {
        	return true;
        }
    	return false;
    }

}
