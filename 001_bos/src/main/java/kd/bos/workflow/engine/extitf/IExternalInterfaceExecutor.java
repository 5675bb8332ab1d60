/*
 * Contract for running one external interface. Both methods take the caller type, the configured
 * value and the call arguments, and may throw reflection errors. The shown base class routes
 * executeByMicroService to execute.
 */
package kd.bos.workflow.engine.extitf;

import java.lang.reflect.InvocationTargetException;

public interface IExternalInterfaceExecutor {

    Object execute(ExtItfCallerType type, Object value, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException;

    Object executeByMicroService(ExtItfCallerType type, Object value, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException;
}
