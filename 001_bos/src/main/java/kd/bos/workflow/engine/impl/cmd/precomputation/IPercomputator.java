/*
 * Contract for one kind of node in a pre-computed walk. through handles arriving at the node with
 * the execution, leave handles departing along its flows, and isCanLeave reports whether the walk
 * continues beyond it.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation;

import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Works out ahead how the process passes a kind of node: passing through it (who would handle it
 * and how) and leaving it along its flows; whether the walk may go on after it.
 */
public interface IPercomputator {

    void through(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode);

    void leave(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode);

    Boolean isCanLeave();
}
