/*
 * Starts an automatic coordination request on a user task when its async job fires. It loads the
 * user task from the process model by the job's element id and finds the task named in the
 * payload. Coordinator user ids come from the payload or, when none are given, are computed from
 * the task configuration. A suggestion is built per language from the node's configured
 * expression, evaluated against the business object, and TaskCoordinateRequestCmd runs under the
 * administrator id. A missing task or empty coordinator list is logged and recorded on the job;
 * missing coordination settings end the job silently.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.AutoCoordinate;
import kd.bos.workflow.bpmn.model.AutoCoordinateModel;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateRequestCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 异步自动协办消息处理器
 */
public class AutoCoordinateJobHandler extends AbstractJobHandler {

    public static final String TYPE = "async-autoCoordinate";
    /**
     * Payload key for preset coordinators; each value may be of any type whose text parses as a
     * long.
     */
    public static final String AUTOCOORDINATORIDS = "autoCoordinatorIds";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        // Checked before anything else, since every later lookup uses the job's ids.
        if (job == null) {
            String msg = String.format(ResManager.loadKDString("发送自动%s消息前参数Job为null", "AutoCoordinateJobHandler_0", "bos-wf-engine", new Object[0]), WfConfigurationUtil.getCoordinateName());
            log.error(msg);
            return;
        }

        if (!executionExist(execution, job)) {
            return;
        }

        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(job.getProcessDefinitionId(), job.getProcessInstanceId());
        // The model is resolved by definition and instance id; an element that is not a user task
        // throws ClassCastException here.
        UserTask userTask = (UserTask) bpmnModel.getFlowElement(job.getElementId());
        Map<String, Object> payload = restoreContext(configuration);
        Long taskId = (Long) payload.get("taskId");
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        // A missing task means it was already handled, so the job ends with an explanatory message
        // instead of failing.
        if (taskEntity == null) {
            String msg = String.format(ResManager.loadKDString("任务【%1$s】已经被处理，无法对该任务进行自动%2$s。", "AutoCoordinateJobHandler_1", "bos-wf-engine", new Object[0]), taskId, WfConfigurationUtil.getCoordinateName());
            log.info(msg);
            job.setExceptionMessage(msg);
            return;
        }
        List<Object> autoCoordinatorIds = (List<Object>) payload.get(AUTOCOORDINATORIDS);

        List<Long> userIds = new ArrayList<>();
        // Preset ids win, e.g. ["1001", 1002] becomes [1001L, 1002L]; only a null or empty list
        // triggers calculation from the task settings.
        if (autoCoordinatorIds != null && !autoCoordinatorIds.isEmpty()) {
            for(Object autoCoordinatorId : autoCoordinatorIds){
                userIds.add(Long.valueOf(autoCoordinatorId.toString()));
            }
        }else{

            userIds = TaskBehaviorUtil.calcAutoCoordinatorIds(commandContext, execution, taskEntity, userTask);
        }
        // Catches both an empty preset-derived list and a null or empty calculated one.
        if (userIds == null || userIds.isEmpty()) {
            String msg = String.format(ResManager.loadKDString("任务【%1$s】可以发起自动%2$s的参与人为空，无法发起自动%3$s。", "AutoCoordinateJobHandler_2", "bos-wf-engine", new Object[0]), taskId, WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName());
            log.info(msg);
            job.setExceptionMessage(msg);
            return;
        }

        // 用户参数配置
        AutoCoordinateModel autoCoordinateModel = userTask.getAutoCoordinateModel();
        // Coordinators are resolved before this check, so a task without coordination settings may
        // still run the calculation and then return with no message.
        if (autoCoordinateModel == null || autoCoordinateModel.getAutoCoordinate() == null || autoCoordinateModel.getAutoCoordinate().getParticipant() == null) {
            return;
        }
        AutoCoordinate autoCoordinate = autoCoordinateModel.getAutoCoordinate();

        String businessKey = execution.getBusinessKey();
        ILocaleString suggestion = new LocaleString();
        // Per-node key, e.g. activity UserTask1 gives
        // UserTask1.autoCoordinateModel.autoCoordinate.suggestion, used to fetch the
        // multi-language suggestion for this process instance.
        String suggestionMultiKey = String.format("%s.autoCoordinateModel.autoCoordinate.suggestion", execution.getActivityId());
        ILocaleString suggestionExpression = BpmnModelUtil.getMultiLangFieldValue(execution.getProcessInstanceId(), suggestionMultiKey, autoCoordinate.getSuggestion());
        if (WfUtils.isEmpty(suggestionExpression)) {
            // Falls back to the raw suggestion from the model when no multi-language value is
            // stored.
            suggestionExpression = new LocaleString(autoCoordinate.getSuggestion());
        }
        DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey, execution.getEntityNumber());
        // Each language entry is parsed as an expression against the business record and
        // execution, and stored under the same language key.
        for (String key : suggestionExpression.keySet()) {
            String suggestionParser = ExpressionCalculatorUtil.contentParser(suggestionExpression.get(key), dynamicObject, execution, Boolean.TRUE);
            suggestion.setItem(key, suggestionParser);
        }
        // 自动协办命令使用系统管理员身份操作
        Long ownerId = WfConstanst.ADMIN;
        new TaskCoordinateRequestCmd(taskId, Boolean.FALSE, userIds, suggestion, ownerId, Boolean.FALSE, Boolean.TRUE).execute(commandContext);
    }

    public String getName() {
        return ResManager.loadKDString("自动协办", "AutoCoordinateJobHandler_3", "bos-wf-engine", new Object[0]);
    }
}
