/*
 * Gives each support tool page plugin its own WorkflowSupportToolServiceImpl, created on the first
 * call of the getter and reused after that.
 */
package kd.bos.workflow.support.plugin;

import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.support.service.WorkflowSupportToolService;
import kd.bos.workflow.support.service.WorkflowSupportToolServiceImpl;

/**
 * Base of the workflow support tool pages: gives them the support tool service.
 */
public abstract class AbstractWorkflowSupportPlugin extends AbstractWorkflowPlugin {

    /**
     * Null until first requested, so subclasses must reach it only through the getter.
     */
    private WorkflowSupportToolService workflowSupportToolService;

    protected WorkflowSupportToolService getWorkflowSupportToolService() {
        if (workflowSupportToolService == null) {
            workflowSupportToolService = new WorkflowSupportToolServiceImpl();
        }
        return workflowSupportToolService;
    }
}
