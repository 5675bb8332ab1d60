/*
 * Updates the message quantity summary for a task when a task-skip event arrives. It acts only on
 * entity events whose payload is a task entity, and passes the skip event type so the summary is
 * updated as a skipped task; every other event or payload is ignored.
 */
package kd.bos.workflow.engine.task.center;

import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryUtils;

/**
 * 跳过任务监听器
 */
public class TaskSkipListener implements ActivitiEventListener {

    @Override
    public void onEvent(ActivitiEvent event) {
        // Only entity events carry a payload, so any other event falls through untouched.
        if (event instanceof ActivitiEntityEvent) {
            ActivitiEntityEvent activitiEvent = (ActivitiEntityEvent) event;
            Object entity = activitiEvent.getEntity();
            if (entity instanceof TaskEntity) {
                //更新消息数量汇总
                updateTaskQuantitySummary((TaskEntity) entity);
            }
        }
    }

    private void updateTaskQuantitySummary(TaskEntity taskEntity) {
        MessageQuantitySummaryUtils.updateTaskQuantitySummaryWhenDeal(taskEntity, ActivitiEventType.TASK_SKIP);
    }

    @Override
    public boolean isFailOnException() {

        // Returning false reports that this listener does not ask to fail on exception.
        return false;
    }

}
