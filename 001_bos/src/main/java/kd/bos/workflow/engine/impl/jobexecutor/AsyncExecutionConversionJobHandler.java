/*
 * Converts a waiting execution asynchronously, or lets it continue when no conversion target is
 * given. It first runs the same existence and element checks as the behavior handler, and then the
 * payload decides the path. An incoming flow id wins; otherwise a target entity number plus target
 * business keys, with optional convert variables, request a conversion. When either of those is
 * missing, the execution simply continues and a handling event is dispatched.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 异步执行实例转换流程处理器。
 *
 */
public class AsyncExecutionConversionJobHandler extends AbstractJobHandler{

    public static final String TYPE = "async-executionConversion";
    
    /**
     * These keys are read from the restored payload; a missing key reads as null and sends execute
     * down the next path.
     */
    public static final String TARGETENTITYNUMBER = "targetEntityNumber";
    
    public static final String TARGETBUSINESSKEYS = "targetBusinesskeys";
    
    public static final String CONVERTVARIABLE = "convertVariable";
    
    public static final String INCOMINGFLOW = "incomingflow";
    
    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {

        // 执行实例不存在时返回
        if (execution != null && QueryServiceHelper.exists("wf_execution",execution.getId())) {              
            // 如果消息指定了必须执行的节点，当前不是指定节点时返回
            if (WfUtils.isNotEmpty(job.getElementId())) {
                if (!job.getElementId().equalsIgnoreCase(execution.getCurrentActivityId())) {
                    String msg =
                        String.format(ResManager.loadKDString("消息[%1$s]属于重复性的消息，节点已经从[%2$s]流转出去了。",
                            "AsyncContinuationJobHandler_4", "bos-wf-engine", new Object[0]),
                            job.getId(),
                            job.getElementId());
                    job.setExceptionMessage(msg);
                    return;
                }
            }
            Map<String, Object> payload = restoreContext(configuration);

			String incomingFlow = (String) payload.get(INCOMINGFLOW);
            // Incoming flow takes priority: when it is set, any target entity and business keys in
            // the payload are ignored.
            if(WfUtils.isEmpty(incomingFlow)) {
				String targetEntityNumber = (String) payload.get(TARGETENTITYNUMBER);
				List<String> tbusinesskeys = (List<String>) payload.get(TARGETBUSINESSKEYS);
				// Conversion needs both target values: a target number with null keys continues
				// instead, while an empty key list is not null and still converts.
				if(WfUtils.isEmpty(targetEntityNumber) || tbusinesskeys == null) {
					Context.getAgenda().planContinueProcessSynchronousOperation(execution);

					// 发送处理事件
					dispatchHandingEvent(commandContext,ResManager.loadKDString("异步流程", "AsyncContinuationJobHandler_2", "bos-wf-engine", new Object[0]), execution.getCurrentActivityId(), execution.getId(), execution.getProcessInstanceId(), execution.getProcessDefinitionId(), execution.getBusinessKey(), job.getId(),job.getEntityNumber());
				} else {
					// Convert variables may be absent, and the null is passed on as is.
					Map<String, Object> variables = (Map<String, Object>)payload.get(CONVERTVARIABLE);
					Context.getAgenda().planExecutionConvertOperation(execution, targetEntityNumber, tbusinesskeys, variables);
				}
			} else {
				Context.getAgenda().planExecutionConvertOperation(execution, incomingFlow);
			}
        } else {
            String msg =
                String.format(ResManager.loadKDString(
                    "消息[%1$s]对应的执行实例[%2$s]已经不存在，节点可能已经从[%3$s]流转出去了。",
                    "AsyncContinuationJobHandler_3", "bos-wf-engine", new Object[0]), job.getId(),
                    job.getExecutionId(), job.getElementId());
            // Covers both a null execution and one whose wf_execution row is gone, using the same
            // message template as the behavior handler.
            job.setExceptionMessage(msg);
        }
    }
}
