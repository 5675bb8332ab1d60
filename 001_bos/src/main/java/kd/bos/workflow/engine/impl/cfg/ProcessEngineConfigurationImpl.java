package kd.bos.workflow.engine.impl.cfg;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManagerImpl;

/**
 * The engine's configuration: it builds and hands out the entity managers.
 */
public class ProcessEngineConfigurationImpl {

    protected ConditionalRuleEntityManager conditionalRuleEntityManager;
    protected TaskHandleLogEntityManager taskHandleLogEntityManager;
    protected OperationLogEntityManager operationLogEntityManager;
    protected ResourceEntityManager resourceEntityManager;
    protected ProcTemplateEntityManager procTemplateEntityManager;
    protected ProcTemplateCategoryEntityManager procTemplateCategoryEntityManager;

    public ProcessEngineConfigurationImpl() {
        initEntityManagers();
    }

    protected void initEntityManagers() {
        conditionalRuleEntityManager = new ConditionalRuleEntityManagerImpl(this);
        taskHandleLogEntityManager = new TaskHandleLogEntityManagerImpl(this);
        operationLogEntityManager = new OperationLogEntityManagerImpl(this);
        resourceEntityManager = new ResourceEntityManagerImpl(this);
        procTemplateEntityManager = new ProcTemplateEntityManagerImpl(this);
        procTemplateCategoryEntityManager = new ProcTemplateCategoryEntityManagerImpl(this);
    }

    public ResourceEntityManager getResourceEntityManager() {
        return resourceEntityManager;
    }

    public ProcTemplateEntityManager getProcTemplateEntityManager() {
        return procTemplateEntityManager;
    }

    public ProcTemplateCategoryEntityManager getProcTemplateCategoryEntityManager() {
        return procTemplateCategoryEntityManager;
    }

    public ConditionalRuleEntityManager getConditionalRuleEntityManager() {
        return conditionalRuleEntityManager;
    }

    public TaskHandleLogEntityManager getTaskHandleLogEntityManager() {
        return taskHandleLogEntityManager;
    }

    public OperationLogEntityManager getOperationLogEntityManager() {
        return operationLogEntityManager;
    }
}
