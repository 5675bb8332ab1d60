/*
 * Base class for the external interface executors. execute hands the call straight to the
 * subclass's executeExtItf, and executeByMicroService falls back to execute, so a subclass that
 * does not override it runs the call in the current process. It also gives each executor a logger
 * and a helper that copies the call arguments.
 */
package kd.bos.workflow.engine.extitf;

import java.lang.reflect.InvocationTargetException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Common part of the executors: runs locally unless an executor sends the call elsewhere. */
public abstract class AbstractExtItfExecutor implements IExternalInterfaceExecutor {

    /**
     * getClass() returns the concrete subclass, so log lines carry its name rather than this base
     * class.
     */
    protected Log log = LogFactory.getLog(getClass());

    public abstract Object executeExtItf(ExtItfCallerType type, Object value, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException;

    @Override
    public Object execute(ExtItfCallerType type, Object value, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return executeExtItf(type, value, args);
    }

    @Override
    public Object executeByMicroService(ExtItfCallerType type, Object value, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return execute(type, value, args);
    }

    /** The arguments as handed to a remote or script call: never null. */
    protected Object[] getMicroServiceInvokeParams(Object... args) {
        // Makes a shallow copy: the array is new but its elements are shared. A null argument
        // array becomes an empty array.
        return args == null ? new Object[0] : args.clone();
    }
}
