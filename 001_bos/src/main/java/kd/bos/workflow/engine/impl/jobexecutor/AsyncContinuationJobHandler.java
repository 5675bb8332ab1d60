/*
 * Resumes a process asynchronously. The job is dropped when its execution is gone or has left the
 * job's target activity; otherwise the job context is restored, a synchronous continue operation
 * is queued on the agenda and a handling event is dispatched.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class AsyncContinuationJobHandler extends AbstractJobHandler {

    public static final String TYPE = "async-continuation";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        // 执行实例不存在时返回
        if (!executionExist(execution, job)) {
            return;
        }
        // 如果消息指定了必须执行的节点，当前不是指定节点时返回
        String currentActivityId = getCurrentActivityId(execution);
        // Jobs without an element id skip this check and continue in whatever activity the
        // execution is in.
        if(WfUtils.isNotEmpty(job.getElementId())){
        	if(!job.getElementId().equalsIgnoreCase(currentActivityId)){
        		// Appends the duplicate marker to any existing message: "x" becomes "x[重复消息]", and
        		// null or empty becomes just the marker.
        		job.setExceptionMessage(String.format(ResManager.loadKDString("%s[重复消息]", "AsyncContinuationJobHandler_1", "bos-wf-engine", new Object[0]), WfUtils.isEmpty(job.getExceptionMessage()) ? "" : job.getExceptionMessage()));
            	return;
        	}
        }

        // Called for its effect only; the returned payload is not read here.
        restoreContext(configuration);

        Context.getAgenda().planContinueProcessSynchronousOperation(execution);

        // 发送处理事件
        dispatchHandingEvent(commandContext,ResManager.loadKDString("异步流程", "AsyncContinuationJobHandler_2", "bos-wf-engine", new Object[0]), execution.getCurrentActivityId(), execution.getId(), execution.getProcessInstanceId(), execution.getProcessDefinitionId(), execution.getBusinessKey(), job.getId(),job.getEntityNumber());
    }
}
