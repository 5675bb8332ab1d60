/*
 * Runs an activity's behavior asynchronously. The handler checks the wf_execution table for the
 * execution's id directly. If the row is missing or the execution has left the job's element, it
 * records a localized reason on the job and stops; otherwise it restores the job context and
 * queues a behavior operation on the agenda.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class AsyncExecuteBehaviorJobHandler extends AbstractJobHandler {

    public static final String TYPE = "execute-behavior";

    @Override
    public String getType() {
        return TYPE;
    }

    /*
     * 执行对应的Activity Behavior方法。
     */
    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution,
        CommandContext commandContext) {

         // 执行实例不存在时返回
        if (execution != null && QueryServiceHelper.exists("wf_execution",execution.getId())) {              
            // 如果消息指定了必须执行的节点，当前不是指定节点时返回
            if (WfUtils.isNotEmpty(job.getElementId())) {
                // The comparison ignores case, and a job with no element id runs in whatever
                // activity the execution is in.
                if (!job.getElementId().equalsIgnoreCase(execution.getCurrentActivityId())) {
                    String msg =
                        String.format(ResManager.loadKDString("消息[%1$s]属于重复性的消息，节点已经从[%2$s]流转出去了。",
                            "AsyncContinuationJobHandler_4", "bos-wf-engine", new Object[0]),
                            job.getId(),
                            job.getElementId());
                    job.setExceptionMessage(msg);
                    // Returning leaves the execution where it is; only the job carries the reason.
                    return;
                }
            }
            restoreContext(configuration);
            Context.getAgenda().planExecuteBehaviorOperation(execution, true);
        } else {
            String msg =
                String.format(ResManager.loadKDString(
                    "消息[%1$s]对应的执行实例[%2$s]已经不存在，节点可能已经从[%3$s]流转出去了。",
                    "AsyncContinuationJobHandler_3", "bos-wf-engine", new Object[0]), job.getId(),
                    job.getExecutionId(), job.getElementId());
            // A null execution and a deleted row both end here; the message is filled with job id,
            // execution id and element id, in that order.
            job.setExceptionMessage(msg);
        }
    }
}
