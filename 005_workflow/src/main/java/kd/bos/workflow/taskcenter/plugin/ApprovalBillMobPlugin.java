/*
 * Mobile approval page for a single workflow task. When data is created, it resolves the task from
 * the form's custom parameters, shows the business bill inside the bill panel, sets toolbar
 * visibility and records the read time. A processInstanceId parameter, when given, is used as the
 * task id. The page cache entries read throughout (tasktype, taskid, processInstanceId, onlyView,
 * isBillExist) are expected to be filled by the parent class while it loads the task. The withdraw
 * button goes through a confirm dialog whose callback id is the button key, and the flowchart
 * button opens the mobile flowchart for the cached process instance.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * @Description 手机端审批单据插件
 */
public class ApprovalBillMobPlugin extends ApprovalPluginNew {

	/** 标准单据布局控件 */
	private static final String FLEXPANELAP_BILL = "flexpanelap_bill";
	/** 移动端列表面板 */
	private static final String FLEXPANEL_MOBILELIST = "flexpanel_mobilelist";
	/** 工具栏 */
	private static final String MTOOLBARAP_WITHDRAW = "mtoolbarap_withdraw";
	/** 撤回按钮 */
	private static final String MBARITEMAP_WITHDRAW = "mbaritemap_withdraw";
	/** 查看流程图按钮*/
	private static final String MBARITEMAP_VIEWFLOWCHART = "mbaritemap_viewflowchart";

	/** 审批记录标识 */
	private static final String APPROVALRECORD = "shenpijilu";
	
	@Override
	public void initialize() {
		// Only these two bar items are routed to click; any other key reaches the default branch
		// and does nothing.
		addClickListeners(new String[] { MBARITEMAP_WITHDRAW, MBARITEMAP_VIEWFLOWCHART });
	}

	@Override
	public void afterCreateNewData(EventObject evt) {
		try {
			// The mobile list panel is hidden first so that only the bill layout shows on this
			// page.
			getView().setVisible(Boolean.FALSE, new String[] { FLEXPANEL_MOBILELIST });
			Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
			logger.info("ApprovalBillMobPlugin获取到的参数：" + customParams);

			Object processInstanceId = customParams.get("processInstanceId");
			// 传入processInstanceId时，作为taskId获取任务信息
			if (WfUtils.isNotEmptyString(processInstanceId)) {
				customParams.put("taskId", processInstanceId);
				customParams.put("type", "toApply");// 传任意值，后面缓存更新
			}

			// Marks the request as a mobile display before the parent looks up the task.
			customParams.put("isPCShow", Boolean.FALSE);
			TaskHandleContext context = super.getTaskInfoByParams(customParams);
			// 任务不存在
			if (!context.getTaskExist()) {
				// 记录已阅
				if ("taskNotExistReason_notExist".equals(context.getTaskNotExistReason())) {
					ApprovalPluginUtil.callRecordReadTime(context, customParams);
				}
				// When the task is missing, the reason is shown in a message whose close reaches
				// the callBack_withdraw branch of confirmCallBack, which closes the page; no bill
				// is rendered.
				String taskNotExistInfo = super.getTaskNotExistInfo(context.getTaskNotExistReason());
				getView().showMessage(taskNotExistInfo, MessageTypes.Default, new ConfirmCallBackListener("callBack_withdraw"));
				return;
			}

			// Replaces the placeholder type with the task type that the lookup stored in the page
			// cache, so the bill is shown for the real task category.
			customParams.put("type", getPageCache().get("tasktype"));
			super.showBillInfoForUserTask(ApprovalPluginUtil.getTypeFromParams(customParams),
					new CloseCallBack(this, "approvalbillcallback"), Boolean.FALSE, context, FLEXPANELAP_BILL);
			// 通过任务类型判断是否显示撤回按钮
			setMToolBarVisibleByType(getPageCache().get("tasktype"));
			// 记录已阅
			ApprovalPluginUtil.callRecordReadTime(context, customParams);

		} catch (Exception e) {
			super.dealWithExceptionForInitial(e);
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.setPreOpenForm(e, Boolean.FALSE);
	}

	/**
	 * 通过任务类型显示撤回按钮
	 * @param type 任务类型
	 */
	private void setMToolBarVisibleByType(String type) {

		// Withdraw is shown only when the bill exists, the page is not view-only, the type is
		// handled or toApply, and the process instance has no end time. For toHandle, all three
		// items are hidden.
		boolean isOnlyView = Boolean.parseBoolean(getPageCache().get("onlyView"));
		boolean isShowToolBar = true;
		boolean isShowWithDraw = true;
		boolean isShowViewflowchart = true;

		if (Boolean.parseBoolean(getPageCache().get("isBillExist"))) {
			// 只查看流程详情
			if (isOnlyView) {
				isShowToolBar = true;
				isShowWithDraw = false;
				isShowViewflowchart = true;
			} else if ("handled".equals(type) || "toApply".equals(type)) {
				// 已办或我的申请
				isShowToolBar = true;
				isShowViewflowchart = true;
				// 如果流程实例有结束，则不显示撤回按钮
				String processInstanceId = getPageCache().get("processInstanceId");
				// A missing or empty instance id skips the history lookup, which leaves withdraw
				// visible.
				if (WfUtils.isNotEmpty(processInstanceId)) {
					HistoricProcessInstanceEntity entity = getHistoryService()
							.getHistoricProcessInstance(Long.valueOf(processInstanceId));
					if (null != entity && null != entity.getEndTime()) {
						isShowWithDraw = false;
					}
				}
			} else if ("toHandle".equals(type)) {
				// 待办任务
				isShowToolBar = false;
				isShowWithDraw = false;
				isShowViewflowchart = false;
			} else {
				// 其他类型
				isShowToolBar = true;
				isShowWithDraw = false;
				isShowViewflowchart = true;
			}
		} else {
			isShowToolBar = true;
			isShowWithDraw = false;
			isShowViewflowchart = true;
		}

		getView().setVisible(isShowToolBar, new String[] { MTOOLBARAP_WITHDRAW });
		getView().setVisible(isShowWithDraw, new String[] { MBARITEMAP_WITHDRAW });
		getView().setVisible(isShowViewflowchart, new String[] { MBARITEMAP_VIEWFLOWCHART });
	}

	@Override
	public void click(EventObject evt) {
		// The cast expects every registered source to be a Button, which holds for the two keys
		// added in initialize.
		Button btn = (Button) evt.getSource();
		String btnKey = btn.getKey();

		switch (btnKey) {
		case MBARITEMAP_WITHDRAW:
			// 撤回
			getView().showConfirm(ResManager.loadKDString("确定要撤回任务吗？", "ApprovalBillMobPlugin_1",
					"bos-wf-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(btnKey));
			return;
		// 查看流程图
		case MBARITEMAP_VIEWFLOWCHART:
			viewFlowChart();
			return;
		default:
			return;
		}
	}
	/**
	 * 查看流程图
	 */
	private void viewFlowChart() {
		ViewFlowchartUtil.viewFlowChartOnMobile(getView(), getPageCache().get("processInstanceId"));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);

		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Raised when the task-not-found message closes; the page is closed whatever the result.
		if ("callBack_withdraw".equals(callBackId)) {
			ApprovalPluginUtil.showAfterClosePage(getView());
			return;
		}

		if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult() && MBARITEMAP_WITHDRAW.equals(callBackId)) {
			// Withdraw uses the cached task type and id. A non-empty return counts as success and
			// the page then closes; an empty return leaves the page open.
			String successMsg = ApprovalPluginUtil.showWithdrawFunc(getPageCache().get("tasktype"),
					Long.valueOf(getPageCache().get("taskid")), null, getView());
			if (WfUtils.isNotEmpty(successMsg)) {
				getView().showSuccessNotification(successMsg);
				ApprovalPluginUtil.showAfterClosePage(getView());
			}
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);

		// When the parent flags the page for view-only display after a child form closes, the bill
		// is reloaded as a handled, view-only task and the withdraw toolbar is hidden; otherwise
		// the page is closed.
		if (super.isShowPageForView()) {
			Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
			logger.info("ApprovalBillMobPlugin获取到的参数：" + customParams);

			// Reuses the cached task id and forces the handled type with onlyView set, so the
			// lookup loads the same task for viewing only.
			customParams.put("taskId", getPageCache().get("taskid"));
			customParams.put("type", "handled");
			customParams.put("onlyView", Boolean.TRUE);
			customParams.put("isPCShow", Boolean.FALSE);

			TaskHandleContext context = super.getTaskInfoByParams(customParams);
			super.showBillInfoForUserTask(ApprovalPluginUtil.getTypeFromParams(customParams),
					new CloseCallBack(this, "approvalbillcallback"), Boolean.FALSE, context, FLEXPANELAP_BILL);

			getView().setVisible(Boolean.FALSE, new String[] { MTOOLBARAP_WITHDRAW });
			return;
		}

		ApprovalPluginUtil.showAfterClosePage(getView());
	}

}
