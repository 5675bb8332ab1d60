/*
 * Runs an external interface that names bill operations. It takes the withdraw or the forward
 * operation name from the value map and has BusinessLogicServiceHelper invoke that operation on
 * the bill of the current execution.
 */
package kd.bos.workflow.engine.extitf;

import java.util.Map;

import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.relservice.BusinessLogicServiceHelper;

/**
 * Runs a bill operation ({"forward": ..., "withdraw": ...}) on the bill of the process: the forward
 * operation when a listener or an auto node runs, the withdraw operation when the step is taken back.
 */
public class ExtItfOperationExecutor extends AbstractExtItfExecutor {

    @Override
    @SuppressWarnings("unchecked")
    public Object executeExtItf(ExtItfCallerType type, Object value, Object... args) {
        boolean withdraw = ExtItfCallerType.LISTENER_WITHDRAW == type || ExtItfCallerType.OPERATION_WITHDRAW == type;
        // Caller types other than the listener and operation kinds and their withdraw forms return
        // null, and no operation runs.
        if (!withdraw && ExtItfCallerType.LISTENER != type && ExtItfCallerType.OPERATION != type) {
            return null;
        }
        Map<String, Object> operation = (Map<String, Object>) value;
        // The first argument must be either a task, in which case its execution is used, or the
        // execution itself. args must hold at least one element.
        AgentExecution execution = args[0] instanceof TaskEntity ? ((TaskEntity) args[0]).getExecution() : (AgentExecution) args[0];
        // The bill is identified by the execution's entity number and its business key. A missing
        // "forward" or "withdraw" entry passes null as the operation name.
        return BusinessLogicServiceHelper.invokeOperationService((String) operation.get(withdraw ? "withdraw" : "forward"),
                execution.getEntityNumber(), new Object[] {execution.getBusinessKey()}, execution, execution);
    }
}
