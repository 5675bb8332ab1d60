/*
 * Drives the bill-style approval page. On load it resolves the task from the page's custom
 * parameters, embeds the business bill in a panel, and fills the task-handling and approval-record
 * tabs, plus the feedback tab when it is enabled. If the task is gone, it shows a message and
 * stops. A floating menu and a right-hand panel take turns being visible: menu items open the
 * panel on the chosen tab, and the shrink control folds it back into the menu. When the embedded
 * bill closes, its callback marks the page closed and closes the task center. Much of the work is
 * delegated to inherited approval-page methods.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * @Description: 处理单据页面中的审批
 */
public class ApprovalBillPlugin extends ApprovalPagePluginNew implements RowClickEventListener {

    private static final String SHRINK = "shrink";//收起控件
    private static final String FLOATMENU = "floatmenu";// 浮动菜单
    private static final String FLOATMENUITEM_TASKDEAL = "floatmenuitem_taskdeal";// 任务处理标签
    private static final String FLOATMENUITEM_APPRECORD = "floatmenuitem_apprecord";// 审批记录标签

    private static final String FLOATMENUITEM_FEEDBACK = "floatmenuitem_feedback";// 反馈标签
    private static final String FLEXPANELAP_DEAL = "flexpanelap";//审批信息区

    @Override
    public void initialize() {
        //添加事件 1、菜单点击事件 2、控件点击事件
        addItemClickListeners(new String[] {FLOATMENU});
        addClickListeners(new String[] {SHRINK, "btntransfer", "imageap_showtransferpage", "btnsubmit_transfer", "btn_feedbackrecall", "btnsubmit_feedback"});
        //加签进度
        ProgressBar progressBar = this.getControl("progressbarap");
        // The progress bar may be absent from the form layout, so it is null-checked before the
        // listener is attached.
        if (null != progressBar) {
            progressBar.addProgressListener(this);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.setPreOpenForm(e, Boolean.TRUE);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        try {
            ArchiveFormService.create().injectArchiveRouteInfo(this.getView());

            //1、正在获取任务信息
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

            Object type = customParams.get("type");
            // The type parameter is normalized only when present. The normalized value is written
            // back so that getTaskInfoByParams reads it.
            if (null != type) {
                customParams.put("type",ApprovalPluginUtil.getTypeFromParams(customParams));
            }

            TaskHandleContext context = super.getTaskInfoByParams(customParams);
            // A missing task still records a read time when the reason is plain non-existence. The
            // user then sees the reason with a "callBack_withdraw" confirm, and the rest of
            // loading is skipped.
            if (!context.getTaskExist()) {
                //任务不存在时也记录阅读时间
                if ("taskNotExistReason_notExist".equals(context.getTaskNotExistReason()))
                    ApprovalPluginUtil.callRecordReadTime(context,customParams);

                String taskNotExistInfo = super.getTaskNotExistInfo(context.getTaskNotExistReason());
                this.getView().showMessage(taskNotExistInfo, MessageTypes.Default, new ConfirmCallBackListener("callBack_withdraw"));
                return;
            }

            boolean showRecordSidebar = WfConfigurationUtil.isShowRecordSidebar();
            // The record-sidebar setting picks the starting layout. When on, the right panel shows
            // and the float menu hides; when off, the reverse.
            if (showRecordSidebar) {
                setVisibleForPanelAndMenu(false, true);
            } else {
                setVisibleForPanelAndMenu(true, false);
            }

            // 参数里的类型替换为缓存中的 tasktype
            customParams.put("type", this.getPageCache().get("tasktype"));
            //2、获取任务中的usertask信息
            UserTask elements = (UserTask) this.getAuditTaskElements();
            //3、展示单据
            super.showBillInfoForUserTask(ApprovalPluginUtil.getTypeFromParams(customParams),
                    new CloseCallBack(this, "approvalbillcallback"), Boolean.TRUE, context, "flexpanel_yyym");
            // The bill was embedded in "flexpanel_yyym" with the close callback
            // "approvalbillcallback", which closedCallBack handles. A view-only context then
            // switches the controls to view state.
            viewStateControl(context.getOnlyView());
            //4、加载任务处理标签
            boolean isViewState = context.getOnlyView();
            // View-only tasks get no task-handling menu entry. Otherwise the task tab is loaded
            // and the coordinate tab is hidden.
            if (isViewState)
                this.getView().setVisible(Boolean.FALSE, FLOATMENUITEM_TASKDEAL);
            else {
                loadTaskDealTab(elements, context);
                this.getView().setVisible(Boolean.FALSE, "tabap_taskcoordinate");
            }
            //5、加载审批记录标签
            super.showApprovalRecord(ISPCSHOWVALUE, Boolean.FALSE, super.isHideYzj(), Boolean.FALSE);
            //6、加载反馈单据信息
            boolean isShowTabFeedback = WfConfigurationUtil.getShowTabFeedback();
            // The feedback tab and its menu item share one setting, and feedback data is loaded
            // only when that setting is on.
            this.getView().setVisible(isShowTabFeedback, "tabpageap_feedback");
            this.getView().setVisible(isShowTabFeedback, FLOATMENUITEM_FEEDBACK);
            if (isShowTabFeedback)
                super.showFeedbackInfo();

            //记录已办人员阅读时间
            ApprovalPluginUtil.callRecordReadTime(context,customParams);

        } catch (Exception e) {
            // Any exception from the loading steps above is handed to the shared initial-load
            // error handling rather than thrown to the framework.
            super.dealWithExceptionForInitial(e);
        }
    }

    /**
     * 控制浮动菜单和右侧处理面板的可见
     *
     * @param isShowFloatMenu
     * @param isShowFlexpanel
     */
    private void setVisibleForPanelAndMenu(boolean isShowFloatMenu, boolean isShowFlexpanel) {
        this.getView().setVisible(isShowFloatMenu, FLOATMENU);
        this.getView().setVisible(isShowFlexpanel, FLEXPANELAP_DEAL);
    }

    /**
     * 加载任务处理标签
     *
     * @param element
     * @param context
     */
    private void loadTaskDealTab(UserTask element, TaskHandleContext context) {
        //判断任务是否可以转交
        boolean allowTransfer = ApprovalPluginUtil.isAllowTransfer(element, context.getTask());

        //判断是否为委托任务
        if (allowTransfer)
            allowTransfer = !context.getDelegate();

        // Transfer must be allowed for the node and task, and the task must not be delegated.
        // Failing either check hides the task-handling tab and its menu item.
        if (!allowTransfer) {
            this.showHideTaskDeal();//隐藏任务处理页签
            this.getView().setVisible(Boolean.FALSE, FLOATMENUITEM_TASKDEAL);
        } else {
            // The superclass fills this map with button visibility entries. They are copied into
            // the page cache only when at least one was added.
            Map<String, String> cacheMap = new HashMap<String, String>();
            //控制按钮可见
            super.setPageCacheForElementButtonVisible(element, cacheMap, context);
            //设置任务处理面板明细
            super.setTaskDealPanelDetail();
            //显示转交面板
            super.showTransferPanel();
            if (WfUtils.isNotEmptyForMap(cacheMap))
                this.getPageCache().put(cacheMap);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Any menu item opens the right panel and hides the menu before the tab switch. This
        // happens even for feedback when that tab is switched off.
        setVisibleForPanelAndMenu(false, true);
        Tab tab = (Tab) this.getView().getControl("tabap");
        String id = evt.getItemKey();
        switch (id) {
            case FLOATMENUITEM_TASKDEAL:
                tab.activeTab("tabap_taskdeal");
                break;
            case FLOATMENUITEM_APPRECORD:
                tab.activeTab("tabpageap_approvalrecord");
                break;
            case FLOATMENUITEM_FEEDBACK:
                //未开启反馈页签时不切换
                if (WfConfigurationUtil.getShowTabFeedback())
                    tab.activeTab("tabpageap_feedback");
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        // SHRINK folds the panel back into the float menu. The other keys delegate to the
        // inherited transfer and feedback handlers.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case SHRINK:
                setVisibleForPanelAndMenu(true, false);
                break;
            case "imageap_showtransferpage":
                //显示转交页面
                super.showTransferPage();
                break;
            case "btnsubmit_transfer":
                //提交转交
                super.showSubmitTransferFunc();
                break;
            case "btn_feedbackrecall":
                //单据反馈收回功能
                super.showFeedbackRecallFunc();
                break;
            case "btnsubmit_feedback":
                //单据反馈功能
                super.showSubmitFeedbackFunc();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        switch (e.getActionId()) {
            case "approvalbillcallback":
                // The embedded bill has closed, so the page is flagged as closed before the task
                // center itself is closed.
                this.getPageCache().put("isClose", "true");
                //关闭任务中心
                super.showClosePage(null);
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }


}
