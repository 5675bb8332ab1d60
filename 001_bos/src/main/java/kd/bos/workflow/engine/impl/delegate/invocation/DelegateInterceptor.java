/*
 * One method that decides how and when an invocation's proceed runs.
 */
package kd.bos.workflow.engine.impl.delegate.invocation;

/**
 * Runs the calls of user code the engine makes (listeners, plugins).
 */
public interface DelegateInterceptor {

    void handleInvocation(DelegateInvocation invocation);
}
