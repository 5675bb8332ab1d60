/*
 * Resumes an execution waiting for an external trigger when its job fires. The handler returns
 * early if the execution is gone, or marks the job as a duplicate when the execution has left the
 * job's element. Otherwise it restores the job context, queues a trigger operation on the agenda
 * and dispatches a handling event.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 异步外部信号处理处理器。
 *
 */
public class AsyncTriggerJobHandler extends AbstractJobHandler {

    public static final String TYPE = "async-trigger";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        //执行实例不存在时返回
        if(!executionExist(execution, job)){
        	return;
        }
        //如果消息指定了必须执行的节点，当前不是指定节点时返回
        String currentActivityId = getCurrentActivityId(execution);
        if(WfUtils.isNotEmpty(job.getElementId())){
        	if(!job.getElementId().equalsIgnoreCase(currentActivityId)){
        		// This overwrites any earlier exception message with the job id and element id,
        		// rather than appending to it.
        		job.setExceptionMessage(String.format(ResManager.loadKDString("消息[%1$s]属于重复性的消息，节点已经从[%2$s]流转出去了。", "AsyncTriggerJobHandler_4", "bos-wf-engine", new Object[0]), job.getId(),job.getElementId()));
            	return;
        	}
        }
        
        // Called for its effect only; the returned payload is not read.
        restoreContext(configuration);
        
        Context.getAgenda().planTriggerExecutionOperation(execution);
        // 发送处理事件
		dispatchHandingEvent(commandContext, ResManager.loadKDString("激活流程流转", "AsyncTriggerJobHandler_1", "bos-wf-engine", new Object[0]), execution.getCurrentActivityId(), execution.getId(), execution.getProcessInstanceId(), execution.getProcessDefinitionId(), execution.getBusinessKey(), job.getId(),job.getEntityNumber());
    }
}
