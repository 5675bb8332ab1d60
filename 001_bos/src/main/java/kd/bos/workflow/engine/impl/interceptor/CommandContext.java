package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager;

/**
 * The context of one running command: it hands out the configuration's entity managers.
 */
public class CommandContext {

    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    public CommandContext(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
        return processEngineConfiguration;
    }

    public ResourceEntityManager getResourceEntityManager() {
        return processEngineConfiguration.getResourceEntityManager();
    }

    public ProcTemplateEntityManager getProcTemplateEntityManager() {
        return processEngineConfiguration.getProcTemplateEntityManager();
    }

    public ProcTemplateCategoryEntityManager getProcTemplateCategoryEntityManager() {
        return processEngineConfiguration.getProcTemplateCategoryEntityManager();
    }

    public ConditionalRuleEntityManager getConditionalRuleEntityManager() {
        return processEngineConfiguration.getConditionalRuleEntityManager();
    }

    public TaskHandleLogEntityManager getTaskHandleLogEntityManager() {
        return processEngineConfiguration.getTaskHandleLogEntityManager();
    }

    public OperationLogEntityManager getOperationLogEntityManager() {
        return processEngineConfiguration.getOperationLogEntityManager();
    }
}
