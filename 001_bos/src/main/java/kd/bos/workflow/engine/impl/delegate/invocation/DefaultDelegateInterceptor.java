/*
 * Passes each invocation straight to proceed, with no wrapping or switch of context.
 */
package kd.bos.workflow.engine.impl.delegate.invocation;

/**
 * Runs each call as it comes, in the caller's command context.
 */
public class DefaultDelegateInterceptor implements DelegateInterceptor {

    @Override
    public void handleInvocation(DelegateInvocation invocation) {
        invocation.proceed();
    }
}
