/*
 * Creates a node's execution and task listeners either as class delegates, built from an
 * implementation class, or as external-interface listeners, built from the listener's
 * implementation value together with an implementation type.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.factory;

import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.engine.delegate.BaseTaskListener;
import kd.bos.workflow.engine.delegate.TaskListener;

/**
 * Makes the execution and task listeners configured on a node.
 */
public interface ListenerFactory {

    ExecutionListener createClassDelegateExecutionListener(ActivitiListener activitiListener);

    BaseTaskListener createClassDelegateTaskListener(ActivitiListener activitiListener);

    TaskListener createExtItfTaskListener(String implementationType, ActivitiListener activitiListener);

    ExecutionListener createExtItfExecutionListener(String implementationType, ActivitiListener activitiListener);
}
