/*
 * proceed only calls invoke; invocationResult stays null unless a subclass's invoke sets it.
 */
package kd.bos.workflow.engine.impl.delegate.invocation;

/**
 * One call of user code (a listener, a plugin) that a delegate interceptor runs.
 */
public abstract class DelegateInvocation {

    protected Object invocationResult;

    /** Runs the call; its result is kept for getInvocationResult. */
    public void proceed() {
        invoke();
    }

    protected abstract void invoke();

    public Object getInvocationResult() {
        return invocationResult;
    }
}
