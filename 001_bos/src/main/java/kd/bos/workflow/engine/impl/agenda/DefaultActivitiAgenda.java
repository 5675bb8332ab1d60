/*
 * A queue of Runnable steps owned by one command context. Each plan method wraps an execution in
 * the matching operation and appends it at the tail. Whoever drains the agenda polls from the head
 * until it is empty. Steps therefore run in the order planned, and steps planned while one runs
 * wait behind those already queued.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.runtime.Agenda;

/**
 * The agenda of one command context: a first-in first-out queue of operations.
 */
public class DefaultActivitiAgenda implements Agenda {

    /**
     * A plain LinkedList with no locking, used from one command context only.
     */
    protected LinkedList<Runnable> operations = new LinkedList<>();
    protected CommandContext commandContext;

    public DefaultActivitiAgenda(CommandContext commandContext) {
        this.commandContext = commandContext;
    }

    @Override
    public boolean isEmpty() {
        return operations.isEmpty();
    }

    @Override
    public Runnable getNextOperation() {
        // poll returns null on an empty queue instead of throwing.
        return operations.poll();
    }

    @Override
    public void planOperation(Runnable operation) {
        operations.add(operation);
    }

    @Override
    public void planContinueProcessOperation(ExecutionEntity execution) {
        // Not forced synchronous, so async nodes become jobs.
        planOperation(new ContinueProcessOperation(commandContext, execution));
    }

    @Override
    public void planContinueProcessOperation(ExecutionEntity execution, boolean forceSynchronous) {
        planOperation(new ContinueProcessOperation(commandContext, execution, forceSynchronous));
    }

    @Override
    public void planContinueProcessSynchronousOperation(ExecutionEntity execution) {
        // The same as passing true to the two-argument form: async flags are ignored.
        planOperation(new ContinueProcessOperation(commandContext, execution, true));
    }

    @Override
    public void planContinueMultiInstanceSynchronousOperation(ExecutionEntity execution) {
        // Multi-instance continuation has no async check and always runs in this command.
        planOperation(new ContinueMultiInstanceOperation(commandContext, execution));
    }

    @Override
    public void planExecuteBehaviorOperation(ExecutionEntity execution, boolean synchronous) {
        // With synchronous false, an async node becomes an execute-behavior job instead of running
        // now.
        planOperation(new ExecuteBehaviorOperation(commandContext, execution, synchronous));
    }

    @Override
    public void planTakeOutgoingSequenceFlowsOperation(ExecutionEntity execution, boolean evaluateConditions) {
        planOperation(new TakeOutgoingSequenceFlowsOperation(commandContext, execution, evaluateConditions));
    }

    @Override
    public void planTriggerExecutionOperation(ExecutionEntity execution) {
        planOperation(new TriggerExecutionOperation(commandContext, execution));
    }

    @Override
    public void planExecutionConvertOperation(ExecutionEntity execution, String incomingFlow) {
        planOperation(new ExecutionConvertOperation(commandContext, execution, incomingFlow));
    }

    @Override
    public void planExecutionConvertOperation(ExecutionEntity execution, String targetEntityNumber,
            Collection<String> businessKeys, Map<String, Object> variables) {
        planOperation(new ExecutionConvertOperation(commandContext, execution, targetEntityNumber, businessKeys, variables));
    }

    @Override
    public void planAbandonProcessOperation(ExecutionEntity execution, ILocaleString cause, String dynType,
            Map<String, Object> param) {
        planOperation(new AbandonProcessOperation(commandContext, execution, cause, dynType, param));
    }
}
