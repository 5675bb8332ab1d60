/*
 * Declares what a built engine exposes: its name, under which ProcessEngines registers it, each
 * service, a lookup of a service by class, and its configuration.
 */
package kd.bos.workflow.engine;

/**
 * A started workflow engine: it hands out its services and its configuration.
 */
public interface ProcessEngine {
    String getName();

    TaskService getTaskService();

    RuntimeService getRuntimeService();

    RepositoryService getRepositoryService();

    HistoryService getHistoryService();

    ManagementService getManagementService();

    <T> T getService(Class<T> clazz);

    ProcessEngineConfiguration getProcessEngineConfiguration();
}
