/*
 * Runs the dialog in which a user picks a source node of a running workflow execution and a target
 * node to jump to. afterCreateNewData loads the execution from the "executionId" parameter and
 * caches its process instance and definition ids. It fills the source combo with the management
 * service's jump nodes, preselects the first one and lists the targets. Changing the source calls
 * clearAndFillNewVal, which reloads the targets from the process definition's BPMN model. On OK,
 * after an optional permission check and a confirmation for shared nodes, the jump is run directly
 * through WorkflowService when opened with "api" = "api". Otherwise the selection is returned to
 * the parent, and the dialog closes either way.
 */
package kd.bos.workflow.runtime.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 流程跳转选择目标节点填单插件<br>
 */
public class WfJumpNodesPlugin extends AbstractWorkflowPlugin implements RowClickEventListener {

	/**
	 * Used only to record the stack trace when a direct jump fails.
	 */
	private static Log log = LogFactory.getLog(WfJumpNodesPlugin.class);

	/**
	 * Callback id that ties the shared-node confirmation to confirmCallBack.
	 */
	private static final String CONFIRMJUMPFROMSHARED = "confirmJumpFromShared";
	private static final String ENTRYENTITY = "entryentity";
	private static final String SRCNODEID = "srcnodeid";
	private static final String PROINSTID = "proInstId";
	private static final String PRODEFID = "prodefId";
	private static final String BTN_OK = "btnok";
	private static final String BTN_CANCEL = "btncancel";

	/**
	 * Registers this plugin for OK, Cancel and row-click events. Without this, click is never
	 * called.
	 */
	@Override
	public void initialize() {
		// 注册按钮事件
		Button btnok = (Button) this.getView().getControl(BTN_OK);
		btnok.addClickListener(this);
		Button btncancel = (Button) this.getView().getControl(BTN_CANCEL);
		btncancel.addClickListener(this);

		// 注册表格行点击事件
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRYENTITY);
		entryGrid.addRowClickListener(this);
	}

	/**
	 * 按钮处理
	 *
	 */
	@Override
	public void click(EventObject evt) {
		// Button keys are compared case-insensitively. Any other control is ignored.
		String key = ((Control) evt.getSource()).getKey();
		if (key.equalsIgnoreCase(BTN_OK)) {
			returnDataToParent();
		} else if (key.equalsIgnoreCase(BTN_CANCEL)) {
			this.getView().close();
		}
	}

	private void returnDataToParent() {
		// The permission check applies only when "permission" equals "wfexecution". It uses the
		// current user's id parsed as a long.
		String permission = (String) this.getView().getFormShowParameter().getCustomParam("permission");

		// 流程实例跳转
		if ("wfexecution".equals(permission)) {
			// true-有流程实例跳转权；false-无流程实例跳转权。
			boolean hasWfExectionJumpPerm = PermissionServiceHelper.hasSpecificPerm(
					Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", "wf_execution", "/8M3P61RNHXZ");
			// On failure a tip is shown and the dialog stays open.
			if (!hasWfExectionJumpPerm) {
				this.getView().showTipNotification(
						ResManager.loadKDString("您没有流程跳转的权限！", "ProcessInstancePluginUtil_20", "bos-wf-formplugin"));
				return;
			}
		}

		String srcId = (String) getModel().getValue(SRCNODEID);
		if (WfUtils.isNotEmpty(srcId)) {
			// Leaving a node whose id contains "SSCApprove" waits for the user's Yes, and the flow
			// resumes in confirmCallBack.
			if(srcId.contains("SSCApprove")){
				// 任务跳转离开共享节点时
				// ，请手工删除对应共享任务。 删除路径：“共享任务中心”应用-“任务管理”列表。 您确定要跳转吗？
				String message = ResManager.loadKDString("任务跳转离开共享节点时，请手工删除对应共享任务。\r\n"
						+ "删除路径：“共享任务中心”应用-“任务管理”列表。\r\n您确定要跳转吗？", "WfJumpNodesPlugin_2", "bos-wf-formplugin");
				this.getView().showConfirm(message, MessageBoxOptions.YesNo,
						new ConfirmCallBackListener(CONFIRMJUMPFROMSHARED));
			} else {
				confirmReturnDataToParent(srcId);
			}
		} else {
			// 请选择当前节点和目标节点。
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择当前节点和目标节点。", "WfJumpNodesPlugin_1", "bos-wf-formplugin"));
		}
	}

	/**
	 * 确认返回选中的跳转数据至父界面
	 * @param srcId
	 */
	private void confirmReturnDataToParent(String srcId) {
		// An empty source id does nothing.
		if (WfUtils.isNotEmpty(srcId)) {
			AbstractGrid grid = (AbstractGrid) this.getControl(ENTRYENTITY);
			int rowIndexs[] = grid.getEntryState().getSelectedRows();
			// Unlike an empty source, an empty selection keeps the dialog open with a tip.
			if (rowIndexs.length < 1) {
				// 请选择一条记录。
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择一条记录。", "WfJumpNodesPlugin_3", "bos-wf-formplugin"));
				return;
			}

			Map<String, String> map = new HashMap<>(rowIndexs.length);
			// The keys are fixed, so with several selected rows the last one wins. Example: rows 0
			// and 2 selected leave row 2's id, name and documentation.
			for (int i = 0; i < rowIndexs.length; i++) {
				map.put("id", (String) getModel().getValue("nodeid", rowIndexs[i]));
				map.put("name", (String) getModel().getValue("nodename", rowIndexs[i]));
				map.put("documentation", (String) getModel().getValue("nodedec", rowIndexs[i]));
			}
			map.put("srcId", srcId);
			// 通过接口方式打开时直接执行跳转，否则返回数据给父界面
			if ("api".equals(getView().getFormShowParameter().getCustomParam("api"))) {
				Long pk = (Long) getView().getFormShowParameter().getCustomParam("executionId");
				// Without an executionId no jump is made, but the dialog still closes below.
				if (WfUtils.isNotEmpty(pk)) {
					WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
					try {
						wfService.getManagementService().jumpToNode(pk, map.get("id"), map.get("srcId"));
						getView().getParentView().showSuccessNotification(
								ResManager.loadKDString("跳转成功。", "WorkflowProcessInstancePlugin_18",
										"bos-wf-formplugin"),
								3000);
					} catch (Exception e) {
						log.error(WfUtils.getExceptionStacktrace(e));
						getView().getParentView().showErrorNotification(e.getMessage());
					}
				}
			} else {
				this.getView().returnDataToParent(map);
			}
			// Reached after either branch, so the dialog closes whether the jump succeeded or
			// failed.
			this.getView().close();
		}
	}

	/**
	 * An unknown executionId leaves the combo and grid empty. Otherwise the first non-empty
	 * jump-node value becomes the preselected source.
	 */
	@Override
	public void afterCreateNewData(EventObject eo) {
		Long executionId = (Long) getView().getFormShowParameter().getCustomParam("executionId");
		ExecutionEntity execution = (ExecutionEntity) getRepositoryService().findEntityById(executionId,
				"wf_execution");
		if (execution != null) {
			getPageCache().put(PROINSTID, String.valueOf(execution.getProcessInstanceId()));
			getPageCache().put(PRODEFID, String.valueOf(execution.getProcessDefinitionId()));

			List<Map<String, Object>> jumpNodes = getManagementService().getJumpNodes(executionId);
			List<ComboItem> comboItems = new ArrayList<>(5);
			String srcNodeId = "";
			for (Map<String, Object> n : jumpNodes) {
				ComboItem comboItem = new ComboItem();
				String nid = (String) n.get("value");
				if (WfUtils.isEmpty(srcNodeId)) {
					srcNodeId = nid;
				}
				comboItem.setCaption((LocaleString) n.get("caption"));
				comboItem.setValue(nid);
				comboItems.add(comboItem);
			}

			ComboEdit operation = (ComboEdit) getControl(SRCNODEID);
			operation.setComboItems(comboItems);

			getView().getModel().setValue(SRCNODEID, srcNodeId);
			clearAndFillNewVal(srcNodeId);
		}
	}

	/**
	 * Depends on PROINSTID being in the page cache from afterCreateNewData, or Long.valueOf fails.
	 * The BPMN model comes from the execution's definition id, scheme id and process instance id.
	 */
	private void clearAndFillNewVal(String srcNodeId) {
		Long proInstId = Long.valueOf(getPageCache().get(PROINSTID));
		ExecutionEntity execution = (ExecutionEntity) getRepositoryService().findEntityById(proInstId,
				"wf_execution");
		BpmnModel bpmnModel = this.getRepositoryService().getBpmnModel(
				execution.getProcessDefinitionId(), execution.getSchemeId(), proInstId);
		// 先清空表格
		this.getModel().deleteEntryData(ENTRYENTITY);
		// 过滤多余的节点列表
		List<FlowElement> jumpNodes = filterOptionalNodes(BpmnModelUtil.getJumpNodes(bpmnModel, srcNodeId));
		if (jumpNodes != null && !jumpNodes.isEmpty()) {
			// 创建新行并赋值
			IDataModel model = getModel();
			// Rows are created in one batch and filled by index, keeping the filtered order.
			model.batchCreateNewEntryRow(ENTRYENTITY, jumpNodes.size());
			int i = 0;
			for (FlowElement fe : jumpNodes) {
				model.setValue("nodeid", fe.getId(), i);
				model.setValue("nodename", fe.getName(), i);
				model.setValue("nodedec", fe.getDocumentation(), i);
				i++;
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the source combo is handled. An empty value clears the grid, and any other value
		// rebuilds it.
		String propertyName = e.getProperty().getName();
		if (SRCNODEID.equals(propertyName)) {
			String srcNodeId = (String) getModel().getValue(SRCNODEID);
			if (WfUtils.isEmpty(srcNodeId)) {
				this.getModel().deleteEntryData(ENTRYENTITY);
			} else {
				clearAndFillNewVal(srcNodeId);
			}
		}
	}

	/**
	 * 去除不可选择的节点
	 *
	 * @param nodesWithoutFilter
	 * @return
	 */
	public List<FlowElement> filterOptionalNodes(List<FlowElement> nodesWithoutFilter) {
		// Drops start events and keeps the order of the rest. Example: [StartEvent, A, B] gives
		// [A, B]. A null list throws at size().
		List<FlowElement> filterNodes = new ArrayList<>(nodesWithoutFilter.size());
		for (FlowElement node : nodesWithoutFilter) {
			if (node instanceof StartEvent) {
				continue;
			}
			filterNodes.add(node);
		}
		return filterNodes;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Proceeds only on Yes for the shared-node callback. It re-reads the source from the
		// model, in case it changed while the dialog was open.
		if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
			switch (callBackId) {
				case CONFIRMJUMPFROMSHARED: {
					String srcId = (String) getModel().getValue(SRCNODEID);
					confirmReturnDataToParent(srcId);
					break;
				}
			}
		}
	}

}
