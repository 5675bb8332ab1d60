package kd.bos.workflow.engine.extitf;

/** The executor of an external interface kind: plugin classes and stored scripts. */
public class ExtItfExecutorFactory {

    public static IExternalInterfaceExecutor getExecutor(String type) {
        if (ExternalInterfaceType.SCRIPT.equals(type)) {
            return new ExtItfScriptExecutor();
        }
        return new ExtItfPluginExecutor();
    }
}
