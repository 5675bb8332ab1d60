/*
 * Base for workflow form plugins. The service getters look up WorkflowService from ServiceFactory
 * on each call and return one engine service from it. The showForm overloads build a
 * FormShowParameter through the getShowParameter chain: callback key, form id and modal style,
 * then an optional caption and custom params. They all end in showForm(FormShowParameter), which
 * grants rights, flags license checks to be ignored, logs and shows the form. showFormInContainer
 * reuses that chain but embeds the form in a target container and returns the new page id.
 */
package kd.bos.workflow.design.plugin;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 工作流表单插件基类
 * 
 *
 */
public abstract class AbstractWorkflowPlugin extends AbstractFormPlugin {

	/**
	 * 记录日志
	 */
	protected Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Nothing is cached. The lookup repeats on every call, and the same holds for the other
	 * getters.
	 */
	protected RepositoryService getRepositoryService() {
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		return wfService.getRepositoryService();
	}

	protected TaskService getTaskService() {
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		return wfService.getTaskService();
	}

	protected RuntimeService getRuntimeService() {
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		return wfService.getRuntimeService();
	}

	protected ManagementService getManagementService() {
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		return wfService.getManagementService();
	}

	protected HistoryService getHistoryService() {
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		return wfService.getHistoryService();
	}

	/**
	 * 以模态弹窗形式显示表单
	 * 
	 * @param key 需要添加回调响应处理的唯一标识符
	 * @param formId 需要显示的表单id
	 */
	public void showForm(String key, String formId) {
		// key becomes the actionId that the caller's closedCallBack receives.
		this.showForm(this.getShowParameter(key, formId));
	}

	public void showForm(String key, String formId, String caption) {
		this.showForm(this.getShowParameter(key, formId, caption));
	}

	/**
	 * 以模态弹窗形式显示表单
	 * 
	 * @param formId 需要显示的表单
	 * @param key 需要添加回调响应处理的唯一标识符
	 * @param params 自定义参数
	 */
	public void showForm(String key, String formId, Map<String, Object> params) {
		FormShowParameter parameter = this.getShowParameter(key, formId, params);

		this.showForm(parameter);
	}

	/**
	 * 以模态弹窗形式显示表单
	 * 
	 * @param formId 需要显示的表单id
	 * @param key 需要添加回调响应处理的唯一标识符
	 * @param params 自定义参数
	 */
	public void showForm(String key, String formId, String caption, Map<String, Object> params) {
		FormShowParameter parameter = this.getShowParameter(key, formId, caption, params);

		this.showForm(parameter);
	}

	/**
	 * 以模态弹窗形式显示表单
	 */
	public void showForm(FormShowParameter parameter) {
		// Every overload, and showFormInContainer, passes through here, so each form shown this
		// way gets these settings.
		parameter.setHasRight(true);// 设置有操作权限
		// Added after the builders have set the custom params, so any setCustomParams call in the
		// chain cannot drop it.
		parameter.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);// 传递自定义忽略许可校验参数
		// Logs the whole parameter through its toString at info level.
		logger.info("showForm-parameters:" + parameter);
		this.getView().showForm(parameter);
	}

	protected void showComingMessage() {
		this.getView().showMessage(
				ResManager.loadKDString("抱歉，正在紧张建设中，敬请期待！", "AbstractWorkflowPlugin_1", "bos-wf-formplugin", new Object[0]), "",
				MessageTypes.ComingSoon);
	}

	/**
	 * 获取表单展示参数
	 * 
	 * @param key
	 * @param formId
	 * @return
	 */
	protected FormShowParameter getShowParameter(String key, String formId) {
		// Every getShowParameter overload starts here, so the callback key and Modal style always
		// come from this method.
		FormShowParameter parameter = new FormShowParameter();
		// 设置回调
		parameter.setCloseCallBack(new CloseCallBack(this, key));
		// 设置表单标识
		parameter.setFormId(formId);
		// 默认设置为模态弹窗显示
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		return parameter;
	}

	protected FormShowParameter getShowParameter(String key, String formId, String caption) {
		FormShowParameter parameter = this.getShowParameter(key, formId);
		parameter.setCaption(caption);
		return parameter;
	}

	/**
	 * 获取表单展示参数集合
	 * 
	 * @param key
	 * @param formId
	 * @param params
	 * @return
	 */
	protected FormShowParameter getShowParameter(String key, String formId, Map<String, Object> params) {
		FormShowParameter parameter = this.getShowParameter(key, formId);
		// 设置自定义参数
		parameter.setCustomParams(params);

		return parameter;
	}

	protected FormShowParameter getShowParameter(String key, String formId, String caption,
			Map<String, Object> params) {
		FormShowParameter parameter = this.getShowParameter(key, formId, caption);
		// 设置自定义参数
		parameter.setCustomParams(params);

		return parameter;
	}

	/**
	 * 容器中显示表单多实例
	 * 
	 * @param formId 需要显示的表单id
	 * @param targetKey 目标容器标识
	 * @param params 自定义参数
	 * @return
	 */
	public String showFormInContainer(String formId, String targetKey, Map<String, Object> params) {
		FormShowParameter parameter = this.getShowFormInContainerParameter(formId, targetKey, params);
		this.showForm(parameter);
		// The page id is read after showing and lets callers find the embedded page again later.
		return parameter.getPageId();
	}

	/**
	 * 容器中显示表单多实例参数
	 * 
	 * @param formId
	 * @param targetKey
	 * @param params
	 * @return
	 */
	protected FormShowParameter getShowFormInContainerParameter(String formId, String targetKey,
			Map<String, Object> params) {
		// targetKey doubles as the close-callback key, and showTitle is turned off for embedded
		// pages.
		FormShowParameter parameter = this.getShowParameter(targetKey, formId);
		parameter.setShowTitle(false);

		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		parameter.getOpenStyle().setTargetKey(targetKey);
		if (params != null) {
			// dynamic_config_plugin is removed from the caller's map and added as an extra plugin
			// on the shown form, so it is not passed on as a custom param. An empty value adds no
			// plugin.
			String dynamicPlugin = (String) params.remove("dynamic_config_plugin");
			if (WfUtils.isNotEmpty(dynamicPlugin)) {
				parameter.addCustPlugin(dynamicPlugin);
			}
			parameter.setCustomParams(params);
		}
		return parameter;
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	/**
	 * The user id comes from the request context as a string and is parsed as a long; a
	 * non-numeric id throws NumberFormatException.
	 */
	protected boolean canDoOperation(Long orgId) {
		long userId = Long.parseLong(RequestContext.get().getUserId());
		return WfAdminUtil.canDoOperation(userId, orgId);
	}
}
