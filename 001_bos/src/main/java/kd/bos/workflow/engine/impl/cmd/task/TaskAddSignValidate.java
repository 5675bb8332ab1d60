/*
 * Shared pre-checks for adding signers. Each method returns a localized message for the first
 * failed check and null when all pass, without throwing. validate is task-based: it checks that
 * the task exists and that the current user is a participant, then runs validateByProcinstId for
 * the task's node, then checks the execution and rejects after-sign on Yunzhijia tasks.
 * validateByProcinstId also stands alone with an instance id and node id: it checks that the
 * instance exists, has not ended and is not busy, and limits sign-adding on AuditTask nodes that
 * have several static flows.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHandleState;

/**
 * 加签校验
 *
 */
public class TaskAddSignValidate {
    
    /**
     * processInstanceId is passed in by the caller and is not derived from the task; a null or
     * empty taskId goes straight to the message at the end.
     */
    public String validate(CommandContext commandContext, Long processInstanceId, Long taskId, String addSignType) {
        String activityId = null;
        if (WfUtils.isNotEmpty(taskId)) {
            TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            if (task == null) {
                return ResManager.loadKDString("该任务不存在，可能已经被处理！", "TaskAddSignValidate_0", "bos-wf-engine", new Object[] {});
            }
            Set<Long> participants = task.getParticipants();
            // The node id is taken from the task's definition key and is then used for the model
            // checks in validateByProcinstId.
            activityId = task.getTaskDefinitionKey();
            if (!participants.contains(RequestContext.get().getCurrUserId())) {
                return ResManager.loadKDString("您已不是该任务的参与人，可能已经被处理！", "TaskAddSignValidate_1", "bos-wf-engine", new Object[] {});
            }

            String ret = validateByProcinstId(commandContext, processInstanceId, activityId,addSignType);
            if(WfUtils.isNotEmpty(ret)) {
            	return ret;
            }
            
            // 任务所属执行实例校验
            ExecutionEntity execution = this.getExecutionEntity(commandContext, taskId);
            if (execution == null) {
                return ResManager.loadKDString("无法找到可加签的执行实例！", "TaskAddSignValidate_6", "bos-wf-engine", new Object[] {});
            }
            // 当前任务
            TaskEntity currentTask = execution.getCurrentTask();
            // Only after-sign is blocked for Yunzhijia task categories; before-sign still passes.
            if (BpmnModelUtil.instanceofYunzhijiaTask(currentTask.getCategory()) && "addsignafter".equals(addSignType)) {
                return ResManager.loadKDString("会审节点不支持后加签。", "TaskAddSignValidate_7", "bos-wf-engine", new Object[] {});
            }
        } else {
            return ResManager.loadKDString("加签传的任务id为空，请检查代码是否传对参数！", "TaskAddSignValidate_10", "bos-wf-engine",
                new Object[] {});
        }
        return null;
    }

    /**
     * 根据流程实例ID校验
     * 
     * @param commandContext 命令上下文
     * @param processInstanceId 流程实例ID
     * @param activityId 节点ID
     * @param addSignType 加签方式
     * @return 校验失败的提示信息，校验通过时为null
     */
    protected String validateByProcinstId(CommandContext commandContext, Long processInstanceId, String activityId, String addSignType) {
        if(WfUtils.isEmpty(processInstanceId)){
            return ResManager.loadKDString("加签传的流程实例Id为空，请检查代码是否传对参数。", "TaskAddSignValidate_11", "bos-wf-engine",
                    new Object[] {});
        }
        // 根据流程实例ID，查询历史流程实例
        HistoricProcessInstanceEntity hiProInstEntity = commandContext.getHistoricProcessInstanceEntityManager().findById(processInstanceId);
        if(hiProInstEntity == null){
            return String.format(ResManager.loadKDString("流程实例(%s)不存在，请检查参数是否正确", "TaskAddSignValidate_13", "bos-wf-engine", new Object[] {}),
                    processInstanceId);
        }
        
        // 流程结束校验
        if(hiProInstEntity.getEndTime() != null){
            return ResManager.loadKDString("流程已结束，不能后加签。", "TaskAddSignValidate_12", "bos-wf-engine",
                    new Object[] {});
        }
        // 根据流程实例ID，查询流程实例状态
        ProcessInstanceHandleState state = commandContext.getProcessEngineConfiguration().getRepositoryService()
            .isProcessInstanceHandled(processInstanceId);
        // 流程实例状态校验
        if (state != null) {
            if (ProcessInstanceHandleState.NOTEXIST == state) {
                return ResManager.loadKDString("该流程实例已经被删除,请刷新。", "TaskAddSignValidate_3", "bos-wf-engine", new Object[] {});
            }
            if (ProcessInstanceHandleState.ISRUNNING == state) {
                return ResManager.loadKDString("该流程实例正在运行，请稍后再试。", "TaskAddSignValidate_4", "bos-wf-engine", new Object[] {});
            }
            if (ProcessInstanceHandleState.ISRETRYING == state) {
                return ResManager.loadKDString("该流程实例正在重试，请稍后再试。", "TaskAddSignValidate_5", "bos-wf-engine", new Object[] {});
            }
        }
        // 当前节点校验
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(null, processInstanceId);
        // Nodes that are not AuditTask skip the flow-count checks and pass.
        FlowElement flowElement = (bpmnModel.getMainProcess()).getFlowElement(activityId);
        if (flowElement instanceof AuditTask) {
            AuditTask currentNode = (AuditTask)flowElement;
            // Only non-dynamic flows are counted, so flows added by earlier sign-adding do not
            // block; for example, one static and one dynamic outgoing flow count as 1 and allow
            // after-sign, while two static flows reject it.
            int staticOutgoingFlows = 0;
            List<SequenceFlow> outgoingFlows = currentNode.getOutgoingFlows();
            for (SequenceFlow sequenceFlow : outgoingFlows) {
                if (!sequenceFlow.isDynamic()) {
                    ++staticOutgoingFlows;
                }
            }
            if (staticOutgoingFlows >= 2 && "addsignafter".equals(addSignType)) {
                return ResManager.loadKDString("当前节点有多条出口线，不支持后加签。", "TaskAddSignValidate_8", "bos-wf-engine", new Object[] {});
            }
            // Incoming flows are counted the same way; two or more static incoming flows block
            // before-sign only.
            int staticInComingFlows = 0;
            List<SequenceFlow> incomingFlows = currentNode.getIncomingFlows();
            for (SequenceFlow sequenceFlow : incomingFlows) {
                if (!sequenceFlow.isDynamic()) {
                    ++staticInComingFlows;
                }
            }
            if (staticInComingFlows >= 2 && "addsignbefore".equals(addSignType)) {
                return ResManager.loadKDString("当前节点有多条入口线，不支持前加签。", "TaskAddSignValidate_9", "bos-wf-engine", new Object[] {});
            }
        }
        return null;
    }

    /**
     * 获取任务所在的执行实例
     * 
     * @param commandContext 命令上下文
     * @param taskId 任务ID
     * @return 任务的执行实例
     */
    public ExecutionEntity getExecutionEntity(CommandContext commandContext, Long taskId) {
        // The result is dereferenced directly; validate calls this only after it has confirmed
        // that the task exists.
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        return taskEntity.getExecution();
    }
}
