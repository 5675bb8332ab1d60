/*
 * Keeps the engine configuration and a lock owner made from a random UUID when the object is
 * built; both are only read afterwards.
 */
package kd.bos.workflow.engine.impl.asyncexecutor;

import java.util.UUID;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * The engine's job executor as the job commands see it: the configuration it runs on and the
 * owner name it writes into the jobs it locks (one per engine instance).
 */
public class AsyncExecutor {

    private final ProcessEngineConfigurationImpl processEngineConfiguration;
    /**
     * Fixed per instance, so every job locked through one executor names the same owner.
     */
    private final String lockOwner = UUID.randomUUID().toString();

    public AsyncExecutor(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
        return processEngineConfiguration;
    }

    public String getLockOwner() {
        return lockOwner;
    }
}
