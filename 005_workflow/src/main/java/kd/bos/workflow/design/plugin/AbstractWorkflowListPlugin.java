/*
 * Base for the workflow list plugins. It gives them a class-specific log, the repository and
 * management services, fetched from the service factory on every call, and modal form parameters
 * whose closing calls this plugin back under a given key.
 */
package kd.bos.workflow.design.plugin;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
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

	/** Shows the form in the view. */
	protected void showForm(FormShowParameter parameter) {
		this.getView().showForm(parameter);
	}

	/** A modal form whose closing calls this plugin back with the key. */
	protected FormShowParameter getShowParameter(String key, String formId) {
		FormShowParameter parameter = new FormShowParameter();
		// The key comes back as the action id of the close callback, which is how closedCallBack
		// tells which form closed.
		parameter.setCloseCallBack(new CloseCallBack(this, key));
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		return parameter;
	}

	protected FormShowParameter getShowParameter(String key, String formId, Map<String, Object> params) {
		FormShowParameter parameter = this.getShowParameter(key, formId);
		// The custom params are set on top of the one-key version, so the modal style and callback
		// still apply.
		parameter.setCustomParams(params);
		return parameter;
	}

	private static WorkflowService getWorkflowService() {
		return ServiceFactory.getService(WorkflowService.class);
	}
}
