/*
 * Builds the agent variant of the task handling context. It runs SetUpTaskHandleContextCmd with
 * the same parameters and copies its result field by field into a new AgentTaskHandleContext. It
 * then adds the main process documentation from the BPMN model and a start app id taken from the
 * appnumber process variable.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * 组装代办处理上下文
 *
 */
public class SetUpAgentTaskHandleContextCmd implements Command<AgentTaskHandleContext>, Serializable {

    private static final long serialVersionUID = 1L;

    private TashHandleParam param = null;

    public SetUpAgentTaskHandleContextCmd(TashHandleParam param) {
        this.param = param;
    }

    @Override
    public AgentTaskHandleContext execute(CommandContext commandContext) {

        TaskHandleContext context = new SetUpTaskHandleContextCmd(param).execute(commandContext);
        TaskInfo taskInfo = context.getTask();
        AgentTaskHandleContext agentContext = new AgentTaskHandleContext();
        agentContext.setBillExist(context.getBillExist());
        agentContext.setOnlyView(context.getOnlyView());
        agentContext.setPCShow(context.getPcShow());
        agentContext.setRelateTaskInfos(context.getRelateTaskInfos());
        agentContext.setShowByURL(context.getPcShow());
        agentContext.setTask(taskInfo);
        agentContext.setTaskCoordinate(context.getTaskCoordinate());
        agentContext.setTaskExist(context.getTaskExist());
        agentContext.setTaskId(context.getTaskId());
        agentContext.setType(context.getType());
        agentContext.setFormKey(context.getFormKey());
        agentContext.setMobileFormKey(context.getMobileFormKey());
        agentContext.setBillView(context.getBillView());
        agentContext.setFromHistory(context.isFromHistory());
        // This replaces the value set earlier from the PC flag, so showByURL ends up equal to the
        // inner context's showByURL.
        agentContext.setShowByURL(context.isShowByURL());
        agentContext.setTaskNotExistReason(context.getTaskNotExistReason());
        BpmnModel model = context.getBpmnModel();
        // The model and its main process may each be missing; documentation is then left unset.
        if(null != model){
            kd.bos.workflow.bpmn.model.Process process = model.getMainProcess();
            if( null != process){
                agentContext.setDocumentation(process.getDocumentation());
            }
        }
        //设置startAppId
        if (null != taskInfo && WfUtils.isNotEmpty(taskInfo.getProcessInstanceId())) {
            Object startAppIdObj = context.getVaraibleValue("appnumber");

            if (WfUtils.isNotEmptyString(startAppIdObj)) {
                agentContext.setStartAppId(startAppIdObj.toString());
            }
        }
        agentContext.setPageParameter(context.getPageParameter());
        return agentContext;
    }

}
