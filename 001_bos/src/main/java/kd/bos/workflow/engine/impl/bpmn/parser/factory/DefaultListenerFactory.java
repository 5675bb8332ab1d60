/*
 * Builds the listeners configured on a node in two ways. Class listeners are made by instantiating
 * the class named in the listener's implementation through ReflectUtil and checking the result's
 * type. External-interface listeners are made by wrapping that implementation value in
 * ExtItfTaskListener or ExtItfExecutionListener. Each call creates a new listener object.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.factory;

import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.engine.delegate.BaseTaskListener;
import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.impl.bpmn.listener.ExtItfExecutionListener;
import kd.bos.workflow.engine.impl.bpmn.listener.ExtItfTaskListener;
import kd.bos.workflow.engine.impl.util.ReflectUtil;
import kd.bos.workflow.exception.WFEngineException;

/**
 * Class listeners are instances of the class the node names; external-interface listeners run the
 * interface value of the node.
 */
public class DefaultListenerFactory implements ListenerFactory {

    @Override
    public ExecutionListener createClassDelegateExecutionListener(ActivitiListener activitiListener) {
        // A fresh instance is made per call. If it is not an ExecutionListener, a
        // WFEngineException naming the implementation is thrown, so a misconfigured class fails
        // when the listener is created rather than when it runs.
        Object listener = ReflectUtil.instantiate(activitiListener.getImplementation());
        if (listener instanceof ExecutionListener) {
            return (ExecutionListener) listener;
        }
        throw new WFEngineException(String.format("%s is not an execution listener", activitiListener.getImplementation()));
    }

    @Override
    public BaseTaskListener createClassDelegateTaskListener(ActivitiListener activitiListener) {
        Object listener = ReflectUtil.instantiate(activitiListener.getImplementation());
        // The check is against BaseTaskListener, so any subclass of it is accepted.
        if (listener instanceof BaseTaskListener) {
            return (BaseTaskListener) listener;
        }
        throw new WFEngineException(String.format("%s is not a task listener", activitiListener.getImplementation()));
    }

    @Override
    public TaskListener createExtItfTaskListener(String implementationType, ActivitiListener activitiListener) {
        // Only the implementation value reaches the listener; it is stored in the wrapper as
        // given, without being instantiated here.
        return new ExtItfTaskListener(activitiListener.getImplementation());
    }

    @Override
    public ExecutionListener createExtItfExecutionListener(String implementationType, ActivitiListener activitiListener) {
        return new ExtItfExecutionListener(activitiListener.getImplementation());
    }
}
