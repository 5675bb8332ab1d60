/*
 * Subclasses supply the engine build, the job executor and both message services. This base keeps
 * only the engine name and routes an account refresh to the message service.
 */
package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.msg.MessageService;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;

/**
 * What a workflow engine is built from; buildProcessEngine starts an engine on it.
 */
public abstract class ProcessEngineConfiguration {
    public static final String DEFAULT_ENGINE_NAME = "default";

    /**
     * Protected so a subclass can rename the engine. Left as is, it matches the name
     * ProcessEngines.getDefaultProcessEngine looks up.
     */
    protected String processEngineName = DEFAULT_ENGINE_NAME;

    public abstract ProcessEngine buildProcessEngine();

    /** The executor that takes and runs the engine's jobs. */
    public abstract AsyncExecutor getAsyncExecutor();

    public abstract MessageService getMessageService();

    public abstract MessageQuantitySummaryServcie getMessageQuantitySummaryService();

    /** Reloads the message channels and their account settings, dropping the cached values. */
    public void refreshAccountConfig() {
        getMessageService().init();
    }

    public String getProcessEngineName() {
        return processEngineName;
    }
}
