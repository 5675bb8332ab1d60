/*
 * Handles a task transfer event. The payload is either a task handle log entity or a map holding
 * one; from it an asynchronous transfer-handling job is created and scheduled. Then, if the log
 * names a task that still exists, "afterTransfer" task listeners fire once per identity link, the
 * history present assignee is reset on admin forwards, quantity summaries are updated, and a close
 * listener is registered that adjusts per-user to-do counts in the personal setting cache once the
 * command context closes. The command context must be active while onEvent runs, because the job
 * manager, task lookup and close listener all come from it.
 */
package kd.bos.workflow.engine.task.center;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.message.utils.personalSetting.MessagePersonalSettingUtils;
import kd.bos.message.utils.personalSetting.PersonalSettingInfo;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryUtils;

/**
 * 流程任务转办监听器
 */
public class TaskTransferListener implements ActivitiEventListener {
    @Override
    public void onEvent(ActivitiEvent event) {
        if (event instanceof ActivitiEntityEvent) {
            ActivitiEntityEvent activitiEvent = (ActivitiEntityEvent) event;
            Object entity = activitiEvent.getEntity();
            TaskHandleLogEntity logEntity = null;
            // Two payload shapes are accepted, and the map shape holds the log entity under the
            // "taskHandleLongEntity" key. The raw payload, not the extracted log, is passed on to
            // the summary and cache helpers, so they can tell the two shapes apart.
            if (entity instanceof TaskHandleLogEntity || entity instanceof Map) {
                if(entity instanceof TaskHandleLogEntity) {
                    logEntity = (TaskHandleLogEntity) entity;
                } else {
                    Map<String, Object> params = (Map<String, Object>) entity;
                    logEntity = (TaskHandleLogEntity) params.get("taskHandleLongEntity");
                }
                CommandContext commandContext = Context.getCommandContext();
                //创建转办处理作业
                JobEntity job = commandContext.getJobManager().createTaskTransferHandler(logEntity);
                //异步调度转办处理作业
                commandContext.getJobManager().scheduleAsyncJob(job);

                if (WfUtils.isNotEmpty(logEntity.getTaskId())) {
                    TaskEntity task = commandContext.getTaskEntityManager().findById(logEntity.getTaskId());
                    if (task != null) {
                        //对每个参与人执行转办后的任务监听
                        List<IdentityLinkEntity> identityLinkEntities = task.getIdentityLinks();
                        // A fresh parameter map is built for each link. For example, three
                        // identity links give three "afterTransfer" calls that share the opinion
                        // and ownerId but each carry their own targetUserId.
                        for (IdentityLinkEntity identityLinkEntity : identityLinkEntities) {
                            Map<String, Object> param = new HashMap<>();
                            param.put("opinion", logEntity.getOpinion());
                            param.put("targetUserId", identityLinkEntity.getUserId());
                            param.put("ownerId", logEntity.getOwnerId());
                            commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeAfterTaskListeners(task, "afterTransfer", param);
                        }
                        //管理员转交时更新历史任务实例的当前处理人
                        updateTransferTaskHitaskPresentAssigen(logEntity, task);
                        //更新转办任务相关联的统计信息
                        updateTransferTaskRelationQuantitySummary(entity, task);
                        //个人中心-更新我的待办列表
                        updatePersonalSettingToHandleTaskIdsCache(entity, task);
                    }
                }
            }
        }

    }

    /**
     * 管理员转交时，更新历史任务实例的当前处理人
     * @param taskEnity 当前任务信息
     */
    private void updateTransferTaskHitaskPresentAssigen(TaskHandleLogEntity logEntity, TaskEntity taskEnity) {
        // Only an admin forward touches the history record, and null is passed as the second
        // argument.
        if (logEntity.getIsadminforward()) {
            BPMNUtil.updateHitaskInstPresentAssignee(taskEnity.getExecution(), null);
        }
    }

    /**
     * 转办任务相关信息的统计
     */
    private void updateTransferTaskRelationQuantitySummary(Object entity, TaskEntity taskEnity) {
        MessageQuantitySummaryUtils.updateTaskQuantitySummaryWhenTransfer(entity, taskEnity);
    }

    /**
     * 更新PS待办任务缓存
     * @param entity 待办事件
     * @param task 任务信息
     */
    private void updatePersonalSettingToHandleTaskIdsCache(Object entity, TaskEntity task) {
        //注册命令上下文关闭事件
        Context.getCommandContext().addCloseListener(new DefaultCommandContextCloseListener("update-psTask-" + task.getId()) {
            @Override
            public void closed(CommandContext commandContext) {
                // This body runs only after the command context closes, so the cache changes come
                // after the rest of the command's work.
                super.closed(commandContext);
                //上下文关闭后，分别增加和减少相关人员的待办数
                if (entity instanceof TaskHandleLogEntity) {
                    // In the log-entity shape, the receiving assignee gets one to-do added and the
                    // transferring owner gets one removed. Both entries are keyed by the task id
                    // and dated by the log's create date.
                    TaskHandleLogEntity logEntity = (TaskHandleLogEntity) entity;
                    Map<Long, Date> sourceData = new HashMap<>();
                    sourceData.put(task.getId(), logEntity.getCreateDate());
                    //1、接收人+1
                    MessagePersonalSettingUtils.updateToHandleTaskUnreadMessageCache(new PersonalSettingInfo(logEntity.getAssigneeid(), sourceData, "task", "addone"));
                    //2、转办人-1
                    MessagePersonalSettingUtils.updateToHandleTaskUnreadMessageCache(new PersonalSettingInfo(logEntity.getOwnerId(), sourceData, "task", "deleteone"));
                } else {
                    Map<String, Object> params = (Map<String, Object>) entity;
                    // In the map shape, "originUsers" is a comma-separated id string. Each id is
                    // stored mapped to itself, so the two-argument remove below can match on the
                    // user id.
                    String originAssigneeIdStr = (String) params.get("originUsers");
                    Map<Long, Long> originAssigneeIds = new HashMap<>();
                    if (WfUtils.isNotEmpty(originAssigneeIdStr)) {
                        Arrays.asList(originAssigneeIdStr.split(",")).forEach(id -> originAssigneeIds.put(Long.valueOf(id), Long.valueOf(id)));
                    }
                    //1、原待办人中仍在当前参与人列表的+1
                    List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
                    identityLinks.forEach(identityLink -> {
                        // remove(key, value) returns true only for an original assignee that still
                        // has a link, and it also drops that user from the map. Example: with
                        // originUsers "1,2,3" and links for users 2 and 4, user 2 gets one added
                        // (dated by its link), user 4 gets nothing, and users 1 and 3 remain for
                        // the next step.
                        if (originAssigneeIds.remove(identityLink.getUserId(), identityLink.getUserId())) {
                            Map<Long, Date> sourceData = new HashMap<>();
                            sourceData.put(task.getId(), identityLink.getCreateDate());
                            MessagePersonalSettingUtils.updateToHandleTaskUnreadMessageCache(new PersonalSettingInfo(identityLink.getUserId(), sourceData, "task", "addone"));
                        }
                    });
                    //2、留下来的原待办人-1
                    originAssigneeIds.keySet().forEach(id -> {
                        // The originals left over have no identity link to take a date from, so
                        // the task's own create date is used for their removal.
                        Map<Long, Date> sourceData = new HashMap<>();
                        sourceData.put(task.getId(), task.getCreateDate());
                        MessagePersonalSettingUtils.updateToHandleTaskUnreadMessageCache(new PersonalSettingInfo(id, sourceData, "task", "deleteone"));
                    });
                }
            }
        });
    }

    @Override
    public boolean isFailOnException() {
        // Returning false reports that this listener does not ask to fail on exception.
        return false;
    }
}
