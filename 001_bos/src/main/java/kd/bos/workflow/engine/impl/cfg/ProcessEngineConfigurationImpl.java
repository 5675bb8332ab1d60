package kd.bos.workflow.engine.impl.cfg;

import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManagerImpl;

/**
 * The engine's configuration: it builds and hands out the entity managers.
 */
public class ProcessEngineConfigurationImpl {

    protected ResourceEntityManager resourceEntityManager;
    protected RoleEntityManager roleEntityManager;
    protected ProcTemplateEntityManager procTemplateEntityManager;
    protected ProcTemplateCategoryEntityManager procTemplateCategoryEntityManager;

    public ProcessEngineConfigurationImpl() {
        initEntityManagers();
    }

    protected void initEntityManagers() {
        resourceEntityManager = new ResourceEntityManagerImpl(this);
        roleEntityManager = new RoleEntityManagerImpl(this);
        procTemplateEntityManager = new ProcTemplateEntityManagerImpl(this);
        procTemplateCategoryEntityManager = new ProcTemplateCategoryEntityManagerImpl(this);
    }

    public ResourceEntityManager getResourceEntityManager() {
        return resourceEntityManager;
    }

    public RoleEntityManager getRoleEntityManager() {
        return roleEntityManager;
    }

    public ProcTemplateEntityManager getProcTemplateEntityManager() {
        return procTemplateEntityManager;
    }

    public ProcTemplateCategoryEntityManager getProcTemplateCategoryEntityManager() {
        return procTemplateCategoryEntityManager;
    }
}
