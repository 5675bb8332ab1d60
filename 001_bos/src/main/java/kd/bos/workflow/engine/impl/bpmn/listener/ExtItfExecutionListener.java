/*
 * Adapter from ExecutionListener to ExternalInterfaceUtil. Both methods forward the stored value
 * and the execution, and differ only in the caller type, which tells the interface whether it runs
 * on a normal pass or on a withdraw.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;

/**
 * An execution listener given as an external-interface value (a plugin class, a script, a bill
 * operation): notify and notifyByWithdraw run the interface's listener methods.
 */
public class ExtItfExecutionListener implements ExecutionListener {

    private static final long serialVersionUID = 1L;

    /**
     * Kept exactly as given and read on every notification; it is not parsed here.
     */
    private final String extItfValue;

    public ExtItfExecutionListener(String extItfValue) {
        this.extItfValue = extItfValue;
    }

    @Override
    public void notify(AgentExecution execution) {
        ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.LISTENER, extItfValue, execution);
    }

    @Override
    public void notifyByWithdraw(AgentExecution execution) {
        ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.LISTENER_WITHDRAW, extItfValue, execution);
    }
}
