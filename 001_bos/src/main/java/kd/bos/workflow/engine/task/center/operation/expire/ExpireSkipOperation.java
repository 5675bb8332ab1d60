/*
 * Skips an expired task by running ExpireSkipCmd on the task's process instance, under a
 * distributed lock keyed on the task id so that only one holder of the lock acts on a given task.
 * Missing tasks and tasks that have a parent task id are only logged.
 */
package kd.bos.workflow.engine.task.center.operation.expire;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cmd.management.ExpireSkipCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

public class ExpireSkipOperation implements IExpireOperation {

    protected static Log logger = LogFactory.getLog(ExpireSkipOperation.class);

    @Override
    public void execute(OperationContext context, Map<String, Object> params) {
        TaskEntity task =  Context.getCommandContext().getTaskEntityManager().findById(context.getTaskId());
        // Only a task without a parent task id is skipped; this also stops when the task no longer
        // exists.
        if (task != null && task.getParentTaskId() == null) {
            // try-with-resources releases the lock after the command runs, and also when it
            // throws.
            try (DLock lock = DLock.create(String.format("wf/expireOperation/%s", context.getTaskId()), String.format(ResManager.loadKDString("执行过期跳过[%s]", "ExpireSkipOperation_1", "bos-wf-engine", new Object[] {}), context.getTaskId())).fastMode()) {
                // Waits up to 1000 * 60 = 60,000 ms for the lock; if it isn't acquired, the skip
                // is only logged and not retried here.
                boolean lockNotNeededOrSuccess = lock.tryLock(1000 * 60);
                if (lockNotNeededOrSuccess == true) {
                    new ExpireSkipCmd(context.getProcessInstanceId()).execute(Context.getCommandContext());
                } else {
                    logger.info("task Id 为：" + task.getId() + "的任务正在被其他线程处理。");
                }
            }

        } else {
            logger.info("task Id 为：" + context.getTaskId() + "的任务已经被处理，或者是云之家会审节点的子节点！不处理");
        }
    }

    @Override
    public Map<String, Object> getOperationMeta() {
        Map<String, Object> meta = new HashMap<String, Object>();
        // Operation number this class is listed under.
        meta.put("value", "skipExpire");
        meta.put("name",
                ResManager.loadKDString("跳过", "ExpireSkipOperation_2", "bos-wf-engine", new Object[] {}));
        return meta;
    }
}
