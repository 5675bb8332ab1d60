/*
 * Builds the TaskHandleContext that answers a front-end request for a task's handling parameters.
 * The inherited getAgentTaskHandleContextData fills the base data first, and execute returns early
 * when there is no task or only the caption is wanted. Otherwise it attaches the BPMN model and
 * the task's UserTask element, then decides the onlyView and billView flags. For composite tasks
 * it summarises the related tasks, and it loads a chosen set of process variables. The start app
 * id is read only after loadVariables has set the variables, so those two steps must stay in that
 * order.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.api.DefaultWorkflowElement;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.variable.ValueFields;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * 响应前端请求：动态获取任务参数
 */
public class SetUpTaskHandleContextCmd extends SetUpAgentTaskHandleContext implements Command<TaskHandleContext>, Serializable {

    private static final long serialVersionUID = 4301977701081221479L;

    /**
     * Request parameters, passed to the inherited helpers and read again by loadVariables for the
     * optional "procVariableNames" custom parameter.
     */
    private TashHandleParam param = null;

    public SetUpTaskHandleContextCmd(final TashHandleParam param) {
        this.param = param;
    }

    @Override
    public TaskHandleContext execute(final CommandContext commandContext) {
        final TaskHandleContext context = new TaskHandleContext();
        //1.获取任务处理相关数据
        super.getAgentTaskHandleContextData(commandContext, param, context);
        TaskInfo taskInfo = context.getTask();
        //2.是否仅获取Caption
        final boolean isGetCaptionScene = super.isGetCaptionScene(param);
        // A null task or a caption-only request returns just the inherited data: no model,
        // element, view flags or variables are set.
        if (taskInfo == null || isGetCaptionScene) {
            return context;
        }

        final BpmnModel model = ProcessDefinitionUtil.getBpmnModel(taskInfo.getProcessDefinitionId(), taskInfo.getProcessInstanceId());
        context.setBpmnModel(model);

        // 设置任务节点元素， 获取元素自定义属性
        final UserTask elem = model == null ? null : (UserTask) model.getFlowElement(taskInfo.getTaskDefinitionKey());
        context.setFlowElement(elem);
        // 设置onlyView
        final boolean isOnlyView = onlyView(elem);
        if (isOnlyView) {
            context.setOnlyView(Boolean.TRUE);
        }

        // With onlyView true the bill always opens in view mode. A participant gets billView equal
        // to onlyView, which is false on this branch. A coordinator gets billView false only when
        // both the bill setting and the auto-coordinate model allow field modification; otherwise
        // billView keeps whatever the inherited data set.
        if (context.getOnlyView()) {
            context.setBillView(Boolean.TRUE);
        } else {
            // 是否切换到查看态
            final boolean isPartipant = context.getTaskParticipant();
            if (isPartipant) {
                context.setBillView(context.getOnlyView());
            } else if (model != null) {
                final boolean isTaskCoorinate = context.getTaskCoordinate();
                if (isTaskCoorinate) {
                    // Looks up the same node as elem, by the same key.
                    final UserTask userTask = (UserTask) model.getFlowElement(taskInfo.getTaskDefinitionKey());
                    if (userTask.getBillSetting() != null && userTask.getBillSetting().isFieldModified() && userTask.getAutoCoordinateModel() != null
                        && userTask.getAutoCoordinateModel().isAutoCoordianteFieldModify()) {
                        context.setBillView(Boolean.FALSE);
                    }
                }
            }
        }
        // For composite tasks, relateTaskInfos maps each related task id to a summary of its flow
        // node, with finished meaning the task has an end time.
        if (elem != null && elem.isCompositeTasks()) {
            Map<Long, DefaultWorkflowElement> relateTaskInfos = new HashMap<>();
            List<HistoricTaskInstanceEntity> taskEntities = commandContext.getHistoricTaskInstanceEntityManager()
                .findCompositeTasksByTaskId(taskInfo.getId(), taskInfo.getProcessInstanceId());
            if (taskEntities != null && !taskEntities.isEmpty()) {
                for (HistoricTaskInstanceEntity task : taskEntities) {
                    // Without a model, no historic entries are added, but the current task's own
                    // entry below is still put.
                    if (model != null) {
                        FlowElement flowElement = model.getFlowElement(task.getTaskDefinitionKey());
                        DefaultWorkflowElement defaultWorkflowElement = new DefaultWorkflowElement();
                        defaultWorkflowElement.setId(flowElement.getId());
                        defaultWorkflowElement.setName(flowElement.getName());
                        defaultWorkflowElement.setType(flowElement.getType());
                        defaultWorkflowElement.setNumber(flowElement.getNumber());
                        defaultWorkflowElement.setFinished(task.getEndTime() != null);
                        defaultWorkflowElement.setBizIdentifyKey(flowElement.getBizIdentifyKey());
                        if (flowElement instanceof UserTask && ((UserTask) flowElement).getBillSetting() != null) {
                            defaultWorkflowElement.setFormKey(((UserTask) flowElement).getBillSetting().getFormKey());
                            defaultWorkflowElement.setMobileFormKey(((UserTask) flowElement).getBillSetting().getMobilFormKey());
                        }
                        relateTaskInfos.put(task.getId(), defaultWorkflowElement);
                    }
                }
            }
            DefaultWorkflowElement defaultWorkflowElement = new DefaultWorkflowElement();
            defaultWorkflowElement.setId(elem.getId());
            defaultWorkflowElement.setName(elem.getName());
            defaultWorkflowElement.setType(elem.getType());
            defaultWorkflowElement.setNumber(elem.getNumber());
            defaultWorkflowElement.setBizIdentifyKey(elem.getBizIdentifyKey());
            if (elem instanceof UserTask && elem.getBillSetting() != null) {
                defaultWorkflowElement.setFormKey(elem.getBillSetting().getFormKey());
                defaultWorkflowElement.setMobileFormKey(elem.getBillSetting().getMobilFormKey());
            }
            // Only a historic entity carries an end time, so for any other TaskInfo the finished
            // flag is not set here.
            if (taskInfo instanceof HistoricTaskInstanceEntity) {
                defaultWorkflowElement.setFinished(((HistoricTaskInstanceEntity) taskInfo).getEndTime() != null);
            }
            // The current task's entry is put last, so it replaces a historic entry with the same
            // id.
            relateTaskInfos.put(taskInfo.getId(), defaultWorkflowElement);
            context.setRelateTaskInfos(relateTaskInfos);

        }

        final Long procInstanceId = taskInfo.getProcessInstanceId();
        this.loadVariables(commandContext, context, procInstanceId);
        if (null != model) {
            final kd.bos.workflow.bpmn.model.Process process = model.getMainProcess();
            if (null != process) {
                context.setDocumentation(process.getDocumentation());
            }
        }
        if (null != taskInfo && WfUtils.isNotEmpty(taskInfo.getProcessInstanceId())) {
            Object startAppIdObj = context.getVaraibleValue("appnumber");
            // The start app id is set only when the "appnumber" variable holds a non-empty value.
            if (WfUtils.isNotEmptyString(startAppIdObj)) {
                context.setStartAppId(startAppIdObj.toString());
            }
        }
        return context;
    }

    /**
     * Builds the variable name list by putting custom names before the two defaults; for example,
     * "a,b" gives [a, b, appnumber, pageParameter]. Runtime variables are queried first, and
     * historic ones only when that returns null or empty, as happens once the process has ended.
     * Process-level values are copied first, then a task-level pageParameter for this task
     * overrides the process-level one.
     */
    private void loadVariables(final CommandContext commandContext, final TaskHandleContext context, final Long procInstanceId) {
        String defName = String.format("%s,%s", "appnumber", "pageParameter");
        String procVariableNames = (String) param.getCustomParam("procVariableNames");
        if (WfUtils.isNotEmpty(procVariableNames)) {
            defName = procVariableNames + "," + defName;
        }
        String[] names = defName.split(",");
        List<ValueFields> variables = commandContext.getVariableInstanceEntityManager().findVariableInstancesByProcessInstanceId(procInstanceId, names);
        if (variables == null || variables.isEmpty()) {
            variables = commandContext.getHistoricVariableInstanceEntityManager().findHistoricVariableInstancesByProcessInstanceId(procInstanceId, names);
        }
        final Map<String, Object> tmp = new HashMap<>();

        splitProcessInstanceVals(tmp, variables, Arrays.asList(names), procInstanceId);

        // Runs after the process-level pass on purpose, so a pageParameter stored on this task
        // wins over one stored on the process.
        splitTaskInstanceVals(tmp, variables, Collections.singletonList("pageParameter"), context.getTaskId());
        context.setPageParameter((String) tmp.get("pageParameter"));
        context.setVariables(tmp);
    }

    /**
     * Copies only values bound to the given task id whose name is in varName; when several match,
     * the later one in the list overwrites the earlier.
     */
    private void splitTaskInstanceVals(final Map<String, Object> tmp, final List<ValueFields> variables, final Collection<String> varName, final Long taskId) {
        if (variables != null) {
            for (final ValueFields val : variables) {
                if (val.getTaskId() != null && val.getTaskId().equals(taskId) && varName.contains(val.getName())) {
                    tmp.put(val.getName(), val.getValue());
                }
            }
        }
    }

    /**
     * Copies only process-scope values, which belong to the given process instance and have a null
     * task id, so task-local variables with the same name are skipped here.
     */
    private void splitProcessInstanceVals(final Map<String, Object> tmp, final List<ValueFields> variables, final Collection<String> varName, final Long procInstanceId) {
        if (variables != null) {
            for (final ValueFields val : variables) {
                if (val.getProcessInstanceId() != null && val.getProcessInstanceId().equals(procInstanceId) && val.getTaskId() == null && varName.contains(val.getName())) {
                    tmp.put(val.getName(), val.getValue());
                }
            }
        }
    }

    /**
     * 判断是否只读
     */
    private boolean onlyView(final UserTask elem) {

        if (null == elem) {
            return true;
        }

        final String elementType = elem.getType();

        if (WfUtils.isEmpty(elementType)) {
            return true;
        }

        // Only the UserTask, AuditTask and YunzhijiaTask types are editable; any other type, an
        // empty type or a null element makes the task read-only.
        final boolean isAuditFlow = "UserTask".equals(elementType) || "AuditTask".equals(elementType) || "YunzhijiaTask".equals(elementType);

        return !isAuditFlow;
    }

}
