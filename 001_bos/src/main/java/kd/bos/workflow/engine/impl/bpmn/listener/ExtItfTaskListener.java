/*
 * Adapter from TaskListener to ExternalInterfaceUtil. Each method forwards the stored value and
 * the task with its own caller type, and canWithdraw turns the interface's result into a yes/no
 * answer.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;

/**
 * A task listener given as an external-interface value: notify, notifyByWithdraw and canWithdraw
 * run the interface's listener methods; an interface that gives no answer to canWithdraw does not
 * stop the withdraw.
 */
public class ExtItfTaskListener implements TaskListener {

    private final String extItfValue;

    public ExtItfTaskListener(String extItfValue) {
        this.extItfValue = extItfValue;
    }

    @Override
    public void notify(AgentTask task) {
        ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.LISTENER, extItfValue, task);
    }

    @Override
    public void notifyByWithdraw(AgentTask task) {
        ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.LISTENER_WITHDRAW, extItfValue, task);
    }

    @Override
    public boolean canWithdraw(AgentTask task) {
        Object result = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.LISTENER_CANWITHDRAW, extItfValue, task);
        // Only a Boolean FALSE result blocks; null, TRUE or any other object gives true.
        return !Boolean.FALSE.equals(result);
    }
}
