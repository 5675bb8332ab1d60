/*
 * Handles withdrawal of a task transfer. When the event payload is a map, it updates the related
 * quantity summaries first, then deletes the rule-task relation rows selected by the task id and
 * owner id, and finally creates and schedules an asynchronous withdraw job from the same map.
 * Payloads of any other type are ignored.
 */
package kd.bos.workflow.engine.task.center;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryUtils;

/**
 * 流程任务转办撤回监听器
 */
public class TaskTransferWithdrawListener implements ActivitiEventListener {
    @Override
    public void onEvent(ActivitiEvent event) {
        if (event instanceof ActivitiEntityEvent) {
            ActivitiEntityEvent activitiEvent = (ActivitiEntityEvent) event;
            Object entity = activitiEvent.getEntity();
            if (entity instanceof Map) {
                // The map is read with Long values. Its taskId and ownerId feed the delete
                // filters, and the whole map is handed to the withdraw job.
                Map<String, Long> param = (Map<String, Long>) entity;
                Long taskId = param.get("taskId");
                Long ownerId = param.get("ownerId");
                //更新转办撤回任务相关联的统计信息
                updateTransferTaskRelationQuantitySummary(param);
                CommandContext commandContext = Context.getCommandContext();
                //根据任务id和ownerId，清理代理规则任务关系
                QFilter taskFilter = new QFilter("taskid", "=", taskId);
                QFilter userFilter = new QFilter("userid", "=", ownerId);
                // The rows to delete are selected by the task id in "taskid" and the owner in
                // "userid".
                commandContext.getRuleTaskRelationEntityManager().deleteByFilters(new QFilter[]{taskFilter, userFilter});
                //创建并异步调度转办撤回处理作业
                JobEntity job = commandContext.getJobManager().createWithdrawTaskTransferHandler(param);
                // The job is scheduled after the summary update and the relation delete, all
                // within the same command context.
                commandContext.getJobManager().scheduleAsyncJob(job);
            }
        }
    }

    /**
     * 更新转办撤回任务相关联的统计信息
     */
    private void updateTransferTaskRelationQuantitySummary(Map<String, Long> params) {
        MessageQuantitySummaryUtils.updateTaskQuantitySummaryWhenTransferWithdraw(params);
    }

    @Override
    public boolean isFailOnException() {
        return false;
    }
}
