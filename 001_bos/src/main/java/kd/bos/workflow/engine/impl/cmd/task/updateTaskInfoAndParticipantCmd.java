/*
 * Replaces the participants of an existing task and records the change. execute validates input,
 * saves the task, removes its runtime and historic identity links and the old participants'
 * to-dos, then links each new user as a participant. It reads the task's flow element to decide on
 * extra steps. For one specific element type it rewrites member variables on the parent task. For
 * a user task that allows to-dos and is not hidden in the task center, it creates transfer to-dos
 * for the new users. Finally it fires an update-participant event carrying the old and new
 * participant lists.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 修改任务信息和修改负责人
 */
public class updateTaskInfoAndParticipantCmd implements Command<Object>, Serializable {

    private static final long serialVersionUID = -7483627450637339858L;
    private TaskInfo taskinfo;
    /**
     * New participant ids; execute rejects a null or empty list before any update.
     */
    private List<Long> userIds;

    public updateTaskInfoAndParticipantCmd(TaskInfo taskinfo, List<Long> userIds) {
        this.taskinfo = taskinfo;
        this.userIds = userIds;
    }

    @Override
    public Object execute(CommandContext commandContext) {
        if (WfUtils.isNullObject(taskinfo) || WfUtils.isEmpty(taskinfo.getId())) {
            throw new KDException(WFErrorCode.illegAlargumentException(), ResManager.loadKDString("传入参数错误，taskinfo 为空或没有Id！请检查参数",
                "updateTaskInfoAndParticipantCmd_1", "bos-wf-engine",new Object[0]));
        }
        if (CollectionUtil.isEmpty(userIds)) {
            throw new KDException(WFErrorCode.illegAlargumentException(), ResManager.loadKDString("传入参数错误，userIds不能为空！请检查参数",
                "updateTaskInfoAndParticipantCmd_2", "bos-wf-engine",new Object[0]));
        }
        // The cast requires the passed TaskInfo to be a TaskEntity.
        TaskEntity task = (TaskEntity) taskinfo;
        Long taskId = task.getId();

        // The old participants are read before any link is deleted, so the old set is still
        // available for to-do deletion, the parent-task update and the event payload.
        Set<Long> participants = task.getParticipants();
        //更新任务
        commandContext.getTaskEntityManager().update(task);
        //更新参与人
        IdentityLinkEntityManager imgr = commandContext.getIdentityLinkEntityManager();
        // Runtime links are removed first, then historic links by task id, so only the users added
        // below stay linked.
        imgr.deleteIdentityLinksByTask(task); //任务|参与人关联表
        commandContext.getHistoricIdentityLinkEntityManager().deleteHistoricIdentityLinksByTaskId(taskId);

        // To-dos are deleted only when the task had participants, and the set is copied into a
        // list for the call.
        if (participants != null && participants.size() > 0) {
            //待办管理
            commandContext.getMessageService().deleteToDo(taskId, new ArrayList<>(participants));
        }

        for (Long userId : userIds) {
            //任务|参与人关联起来 
            task.addUserIdentityLink(userId, "participant");

        }
        //云之家任务需同步更新主任务中的成员数据
        FlowElement elem = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getTaskDefinitionKey());
        // Only an element whose type string is "YunzhijiaTask" triggers the parent-task member
        // update.
        String elementType = elem.getType();
        if ("YunzhijiaTask".equals(elementType)) {
            updateYZJVariableInstance(commandContext, participants);
        }
        // 允许发送待办且未在任务中心隐藏时，给新参与人创建转交待办
        if (elem != null && userIds != null && elem instanceof UserTask && ((UserTask) elem).isAllowSendTodo() &&!(((UserTask) elem).isHideTaskInCenter())) {
            // Transfer to-dos go to every id in userIds, and only when the element is a UserTask
            // that allows to-dos and is not hidden in the task center.
            commandContext.getMessageService().createTransferToDo(taskId, userIds);
        }
        
        //触发修改任务负责人事件
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("taskId", task.getId());
        eventMap.put("busKey", task.getBusinessKey());
        eventMap.put("entityNum", task.getEntityNumber());
        eventMap.put("billNo", task.getEntityNumber());
        eventMap.put("oldParticipants", participants);//变更前的参与人
        eventMap.put("userIds", userIds);//变更后的参与人
        // The event code comes from the enum, and the payload map is serialized to JSON before
        // EventTriggerCmd runs in the same command context.
        new EventTriggerCmd(TaskEventTypeEnum.UPDATE_TASK_PARTICIPANT_EVENT.getCode(), SerializationUtils.toJsonString(eventMap)).execute(commandContext);

        return null;
    }

    /**
     * 处理云之家任务时主任务中的成员数据
     * @param commandContext
     * @param participants 变更前的参与人
     */
    private void updateYZJVariableInstance(CommandContext commandContext, Set<Long> participants) {
        // The parent task is looked up by the parent id held on taskinfo.
        Long parentTaskId = taskinfo.getParentTaskId();//主任务Id
        TaskEntity parentTask = commandContext.getTaskEntityManager().findById(parentTaskId);
        //获取主任务中任务参与者
        Set<Long> updateParticipantIds = parentTask.getParticipants();
        if (updateParticipantIds != null && updateParticipantIds.size() > 0) {
            if (participants != null) {
                // Nothing changes when the old and new ids hold the same members. For example, old
                // {1,2} and new [2,1] have equal size and contain each other, so the update is
                // skipped.
                if (!(participants.size() == userIds.size() && participants.containsAll(userIds) && userIds.containsAll(participants))) {
                    // Old ids are removed before new ids are added. For example, parent members
                    // {1,2,3} with old {2} and new [4] become {1,3,4}.
                    for (Long userId : participants) {
                        updateParticipantIds.remove(userId);
                    }
                    for (Long userId : userIds) {
                        updateParticipantIds.add(userId);
                    }

                    // The updated members are stored as comma-joined ids, as formatted names in
                    // JSON, and as plain participant names in JSON.
                    parentTask.setVariableLocal("teamMembers", WfUtils.listToString(updateParticipantIds, ","));
                    ILocaleString participantNameFormater = ParticipantHelper.getUserNameFormatValue(parentTask, updateParticipantIds);
                    parentTask.setVariableLocal("teamMemberNamesFormat", SerializationUtils.toJsonString(participantNameFormater));
                    List<Long> updateParticipantNameList = new ArrayList<>(updateParticipantIds);
                    ILocaleString updateParticipantName = commandContext.getProcessEngineConfiguration().getTaskHelper().getParticipantName(updateParticipantNameList);
                    parentTask.setVariableLocal("teamMemberNames", SerializationUtils.toJsonString(updateParticipantName));
                }
            }

        }
    }

}
