/*
 * Updates a task's to-do quantity summary when a withdrawn task is restored. It acts only on
 * entity events whose payload is a task entity and calls the withdraw-restore summary update for
 * it; every other event or payload is ignored.
 */
package kd.bos.workflow.engine.task.center;

import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryUtils;

/**
 * 任务撤回恢复监听器
 */
public class TaskWithdrawRestoreListener implements ActivitiEventListener {


    @Override
    public void onEvent(ActivitiEvent event) {
        if (event instanceof ActivitiEntityEvent) {
            ActivitiEntityEvent activitiEvent = (ActivitiEntityEvent) event;
            Object entity = activitiEvent.getEntity();
            // Payloads that are not task entities are skipped without any update.
            if (entity instanceof TaskEntity) {
                updateQuantitySummaryWhenTaskWithdraw((TaskEntity) entity);
            }
        }
    }

    /**
     * 撤回恢复时更新任务相关待办统计信息
     * @param taskEntity 任务
     */
    private void updateQuantitySummaryWhenTaskWithdraw(TaskEntity taskEntity) {
        MessageQuantitySummaryUtils.updateTaskQuantitySummaryWhenWithdrawRestore(taskEntity);
    }

    @Override
    public boolean isFailOnException() {

        // Returning false reports that this listener does not ask to fail on exception.
        return false;
    }
}
