/*
 * Picks the executor for an interface kind and builds a new instance on every call.
 */
package kd.bos.workflow.engine.extitf;

/** The executor of an external interface kind: plugin classes, stored scripts and bill operations. */
public class ExtItfExecutorFactory {

    public static IExternalInterfaceExecutor getExecutor(String type) {
        if (ExternalInterfaceType.SCRIPT.equals(type)) {
            return new ExtItfScriptExecutor();
        }
        if (ExternalInterfaceType.OPERATION.equals(type)) {
            return new ExtItfOperationExecutor();
        }
        // Any other kind, such as "class", null or an unknown string, gets the plugin executor.
        return new ExtItfPluginExecutor();
    }
}
