/*
 * Embeds a read-only view of a business bill in a workflow monitoring page and runs a toolbar of
 * process-instance actions for it. On creation it injects archive routing, opens the bill in the
 * "billspanel" container and sets toolbar availability from the process instance. Each toolbar
 * click resolves the process-instance id from the launching form id and row id, then delegates to
 * ProcessInstancePluginUtil or opens a flowchart or operation-log list. Close and confirm
 * callbacks from child dialogs finish node skips, abandons and suspends, sharing state through
 * page-cache keys such as "pk", CURSELPROCESSINSTANCEID, DESTNODEID, SRCID and openedLogIds.
 */
package kd.bos.workflow.monitor.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 单据打开
 * 
 */
public class WorkflowOpenBills extends AbstractWorkflowPlugin implements ItemClickListener {

    /**
     * Container key that openPage targets, so the bill renders inside this form rather than in a
     * separate page.
     */
    private static final String BILLSPANEL = "billspanel";
    private static final String WF_APPHOME_NEW = "wf_apphome_new";
    private static final String BPM_APPHOME_GRID = "bpm_apphome_grid";
    /**
     * Toolbar whose item clicks are the only ones registered; several entry points hide it
     * entirely.
     */
    private static final String BARITEMAP = "baritemap1";
    /**
     * Callback id of the confirmation shown when a node jump fails because the process is
     * suspended; confirmCallBack handles it.
     */
    private static final String JUMPSUSPEND = "jumpSuspend";
    /**
     * Page-cache keys for an in-progress node jump; closedCallBack writes and removes the same
     * literal strings.
     */
    private static final String CURSELPROCESSINSTANCEID = "CURSELPROCESSINSTANCEID";
    private static final String DESTNODEID = "DESTNODEID";
    private static final String SRCID = "SRCID";

    /**
     * These bill form ids identify the launching list and decide how its rowId maps to a
     * process-instance id.
     */
    private static final String PROCESSINSTANCEBILLFORMID = "wf_execution";
    private static final String CURRENTTASKFORMID = "wf_taskmonitoring";
    private static final String WF_EXECUTION_TREE = "wf_execution_tree";
    private static final String EXCEPTIONALPROCEDUREBILLFORMID = "wf_deadletterjob";
    private static final String HISTORICALPROCESSBILLFORMID = "wf_historicalprocesses";
    private static final String BPMHISTORICALPROCESS = "bpm_historicalprocess";

    private static final String BAR_ERROR_MESSAGE = "barerrormessage";// 查看错误信息
    private static final String BAR_SUSPEND = "suspend";// 流程挂起
    private static final String BAR_REVOKE_SUSPEND = "barrevokesuspend";// 流程撤销挂起
    private static final String DYNAMIC_UPDATE_PROCINST = "updateprocinst";// 动态更新
    private static final String ABANDON = "feiqi";// 废弃
    private static final String CURTASK = "curtask";// 查看当前活动
    private static final String BAR_PROCESS_SALUTION = "barprocesssalution";// 查看流程解决方案
    private static final String TRANSFERLOG = "transferlog";// 查看转交日志
    private static final String BARVIEWCHART = "barviewchart";// 查看流程图
    private static final String SKIP = "skip";// 节点跳转
    private static final String BAR_OPERATIONLOG = "operationlog";//查看操作日志

    /**
     * Confirmation callback id that confirmCallBack forwards to
     * ProcessInstancePluginUtil.abandonConfirm.
     */
    private static final String CONFIRMABANDONFROMSHARED = "confirmAbandonFromShared";

    private static final String WF_HIPROCINST_MENU = "wf_hiprocinst_menu";

    /**
     * Page-cache key holding a JSON map from process-instance id to the page id of its opened
     * operation-log list.
     */
    private static final String KEY_OPENED_LOG_LIST_ID = "openedLogIds";
    private static final String BILL_FORM_ID = "BillFormId";
    private static final String APP = "appType";
    private static final String PROCINSTID = "procInstId";
    private static final String ROWID = "rowId";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取当前归档库Route
        ArchiveFormService archiveFormService = ArchiveFormService.create();
        archiveFormService.injectArchiveRouteInfo(this.getView());
        
        implantPage();
        FormView formView = (FormView) this.getView();
        List<Long> executionIds = new ArrayList<>();
        executionIds = getExecutionIds();
        //根据流程实例设置按钮可用状态
        Object pkId = this.getView().getFormShowParameter().getCustomParam("pkId");
        // Toolbar enablement is driven by the ids from getExecutionIds, which differ by launching
        // form: a process-instance id from the parameters or one looked up from the dead-letter
        // table.
        ProcessInstancePluginUtil.buttonAvailable(executionIds, pkId, formView, 1);
        //事件流程监控
        String billFormId = (String)this.getView().getFormShowParameter().getCustomParam(BILL_FORM_ID);
        // Event-flow monitoring lists (evt_job, evt_deadletterjob) never show the process toolbar.
        if ("evt_job".equals(billFormId) || "evt_deadletterjob".equals(billFormId)) {
            formView.setVisible(Boolean.FALSE, new String[] {BARITEMAP});
        }
        Object procInstId = this.getView().getFormShowParameter().getCustomParam(PROCINSTID);
        // procInstId is parsed through toString, so a Long or a numeric String both work;
        // business-flow instances get suspend and node skip disabled.
        if (procInstId != null && ProcessType.BizFlow.name().equals(
                        ViewFlowchartUtil.getWorkFlowType(Long.valueOf(procInstId.toString())))) {
            this.getView().setEnable(Boolean.FALSE, new String[] { BAR_SUSPEND, SKIP});
        }
        //检查归档状态  并处理页面可用
        if(EXCEPTIONALPROCEDUREBILLFORMID.equals(billFormId)){
            if(archiveFormService.isArchiveDBInView(this.getView())){
                this.getView().setVisible(Boolean.FALSE, new String[] {BARITEMAP});
            }
        }
    }

    /**
     * Chooses toolbar visibility and message-center mode by entry point. Example: parent
     * wf_apphome_new with BillFormId wf_historicalprocesses hides the toolbar and calls
     * openPage(false); parent bizevent_apphome keeps it and calls openPage(true); any other parent
     * hides it and calls openPage(true).
     */
    private void implantPage() {

        String parentId = this.getView().getFormShowParameter().getParentFormId();// 外层form
        String billFormId = (String)this.getView().getFormShowParameter().getCustomParam(BILL_FORM_ID);// 启动自定义数据
        IFormView parentView = this.getView().getParentView();
        // With no parent view, app stays null and only the parent form id decides the branch.
        String app = null == parentView ? null : (String)parentView.getFormShowParameter().getCustomParam(APP);
        // 在首页
        if (WF_APPHOME_NEW.equals(parentId) || "wf".equalsIgnoreCase(app)|| BPM_APPHOME_GRID.equals(parentId)) {
            if (HISTORICALPROCESSBILLFORMID.equals(billFormId) || BPMHISTORICALPROCESS.equals(billFormId)|| WF_HIPROCINST_MENU.equals(billFormId)) {
                this.getView().setVisible(Boolean.FALSE, new String[] { BARITEMAP });
            }
            openPage(false);
            // 业务事件首页
        } else if ("bizevent_apphome".equals(parentId)) {
            openPage(true);
            // 其他入口
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { BARITEMAP });
            openPage(true);
        }
    }

    /**
     * 页面打开，参考单据打开页面
     * 
     * @param msgCenter 是否来自消息中心
     */
    private void openPage(boolean msgCenter) {

        // Builds a view-only BillShowParameter from the custom params this page was opened with.
        String pageId = (String)this.getView().getFormShowParameter().getCustomParam("pageId");
        String appId = (String)this.getView().getFormShowParameter().getCustomParam("appId");
        String formId = (String)this.getView().getFormShowParameter().getCustomParam("formId");
        String type = (String)this.getView().getFormShowParameter().getCustomParam("type");
        IFormView settingsFormView = this.getView();
        BillShowParameter para_base = new BillShowParameter();
        // pkId is accepted as a Long or a String; any other type, or no value, leaves the bill's
        // primary key unset.
        if (this.getView().getFormShowParameter().getCustomParam("pkId") instanceof Long) {
            Long pkId = (Long)this.getView().getFormShowParameter().getCustomParam("pkId");
            para_base.setPkId(pkId);
        } else if (this.getView().getFormShowParameter().getCustomParam("pkId") instanceof String) {
            String pkId = (String)this.getView().getFormShowParameter().getCustomParam("pkId");
            para_base.setPkId(pkId);
        }

        para_base.setPageId(pageId);
        if (WfUtils.isNotEmptyString(appId)) {
            para_base.getCustomParams().put("ServiceAppId", appId);
        }

        // In message-center mode the process context is forwarded so the bill can show approval
        // information; processInstanceId is normalised to a Long.
        if (msgCenter) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object id = customParams.get(PROCINSTID);
            if (id instanceof Long) {
                para_base.setCustomParam("processInstanceId", id);
            } else if (id instanceof String) {
                para_base.setCustomParam("processInstanceId", Long.valueOf((String)customParams.get(PROCINSTID)));
            }
            para_base.setCustomParam("taskDefinitionKey", customParams.get("taskDefinitionKey"));
            para_base.setCustomParam("formkey", customParams.get("formkey"));
            para_base.setCustomParam("businessKey", customParams.get("businessKey"));
            para_base.setCustomParam("onlyView", Boolean.TRUE);
            para_base.setCustomParam("pcShow", Boolean.TRUE);
            // True only when type is "toApply" or "applyed"; any other or null type yields false.
            para_base.setCustomParam("istoapplyorapplyed", "toApply".equals(type) || "applyed".equals(type));
            para_base.setCustomParam("showBillBtnsWhenToApplyOrApplyed", "true");
            // This callback lets closedCallBack close this page once the embedded bill is closed.
            para_base.setCloseCallBack(new CloseCallBack(this, "istoapplyorapplyed"));
        }
        para_base.getCustomParams().put("fromMsgCenter", msgCenter);
        Object procInstId = this.getView().getFormShowParameter().getCustomParam(PROCINSTID);
        // The process variable "appnumber" becomes checkRightAppId when present; a procInstId of
        // any other type than Long or String leaves the id null and skips the lookup.
        if (procInstId != null) {
            Long procInstenceId = null;
            if (procInstId instanceof Long) {
                procInstenceId = (Long)procInstId;
            } else if (procInstId instanceof String) {
                procInstenceId = Long.parseLong(procInstId.toString());
            }
            if(WfUtils.isNotEmpty(procInstenceId)){
                WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
                TaskService taskService = wfService.getTaskService();
                String appNumber = taskService.findVariableInstancesByExecutionAndNames(procInstenceId, "appnumber");
                if(WfUtils.isNotEmpty(appNumber)) {
                    para_base.getCustomParams().put("checkRightAppId", appNumber);
                }
            }
        }
        para_base.getCustomParams().put("VIEWBILL", Boolean.TRUE);
        para_base.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
        para_base.setFormId(formId);
        // Both form and bill status are VIEW and hasRight is forced true, so the bill opens
        // read-only without a separate rights check here.
        para_base.setStatus(OperationStatus.VIEW);
        para_base.setBillStatus(BillOperationStatus.VIEW);
        para_base.getOpenStyle().setTargetKey(BILLSPANEL);
        para_base.getOpenStyle().setShowType(ShowType.InContainer);
        para_base.setHasRight(true);
        para_base.setCustomParam("SOURCE", "WF");
        para_base.addCustPlugin("kd.bos.workflow.runtime.plugin.ApprovalBillControlPlugIn");

        //如果是归档数据则获取归档数据数据
        ArchiveFormService.create().setArchiveRouteInfo(getView(), para_base);
        
        // 打开单据详情
        logger.info("showForm-parameters:" + para_base);
        // Showing on this view with target BILLSPANEL and ShowType.InContainer embeds the bill;
        // sendFormAction then pushes the pending action to the client.
        settingsFormView.showForm(para_base);
        this.getView().sendFormAction(settingsFormView);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the BARITEMAP toolbar is wired to itemClick.
        addItemClickListeners(new String[] { BARITEMAP });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Every action is skipped when the workflow service check fails.
        if (!DesignerPluginUtil.checkWorkflowInService(this.getView())) {
            return;
        }
        
        String billFormId = (String)this.getView().getFormShowParameter().getCustomParam(BILL_FORM_ID);
        // rowId must be a Long here; it is the selected row of the launching list.
        Long primaryKeyValue = (Long)this.getView().getFormShowParameter().getCustomParam(ROWID);
        String key = evt.getItemKey();
        //根据表单和当前PK获取流程Id
        List<Long> procInstId = getProcInstId(billFormId, primaryKeyValue);
        if (procInstId == null || procInstId.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前数据已更新，请退出后重试。",
                    "WorkflowOpenBills_4", "bos-wf-formplugin"));
            return;
        }
        //调用ProcessInstancePlugin插件方法--开始
        switch (key) {
            case BAR_ERROR_MESSAGE:
                ProcessInstancePluginUtil.openErrorMSGList(procInstId,this.getView());
                break;
            case BAR_SUSPEND:
                ProcessInstancePluginUtil.suspend(this.getView(),procInstId);
                break;
            case BAR_REVOKE_SUSPEND:
                ProcessInstancePluginUtil.revokeSuspend(this.getView(),procInstId);
                // The "listView" custom param must name an open ListView page; it is refreshed and
                // notified before this page closes.
                String listViewId = (String)this.getView().getFormShowParameter().getCustomParam("listView");
                ListView view = (ListView) this.getView().getView(listViewId);
                view.updateView();
                view.showSuccessNotification(ResManager.loadKDString("流程撤销挂起成功", "WorkflowOpenBills_1",
                        "bos-wf-formplugin"), Integer.valueOf(2000));
                this.getView().sendFormAction(view);
                this.getView().close();    
                break;
            case DYNAMIC_UPDATE_PROCINST:
                ProcessInstancePluginUtil.updateProcInst(this.getView(),procInstId);
                break;
            case ABANDON:
                // Only the first id is used; this plugin is passed along to the helper.
                ProcessInstancePluginUtil.abandon(this.getView(),procInstId.get(0), this);
                break;
            case CURTASK:
                ProcessInstancePluginUtil.viewCurrentTask(this.getView(),procInstId);
                break;
            case BAR_PROCESS_SALUTION:
                ProcessInstancePluginUtil.showProcessConfiguration(this.getView(),procInstId.get(0));
                break;
            case TRANSFERLOG:
                ProcessInstancePluginUtil.showTransferLog(this.getView(),procInstId);
                break;
            case BARVIEWCHART:
                viewFlowchart(procInstId);
                break;
            case SKIP:
                if (procInstId != null && procInstId.size() > 0) {
                    // Caches the first id as "pk" so closedCallBack can jump that instance when
                    // the wf_skipnode dialog returns.
                    this.getPageCache().put("pk", Long.toString(procInstId.get(0)));
                }
                ProcessInstancePluginUtil.skip(this.getView(),procInstId, this);
                break;
            case BAR_OPERATIONLOG:
                showOperationLog(procInstId);
                break;
            default:
                break;
        }
        //调用ProcessInstancePlugin插件方法--结束
    }

    /**
     * 取到流程实例ID
     * @param billFormId
     * @param primaryKeyValue
     * @return
     * */
    private List<Long> getProcInstId(String billFormId, Long primaryKeyValue){
        // Maps the launching form's row to at most one process-instance id. Example: wf_execution,
        // wf_execution_tree or wf_hiprocinst_menu with rowId 42 gives [42]; wf_deadletterjob gives
        // that job's FPROCESSINSTANCEID; any other form, such as wf_taskmonitoring, reads
        // FPROCINSTID from t_wf_hitaskinst. No matching row gives an empty list.
        List<Long> procInstIds = new ArrayList(1);
        if (PROCESSINSTANCEBILLFORMID.equals(billFormId) || WF_EXECUTION_TREE.equals(billFormId)) {
            procInstIds.add(primaryKeyValue);
        } else if (EXCEPTIONALPROCEDUREBILLFORMID.equals(billFormId)) {
            Long procInstId = getExceptionalProcedureProId(primaryKeyValue);
            if (procInstId != null) {
                procInstIds.add(procInstId);
            }
        } else if (WF_HIPROCINST_MENU.equals(billFormId)) {
            procInstIds.add(primaryKeyValue);
        } else {
            Long missionProcInstId = getMissionControProId(primaryKeyValue);
            if (missionProcInstId != null) {
                procInstIds.add(missionProcInstId);
            }
        }
        return procInstIds;
    }

    /**
     * 查看流程图
     * @param procInstIds
     */
    private void viewFlowchart(List<Long> procInstIds) {
        // The current user needs the given specific permission on the app and entity resolved from
        // this view; without it only a tip is shown.
        if (!PermissionServiceHelper
            .hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), getPermissionAppId(),
                getPermissionEntity(), "47150e89000000ac")) {
            this.getView().showTipNotification(
                ResManager.loadKDString("您没有查询流程图的权限。", "WorkflowOpenBills_5", "bos-wf-formplugin"));
            return;
        }
        if (!procInstIds.isEmpty()) {
            FormShowParameter parameter = new FormShowParameter();
            // The id is passed as a String both as a custom and a client param; showButtons
            // enables the chart's buttons.
            parameter.setCustomParam("procInstId", String.valueOf(procInstIds.get(0)));
            parameter.setClientParam("procInstId", String.valueOf(procInstIds.get(0)));
            parameter.setClientParam("showButtons", "true");
            ViewFlowchartUtil.showFlowchart(this.getView(), parameter);
        } else {
            logger.info("The procInstId param is null!");
        }
    }

    /**
     * 打开操作日志列表
     * @param procInstIds
     */
    private void showOperationLog(List<Long> procInstIds) {
        // Same permission check as viewFlowchart.
        if (!PermissionServiceHelper
            .hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), getPermissionAppId(),
                getPermissionEntity(), "47150e89000000ac")) {
            this.getView().showTipNotification(
                ResManager.loadKDString("您没有查询操作日志的权限。", "WorkflowOpenBills_6", "bos-wf-formplugin"));
            return;
        }

        if (!procInstIds.isEmpty()) {
            Long procInstId = procInstIds.get(0);
            // 获取已打开的操作日志页面
            String ids = getPageCache().get(KEY_OPENED_LOG_LIST_ID);
            Map<String, String> idsMap = (ids != null)
                    ? SerializationUtils.fromJsonString(ids, Map.class) : new HashMap<>();
            String idStr = String.valueOf(procInstId);
            String pageId = null;
            IFormView openedView = null;
            if ((pageId = idsMap.get(idStr)) != null && (openedView = this.getView().getView(pageId)) != null) {
                // 打开则激活
                openedView.activate();
                this.getView().sendFormAction(openedView);
                return;
            }
            // 打开新的列表页面
            QFilter qFilter = new QFilter("procinstid", "=", procInstId);
            // When a tab control view exists the list opens as a new tab in "_submaintab_";
            // otherwise it opens non-modally from this view.
            IFormView settingsFormView = DesignerModelUtil.getTabControlView(this.getView());
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("wf_operationlog");
            parameter.setFormId("bos_list");
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listFilterParameter.setFilter(qFilter);
            parameter.setListFilterParameter(listFilterParameter);
            if (settingsFormView != null) {
                parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setCustomParam("isOpenNewTab", true);
                settingsFormView.showForm(parameter);
                this.getView().sendFormAction(settingsFormView);
            } else {
                parameter.getOpenStyle().setShowType(ShowType.NonModal);
                this.getView().showForm(parameter);
                
            }
            // 记录到map里
            idsMap.put(idStr, parameter.getPageId());
            getPageCache().put(KEY_OPENED_LOG_LIST_ID, SerializationUtils.toJsonString(idsMap));
        } else {
            logger.info("The procInstId param is null!");
        }
    }

    /**
     * 获取流程实例Id
     *
     * @return 流程实例Id列表
     */
    private List<Long> getExecutionIds() {
        // Returns the ids used for toolbar enablement. For wf_execution and wf_taskmonitoring the
        // procInstId param must be a String and is parsed directly; for every other form id the
        // rowId is looked up in t_wf_deadletterjob and the first row's FPROCESSINSTANCEID is
        // taken. No matching row gives an empty list.
        List<Long> executionIds = new ArrayList<>();
        String billFormId = (String)this.getView().getFormShowParameter().getCustomParam(BILL_FORM_ID);
        Long primaryKeyValue = 0L;
        if (PROCESSINSTANCEBILLFORMID.equals(billFormId) || CURRENTTASKFORMID.equals(billFormId)) {
            primaryKeyValue = Long.valueOf((String)this.getView().getFormShowParameter().getCustomParam(PROCINSTID));
            executionIds.add(primaryKeyValue);
        } else {
            primaryKeyValue = (Long)this.getView().getFormShowParameter().getCustomParam(ROWID);
            String sql = "select FEXECUTIONID,FPROCESSINSTANCEID from t_wf_deadletterjob WHERE fid = " + primaryKeyValue;
            // Queried through the WfUtils.WFS route, while the other lookups in this class use
            // DBRoute.workflow.
            try (DataSet ds = DB.queryDataSet("wf.plugin.findExecutionId", WfUtils.WFS, sql, null);) {
                Iterator<Row> iter = ds.iterator();
                if (iter.hasNext()) {
                    Row r = iter.next();
                    executionIds.add(r.getLong("FPROCESSINSTANCEID"));
                }
            }
        }
        return executionIds;
    }

    /**
     * 取到异常流程的Id
     * @param pkValue 主键
     * @return 流程Id
     * */
    private Long getExceptionalProcedureProId(Long pkValue) {
        // Reads the first dead-letter job row with this fid; returns its FPROCESSINSTANCEID, or
        // null when no row matches.
        String sql = "select FPROCESSINSTANCEID from t_wf_deadletterjob WHERE fid =" + pkValue;
        List<Long> processinstanceids = new ArrayList(1);
        try (DataSet ds = DB.queryDataSet("wf.plugin.findExecutionId", DBRoute.workflow, sql, null);) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row r = iter.next();
                processinstanceids.add(r.getLong("FPROCESSINSTANCEID"));
            }
        } 
        if (processinstanceids.size() > 0) {
            return processinstanceids.get(0);
        }
        return null;
    }

    /**
     * 取到任务监控的流程Id
     * @param primaryKeyValue 主键
     * @return 流程Id
     * */
    private Long getMissionControProId(Long primaryKeyValue) {
        // Reads the first task-instance row with this fid; returns its FPROCINSTID, or null when
        // no row matches.
        String sql = "select FPROCINSTID from t_wf_hitaskinst WHERE fid =" + primaryKeyValue;
        List<Long> processinstanceids = new ArrayList(1);
        try (DataSet ds = DB.queryDataSet("wf.plugin.findExecutionId", DBRoute.workflow, sql, null);) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row r = iter.next();
                processinstanceids.add(r.getLong("FPROCINSTID"));
            }
        } 
        if (!processinstanceids.isEmpty()) {
            return processinstanceids.get(0);
        }
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        // The skip dialog returns a map with "id" as the destination node and "srcId" as the
        // source; a null or empty map does nothing.
        if ("wf_skipnode".equalsIgnoreCase(e.getActionId()) && (returnData instanceof Map)) {
            Map<String, String> ret = (Map<String, String>)returnData;
            if (ret != null && !ret.isEmpty()) {
                // "pk" was cached by the SKIP toolbar action before the dialog opened.
                Long pk = Long.valueOf(this.getPageCache().get("pk"));
                if (pk == null) {
                    return;
                }
                Map<String, String> obj = (Map)ret;
                String destId = obj.get("id");
                String srcId = obj.get("srcId");
                WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);

                try {
                    // The jump context is cached before calling jumpToNode so that, if the process
                    // is suspended, the jumpSuspend confirmation can hand the page cache to
                    // skipSuspend; on success all three keys are removed.
                    this.getPageCache().put("CURSELPROCESSINSTANCEID", String.valueOf(pk));
                    this.getPageCache().put("DESTNODEID", destId);
                    this.getPageCache().put("SRCID", srcId);
                    wfService.getManagementService().jumpToNode(pk.longValue(), destId, srcId);
                    this.getView()
                        .showSuccessNotification(
                            ResManager.loadKDString("跳转成功。", "WorkflowOpenBills_2", "bos-wf-formplugin"),
                            Integer.valueOf(3000));
                    this.getPageCache().remove("CURSELPROCESSINSTANCEID");
                    this.getPageCache().remove("DESTNODEID");
                    this.getPageCache().remove("SRCID");
                    ProcessInstancePluginUtil.closeAndRefreshParentView(this.getView()); // 关闭当前弹窗，刷新父页面
                } catch (Exception e1) {
                    ErrorCode code = e1 instanceof KDException ? ((KDException)e1).getErrorCode() : null;
                    // A suspended process gets a Yes/No confirmation whose Yes path retries
                    // through skipSuspend with the cached keys.
                    if (WFErrorCode.processSuspend().equals(code)) {
                        this.getView().showConfirm(e1.getMessage(), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("jumpSuspend"));
                    } else {
                        this.getView().showErrorNotification(String.format(
                                ResManager.loadKDString("跳转失败，失败原因为：%s", "WorkflowOpenBills_4",
                                        "bos-wf-formplugin"),
                                e1.getMessage()));
                        // On any other exception the cached instance and destination are
                        // cleared.
                        this.getPageCache().remove("CURSELPROCESSINSTANCEID");
                        this.getPageCache().remove("DESTNODEID");
                    }
                }
            }
        } else if ("wf_abandon".equalsIgnoreCase(e.getActionId()) && returnData != null) {
            // An abandon dialog that returns any data reports success.
            this.getView().showSuccessNotification(WFMultiLangConstants.getAbandonCauseSuccess());
        } else if ("wf_adminabandon_option".equals(e.getActionId())) {
            logger.info("admin abandon opinion callback: " + returnData);
            Object pkId = this.getView().getFormShowParameter().getCustomParam(PROCINSTID);
            // The procInstId param is passed as a String together with whatever the opinion dialog
            // returned.
            ProcessInstancePluginUtil.adminAbandonOpionCallback(this.getView(), String.valueOf(pkId), returnData);
        }
        // Checked separately from the branches above: closing the bill opened in message-center
        // mode also closes this page.
        if ("istoapplyorapplyed".equals(e.getActionId())) {
            this.getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes answer triggers an action; No or closing the box does nothing.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            switch (callBackId){
                case ABANDON:
                    realAbandon();
                    break;
                case JUMPSUSPEND:
                    // Sets the "openbill" flag in the page cache before the cache is handed to
                    // skipSuspend.
                    this.getPageCache().put("openbill", "true");
                    ProcessInstancePluginUtil.skipSuspend(this.getView(),this.getPageCache());
                    break;
                case BAR_SUSPEND:
                    confirmSuspend();
                    break;
                case CONFIRMABANDONFROMSHARED:
                    ProcessInstancePluginUtil.abandonConfirm(this,this.getView());
                    break;
                default:
                    break;
            }       
        }
    }


    /**
     * 真正的废弃
     * */
    private void realAbandon() {
        // Resolves the id differently from getProcInstId: only wf_execution uses rowId directly,
        // wf_deadletterjob uses the dead-letter lookup, and every other form goes through the
        // task-instance lookup. When no id is found nothing is abandoned.
        String id = null;
        String billFormId = (String)this.getView().getFormShowParameter().getCustomParam(BILL_FORM_ID);
        Long primaryKeyValue = (Long)this.getView().getFormShowParameter().getCustomParam(ROWID);
        //废弃流程
        if (PROCESSINSTANCEBILLFORMID.equals(billFormId)) {
            id = String.valueOf(primaryKeyValue);
        } else if (EXCEPTIONALPROCEDUREBILLFORMID.equals(billFormId)) {
            Long procDefId = getExceptionalProcedureProId(primaryKeyValue);
            if (procDefId != null) {
                id = String.valueOf(getExceptionalProcedureProId(primaryKeyValue));
            }
        } else {
            Long missionControProId = getMissionControProId(primaryKeyValue);
            if(WfUtils.isNotEmpty(missionControProId)) {
                id = String.valueOf(missionControProId);
            }
        }
        //真正的废弃
        if(id != null) {
            ProcessInstancePluginUtil.realAbandon(this.getView(),id);
        }
    }

    /**
     * 确认挂起
    * */
    private void confirmSuspend(){
        // Uses the same id resolution as the toolbar, suspends, then recomputes toolbar
        // availability so the suspend and revoke buttons reflect the new state.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String billFormId = (String)showParameter.getCustomParam(BILL_FORM_ID);
        Long primaryKeyValue = (Long)this.getView().getFormShowParameter().getCustomParam(ROWID);
        List<Long> procInstIds = getProcInstId(billFormId, primaryKeyValue);
        if (!procInstIds.isEmpty()) {
            ProcessInstancePluginUtil.confirmSuspend(this.getView(),procInstIds,false, this);
            Object pkId = showParameter.getCustomParam("pkId");
            ProcessInstancePluginUtil.buttonAvailable(procInstIds,pkId, this.getView(), 1);
        }
    }

    /**
     * App id for the permission checks in viewFlowchart and showOperationLog, resolved from this
     * view.
     */
    private String getPermissionAppId() {
        return ProcessInstancePluginUtil.getPermissionAppId(this.getView());
    }

    /**
     * Entity for the same permission checks, resolved from this view.
     */
    private String getPermissionEntity() {
        return ProcessInstancePluginUtil.getPermissionEntity(this.getView());
    }
}
