package kd.bos.workflow.design.plugin;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 工作流列表插件基类：与表单插件基类一样，每次调用都重新取工作流服务
 */
public abstract class AbstractWorkflowListPlugin extends AbstractListPlugin {

	protected Log log = LogFactory.getLog(getClass());

	protected RepositoryService getRepositoryService() {
		return getWorkflowService().getRepositoryService();
	}

	protected ManagementService getManagementService() {
		return getWorkflowService().getManagementService();
	}

	private static WorkflowService getWorkflowService() {
		return (WorkflowService) ServiceFactory.getService(WorkflowService.class);
	}
}
