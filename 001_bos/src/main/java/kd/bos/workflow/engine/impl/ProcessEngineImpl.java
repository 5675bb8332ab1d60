/*
 * Wraps a ProcessEngineConfigurationImpl and exposes its five services. The constructor copies the
 * engine name and registers each service in a map keyed by its interface class, which backs the
 * generic getService lookup. The typed getters, by contrast, ask the configuration again on every
 * call. So the map keeps the objects the configuration returned at construction time: a service
 * replaced in the configuration later is seen by the typed getters but not by getService.
 */
package kd.bos.workflow.engine.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * The engine built from a configuration: it hands out the configuration's services.
 */
public class ProcessEngineImpl implements ProcessEngine {
    private final String name;
    private final ProcessEngineConfigurationImpl processEngineConfiguration;
    /**
     * Keys are the exact interface classes put in the constructor. A lookup by an implementation
     * class or a subinterface finds nothing.
     */
    private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

    public ProcessEngineImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
        // The name is copied once; a later change of the configuration's engine name does not
        // reach getName.
        this.name = processEngineConfiguration.getProcessEngineName();
        services.put(TaskService.class, processEngineConfiguration.getTaskService());
        services.put(HistoryService.class, processEngineConfiguration.getHistoryService());
        services.put(ManagementService.class, processEngineConfiguration.getManagementService());
        services.put(RuntimeService.class, processEngineConfiguration.getRuntimeService());
        services.put(RepositoryService.class, processEngineConfiguration.getRepositoryService());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public TaskService getTaskService() {
        return processEngineConfiguration.getTaskService();
    }

    @Override
    public RuntimeService getRuntimeService() {
        return processEngineConfiguration.getRuntimeService();
    }

    @Override
    public RepositoryService getRepositoryService() {
        return processEngineConfiguration.getRepositoryService();
    }

    @Override
    public HistoryService getHistoryService() {
        return processEngineConfiguration.getHistoryService();
    }

    @Override
    public ManagementService getManagementService() {
        return processEngineConfiguration.getManagementService();
    }

    /**
     * The service registered for the given service interface, or null when the engine has none.
     */
    @Override
    public <T> T getService(Class<T> clazz) {
        // Class.cast passes null through, so an unregistered class yields null rather than an
        // exception.
        return clazz.cast(services.get(clazz));
    }

    @Override
    public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
        return processEngineConfiguration;
    }
}
