/*
 * Turns a due expiry timer job into one call of an IExpireOperation. After checking the execution,
 * it reads the operation number, picks a fresh operation object for it and turns the operation's
 * JSON config into a parameter map. It then fills an OperationContext with the task id from the
 * payload, the process ids and business key from the execution, and the element id from the job.
 * The operation does its work with that context and map.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;
import kd.bos.workflow.engine.task.center.operation.expire.ExpireAutoAuditOperation;
import kd.bos.workflow.engine.task.center.operation.expire.ExpireSendMessageOperation;
import kd.bos.workflow.engine.task.center.operation.expire.ExpireSkipOperation;
import kd.bos.workflow.engine.task.center.operation.expire.ExpireTransferOperation;
import kd.bos.workflow.engine.task.center.operation.expire.IExpireOperation;

/**
 * Runs the expiry operation of a task's time control when its timer job falls due. The job's
 * configuration holds the task id, the operation number and the operation's own configuration.
 */
public class ExpireModelJobHandler extends AbstractJobHandler {

    public static final String TYPE = "expireModelJobHandler";
    public static final String TASKID = "taskId";
    public static final String OPERATIONNUMBER = "operationNumber";
    public static final String CONFIG = "config";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        if (!executionExist(execution, job)) {
            // When executionExist says no, nothing runs and the job ends here.
            return;
        }
        Map<String, Object> payload = restoreContext(configuration);
        String operationNumber = (String) payload.get(OPERATIONNUMBER);
        IExpireOperation operation = getOperation(operationNumber);
        if (operation == null) {
            // An unknown or missing number is recorded on the job as its exception message, and
            // the method returns normally rather than throwing.
            job.setExceptionMessage(String.format("unknown expire operation [%s]", operationNumber));
            return;
        }
        String config = (String) payload.get(CONFIG);
        // An empty or missing config gives an empty map, so the operation always receives a
        // non-null map.
        Map<String, Object> params = WfUtils.isNotEmpty(config) ? SerializationUtils.fromJsonString(config, Map.class)
                : new HashMap<>();

        OperationContext context = new OperationContext();
        // Going through String.valueOf accepts a Long, an Integer or a numeric string: an Integer
        // 42 becomes "42" and then 42L. A missing taskId becomes "null" and makes Long.valueOf
        // throw NumberFormatException.
        context.setTaskId(Long.valueOf(String.valueOf(payload.get(TASKID))));
        context.setProcessInstanceId(execution.getProcessInstanceId());
        context.setProcessDefinitionId(execution.getProcessDefinitionId());
        context.setElementId(job.getElementId());
        context.setBusinessKey(execution.getBusinessKey());
        operation.execute(context, params);
    }

    private IExpireOperation getOperation(String operationNumber) {
        if (operationNumber == null) {
            return null;
        }
        // Each known number gets a new operation instance per call, so no instance is shared
        // between jobs.
        switch (operationNumber) {
            case "sendMessageExpire":
                return new ExpireSendMessageOperation();
            case "autoAuditExpire":
                return new ExpireAutoAuditOperation();
            case "skipExpire":
                return new ExpireSkipOperation();
            case "transferExpire":
                return new ExpireTransferOperation();
            default:
                return null;
        }
    }
}
