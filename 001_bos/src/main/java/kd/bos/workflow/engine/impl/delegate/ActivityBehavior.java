/*
 * One method, called with the execution that has reached the node; implementations must be
 * serializable.
 */
package kd.bos.workflow.engine.impl.delegate;

import java.io.Serializable;

import kd.bos.workflow.engine.delegate.DelegateExecution;

/**
 * What a flow node does when an execution arrives at it.
 */
public interface ActivityBehavior extends Serializable {

    void execute(DelegateExecution execution);
}
