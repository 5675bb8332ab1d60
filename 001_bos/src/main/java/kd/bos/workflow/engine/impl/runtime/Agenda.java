/*
 * Declares the queue of pending work for one command: callers plan work on an execution through
 * the plan methods, and the runner repeatedly checks isEmpty and takes the next operation with
 * getNextOperation to run it.
 */
package kd.bos.workflow.engine.impl.runtime;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * The operations still to run in the current command: each plan method queues one operation that
 * moves an execution on; the command context runs them in order until the agenda is empty.
 */
public interface Agenda {

    boolean isEmpty();

    Runnable getNextOperation();

    /**
     * Queues any Runnable, for work that none of the specific plan methods below covers.
     */
    void planOperation(Runnable operation);

    void planContinueProcessOperation(ExecutionEntity execution);

    void planContinueProcessOperation(ExecutionEntity execution, boolean manualConversion);

    void planContinueProcessSynchronousOperation(ExecutionEntity execution);

    void planContinueMultiInstanceSynchronousOperation(ExecutionEntity execution);

    void planExecuteBehaviorOperation(ExecutionEntity execution, boolean fromAsyncJob);

    void planTakeOutgoingSequenceFlowsOperation(ExecutionEntity execution, boolean evaluateConditions);

    void planTriggerExecutionOperation(ExecutionEntity execution);

    void planExecutionConvertOperation(ExecutionEntity execution, String incomingFlow);

    void planExecutionConvertOperation(ExecutionEntity execution, String targetEntityNumber,
            Collection<String> businessKeys, Map<String, Object> variables);

    void planAbandonProcessOperation(ExecutionEntity execution, ILocaleString cause, String dynType,
            Map<String, Object> param);
}
