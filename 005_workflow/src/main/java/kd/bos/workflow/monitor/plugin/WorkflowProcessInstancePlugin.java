/*
 * Runs a monitoring list of workflow process instances that is narrowed at initialization to
 * audit-flow records and, for users who need it, by organization. Toolbar clicks, row clicks and
 * operations are refused while the workflow service check fails. Most actions gather the selected
 * rows' primary keys, check a permission item and hand off to ProcessInstancePluginUtil or the
 * WorkflowService. Answers come back later through confirmCallBack and closedCallBack. The page
 * cache carries a pending node jump across these events: closedCallBack stores it, and if the
 * engine reports a suspended process, a confirmation leads to skipSuspend, which retries the jump
 * from the cached values.
 */
package kd.bos.workflow.monitor.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.data.WorkflowTCDataPlugin;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;

/**
 * 流程实例监控界面插件
 */
public class WorkflowProcessInstancePlugin extends WorkflowTCDataPlugin {
    /**
     * 过滤掉死信的过滤参数
     */
    public static final String HIDDEN_DEAD_LETTER_JOB_FILTER = "hiddenDeadLetterJobFilter";
    /**
     * Toolbar item keys; itemClick switches on them, and controlEnableAbanBtns reuses some of them
     * as control keys for enabling buttons.
     */
    private static final String BTN_TRANSFER = "transfer";
    /**
     * Page-cache key for the process instance id read by abandonConfirm and by the
     * wf_adminabandon_option branch of closedCallBack; unlike the other keys it is an instance
     * field.
     */
    private String CURRENT_PROCESSINSTANCE_ID = "current_processInstance_id";
    private static final String BAR_ERROR_MESSAGE = "barerrormessage";
    private static final String BAR_REVOKE_SUSPEND = "barrevokesuspend";
    private static final String BAR_SUSPEND = "suspend";
    private static final String BARREFRESH = "barrefresh";
    /**
     * 跳转激活
     */
    private static final String REACTIVATION = "reactivation";
    /**
     * 跳转
     */
    private static final String BAR_SKIP = "skip";
    /**
     * 强制终止
     */
    private static final String BAR_FORCETERMINATE = "feiqi";
    /**
     * 转办记录
     */
    private static final String TRANSFERLOG = "transferlog";
    /**
     * 查看单据
     */
    private static final String BTNBILL = "btnbill";

    /**
     * 查看当前任务
     */
    private static final String CURTASK = "curtask";

    /**
     * 流程组态配置
     */
    private static final String BAR_PROCESS_SALUTION = "barprocesssalution";

    /**
     * SkipCallBack
     */
    private static final String JUMPSUSPEND = "jumpSuspend";
    /**
     * Page-cache keys for a pending jump: closedCallBack writes all three before calling
     * jumpToNode, so that skipSuspend can repeat the same jump after the user confirms.
     */
    private static final String CURSELPROCESSINSTANCEID = "CURSELPROCESSINSTANCEID";
    private static final String DESTNODEID = "DESTNODEID";
    private static final String SRCID = "SRCID";
    /**
     * 动态更新流程实例
     */
    private static final String DYNAMIC_UPDATE_PROCINST = "updateprocinst";
    /**
     * Operation-log toolbar key; itemClick gates it behind the same permission item as viewing
     * bills.
     */
    private static final String BAR_OPERATELOG = "baroperatelog";

    /**
     * Narrows the list to rows whose scope equals "1" and whose processtype is the AuditFlow model
     * type; the filter is combined with AND, so both conditions must hold.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList list = (BillList) getView().getControl("billlistap");
        QFilter filter = new QFilter("scope", "=", "1").and("processtype", "=", ModelType.AuditFlow.name());
        list.setFilter(filter);
    }

    /**
     * Runs the parent filter first, then adds an organization filter on the wf_execution entity
     * only when WfAdminUtil says the current user's data must be filtered.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // 设置按是否有管理员身份过滤数据
        if (WfAdminUtil.needFilterData()) {
            WfAdminUtil.addWfOrgFilter(e, "wf_execution");
        }
    }

    /**
     * Does nothing while the workflow service check fails. The selected rows are read once before
     * dispatch and passed to the handlers that need them; transfer and abandon take no rows here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if (!DesignerPluginUtil.checkWorkflowInService(this.getView())) {
            return;
        }

        String key = evt.getItemKey();
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        switch (key) {
            case BARREFRESH:
                this.refresh();
                break;
            case BAR_ERROR_MESSAGE:
                this.openErrorMSGList(rows);
                break;
            case BAR_SUSPEND:
                this.suspend(rows);
                break;
            case BAR_REVOKE_SUSPEND:
                this.revokeSuspend(rows);
                break;
            case BTN_TRANSFER:
                this.transfer();
                break;
            case BAR_SKIP:
                this.skip(rows);
                break;
            case BAR_FORCETERMINATE:
                this.abandon();
                break;
            case TRANSFERLOG:
                this.showTransferLog(rows);
                break;
            case BTNBILL:
                // Viewing the bill and the operation log both require the same permission item,
                // checked for the current user against the app and entity resolved from this view.
                if (!PermissionServiceHelper.hasSpecificPerm(
                        Long.parseLong(RequestContext.get().getUserId()), this.getPermissionAppId(), this.getPermissionEntity(),
                        "47150e89000000ac")) {
                    this.getView().showTipNotification(ResManager.loadKDString("您没有查询的权限。",
                            "WorkflowTCDataPlugin_30", "bos-wf-formplugin", new Object[0]));
                    return;
                }
                this.showBill("toApply");
                break;
            case DYNAMIC_UPDATE_PROCINST:
                this.updateProcInst(rows);
                break;
            case CURTASK:
                this.viewCurrentTask(rows);
                break;
            case BAR_PROCESS_SALUTION:
                this.showProcessConfiguration(rows);
                break;
            case BAR_OPERATELOG:
                if (!PermissionServiceHelper.hasSpecificPerm(
                        Long.parseLong(RequestContext.get().getUserId()), this.getPermissionAppId(), this.getPermissionEntity(),
                        "47150e89000000ac")) {
                    this.getView().showTipNotification(ResManager.loadKDString("您没有查询操作日志的权限。",
                            "WorkflowTCDataPlugin_31", "bos-wf-formplugin", new Object[0]));
                    return;
                }
                this.queryAllApprovalRecord(rows);
                break;
            default:
                break;
        }
    }

    /**
     * 流程组态配置
     */
    private void showProcessConfiguration(ListSelectedRowCollection rows) {
        // 流程配置查看权限
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), getPermissionAppId(),
                getPermissionEntity(), "47150e89000000ac")) {
            getView().showTipNotification(
                    ResManager.loadKDString("您没有查看流程配置的权限。", "WorkflowProcessInstancePlugin_1", "bos-wf-formplugin", new Object[0]));
            return;
        }

        // Exactly one row must be selected; for example, with three rows selected the tip reports
        // [3] and closes after 3000 ms.
        if (1 != rows.size()) {
            getView()
                    .showTipNotification(String.format(
                            ResManager.loadKDString("请选择一行数据，您当前选择了[%s]行。",
                                    "WorkflowProcessInstancePlugin_2", "bos-wf-formplugin", new Object[0]),
                            rows.size()), 3000);
            return;
        }
        // 流程实例列表events参数 focusRowPkId为流程启动ID
        Long pkId = (Long) ((ListView) this.getView()).getFocusRowPkId();
        ProcessInstancePluginUtil.showProcessConfiguration(getView(), pkId);
    }

    /**
     * 查看当前任务
     */
    private void viewCurrentTask(ListSelectedRowCollection list) {
        // Selected rows hold execution ids, which are mapped to process instance ids through the
        // runtime service. Executions that resolve to null are dropped, and an empty or null
        // selection still reaches the utility with an empty list.
        List<Long> procInstIds = new ArrayList<>();
        if (list != null && list.size() > 0) {
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            for (ListSelectedRow listSelectedRow : list) {
                Long excutionId = (Long) listSelectedRow.getPrimaryKeyValue();
                ExecutionEntity excutionEntity = wfService.getRuntimeService().getProcessInstance(excutionId);
                if (excutionEntity != null) {
                    procInstIds.add(excutionEntity.getProcessInstanceId());
                }
            }
        }
        ProcessInstancePluginUtil.viewCurrentTask((FormView) this.getView(), procInstIds);
    }

    /**
     * 更新流程实例
     */
    private void updateProcInst(ListSelectedRowCollection rows) {
        // Passes the selected primary keys in selection order; empty selections are left to the
        // utility.
        List<Long> procInstIds = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            procInstIds.add((Long) rows.get(i).getPrimaryKeyValue());

        }
        ProcessInstancePluginUtil.updateProcInst((FormView) this.getView(), procInstIds);
    }

    /**
     * 查看转办记录
     */
    private void showTransferLog(ListSelectedRowCollection rows) {
        // Gathers the selected primary keys for the transfer log view; nothing is checked here.
        List<Long> list = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            list.add((Long) rows.get(i).getPrimaryKeyValue());
        }
        ProcessInstancePluginUtil.showTransferLog((FormView) this.getView(), list);

    }

    /**
     * Acts only on a Yes answer, and the callback id picks the action. Force-terminate checks its
     * own permission item at this point, so a user can still be refused after confirming.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            switch (callBackId) {
                case BAR_FORCETERMINATE:
                    // 强制终止流程权限
                    if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                            this.getPermissionAppId(), this.getPermissionEntity(), "/8M3RG6213GO")) {
                        this.getView().showTipNotification(ResManager.loadKDString("您没有强制终止流程的权限。",
                                "WorkflowProcessInstancePlugin_10", "bos-wf-formplugin", new Object[0]));
                        return;
                    }
                    this.abandonConfirm();
                    break;
                case JUMPSUSPEND:
                    this.skipSuspend();
                    break;
                case BAR_SUSPEND:
                    this.confirmSuspend();
                    break;
                default:
                    break;
            }

        }

    }

    /**
     * 执行放弃单据的确认回调
     */
    private void abandonConfirm() {

        // 流程实例ID
        String id = this.getPageCache().get(this.CURRENT_PROCESSINSTANCE_ID);
        // 调用放弃方法
        ProcessInstancePluginUtil.realAbandon(this.getView(), id);

    }

    /**
     * Repeats the jump that closedCallBack tried, now with the boolean flag set to true, using the
     * pk, destination and source read from the page cache. If the pk entry is missing,
     * Long.valueOf throws. The finally block removes the pk and destination keys whether or not
     * the jump succeeds.
     */
    private void skipSuspend() {
        try {
            Long pk = Long.valueOf(this.getPageCache().get(CURSELPROCESSINSTANCEID));
            String destId = this.getPageCache().get(DESTNODEID);
            String srcId = this.getPageCache().get(SRCID);

            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            wfService.getManagementService().jumpToNode(pk, destId, true, srcId);

            ((IListView) this.getView()).clearSelection();
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("跳转成功。", "WorkflowProcessInstancePlugin_18", "bos-wf-formplugin", new Object[0]), 3000);
            this.refresh();
        } finally {
            this.getPageCache().remove(CURSELPROCESSINSTANCEID);
            this.getPageCache().remove(DESTNODEID);
        }
    }

    /**
     * Reads the selection again when the confirmation arrives rather than when suspend was
     * clicked, so the rows selected at that moment are suspended. It passes true and this plugin
     * along with the ids.
     */
    private void confirmSuspend() {
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), this.getPermissionAppId(),
                this.getPermissionEntity(), "0YS1GTBP53D6")) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("您没有挂起流程实例的权限！", "WorkflowProcessInstancePlugin_46", "bos-wf-formplugin", new Object[0]));
            return;
        }

        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        List<Long> pkValues = new ArrayList<Long>(rows.size());
        for (ListSelectedRow row : rows) {
            pkValues.add((Long) row.getPrimaryKeyValue());
        }
        ProcessInstancePluginUtil.confirmSuspend(getView(), pkValues, true, this);
    }

    /**
     * 跳转
     */
    private void skip(ListSelectedRowCollection rows) {
        // Collects the selected primary keys and passes this plugin to the utility along with
        // them; the node choice comes back through closedCallBack as wf_skipnode.
        List<Long> procInstIds = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            procInstIds.add((Long) rows.get(i).getPrimaryKeyValue());
        }
        ProcessInstancePluginUtil.skip((FormView) this.getView(), procInstIds, this);
    }

    /**
     * 查看异常信息
     */
    private void openErrorMSGList(ListSelectedRowCollection rows) {
        List<Long> list = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            list.add((Long) rows.get(i).getPrimaryKeyValue());
        }
        ProcessInstancePluginUtil.openErrorMSGList(list, this.getView());

    }

    /**
     * 挂起流程
     */
    private void suspend(ListSelectedRowCollection rows) {
        // No permission or empty check happens here; the utility receives the ids as they are.
        List<Long> pkValues = new ArrayList<Long>(rows.size());
        for (ListSelectedRow row : rows) {
            pkValues.add((Long) row.getPrimaryKeyValue());
        }
        ProcessInstancePluginUtil.suspend(getView(), pkValues);
    }

    /**
     * 激活流程
     */
    private void revokeSuspend(ListSelectedRowCollection rows) {
        // The permission is checked first; a null or empty selection then gives the generic
        // no-data tip instead of calling the utility.
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), this.getPermissionAppId(),
                this.getPermissionEntity(), "/8M3MNJNJZE5")) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("您没有激活流程的权限。", "ProcessInstancePluginUtil_54", "bos-wf-formplugin", new Object[0]));
            return;
        }
        if (rows != null && !rows.isEmpty()) {
            List<Long> pkValue = new ArrayList<Long>(rows.size());
            for (ListSelectedRow row : rows) {
                pkValue.add((Long) row.getPrimaryKeyValue());
            }
            ProcessInstancePluginUtil.revokeSuspend(getView(), pkValue);
        } else {
            this.getView().showTipNotification(WFMultiLangConstants.getNoDataSelectedTip());
        }
    }

    /**
     * 转办
     */
    private void transfer() {
        // 任务转办权限
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), this.getPermissionAppId(),
                this.getPermissionEntity(), "/AGOO46A0IE8")) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("您没有%s任务的权限。", "WorkflowProcessInstancePlugin_39", "bos-wf-formplugin", new Object[0]),
                            WfConfigurationUtil.getTransferName()));
            return;
        }

        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();

        // Exactly one instance is required. A null collection counts as 0 in the tip; for example,
        // two selected rows give "您选择了2条".
        if (rows != null && rows.size() == 1) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("wf_transfertask");
            // 传入事宜列表勾选的第一条流程启动ID
            parameter.setCustomParam("processInstanceId", rows.get(0).getPrimaryKeyValue());
            parameter.setCloseCallBack(new CloseCallBack(this, parameter.getFormId()));
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("请选择一条流程实例，您选择了%s条。", "WorkflowProcessInstancePlugin_11", "bos-wf-formplugin", new Object[0]),
                    (rows != null ? rows.size() : 0)));
        }
    }

    /**
     * After the parent handler runs, button states are updated as on a single click, and the event
     * is cancelled so the default double-click action does not follow.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        if (!DesignerPluginUtil.checkWorkflowInService(this.getView())) {
            return;
        }
        super.listRowDoubleClick(evt);
        this.respondListRowClick();
        evt.setCancel(true);
    }

    /**
     * 根据所选流程实例控制按钮的可用状态
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        if (!DesignerPluginUtil.checkWorkflowInService(this.getView())) {
            return;
        }
        // Unlike the double-click handler, this does not call the parent handler.
        this.respondListRowClick();
    }

    /**
     * 响应列表行点击事件
     */
    private void respondListRowClick() {
        // The focus-row id and the selected count go to buttonAvailable. controlEnableAbanBtns
        // runs after it, so its settings for its three keys are applied last.
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        Long pkid = this.getFocusRowPKID();
        FormView formView = (FormView) this.getView();
        List<Long> executionIds = new ArrayList<>();
        for (ListSelectedRow s : rows) {
            executionIds.add((Long) s.getPrimaryKeyValue());
        }
        ProcessInstancePluginUtil.buttonAvailable(executionIds, pkid, formView, rows.size());
        controlEnableAbanBtns(executionIds);
    }

    /**
     * 按所选流程实例的数量和流程类型控制强制终止、放弃单据和跳转按钮的可用性
     */
    private void controlEnableAbanBtns(List<Long> executionIds) {
        if (executionIds.size() == 1) {

            this.getView().setEnable(true, BAR_FORCETERMINATE);
            // The type is looked up for the single execution id; any value other than BizFlow,
            // null included, takes the else branch.
            String workFlowType = ViewFlowchartUtil.getWorkFlowType(executionIds.get(0));
            if (ProcessType.BizFlow.name().equals(workFlowType)) {
                this.getView().setEnable(true, "abandonbill");
                this.getView().setEnable(false, BAR_SKIP);
            } else {
                this.getView().setEnable(false, "abandonbill");
                this.getView().setEnable(true, BAR_SKIP);
            }
        } else if (executionIds.size() >= 2) {
            this.getView().setEnable(false, BAR_FORCETERMINATE);
            this.getView().setEnable(false, "abandonbill");
            this.getView().setEnable(false, BAR_SKIP);
        } else {
            this.getView().setEnable(true, BAR_FORCETERMINATE);
            this.getView().setEnable(true, "abandonbill");
            this.getView().setEnable(true, BAR_SKIP);
        }
    }

    /**
     * Returns the focused row's primary key, or 0 when none is found. With one row selected, that
     * row's key is used if it is a Long. Otherwise, the selected row whose row key equals the
     * focus index wins. For example, with rows 2 and 5 selected and focus on 5, row 5's key is
     * returned; with focus on 7, the result is 0.
     */
    private Long getFocusRowPKID() {
        Long pkValue = 0L;
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (selectedRows.size() != 1) {
            int rowInd = ((ListView) this.getView()).getFocusRow();
            for (ListSelectedRow row : selectedRows) {
                if (rowInd == row.getRowKey()) {
                    pkValue = (Long) row.getPrimaryKeyValue();
                    break;
                }
            }
        } else {
            Object obj = selectedRows.get(0).getPrimaryKeyValue();
            if (obj instanceof Long) {
                pkValue = (Long) obj;
            }
        }
        return pkValue;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Each branch matches the closing form by action id. The transfer, skip and abandon
        // branches compare without case, and the admin-abandon branch compares exactly.
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        if ("wf_transfertask".equalsIgnoreCase(e.getActionId()) && returnData instanceof String) {
            getView().showTipNotification((String) returnData);
        } else if ("wf_skipnode".equalsIgnoreCase(e.getActionId()) && returnData instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, String> ret = (Map<String, String>) returnData;
            // A null or empty map means nothing was chosen. The jump also needs exactly one
            // selected row, since its key is the instance being jumped.
            if (ret != null && !ret.isEmpty()) {
                ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
                if (rows == null || rows.size() != 1) {
                    return;
                }
                Long pk = (Long) rows.get(0).getPrimaryKeyValue();
                Map<String, String> obj = ret;
                String destId = obj.get("id");
                String srcId = obj.get("srcId");

                WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
                try {
                    // The jump is cached before it is tried, so that a suspended-process error can
                    // be retried from the cache by skipSuspend after the user confirms.
                    this.getPageCache().put(CURSELPROCESSINSTANCEID, String.valueOf(pk));
                    this.getPageCache().put(DESTNODEID, destId);
                    this.getPageCache().put(SRCID, srcId);
                    wfService.getManagementService().jumpToNode(pk, destId, srcId);
                    ((IListView) this.getView()).clearSelection();
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("跳转成功。", "WorkflowProcessInstancePlugin_18", "bos-wf-formplugin", new Object[0]), 3000);
                    this.refresh();
                    // On success, all three cache entries are cleared after the list refresh.
                    this.getPageCache().remove(CURSELPROCESSINSTANCEID);
                    this.getPageCache().remove(DESTNODEID);
                    this.getPageCache().remove(SRCID);
                } catch (Exception ex) {
                    ErrorCode code = ex instanceof KDException ? ((KDException) ex).getErrorCode() : null;
                    if (code != null) {
                        // A suspended process is not treated as a failure: the user is asked
                        // whether to continue, the cached entries are kept, and a Yes answer
                        // reaches skipSuspend through JUMPSUSPEND.
                        if (WFErrorCode.processSuspend().equals(code)) {
                            this.getView().showConfirm(ex.getMessage(), MessageBoxOptions.YesNo,
                                    new ConfirmCallBackListener(JUMPSUSPEND));
                        } else {
                            this.getView().showErrorNotification(
                                    String.format(ResManager.loadKDString("跳转失败，失败原因为：%s", "WorkflowProcessInstancePlugin_40",
                                            "bos-wf-formplugin", new Object[0]), ex.getMessage()));
                            // On any other error, the message is shown and the pk and destination
                            // entries are cleared.
                            this.getPageCache().remove(CURSELPROCESSINSTANCEID);
                            this.getPageCache().remove(DESTNODEID);
                        }
                    } else {
                        this.getView().showErrorNotification(String.format(
                                ResManager.loadKDString("跳转失败，失败原因为：%s", "WorkflowProcessInstancePlugin_40", "bos-wf-formplugin", new Object[0]),
                                ex.getMessage()));
                        this.getPageCache().remove(CURSELPROCESSINSTANCEID);
                        this.getPageCache().remove(DESTNODEID);
                    }
                }

            }
        } else if ("wf_abandon".equalsIgnoreCase(e.getActionId()) && returnData != null) {
            // Any non-null return from the abandon form counts as success and refreshes the list.
            this.getView().showSuccessNotification(WFMultiLangConstants.getAbandonCauseSuccess());
            this.refresh();
        } else if ("wf_adminabandon_option".equals(e.getActionId())) {
            // The cached instance id and the dialog's return data, which may be null, go to the
            // utility; the cache entry is removed afterwards in either case.
            String id = this.getPageCache().get(this.CURRENT_PROCESSINSTANCE_ID);
            ProcessInstancePluginUtil.adminAbandonOpionCallback(this.getView(), id, returnData);
            this.getPageCache().remove(CURRENT_PROCESSINSTANCE_ID);
        }
    }

    /**
     * 刷新数据
     */
    private void refresh() {
        // Clears the stored selection through the task-center utility before reloading, so old
        // selection state does not outlive the refresh.
        WorkflowTCDataPluginUtil.clearSelectData(this.getView());
        IListView listView = (IListView) this.getView();
        listView.refresh();
    }

    /**
     * Cancels every operation while the workflow service check fails; otherwise the operation goes
     * on, and the parent handler is not called.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (!DesignerPluginUtil.checkWorkflowInService(this.getView())) {
            args.setCancel(true);
            return;
        }

    }

    /**
     * 按打开参数中的 state 设置挂起状态过滤项的默认值
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // When the page was opened with a state parameter, it becomes the default of the first
        // common filter column named suspensionstate. This happens before the parent handler runs,
        // which then sees the changed default.
        String state = (String) this.getView().getFormShowParameter().getCustomParam("state");
        if (state != null) {
            for (FilterColumn filter : args.getCommonFilterColumns()) {
                if ("suspensionstate".equals(filter.getFieldName())) {
                    filter.setDefaultValue(state);
                    break;
                }
            }
        }
        super.filterContainerInit(args);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the exit control when new data is created; the parent handler is not called.
        PluginUtil.setControlInvisible(this.getView(), "exit");
    }

    /**
     * Every permission check here uses this app id together with getPermissionEntity, both
     * resolved by the utility from the current view.
     */
    private String getPermissionAppId() {
        return ProcessInstancePluginUtil.getPermissionAppId(this.getView());
    }

    private String getPermissionEntity() {
        return ProcessInstancePluginUtil.getPermissionEntity(this.getView());
    }
}
