package kd.bos.workflow.engine;

/**
 * What a workflow engine is built from; buildProcessEngine starts an engine on it.
 */
public abstract class ProcessEngineConfiguration {
    public static final String DEFAULT_ENGINE_NAME = "default";

    protected String processEngineName = DEFAULT_ENGINE_NAME;

    public abstract ProcessEngine buildProcessEngine();

    public String getProcessEngineName() {
        return processEngineName;
    }
}
