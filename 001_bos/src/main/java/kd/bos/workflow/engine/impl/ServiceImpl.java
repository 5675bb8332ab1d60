/*
 * Takes the command executor from the engine configuration once, at construction, so every
 * subclass service sends its calls through that one shared executor.
 */
package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;

/**
 * Base of the engine services: each call runs as a command through the engine's executor.
 */
public class ServiceImpl {
    protected CommandExecutor commandExecutor;

    public ServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.commandExecutor = processEngineConfiguration.getCommandExecutor();
    }
}
