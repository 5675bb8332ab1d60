/*
 * Shows the running flowchart of one workflow process instance in a WorkflowDesigner control, or a
 * preview drawn from a process definition, and drives the toolbar around it. getDesignerInitData
 * works out the instance id from its parameters, sets which buttons are visible and enabled,
 * stores the id in the model field procinstid and returns the chart data. refreshPage and
 * gobackToParentProcess reopen the designer with fresh data. Toolbar clicks and the results of
 * child forms and confirm boxes read the id back from procinstid, so most helpers expect that
 * field to hold a numeric string. The page cache carries shared state between requests: the
 * admin-button flag, opened log page ids, designer variables and pending jump targets.
 */
package kd.bos.workflow.design.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.component.WorkflowDesigner;
import kd.bos.workflow.design.util.BizFlowPluginUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SuspendType;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.impl.util.ViewBizFlowChartUtil;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFPreComputorException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 流程运行流转信息图
 *
 */
public class WorkflowViewFlowchartPlugin extends AbstractWorkflowPlugin implements IWorkflowDesigner {
    /**
     * Receives the full stack trace whenever loading the chart or a related action fails.
     */
    private Log log = LogFactory.getLog(this.getClass());

    private static final String WF_APPHOME_NEW = "wf_apphome_new";

    // 流程实例id
    private static final String CURSELPROCESSINSTANCEID = "CURSELPROCESSINSTANCEID";

    /**
     * Page cache key for the target node id of a pending jump, taken from the "id" entry that the
     * skip-node form returns.
     */
    private static final String DESTNODEID = "DESTNODEID";

    /**
     * Page cache key for the source node id of a pending jump, taken from the "srcId" entry that
     * the skip-node form returns.
     */
    private static final String SRCID = "SRCID";

    /**
     * Callback id of the Yes/No confirm shown when a jump fails because the process is suspended;
     * confirmCallBack hands the page cache to skipSuspend under this id.
     */
    private static final String JUMPSUSPEND = "jumpSuspend";

    // 查看错误信息
    private static final String BAR_ERROR_MESSAGE = "barerrormessage";
    // 流程挂起和取消挂起、活动挂起和取消挂起
    private static final String BAR_SUSPEND = "suspend";
    /**
     * Toolbar key for revoking a suspension; the button is enabled only while the instance is not
     * in the ACTIVE state.
     */
    private static final String BAR_REVOKE_SUSPEND = "barrevokesuspend";

    // 动态更新参与人
    private static final String DYNAMIC_UPDATE_PROCINST = "updateprocinst";

    // 作废
    private static final String ABANDON = "feiqi";
    // 当前任务
    private static final String CURTASK = "curtask";
    // 流程配置方案
    private static final String BAR_PROCESS_SALUTION = "barprocesssalution";
    // 移交日志
    private static final String TRANSFERLOG = "transferlog";
    // 任务跳转
    private static final String SKIP = "skip";

    private static final String BTNBILL = "btnbill";

    // 预计算
    protected static final String BTNPRECOMPUTATOR = "barprecomputator";

    // 运行时预计算
    private static final String BTNIMMEDIATE = "immediate";

    // 操作日志
    private static final String BTNOPERATELOG = "baroperatelog";

    /**
     * Callback id that confirmCallBack answers with ProcessInstancePluginUtil.abandonConfirm.
     */
    private static final String CONFIRMABANDONFROMSHARED = "confirmAbandonFromShared";

    /**
     * Refresh button, made visible whenever an instance id resolves; a click turns precomputation
     * off and reloads the chart.
     */
    private static final String BTN_REFRESH = "refresh";

    /**
     * Close button; in the definition-preview path it is the only button made visible.
     */
    private static final String BTN_CLOSE = "close";

    /**
     * Toolbar control whose item clicks are routed to itemClick by initialize.
     */
    private static final String TOOLBAR = "toolbarap";

    /**
     * Key of the designer control; the lookups below use the same literal.
     */
    private static final String WORKFLOW_DESIGNER = "workflowdesigner";

    // 流程实例id字段
    protected static final String PROCINSTID = "procinstid";

    /**
     * Custom parameters on the form show parameter that choose how getFlowchartInitData computes
     * the chart; toolbar clicks set them before calling refreshPage.
     */
    private static final String ISPRECOMPUTATOR = "isPreComputator";
    private static final String ISIMMEDIATE = "isImmediate";

    /**
     * Parameter key for a process definition id, used only when no instance id can be found.
     */
    private static final String PROCDEFID = "procDefId";

    // 已打开的操作日志列表页面Id
    private static final String KEY_OPENED_LOG_LIST_ID = "openedLogIds";

    /**
     * Page cache key for the designer data passed to updateProcInstId; refreshPage merges it into
     * the reloaded chart data.
     */
    private static final String VARIABLES = "variables";

    /**
     * Button that moves the chart to the parent process; it is visible only when the record has a
     * super instance id that is neither empty nor "0".
     */
    private static final String BACKTOPARENTPROCESS = "backtoparentprocess";

    /**
     * Page cache flag, stored as the string "true" when the caller passes showButtons;
     * switchButtonVisibility reads it and beforeClosed removes it.
     */
    protected static final String SHOWADMINBUTTONS = "showAdminButtons";

    /**
     * Abandon-bill button, visible only for business flows.
     */
    private static final String BTN_ABANDONBILL = "abandonbill";

    /**
     * Bill relation graph button; controlVisibleAbanBtns shows it only for business flows.
     */
    protected static final String BTN_VIEWBILLRELATION = "viewbillrelation";

    /**
     * Admin buttons that switchButtonVisibility shows or hides as one group: all hidden for a
     * terminated instance, all shown otherwise.
     */
    protected static String[] BUTTONS = {BAR_ERROR_MESSAGE, BAR_SUSPEND, BAR_REVOKE_SUSPEND, DYNAMIC_UPDATE_PROCINST,
            ABANDON, CURTASK, BAR_PROCESS_SALUTION, TRANSFERLOG, SKIP, BTNOPERATELOG};

    /**
     * Registers the toolbar listener so that item clicks reach itemClick.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners(TOOLBAR);
    }

    /**
     * Adds nothing beyond the parent's new-data handling.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    /**
     * Sets the buttons that depend on the flow type. For a business flow the abandon-bill button
     * is shown and skip is disabled; for any other type the reverse holds. The bill relation
     * button follows the same business-flow test, and the method runs each time the displayed
     * instance changes.
     */
    private void controlVisibleAbanBtns(Long procInstId) {
        String workFlowType = ViewFlowchartUtil.getWorkFlowType(procInstId);
        boolean isBizFlow = ProcessType.BizFlow.name().equals(workFlowType);
        if (isBizFlow) {
            this.getView().setVisible(Boolean.TRUE, new String[] {BTN_ABANDONBILL});
            this.getView().setEnable(Boolean.FALSE, new String[] {SKIP});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {BTN_ABANDONBILL});
            this.getView().setEnable(Boolean.TRUE, new String[] {SKIP});
        }
        this.getView().setVisible(isBizFlow, new String[] {BTN_VIEWBILLRELATION});
    }

    /**
     * Handles toolbar clicks. Archive routing is injected before anything else. A click does
     * nothing while procinstid is empty, and that includes refresh. Most actions go to
     * ProcessInstancePluginUtil with the single id wrapped in a one-element list.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 注入归档路由信息
        ArchiveFormService.create().injectArchiveRouteInfo(this.getView());
        // The list is sized for one id because only the current instance is ever acted on.
        String key = evt.getItemKey();
        List<Long> procInstIds = new ArrayList<>(1);
        if (WfUtils.isEmpty((String) this.getModel().getValue(PROCINSTID))) {
            return;
        }
        Long procInstId = Long.valueOf( (String) this.getModel().getValue(PROCINSTID));
        procInstIds.add(procInstId);
        switch (key) {
            // 预计算
            case BTNPRECOMPUTATOR:
                // Precomputation simulates the rest of the flow without immediate mode; the flags
                // are read back in getDesignerInitData when refreshPage reloads the chart.
                this.getView().getFormShowParameter().setCustomParam(ISPRECOMPUTATOR, true);
                this.getView().getFormShowParameter().setCustomParam(ISIMMEDIATE, false);
                refreshPage();
                break;
            case BTNIMMEDIATE:
                // Immediate mode sets both flags to true, so the chart is precomputed in runtime
                // mode.
                this.getView().getFormShowParameter().setCustomParam(ISPRECOMPUTATOR, true);
                this.getView().getFormShowParameter().setCustomParam(ISIMMEDIATE, true);
                refreshPage();
                break;
            // 刷新
            case BTN_REFRESH:
                // Only the precomputation flag is cleared, so ISIMMEDIATE keeps its last value.
                // For example, after an Immediate click followed by Refresh, ISPRECOMPUTATOR is
                // false and ISIMMEDIATE is still true.
                this.getView().getFormShowParameter().setCustomParam(ISPRECOMPUTATOR, false);
                refreshPage();
                break;
            case BAR_ERROR_MESSAGE:
                ProcessInstancePluginUtil.openErrorMSGList(procInstIds, getView());
                break;
            case BAR_SUSPEND:
                // No refresh follows here; a Yes answer arrives in confirmCallBack under
                // BAR_SUSPEND, which calls confirmSuspend.
                ProcessInstancePluginUtil.suspend(getView(), procInstIds);
                break;
            case BAR_REVOKE_SUSPEND:
                // Revoking a suspension reloads the chart at once, so that button enablement and
                // node states match the new state.
                ProcessInstancePluginUtil.revokeSuspend(getView(), procInstIds);
                refreshPage();
                break;
            case DYNAMIC_UPDATE_PROCINST:
                ProcessInstancePluginUtil.updateProcInst(getView(), procInstIds);
                break;
            case ABANDON:
                // This plugin is passed along so that results can come back through this class's
                // callbacks.
                ProcessInstancePluginUtil.abandon(getView(), procInstId,this);
                break;
            case BTN_ABANDONBILL:
                ProcessInstancePluginUtil.abandonBill(getView(), procInstId,this);
                break;
            case CURTASK:
                ProcessInstancePluginUtil.viewCurrentTask(getView(), procInstIds);
                break;
            case BAR_PROCESS_SALUTION:
                ProcessInstancePluginUtil.showProcessConfiguration(getView(), procInstId);
                break;
            case TRANSFERLOG:
                ProcessInstancePluginUtil.showTransferLog(getView(), procInstIds);
                break;
            case SKIP:
                ProcessInstancePluginUtil.skip(getView(), procInstIds,this);
                break;
            case BACKTOPARENTPROCESS:
                // gobackToParentProcess has already written the parent id into the model, so
                // changeButtonState recomputes enablement for the parent.
                gobackToParentProcess();
                changeButtonState();
                break;
            case BTNOPERATELOG:
                showOperateLog();
                break;
            case BTN_VIEWBILLRELATION:
                BizFlowPluginUtil.openBillRelationGraph(procInstId,getView());
                break;
            default:
                // do nothing
        }
    }

    /**
     * Opens the operation-log list for the current instance, or brings an already opened one to
     * the front. The user needs the same permission item that gates the error-message and
     * transfer-log buttons.
     */
    private void showOperateLog() {
        if (!PermissionServiceHelper
                .hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), getPermissionAppId(),
                        getPermissionEntity(), "47150e89000000ac")) {
            getView().showTipNotification(ResManager.loadKDString("您没有查询操作日志的权限。", "WorkflowTCDataPlugin_31", "bos-wf-formplugin"));
            return;
        }
        Long procInstId = Long.valueOf((String) this.getModel().getValue(PROCINSTID));
        String ids = this.getPageCache().get(KEY_OPENED_LOG_LIST_ID);
        // With no cache entry the map starts empty, so the first click for any instance always
        // opens a new list.
        Map<String, String> idsMap = ids != null ? (Map<String, String>) SerializationUtils.fromJsonString(ids, Map.class): new HashMap<String, String>();
        String idStr = String.valueOf(procInstId);
        String pageId = null;
        IFormView openedView = null;
        // Both assignments happen inside the condition. A page is reused only when an id is cached
        // for this instance and the view still returns a form for it. Otherwise a new list is
        // opened and its page id replaces the old entry.
        if ((pageId = idsMap.get(idStr)) != null && ((openedView = getView().getView(pageId)) != null)) {
            openedView.activate();
            getView().sendFormAction(openedView);
            return;
        }
        // The list is filtered to the operation-log records of this process instance only.
        QFilter qFilter = new QFilter("procinstid", "=", procInstId);
        IFormView settingsFormView = DesignerModelUtil.getTabControlView(getView());
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("wf_operationlog");
        parameter.setFormId("bos_list");
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(qFilter);
        parameter.setListFilterParameter(listFilterParameter);

        // When the page sits inside a tab control, the log opens as a new tab of that container
        // and the container view gets the form action. Otherwise it opens as a non-modal window of
        // this view.
        if (settingsFormView != null) {
            parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.setCustomParam("isOpenNewTab", true);
            settingsFormView.showForm(parameter);
            getView().sendFormAction(settingsFormView);
        } else {
            parameter.getOpenStyle().setShowType(ShowType.NonModal);
            getView().showForm(parameter);
        }

        // The page id is recorded whichever view opened the list, so a second click for instance
        // 1001 finds the {"1001": pageId} entry and reactivates that page.
        idsMap.put(idStr, parameter.getPageId());
        this.getPageCache().put(KEY_OPENED_LOG_LIST_ID, SerializationUtils.toJsonString(idsMap));
    }

    /**
     * Moves the chart to the parent process. The parent id is read from the superProcessInstanceId
     * of the current historical record. The buttons and the model are switched to the parent
     * before data is fetched, so an empty result leaves the model on the parent and shows only a
     * tip.
     */
    private void gobackToParentProcess() {
        Long procInstId = Long.valueOf( (String) this.getModel().getValue(PROCINSTID));
        DynamicObject parentDynamicObject = BusinessDataServiceHelper.loadSingle(procInstId, "wf_historicalprocesses");
        Long parentProcInstId = parentDynamicObject.getLong("superProcessInstanceId");
        switchButtonVisibility(parentProcInstId);
        controlVisibleAbanBtns(parentProcInstId);
        this.getModel().setValue(PROCINSTID, parentProcInstId);
        Map<String, Object> data = null;
        try {
            data = ViewFlowchartUtil.getFlowchartInitData(parentProcInstId);
            if (data == null || data.isEmpty()) {
                getView().showTipNotification(WFMultiLangConstants.getProcessNodeNoInfo());
                return;
            }
            // The parent's own super id decides whether the back button stays visible, so the user
            // can keep climbing until a top-level process is reached.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(parentProcInstId, "wf_historicalprocesses");
            String superProcInstId = dynamicObject.getString("superProcessInstanceId");
            // An empty value or "0" means the parent has no parent; null is then what the designer
            // receives as superProcInstId.
            if(WfUtils.isEmpty(superProcInstId) || "0".equals(superProcInstId)) {
                superProcInstId = null;
                getView().setVisible(Boolean.FALSE, new String[] {BACKTOPARENTPROCESS});
            } else {
                getView().setVisible(Boolean.TRUE, new String[] {BACKTOPARENTPROCESS});
            }
            // updateProcInstId tells the designer that the displayed instance changed, and
            // procInstId is sent as a string.
            data.put("updateProcInstId", Boolean.TRUE);
            data.put("superProcInstId", superProcInstId);
            data.put("procInstId", String.valueOf(parentProcInstId));
            ViewBizFlowChartUtil.initFloatLayerCellIds(data, parentProcInstId);
            // The designer is reopened in place with the parent's data and its float-layer cell
            // ids.
            WorkflowDesigner designer = (WorkflowDesigner)this.getControl("workflowdesigner");
            designer.open("WorkflowModel", data);
        } catch (Exception e) {
            getView().showErrorNotification(
                    String.format(WFMultiLangConstants.getViewFlowChartErrorInfo(), e.getMessage()));
            log.error(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     *
     * 设计器接口获取图形数据.
     *
     * @param params
     *            初始化设计器所需参数
     */
    @Override
    public Map<String, Object> getDesignerInitData(Map<String, Object> params) {
        // Resolves the instance id in order of precedence: an explicit procInstId parameter; then
        // billId mapped through the runtime service's business key; and only when neither gives an
        // id, procDefId for a preview of the definition.
        Object id = params.get("procInstId");
        Long procDefId = null;
        if(params.get(PROCDEFID) != null) {
            procDefId = Long.valueOf(params.get(PROCDEFID).toString());
        }
        Long procInstId = null;
        Map<String, Object> data = null;
        if (id == null) {
            id = params.get("billId");
            if (WfUtils.isNotEmptyString(id)) {
                procInstId = getRuntimeService().getProcInstIdByBusKey(id.toString());
            }
        } else {
            procInstId = Long.valueOf(id.toString());
        }
        if (!WfUtils.isEmpty(procInstId) ) {
            // The flag is compared with the string "true", so a Boolean parameter value does not
            // match and the admin buttons stay as configured.
            if("true".equals(params.get("showButtons"))) {
                showButton(procInstId);
                // 缓存是否显示管理员按钮
                this.getPageCache().put(SHOWADMINBUTTONS, "true");
            }
            getView().setVisible(Boolean.TRUE, new String[] {BTN_REFRESH, BTN_CLOSE});

            // switchButtonVisibility runs after showButton. When the admin flag is cached, its
            // group-wide setting is the one left on those buttons.
            switchButtonVisibility(procInstId);
            controlVisibleAbanBtns(procInstId);

            // The id must be in the model before changeButtonState and
            // showBackToParentProcessButton, because both parse it from procinstid.
            this.getModel().setValue(PROCINSTID, procInstId);

            changeButtonState();
            List<Long> procInstIds = new ArrayList<>(1);
            procInstIds.add(procInstId);
            // This runs after changeButtonState, so when the check passes these four buttons end
            // up disabled whatever state that method chose.
            if (ProcessInstancePluginUtil.isAdministratorOperability(procInstIds)) {
                getView().setEnable(Boolean.FALSE, new String[] {BAR_SUSPEND, BAR_REVOKE_SUSPEND,SKIP, ABANDON});
            }
            showBackToParentProcessButton();
            try {
                // A missing precomputation flag defaults to false; the immediate flag is passed as
                // stored and may be null.
                Boolean isPreComputator =
                        this.getView().getFormShowParameter().getCustomParam(ISPRECOMPUTATOR) == null ? Boolean.FALSE
                                : (Boolean) this.getView().getFormShowParameter().getCustomParam(ISPRECOMPUTATOR);
                Boolean isImmediate =
                        (Boolean) this.getView().getFormShowParameter().getCustomParam(ISIMMEDIATE);
                data = ViewFlowchartUtil.getFlowchartInitData(procInstId, isPreComputator,isImmediate);

                // No node data means nothing can be drawn, so null is returned before the extra
                // keys are added.
                if (data == null || data.isEmpty()) {
                    getView().showTipNotification(
                            ResManager.loadKDString("该单据所在流程没有节点流转信息。", "WorkflowViewFlowchartPlugin_3",
                                    "bos-wf-formplugin"));
                    return null;
                }

                // Tips returned with the data are shown for 3000 ms.
                if (data.get("tips") != null) {
                    getView().showTipNotification((String) data.get("tips"), 3000);
                }
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(procInstId, "wf_historicalprocesses");
                String superProcInstId = dynamicObject.getString("superProcessInstanceId");
                // superProcInstId is added only for a real sub-process, meaning a value that is
                // not empty and not "0".
                if(WfUtils.isNotEmpty(superProcInstId) && !"0".equals(superProcInstId)) {
                    data.put("superProcInstId", superProcInstId);
                }
            } catch (WFPreComputorException e) {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("预计算运行失败，原因：%s", "WorkflowViewFlowchartPlugin_9",
                                "bos-wf-formplugin"), e.getMessage()));
                log.error(WfUtils.getExceptionStacktrace(e));
            } catch (Exception e) {
                getView().showErrorNotification(
                        String.format(ResManager.loadKDString("查看流程图出错：%s", "WorkflowViewFlowchartPlugin_4",
                                "bos-wf-formplugin"), e.getMessage()));
                log.error(WfUtils.getExceptionStacktrace(e));
            }
            // These keys are added only when data exists, so a failed load returns null.
            if(data != null) {
                data.put("procinstid", procInstId);
                data.put("flowType", ViewFlowchartUtil.getWorkFlowType(procInstId));
            }
        } else if (procDefId != null && procDefId != 0) {
            try {
                // A definition preview has no running instance to go back from or to manage.
                getView().setVisible(Boolean.FALSE, new String[] {BACKTOPARENTPROCESS});
                // 仅显示关闭按钮
                getView().setVisible(Boolean.TRUE, new String[] {BTN_CLOSE});
                FormShowParameter parameter = getView().getFormShowParameter();
                String entityName = (String)parameter.getCustomParam("entityname");
                // A missing or empty "billno" parameter leaves billNo null, so the parent bill
                // view's data is used below.
                Object billNoParam = parameter.getCustomParam("billno");
                Long billNo = WfUtils.isNotEmptyString(billNoParam) ? Long.valueOf(billNoParam.toString()) : null;
                DynamicObject billObj = null;
                // A bill is looked up directly only when both the bill number and the entity name
                // are present; otherwise the bill open in the parent view supplies the data.
                if(WfUtils.isNotEmpty(billNo) && WfUtils.isNotEmpty(entityName)) {
                    billObj = WfUtils.findBusinessObject(String.valueOf(billNo), entityName);
                } else {
                    try {
                        IFormView parentView = getView().getParentView();
                        if (parentView instanceof IBillView) {
                            billObj = parentView.getModel().getDataEntity();
                        }
                    } catch (KDException e) {
                        getView().showTipNotification(ResManager.loadKDString("请先保存", "WorkflowViewFlowchartPlugin_8",
                                "bos-wf-formplugin"), 3000);
                    }
                }
                data = ViewFlowchartUtil.getFlowchartInitDataByprocDefId(procDefId, billObj);
                if (data.get("tips") != null) {
                    getView().showTipNotification(String.valueOf(data.get("tips")), 3000);
                }
            } catch (WFPreComputorException e) {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("预计算运行失败，原因：%s", "WorkflowViewFlowchartPlugin_9",
                                "bos-wf-formplugin"), e.getMessage()));
                log.error(WfUtils.getExceptionStacktrace(e));
                // After a precomputation failure the preview is rebuilt from the definition alone,
                // without bill data.
                return ViewFlowchartUtil.getFlowchartInitDataByprocDefId(procDefId);
            } catch (Exception e) {
                getView().showErrorNotification(
                        String.format(ResManager.loadKDString("查看流程图出错：%s", "WorkflowViewFlowchartPlugin_4",
                                "bos-wf-formplugin"), e.getMessage()));
                log.error(WfUtils.getExceptionStacktrace(e));
            }
        } else {
            // Neither an instance nor a definition was found, so null is returned and the designer
            // has nothing to open.
            getView().showTipNotification(
                    ResManager.loadKDString("该单据不在流程中!", "WorkflowViewFlowchartPlugin_2", "bos-wf-formplugin"));
            return null;
        }


        return data;
    }

    /**
     * Applies the same super-instance rule as gobackToParentProcess to the instance stored in the
     * model.
     */
    private void showBackToParentProcessButton() {

        Long procInstId = Long.valueOf( (String) this.getModel().getValue(PROCINSTID));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(procInstId, "wf_historicalprocesses");
        String superProcInstId = dynamicObject.getString("superProcessInstanceId");
        if(WfUtils.isEmpty(superProcInstId) || "0".equals(superProcInstId)) {
            getView().setVisible(Boolean.FALSE, new String[] {BACKTOPARENTPROCESS});
        } else {
            getView().setVisible(Boolean.TRUE, new String[] {BACKTOPARENTPROCESS});
        }
    }

    /**
     * Enables buttons according to the runtime state of the instance in the model. Later calls
     * override earlier ones: error-message state first, then the business-flow suspend rule, then
     * the participant check.
     */
    private void changeButtonState() {

        Long procInstId = Long.valueOf( (String) this.getModel().getValue(PROCINSTID));
        // 挂起/取消挂起
        ExecutionEntity entity = this.getRuntimeService().getProcessInstance(procInstId);
        // A runtime entity in the ACTIVE state can be suspended but has nothing to revoke. A null
        // entity takes the else branch together with suspended instances.
        if (entity != null
            && ManagementConstants.ACTIVE.getStateCode().equalsIgnoreCase(entity.getSuspensionState())) {
            // 没被挂起，取消挂起不可用
            this.getView().setEnable(Boolean.FALSE,
                new String[] {BAR_REVOKE_SUSPEND, DYNAMIC_UPDATE_PROCINST});
            this.getView().setEnable(Boolean.TRUE,
                new String[] {BTNPRECOMPUTATOR, BTNIMMEDIATE, BAR_SUSPEND});
        } else {
            // 已被挂起，挂起不可用
            this.getView().setEnable(Boolean.TRUE, new String[] {BAR_REVOKE_SUSPEND});
            // Counts manual suspension records of this instance that have no undo time, meaning
            // suspensions that are still open.
            QFilter qFilter1 = new QFilter("processinstanceid", "=", procInstId);
            QFilter qFilter2 =
                new QFilter("type", "=", SuspendType.MANUALSUSPEND.getCode());
            QFilter qFilter3 = new QFilter("undosuspendtime", "is null", null);

            Long durations = this.getRepositoryService().getEntityCountByFilter("wf_durationdetail", new QFilter[] {qFilter1, qFilter2, qFilter3});
            // Participants can be updated only when no manual suspension is open. For example, one
            // manual suspension without an undo time gives a count of 1 and disables the button.
            if (durations == 0L) {
                this.getView().setEnable(Boolean.TRUE, new String[] {DYNAMIC_UPDATE_PROCINST});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[] {DYNAMIC_UPDATE_PROCINST});
            }
            this.getView().setEnable(Boolean.FALSE,
                new String[] {BTNPRECOMPUTATOR, BTNIMMEDIATE, BAR_SUSPEND});

        }
        // 查看错误信息
        setErrorMsgBtn(procInstId);

        // A business flow never gets the suspend button enabled, even when its state is ACTIVE.
        if (entity != null && ProcessType.BizFlow.name().equals(entity.getProcessType())) {
            // 业务流程不支持挂起
            this.getView().setEnable(Boolean.FALSE, new String[] {BAR_SUSPEND});
        }
        List<Long> procInstIds = new ArrayList<>(1);
        procInstIds.add(procInstId);
        // When this check passes, participant update is disabled regardless of the suspension
        // records above.
        if(ProcessInstancePluginUtil.isSuspendParticipantAvailable(procInstIds)) {
            this.getView().setEnable(Boolean.FALSE, new String[] {DYNAMIC_UPDATE_PROCINST});
        }
    }

    /**
     * Enables the error-message button only when the instance has dead-letter jobs whose handler
     * type is among the running job types; a count of zero disables it.
     */
    private void setErrorMsgBtn(Long procInstId) {
        QFilter qFProcInstId = new QFilter("processInstanceId", "=", procInstId);
        QFilter qTypes = new QFilter("jobHandlerType","in",Arrays.asList(RuntimeUtil.getRunningJobStr()));
        Long deadLetterJobs = this.getRepositoryService().getEntityCountByFilter("wf_deadletterjob", new QFilter[] {qFProcInstId, qTypes});
        if (deadLetterJobs == 0L) {
            this.getView().setEnable(Boolean.FALSE, new String[] {BAR_ERROR_MESSAGE});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[] {BAR_ERROR_MESSAGE});
        }
    }

    /**
     * Sets the visibility of each admin button from the current user's permission item for that
     * button. The error-message and transfer-log buttons share one permission item.
     */
    private void showButton(Long procInstId) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // 查看错误信息
        this.getView().setVisible(
            PermissionServiceHelper.hasSpecificPerm(userId, getPermissionAppId(), getPermissionEntity(),
                "47150e89000000ac"),
            new String[] {BAR_ERROR_MESSAGE});
        // 流程/节点挂起
        this.getView().setVisible(
            PermissionServiceHelper.hasSpecificPerm(userId, getPermissionAppId(), getPermissionEntity(),
                "0YS1GTBP53D6"),
            new String[] {BAR_SUSPEND});
        // 流程/节点挂起取消
        this.getView().setVisible(
            PermissionServiceHelper.hasSpecificPerm(userId, getPermissionAppId(), getPermissionEntity(),
                "/8M3MNJNJZE5"),
            new String[] {BAR_REVOKE_SUSPEND});
        // 动态更新参与人
        this.getView().setVisible(PermissionServiceHelper.hasSpecificPerm(userId, getPermissionAppId(),
            getPermissionEntity(), "018KF2ZNSR7J"), new String[] {DYNAMIC_UPDATE_PROCINST});
        // 废弃
        this.getView().setVisible(
            PermissionServiceHelper.hasSpecificPerm(userId, getPermissionAppId(), getPermissionEntity(),
                "/8M3RG6213GO"),
            new String[] {ABANDON});
        // 当前任务
        this.getView().setVisible(
            PermissionServiceHelper.hasSpecificPerm(userId, getPermissionAppId(), getPermissionEntity(),
                "05VKOWGDW44="),
            new String[] {CURTASK});
        // 流程配置方案
        boolean hasPermision = PermissionServiceHelper.hasSpecificPerm(userId,
            getPermissionAppId(), getPermissionEntity(), "/ENE0FKRAB0O");
        // With permission, the configuration button is visible but disabled for one fixed
        // definition id and for auto-test versions. Without permission it is hidden.
        if (hasPermision) {
            // 有权限显示按钮
            this.getView().setVisible(Boolean.TRUE, new String[] {BAR_PROCESS_SALUTION});
            // 固定的流程定义及自动化测试版本不可用
            WorkflowService wfService =
                    ServiceFactory.getService(WorkflowService.class);
            HistoricProcessInstanceEntity processInstance =
                    wfService.getHistoryService().getHistoricProcessInstance(procInstId);
            Long procDefId = processInstance.getProcessDefinitionId();
            if ("886006942529487872".equals(String.valueOf(procDefId))
                    || ViewFlowchartUtil.isAutoTestVersion(procInstId)) {
                this.getView().setEnable(Boolean.FALSE, new String[] {BAR_PROCESS_SALUTION});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[] {BAR_PROCESS_SALUTION});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {BAR_PROCESS_SALUTION});
        }
        // 移交日志
        this.getView().setVisible(PermissionServiceHelper.hasSpecificPerm(userId, getPermissionAppId(),getPermissionEntity(), "47150e89000000ac"), new String[] { TRANSFERLOG });
        // 跳转任务
        this.getView().setVisible(
            PermissionServiceHelper.hasSpecificPerm(userId, getPermissionAppId(), getPermissionEntity(),
                "/8M3P61RNHXZ"),
            new String[] {SKIP});

    }

    /**
     * 给图形设置数据
     *
     */
    public void refreshPage() {
        // Reloads the chart for the instance in the model. It stops early with an error when no
        // historical instance exists any more.
        Long procInstId = Long.valueOf( (String) this.getModel().getValue(PROCINSTID));
        WorkflowService wfService =
                ServiceFactory.getService(WorkflowService.class);
        HistoricProcessInstanceEntity processInstance =
                wfService.getHistoryService().getHistoricProcessInstance(procInstId);
        if (null == processInstance) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("流程已删除。 ", "WorkflowViewFlowchartPlugin_7", "bos-wf-formplugin"));
            return;
        }
        this.getView().updateView();
        WorkflowDesigner designer = (WorkflowDesigner)this.getControl("workflowdesigner");
        // Only procInstId is passed, so showButton is not run again; the admin group still follows
        // the cached SHOWADMINBUTTONS flag through switchButtonVisibility.
        Map<String, Object> params = new HashMap<>();
        params.put("procInstId", this.getModel().getValue(PROCINSTID));
        try {
            // Recorded designer state is cleared before new data is loaded.
            designer.cleanRecordsState();
            Map<String, Object> initData = this.getDesignerInitData(params);
            if (initData != null) {
                // Designer variables cached by updateProcInstId are merged over the fresh data.
                // procInstId is written again afterwards because the merged map may carry its own
                // procInstId.
                String variables = this.getPageCache().get(VARIABLES);
                if (WfUtils.isNotEmpty(variables)) {
                    Map<String, Object> data =
                            (Map<String, Object>)SerializationUtils.fromJsonString(variables, Map.class);
                    initData.putAll(data);
                    initData.put("procInstId", this.getModel().getValue(PROCINSTID));
                }
                designer.open("WorkflowModel", initData);
            }
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("获取流程流转信息出错! %s", "WorkflowViewFlowchartPlugin_1",
                            "bos-wf-formplugin"), e.getMessage()));
        }
    }

    /**
     * 子窗口关闭回调
     *
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Handles results from child forms: node jump, abandon and admin abandon options. The jump
        // and abandon action ids are matched without regard to case; the admin option id must
        // match exactly.
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        if ("wf_skipnode".equalsIgnoreCase(e.getActionId()) && returnData instanceof Map) {// 任务跳转
            // The skip-node form returns a map with the target node under "id" and the source node
            // under "srcId".
            Map<String, String> ret = (Map<String, String>)returnData;
            if (ret != null && !ret.isEmpty()) {
                Long pk = Long.valueOf( (String) this.getModel().getValue(PROCINSTID));
                if (pk == null) {
                    return;
                }
                Map<String, String> obj = ret;
                String destId = obj.get("id");
                String srcId = obj.get("srcId");
                WorkflowService wfService =
                        ServiceFactory.getService(WorkflowService.class);
                try {
                    // The jump targets are cached before the call so that they are still there if
                    // the process turns out to be suspended. They are removed after a successful
                    // jump.
                    this.getPageCache().put(CURSELPROCESSINSTANCEID, String.valueOf(pk));
                    this.getPageCache().put(DESTNODEID, destId);
                    this.getPageCache().put(SRCID, srcId);
                        wfService.getManagementService().jumpToNode(pk, destId, srcId);
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("跳转成功。", "WorkflowViewFlowchartPlugin_5", "bos-wf-formplugin"), 3000);
                    this.getPageCache().remove(CURSELPROCESSINSTANCEID);
                    this.getPageCache().remove(DESTNODEID);
                    this.getPageCache().remove(SRCID);
                } catch (Exception e1) {
                    ErrorCode code = e1 instanceof KDException ? ((KDException)e1).getErrorCode() : null;
                    // A suspended process is not treated as a failure here; the user is
                    // asked to confirm and the answer arrives in confirmCallBack under
                    // JUMPSUSPEND. Any other exception is reported as a jump failure.
                    if (WFErrorCode.processSuspend().equals(code)) {
                        // 执行异常，流程被挂起，弹出提升用户是否确认在挂起状态下确定跳转案件
                        this.getView().showConfirm(e1.getMessage(), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(JUMPSUSPEND));
                    } else {
                        this.getView().showErrorNotification(
                                String.format(ResManager.loadKDString("跳转失败，失败原因为：%s",
                                        "WorkflowViewFlowchartPlugin_6", "bos-wf-formplugin"), e1.getMessage()));
                        // For any other failure the cached instance and target ids are removed,
                        // ending the pending jump.
                        this.getPageCache().remove(CURSELPROCESSINSTANCEID);
                        this.getPageCache().remove(DESTNODEID);
                    }
                }
            }
        } else if ("wf_abandon".equalsIgnoreCase(e.getActionId()) && returnData != null) {
            // Abandon is reported only when the form returned data; a cancelled form returns
            // nothing.
            this.getView().showSuccessNotification(WFMultiLangConstants.getAbandonCauseSuccess());
        } else if ("wf_adminabandon_option".equals(e.getActionId())) {
            String id = (String) this.getModel().getValue(PROCINSTID);
            // The admin abandon callback receives the id as the raw model string.
            ProcessInstancePluginUtil.adminAbandonOpionCallback(this.getView(), id, returnData);
        }

    }

    /**
     * 确认框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Acts only on a Yes answer, dispatched by callback id; every other answer is ignored.
        super.confirmCallBack(messageBoxClosedEvent);
        String id = (String) this.getModel().getValue(PROCINSTID);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
        switch (callBackId) {
            case ABANDON:
                ProcessInstancePluginUtil.realAbandon(getView(), id);
                break;
            case JUMPSUSPEND:
                // Completes the jump that failed on a suspended process, using the targets that
                // closedCallBack left in the page cache.
                ProcessInstancePluginUtil.skipSuspend(getView(), this.getPageCache());
                break;
            case BAR_SUSPEND:
                // Suspension is confirmed only when the model holds an instance id.
                if (!WfUtils.isEmpty(id)) {
                    List<Long> pkValues = new ArrayList<>();
                    pkValues.add(Long.valueOf(id));
                    ProcessInstancePluginUtil.confirmSuspend(getView(), pkValues,
                        false, this);
                }
                break;
            case CONFIRMABANDONFROMSHARED:
                ProcessInstancePluginUtil.abandonConfirm(this, getView());
                break;
            default:
                // do nothing
        }
    }
    }

    /**
     * Called through the designer interface when the displayed instance changes inside the chart.
     * The model is updated first because the button helpers below parse the id from it, and the
     * data is cached as JSON for refreshPage to merge.
     */
    @Override
    public void updateProcInstId(String procInstId, Map<String, Object> data) {
        this.getModel().setValue(PROCINSTID, procInstId);
        this.getPageCache().put(VARIABLES, SerializationUtils.toJsonString(data));

        showBackToParentProcessButton();
        switchButtonVisibility(Long.valueOf(procInstId));
        changeButtonState();
        controlVisibleAbanBtns(Long.valueOf(procInstId));
    }

    /**
     * The precompute button is shown only for an instance that is not an auto test, not terminated
     * and not a business flow.
     */
    private void showPrecomputatorButton(Long procInstId) {
        if (!ViewFlowchartUtil.isAutoTest(procInstId) && !ViewFlowchartUtil.isTerminate(procInstId)
            && !ProcessType.BizFlow.name().equals(ViewFlowchartUtil.getWorkFlowType(procInstId))) {
            getView().setVisible(Boolean.TRUE, new String[] {BTNPRECOMPUTATOR});
        } else {
            getView().setVisible(Boolean.FALSE, new String[] {BTNPRECOMPUTATOR});
        }
    }

    /**
     * Shows or hides the admin button group only when the admin flag is cached; the precompute
     * button is handled every time.
     */
    protected void switchButtonVisibility(Long procInstId) {
        showPrecomputatorButton(procInstId);
        if ("true".equals(this.getPageCache().get(SHOWADMINBUTTONS))) {
            if(ViewFlowchartUtil.isTerminate(procInstId)) {
                getView().setVisible(Boolean.FALSE, BUTTONS);
            } else {
                getView().setVisible(Boolean.TRUE, BUTTONS);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The admin flag is removed when the page closes, so a reopened page decides it again from
        // its own parameters.
        super.beforeClosed(e);
        this.getPageCache().remove(SHOWADMINBUTTONS);
    }

    /**
     * The permission app and entity come from the view, so permission checks follow the form that
     * opened this page.
     */
    private String getPermissionAppId() {
        return ProcessInstancePluginUtil.getPermissionAppId(getView());
    }

    private String getPermissionEntity(){
        return ProcessInstancePluginUtil.getPermissionEntity(getView());
    }

}
