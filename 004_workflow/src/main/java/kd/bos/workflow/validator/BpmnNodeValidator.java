/*
 * Drives a workflow unit-test run forward according to a stored testing plan and records the
 * outcome on that plan. The public validate entry loads the plan and returns at once unless it is
 * an automatic test. It then closes the plan when the process has no child executions left, or
 * completes the current task with the variables of the matching path item, abandoning the process
 * when a node has cycled more than ten times. Dead-letter job messages and any thrown exception
 * end up as the plan's error info. Per-node checks go through a map from activity type to node
 * validator, and path checks compare the actual chain of activity instances with the expected
 * chain of path items, both walked backwards from the last step.
 */
package kd.bos.workflow.validator;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.model.ValidateModel;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPathEntity;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.unittest.util.TestingPlanUtil;
import kd.bos.workflow.validation.validator.util.BpmnNodeValidateUtil;

/**
 * <p>
 * 流程节点校验器
 * <br>
 * 用于单元测试时按测试计划自动推进流程并校验节点
 */
public class BpmnNodeValidator {

    /**
     * 审批、提交的标识操作号
     */
    public static final String AUDITNUMBER = "auditNumber";

    private Log log = LogFactory.getLog(this.getClass());
    /**
     * Workflow service used for the repository, runtime, history and task calls below, including
     * task completion and process abandonment.
     */
    private WorkflowService service = ServiceFactory.getService(WorkflowService.class);

    /**
     * Keys are activity type strings as returned by getActivityType; a type with no entry is only
     * logged by the node-level validate, not rejected.
     */
    private Map<String, BaseBpmnNodeValidator> validatorMap = new HashMap<String, BaseBpmnNodeValidator>();

    public BpmnNodeValidator() {
        validatorMap.put("UserTask", new UserTaskValidator());
        validatorMap.put("AuditTask", new AuditTaskValidator());
        validatorMap.put("YunzhijiaTask", new YunzhijiaTaskValidator());
        validatorMap.put("SequenceFlow", new SequenceFlowValidator());
        // All four end event types get a validator of the same class, each a separate instance.
        validatorMap.put("EndNoneEvent", new EndEventValidator());
        validatorMap.put("EndErrorEvent", new EndEventValidator());
        validatorMap.put("EndCancelEvent", new EndEventValidator());
        validatorMap.put("EndTerminateEvent", new EndEventValidator());
    }

    /**
     * <p>
     * 自动测试时推进并校验流程：
     * <br>
     * 流程结束时根据结束类型标记测试计划终止或成功；
     * <br>
     * 有任务时，若节点循环超过10次则废弃流程，否则按测试计划路径完成该任务；
     * <br>
     * 最后记录死信作业中的异常信息。
     *
     * @param procInstId      流程实例ID
     * @param executionId     流程执行对象ID
     * @param testingPlanId   测试计划ID
     * @param taskId          任务ID
     */
    public void validate(Long procInstId, Long executionId, Long testingPlanId, Long taskId) {
        try {
            TestingPlanEntity testingPlan = (TestingPlanEntity) service.getRepositoryService().findEntityById(testingPlanId, "wf_testingplan");
            // Plans not flagged for automatic testing are left untouched, so nothing is completed
            // or recorded for them.
            if (!testingPlan.isAutoTest()) {
                return;
            }
            // Zero ids for both execution and task, with the plan not yet ended, mean there is no
            // task to act on; the process counts as finished when it has no child executions left.
            if (0L == executionId && 0L == taskId && null == testingPlan.getEndTime()) {
                List<ExecutionEntity> retList = service.getRuntimeService().getChildExecutionsByProcessInstanceId(procInstId);
                if (null == retList || retList.isEmpty()) {
                    // 流程走完了
                    HistoricProcessInstanceEntity hiProcInst = (HistoricProcessInstanceEntity) service.getRepositoryService().findEntityById(procInstId, "wf_hiprocinst");
                    if (null != hiProcInst && null != hiProcInst.getEndType()) {
                        // Only end type "40" marks the plan terminated; any other non-null end
                        // type marks it successful, and a missing historic instance or end type
                        // leaves the plan as it is.
                        if ("40".equals(hiProcInst.getEndType())) {
                            // 流程被终止了
                            BpmnNodeValidateUtil.markTestingPlanTerminated(testingPlan.getId());
                        } else {
                            BpmnNodeValidateUtil.markTestingPlanSuccess(testingPlan.getId());
                        }
                    }
                }
            }

            if (0L != taskId) {
                HistoricActivityInstanceEntity historicActivityInstance = service.getHistoryService().getHistoricActivityByTaskId(taskId);
                if (null != historicActivityInstance) {
                    String cycle = historicActivityInstance.getCycle();
                    // The cycle string is counted in underscore-separated parts, so exceeding 10
                    // needs at least 11 parts; the plan is then marked terminated and no task is
                    // completed.
                    int cyclenum = getCycleCount("_", cycle);
                    // 单节点循环超过10次，自动废弃该流程
                    if (cyclenum > 10) {
                        service.abandonProInstance(procInstId);
                        BpmnNodeValidateUtil.markTestingPlanTerminated(testingPlan.getId());
                        return;
                    }
                }
                // The path item is null when no node id of the plan matches; completeTask then
                // only logs and the task stays open.
                TestingPathEntity pathItem = getPathItem(taskId, testingPlan);
                completeTask(testingPlan, taskId, pathItem);
            }

            // Dead-letter messages are collected unless both an execution id and a task id were
            // given, which covers the finished-process call above.
            if (0L == executionId || 0L == taskId) {
                buildErrorInfo(procInstId, testingPlan);
            }
        } catch (Exception e) {
            // Any failure, including a failed path lookup or task completion, is logged with its
            // stack trace and stored on the plan before the recorded validate data of the process
            // is removed.
            String error = WfUtils.getExceptionStacktrace(e);
            log.error(error);
            BpmnNodeValidateUtil.recordValidateFailed(testingPlanId, error);
            // 删除已记录的校验数据
            BpmnNodeValidateUtil.removeValidateDatas(procInstId);
        }
    }

    /**
     * Validates each model's activity instance against its path item in list order and completes
     * the task of every instance whose end time is still null; finished instances are only
     * validated.
     */
    private void validateDatas(List<ValidateModel> models, TestingPlanEntity testingPlan) {
        HistoricActivityInstanceEntity hisActInst = null;
        for (ValidateModel model : models) {
            hisActInst = model.getHisActInst();
            validate(hisActInst, model.getPathItem(), testingPlan.getId());
            if (hisActInst.getEndTime() == null) {
                // 节点尚未结束，推进该任务
                completeTask(testingPlan, hisActInst.getTaskId(), model.getPathItem());
            }
        }
    }

    /**
     * 校验节点
     *
     * @param <T>
     * @param activityInstance 当前实际节点
     * @param pathItem         期望路径参数
     * @param testingPlanId    测试计划ID
     */
    private <T extends BaseElement> void validate(HistoricActivityInstanceEntity activityInstance, TestingPathEntity pathItem, Long testingPlanId) {
        // Dispatches on the activity type of the actual instance; unmapped types are logged and
        // skipped without failing the plan.
        BaseBpmnNodeValidator validator = validatorMap.get(activityInstance.getActivityType());
        if (validator != null) {
            validator.validateNode(activityInstance, pathItem, testingPlanId);
        } else {
            log.error(String.format("%s \u7c7b\u578b\u7684\u8282\u70b9\u6ca1\u6709\u5bf9\u5e94\u7684\u6821\u9a8c\u5668!", activityInstance.getActivityType()));
        }
    }

    /**
     * 校验期望路径与实际流转路径经过的节点是否一致
     */
    private void validatePath(List<ValidateModel> models) {
        HistoricActivityInstanceEntity hisActInst = null;
        TestingPathEntity item = null;
        Map<Long, HistoricActivityInstanceEntity> actualHisActInstMap = new HashMap<>();
        List<String> actualNodeIdChain = new ArrayList<>();
        Map<String, TestingPathEntity> expectPathItemMap = new HashMap<>();
        List<String> expectNodeIdChain = new ArrayList<>();

        // Every model must carry a path item, and the first one without is reported by its
        // activity name. Actual instances are keyed by their id and path items by the activity
        // instance id they point to, so the backward walks below can follow source links.
        for (ValidateModel model : models) {
            item = model.getPathItem();
            hisActInst = model.getHisActInst();
            if (item == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("\u8def\u5f84\u6821\u9a8c\u4e0d\u901a\u8fc7\uff01%s \u5728\u6d4b\u8bd5\u8ba1\u5212\u4e2d\u6ca1\u6709\u5bf9\u5e94\u7684\u6570\u636e\uff01",
                        "BpmnNodeValidator_0", "bos-wf-unittest", new Object[0]), hisActInst.getActivityName()));
            }
            actualHisActInstMap.put(hisActInst.getId(), hisActInst);
            expectPathItemMap.put(item.getActInstId(), item);
        }
        // 需要以最后一个环节为出口，顺序查询sourceId对应的环节
        ValidateModel model = models.get(models.size() - 1);
        // Both chains are built from the last model backwards and so end up in reverse order:
        // actual via getSourceElementId, expected via getSourceId, each stopping when the source
        // is null or not among the models.
        HistoricActivityInstanceEntity currentActInst = model.getHisActInst();
        Long sourceId = currentActInst.getSourceElementId();
        actualNodeIdChain.add(currentActInst.getActivityId());
        HistoricActivityInstanceEntity actInstEntity = null;
        while (sourceId != null && (actInstEntity = actualHisActInstMap.get(sourceId)) != null) {
            actualNodeIdChain.add(actInstEntity.getActivityId());
            sourceId = actInstEntity.getSourceElementId();
        }
        TestingPathEntity currentPath = model.getPathItem();
        String srcId = currentPath.getSourceId();
        expectNodeIdChain.add(currentPath.getNodeId());
        TestingPathEntity pathItem = null;
        while (srcId != null && (pathItem = expectPathItemMap.get(srcId)) != null) {
            expectNodeIdChain.add(pathItem.getNodeId());
            srcId = pathItem.getSourceId();
        }

        // Only positions of the actual chain are compared: actual [C, B, A] against expected [C,
        // B, A] passes, while expected [C, D, A] fails at index 1 with both paths printed in
        // forward order.
        int size = actualNodeIdChain.size();
        for (int i = 0; i < size; i++) {
            if (null == expectNodeIdChain.get(i) || !expectNodeIdChain.get(i).equals(actualNodeIdChain.get(i))) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("\u8def\u5f84\u6821\u9a8c\u4e0d\u901a\u8fc7\uff01\u671f\u5f85\u6d41\u8f6c\u8def\u5f84\uff1a%1$s\uff0c\u5b9e\u9645\u6d41\u8f6c\u8def\u5f84\uff1a%2$s\u3002",
                                "BpmnNodeValidator_1", "bos-wf-unittest", new Object[0]), getPath(expectNodeIdChain), getPath(actualNodeIdChain)));
            }
        }
    }

    /**
     * Joins node ids in reverse list order, turning the backward chain [C, B, A] into "A --> B -->
     * C"; an empty list gives an empty string.
     */
    private String getPath(List<String> nodeIds) {
        StringBuilder sb = new StringBuilder();
        int size = nodeIds.size();
        for (int i = size - 1; i >= 0; i--) {
            sb.append(nodeIds.get(i));
            if (i != 0) {
                sb.append(" --> ");
            }
        }
        return sb.toString();
    }

    /**
     * 按测试计划路径中配置的变量完成任务
     *
     * @param taskId 任务ID
     */
    private void completeTask(TestingPlanEntity testingPlan, Long taskId, TestingPathEntity path) {
        // Only logs when the task id is empty, no path item was found, or the path has no
        // variables; the path's activity type, not the task's, selects how the task is completed.
        if (WfUtils.isNotEmpty(taskId) && null != path && null != path.getVariables() && !path.getVariables().isEmpty()) {
            if ("UserTask".equals(path.getActivityType())) {
                // The historic task instance supplies the bill's business key and entity number,
                // used both for the bill update and for the operation.
                DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "wf_hitaskinst");
                String businessKey = task.getString("businesskey");
                String entityNumber = task.getString("entitynumber");
                // 1.1 先修改单据值
                if (WfUtils.isNotEmpty(path.getModifyExp())) {
                    String expStr = path.getModifyExp().trim();
                    Map<String, String> keyMap = new HashMap<>();
                    // 先判断是否是表达式
                    if (expStr.length() > 1 && expStr.startsWith("{") && expStr.endsWith("}")) {
                        expStr = expStr.substring(1, expStr.length() - 1);
                        String[] kvSet = expStr.split("==");
                        if (kvSet.length >= 1) {
                            String key = kvSet[0];
                            String value = (kvSet.length > 1) ? kvSet[1] : "";
                            keyMap.put(key, value);
                        }
                    }
                    // 进行值赋值和保存
                    if (!keyMap.isEmpty()) {
                        // The bill whose id is businessKey is loaded whole and only the changed
                        // field is set, so the update keeps the bill's other fields.
                        DynamicObject up = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
                        // keyMap holds at most one entry, so this loop sets a single field.
                        Iterator<Map.Entry<String, String>> iterator = keyMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, String> entry = iterator.next();
                            up.set(entry.getKey(), entry.getValue());
                        }
                        // 设置单据id
                        up.set("id", businessKey);
                        // 保存到数据库
                        SaveServiceHelper.update(new DynamicObject[]{up});
                    }
                }
                // 1.2 再提交用户任务
                Map<String, Object> pathVariable = (Map<String, Object>) JSON.parse(path.getVariables());
                // 未设置操作号时默认执行提交
                String optNum = (pathVariable.get(BpmnNodeValidator.AUDITNUMBER) == null ? "submit"
                        : (String) pathVariable.get(BpmnNodeValidator.AUDITNUMBER));
                // These option values travel with the bill operation below, each stored as a
                // string.
                OperateOption options = OperateOption.create();
                options.setVariableValue("ishasright", String.valueOf(true));
                options.setVariableValue("isStrict", String.valueOf(false));
                options.setVariableValue("mutex_writeback", String.valueOf(true));
                options.setVariableValue("specialdataperm_currentappid", "wftask");
                options.setVariableValue("appnumber", "wftask");
                options.setVariableValue("isStrict", "false");
                options.setVariableValue("ignoreValidation", "true");
                // The bill is loaded again after any update above, so the operation runs on the
                // saved values.
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
                OperationResult ret = OperationServiceHelper.executeOperate(optNum, entityNumber,
                        new DynamicObject[]{bill}, options);
                // 2.任务未能成功提交
                if (null != ret && !ret.isSuccess()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(ret.getMessage());
                    List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
                    if (errs != null && errs.size() > 0) {
                        for (IOperateInfo info : errs) {
                            sb.append(info.getTitle()).append(":").append(info.getMessage());
                        }
                    }
                    testingPlan.setErrorInfo(sb.toString());
                    testingPlan.setState("failed");
                    testingPlan.setEndTime(WfUtils.now());
                    service.getRepositoryService().saveOrUpdateEntity(testingPlan);
                }
            } else if ("YunzhijiaTask".equals(path.getActivityType())) {
                // The first identity link of the given task names a parent task, and every task
                // under that parent is completed, not just the given one.
                List<IdentityLinkEntity> userIdList =
                        Context.getProcessEngineConfiguration().getIdentityLinkEntityManager().findIdentityLinksByTaskId(taskId);
                if (null != userIdList && !userIdList.isEmpty()) {
                    IdentityLinkEntity entity = userIdList.get(0);
                    Long parentTaskId = entity.getParenttaskid();
                    QFilter[] filters = new QFilter[]{new QFilter("parentTaskId", "=", parentTaskId)};
                    List<TaskEntity> taskList = Context.getProcessEngineConfiguration().getTaskEntityManager().findByQueryFilters(filters);
                    if (null != taskList && !taskList.isEmpty()) {
                        for (TaskEntity t : taskList) {
                            // Variables are parsed anew for each sibling so the auditNumber
                            // override never carries between completions; the cycle decision is
                            // looked up with the given task id, not the sibling's.
                            Map<String, Object> pathVariable = (Map<String, Object>) JSON.parse(path.getVariables());
                            // 循环节点使用对应的决策操作号
                            String decisionNum = TestingPlanUtil.getCycleDecisionByTaskId(taskId, path.getPlanId());
                            if (WfUtils.isNotEmpty(decisionNum)) {
                                pathVariable.put(BpmnNodeValidator.AUDITNUMBER, decisionNum);
                            }

                            // The assignee is the first participant of that sibling, or 0 when it
                            // has none.
                            Long assigneeId = 0L;
                            List<IdentityLinkEntity> participantList =
                                    Context.getProcessEngineConfiguration().getIdentityLinkEntityManager().findIdentityLinksByTaskId(t.getId());
                            if (null != participantList && !participantList.isEmpty()) {
                                IdentityLinkEntity participant = participantList.get(0);
                                assigneeId = participant.getUserId();
                            }
                            service.getTaskService().complete(t.getId(), assigneeId, pathVariable);
                        }
                    }
                }

            } else {
                // Other activity types complete the single task; the decision number for a cycled
                // node replaces any auditNumber given in the variables.
                Map<String, Object> pathVariable = (Map<String, Object>) JSON.parse(path.getVariables());
                // 循环节点使用对应的决策操作号
                String decisionNum = TestingPlanUtil.getCycleDecisionByTaskId(taskId, path.getPlanId());
                if (WfUtils.isNotEmpty(decisionNum)) {
                    pathVariable.put(BpmnNodeValidator.AUDITNUMBER, decisionNum);
                }

                // The path's assignee is used only when the task has no identity links; otherwise
                // the first link's user is used.
                Long assigneeId = path.getAssigneeId();
                List<IdentityLinkEntity> userIdList =
                        Context.getProcessEngineConfiguration().getIdentityLinkEntityManager().findIdentityLinksByTaskId(taskId);
                if (null != userIdList && !userIdList.isEmpty()) {
                    IdentityLinkEntity entity = userIdList.get(0);
                    assigneeId = entity.getUserId();
                }
                service.getTaskService().complete(taskId, assigneeId, pathVariable);
            }
        } else {
            log.info("can not complete task, because taskId is null or variables is empty! ");
        }
    }

    /**
     * Matches by suffix: a task definition key ending with a path item's node id selects that
     * item, and the first match in query order wins; a null plan or no match gives null.
     */
    private TestingPathEntity getPathItem(Long taskId, TestingPlanEntity testingPlan) {
        TaskEntity task = (TaskEntity) service.getRepositoryService().findEntityById(taskId, "wf_task");
        String taskDefId = task.getTaskDefinitionKey();
        TestingPathEntity item = null;
        if (null != testingPlan) {
            QFilter f = new QFilter("planid", "=", testingPlan.getId());
            List<TestingPathEntity> pathItems =
                    service.getRepositoryService().findEntitiesByFilters("wf_testingpath", new QFilter[]{f});
            for (TestingPathEntity i : pathItems) {
                if (null != taskDefId && taskDefId.endsWith(i.getNodeId())) {
                    return i;
                }
            }
        }
        return item;
    }

    /**
     * Concatenates the exception messages of all dead-letter jobs of the process without
     * separators and marks the plan failed; with no such jobs the plan is not touched.
     */
    private void buildErrorInfo(Long procInstId, TestingPlanEntity testingPlan) {
        QFilter f = new QFilter("processInstanceId", "=", procInstId);
        List<DeadLetterJobEntity> deadLetterJobs =
                service.getRepositoryService().findEntitiesByFilters("wf_deadletterjob", new QFilter[]{f});
        if (null != deadLetterJobs && !deadLetterJobs.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (DeadLetterJobEntity dj : deadLetterJobs) {
                sb.append(dj.getExceptionMessage());
            }
            testingPlan.setErrorInfo(sb.toString());
            testingPlan.setState("failed");
            testingPlan.setEndTime(WfUtils.now());
            service.getRepositoryService().saveOrUpdateEntity(testingPlan);
        }
    }

    /**
     * Counts occurrences of target by cutting the string after each match, then adds one: target
     * "_" on "u1_u2_u3" gives 3, and on "u1" gives 1.
     */
    public static int getCycleCount(String target, String str) {
        int count = 1, index = 0;
        while ((index = str.indexOf(target)) != -1) {
            str = str.substring(index + target.length());
            count++;
        }
        return count;
    }

}
