/*
 * Removes the "addsignafter" dynamic content that was added after one activity of a process
 * instance. execute first validates, then writes an audit log entry, then hands removal to
 * DynProcessProcessorHelper.clearDynProcess and returns its string. Validation throws WFException
 * when the historic instance or the activity is missing, when no matching dynamic resource rows
 * exist, or when any added-sign user task in those resources already has a historic activity in
 * this instance. Because validation throws before logging, a rejected request writes no log entry.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.exception.WFException;

/**
 * 管理员清除后加签
 */
public class TaskAddSignClearByAdminCmd extends TaskAddSignValidate implements Command<String>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Process instance whose after-sign content is cleared; it is set only by the constructor and
     * is used by the validation, the log and the removal.
     */
    private Long procInstId;

    /**
     * Node id that the after-sign content hangs off; it must exist in the instance's process model
     * and is also used as a resource filter.
     */
    private String activityId;

    public TaskAddSignClearByAdminCmd(Long procInstId, String activityId) {
        this.procInstId = procInstId;
        this.activityId = activityId;
    }

    /**
     * Order matters: validation throws before anything is logged or removed, so a failed check
     * leaves both the log and the dynamic process untouched.
     */
    @Override
    public String execute(CommandContext commandContext) {
        // 验证流程实例状态
        validateBeforeDelete(commandContext);
        // 记录日志
        saveOperationLog(commandContext);
        // 移除动态流程
        return DynProcessProcessorHelper.clearDynProcess(procInstId, activityId, "addsignafter");
    }

    /**
     * Throws instead of returning a message, unlike the validate methods of the parent class; the
     * checks run from cheapest to most expensive.
     */
    private void validateBeforeDelete(CommandContext commandContext) {
        HistoricProcessInstanceEntity hiProInstEntity = commandContext
            .getHistoricProcessInstanceEntityManager()
            .findById(procInstId);
        if (hiProInstEntity == null) {
            throw new WFException(
                String.format(ResManager.loadKDString("流程实例(%s)不存在，请检查参数是否正确",
                    "TaskAddSignClearByAdminCmd_0", "bos-wf-engine", new Object[] {}), procInstId));
        }
        // The model comes from the instance itself, so activityId must name a node of that
        // instance's definition, not just any definition.
        kd.bos.workflow.bpmn.model.Process bpmnModel = ProcessDefinitionUtil.getProcessByProcInstId(procInstId);
        FlowElement element = bpmnModel.getFlowElement(activityId);
        if (element == null) {
            throw new WFException(String.format(
                ResManager.loadKDString("节点id(%s)不存在，请检查参数是否正确", "TaskAddSignClearByAdminCmd_1", "bos-wf-engine",
                    new Object[] {}), activityId));
        }
        // 存在动态流程节点才执行清除
        QFilter qInstanceId = new QFilter("processinstanceid", "=", procInstId);
        QFilter qActityId = new QFilter("activityid", "=", activityId);
        // Only rows whose activityinstanceid is 0 match, which together with the other filters
        // restricts the query to this instance, this node and type addsignafter.
        QFilter qActInstId = new QFilter("activityinstanceid", "=", 0);
        QFilter qType = new QFilter("type", "=", "addsignafter");
        QFilter[] qFilters = {qActInstId, qActityId, qType, qInstanceId};
        List<DynamicResourceEntity> dynamicResourceEntities =
            commandContext.getDynamicResourceEntityManager().findByQueryFilters(qFilters);
        if (dynamicResourceEntities == null || dynamicResourceEntities.isEmpty()) {
            // An empty result means there is nothing to clear, so the command stops here with the
            // raw text "noresource".
            throw new WFException("noresource");
        }
        // 后加签节点已产生历史活动（任务已流转）时，不允许清除后加签内容
        List<String> activities = new ArrayList<>();
        for (DynamicResourceEntity dynamicResourceEntity : dynamicResourceEntities) {
            // Resources without content or without a locale value contribute no tasks and are
            // skipped rather than failing.
            ILocaleString content = dynamicResourceEntity.getContent();
            if (content == null || content.getLocaleValue() == null) {
                continue;
            }
            // The locale value holds a BPMN model that is parsed here; only user tasks flagged as
            // add-sign in its main process are collected.
            BpmnModel dynBpmnModel = ProcessDefinitionUtil.getBpmnModel(content.getLocaleValue());
            List<FlowElement> flowElementList = dynBpmnModel.getMainProcess().getFlowElementList();
            if (CollectionUtil.isEmpty(flowElementList)) {
                continue;
            }
            for (FlowElement flowElement : flowElementList) {
                if (flowElement instanceof UserTask) {
                    UserTask userTask = (UserTask)flowElement;
                    // The contains check keeps ids unique; for example, two resources that both
                    // declare task X add X only once.
                    if (userTask.isAddSign() && !activities.contains(userTask.getId())) {
                        activities.add(userTask.getId());
                    }
                }
            }
        }
        QFilter qActivities = new QFilter("activityid", "in", activities);
        // A historic activity for any collected task id in this instance means work already flowed
        // into the added signers, so clearing is refused.
        boolean exist =
            commandContext.getHistoricActivityInstanceEntityManager().exist(new QFilter[] {qActivities, qInstanceId});
        if (exist) {
            throw new WFException(ResManager.loadKDString("加签后有任务流转，不能删除后加签的内容",
                "TaskAddSignClearByAdminCmd_1", "bos-wf-engine", new Object[] {}));
        }
    }

    /**
     * 审计日志
     */
    private void saveOperationLog(CommandContext commandContext) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        // The time comes from the engine clock rather than the system clock, so the log date
        // follows whatever clock the engine is configured with.
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setCreateDate(date);
        operationLog.setType("addSignClear");
        Long userId = RequestContext.get().getCurrUserId();
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        // The activity lookup is not null-checked here because validation already confirmed the
        // node exists in this instance's process.
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(procInstId);
        FlowElement flowElement = bpmnModel.getFlowElement(activityId);
        JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(procInstId);
        // The node name is looked up in the multi-language data under the key "<id>.name", falling
        // back to the element's plain name; for example, id UserTask1 uses "UserTask1.name".
        ILocaleString nodeName =
            BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, flowElement.getId() + ".name", flowElement.getName());
        operationLog.setActivityName(nodeName);
        operationLog.setActivityId(activityId);
        operationLog.setProcInstId(procInstId);
        operationLog.setNote(WfUtils
            .getPromptWordLocaleString("管理员清除后加签", "TaskAddSignClearByAdminCmd_0", "bos-wf-engine"));
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }

}
