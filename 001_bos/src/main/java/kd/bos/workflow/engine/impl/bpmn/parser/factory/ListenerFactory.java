package kd.bos.workflow.engine.impl.bpmn.parser.factory;

import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.engine.delegate.BaseTaskListener;

/**
 * Makes the execution and task listeners configured on a node.
 */
public interface ListenerFactory {

    ExecutionListener createClassDelegateExecutionListener(ActivitiListener activitiListener);

    BaseTaskListener createClassDelegateTaskListener(ActivitiListener activitiListener);

    BaseTaskListener createExtItfTaskListener(String implementationType, ActivitiListener activitiListener);
}
