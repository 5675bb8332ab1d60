/*
 * List-page plugin for workflow dead-letter jobs (process instances stopped by an error) that
 * filters the rows and runs the toolbar actions on the selected ones: activate, handle, transfer
 * log and view bill. Row clicks switch the activate and handle buttons on or off, depending on
 * whether the view reads the archive database and on the stored error type of a single selected
 * row. Each toolbar action first checks a specific permission for the current user under the app
 * id given by ProcessInstancePluginUtil, then loads the dead-letter entity through
 * WorkflowService. Forms open as a new tab in the tab control view when one exists, and as a
 * non-modal window otherwise. Bill tabs are remembered in the parent page cache so that a second
 * request for the same job brings the open tab to the front.
 */
package kd.bos.workflow.monitor.plugin;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class WorkflowDeadLetterJobListPlugin extends AbstractListPlugin {

    protected Log logger = LogFactory.getLog(getClass());

    /**
     * Field key of the list column that must not open the record on double click;
     * listRowDoubleClick compares it case-insensitively with the focused field.
     */
    private static final String OPERATION = "operation";

    /**
     * Entity number used for repository lookups, the organisation filter, the operation log and
     * the form opened from a hyperlink; the same literal is also passed to the permission checks
     * and used as the session key removed in beforeClosed.
     */
    private static final String WF_DEAD_LETTER_JOB = "wf_deadletterjob";

    /**
     * Toolbar item keys: itemClick dispatches on these values, and listRowClick and hideHandle use
     * the activate and handle keys to enable or disable those buttons.
     */
    private static final String BAR_ACTIVATE = "baractivate";

    private static final String BAR_REFRESH = "barrefresh";

    private static final String HANDLE = "handle";

    private static final String TRANSFERLOG = "transferlog";
    /**
    * 模型节点Id
    */
    public static final String ELEMENT_ID = "elementid";
    /**
     * Toolbar key for opening the business bill behind the selected job; handled by showViewBill.
     */
    private static final String BTNBILL = "btnbill";

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // Rows read from the archive database cannot be activated or handled, so both buttons are
        // disabled for them and enabled again for live data on every click.
        boolean isArchiveDB = ArchiveFormService.create().isArchiveDBInView(this.getView());
        if(isArchiveDB){
            this.getView().setEnable(Boolean.FALSE, BAR_ACTIVATE,HANDLE);
        }else{
            this.getView().setEnable(Boolean.TRUE, BAR_ACTIVATE,HANDLE);
        }
        // Runs after the archive toggle so that it can only narrow the result: for a live row it
        // may still disable the handle button.
        hideHandle();
    }

    private void hideHandle() {
        // Only an exactly single selection is checked; with zero or several rows the handle button
        // keeps the state set by listRowClick.
        ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
        if(selectedRows.size() == 1){
            Object obj = selectedRows.get(0).getPrimaryKeyValue();
            if (obj instanceof Long) {
                WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
                DeadLetterJobEntity entity = (DeadLetterJobEntity) wfService.getRepositoryService().findEntityById((Long) obj, WF_DEAD_LETTER_JOB);
                if(entity!=null){
                    String exceptionType = entity.getErrorType();
                    // Only the three error types that showHandle can route to a form keep the
                    // button enabled; any other type, including a null error type
                    // (equalsIgnoreCase returns false for null), disables it.
                    if(!"nullParticipant".equalsIgnoreCase(exceptionType) && !"conditionParse".equalsIgnoreCase(exceptionType) && !"modelDefine".equalsIgnoreCase(exceptionType)){
                        getView().setEnable(Boolean.FALSE, HANDLE);
                    }
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The null check comes first because the value is unboxed as a Boolean; a missing
        // parameter leaves the filter panel visible.
        if(customParams.get("hiddenDeadLetterJobFilter")!=null && (Boolean)customParams.get("hiddenDeadLetterJobFilter")){
            this.getView().setVisible(Boolean.FALSE, "filtercontainerap");
        }
        // The exit control is hidden on every load, whatever the custom parameters say.
        PluginUtil.setControlInvisible(this.getView(), "exit");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Organisation-based restriction is added only when WfAdminUtil says the current user's
        // data must be filtered.
        if(WfAdminUtil.needFilterData()) {
            WfAdminUtil.addWfOrgFilter(e, WF_DEAD_LETTER_JOB);
        }
        //非bpm应用下不显示业务流的异常流程
        FormShowParameter parameter = getView().getFormShowParameter();
        if(!"bpm".equals(parameter.getAppId())){
            //构造过滤条件
            List<QFilter> qFilters = e.getQFilters();
            // Outside the bpm app, rows whose process type is BizFlow are excluded; the filter
            // list from the event is extended in place and then set as the custom filters.
            qFilters.add(new QFilter("processtype", "!=", "BizFlow"));
            e.setCustomQFilters(qFilters);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Archive routing is injected before the service check and dispatch, so every action runs
        // against the database the view currently shows.
        ArchiveFormService.create().injectArchiveRouteInfo(this.getView(),null);
        // When the workflow service is not available, no toolbar action runs.
        if(!DesignerPluginUtil.checkWorkflowInService(this.getView()))
            return;

        String key = evt.getItemKey();
        switch (key){
            case BAR_REFRESH:{
                refresh();
                break;
            }
            case BAR_ACTIVATE:{
                activateDeadJob();
                break;
            }
            case HANDLE:{
                showHandle();
                break;
            }
            case TRANSFERLOG:{
                showTransferLog();
                break;
            }
            case BTNBILL:{
                showViewBill();
                break;
            }

            default:break;
        }
    }

    /**
     * Opens the business bill of one selected dead-letter job in the wf_openbills form, after
     * checking the query permission, that the job still exists, that the bill exists, and whether
     * a tab for it is already open.
     */
    public void showViewBill() {
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), this.getPermissionAppId(), "wf_deadletterjob", "47150e89000000ac")) {
            getView().showTipNotification(ResManager.loadKDString("您没有查询的权限。", "WorkflowTCDataPlugin_30", "bos-wf-formplugin"/*表单插件*/, new Object[0]));
        } else {
            // getSelectedRow returns null and shows a tip when nothing is selected or more than
            // one row is; a non-null result holds exactly one row, so index 0 is the selected job.
            ListSelectedRowCollection rows = this.getSelectedRow();
            if (rows != null) {
                    Long deadLetterJobId = (Long)rows.get(0).getPrimaryKeyValue();
                    DeadLetterJobEntity deadLetterJobEntity = this.getRuntimeService().getDeadLetterJob(deadLetterJobId);
                    if (deadLetterJobEntity == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("您要查看的数据已经不存在，请刷新再试。", "WorkflowDeadLetterJobListPlugin_1", "bos-wf-formplugin"/*表单插件*/, new Object[0]), 3000);
                    } else {
                        String entityNumber = deadLetterJobEntity.getEntityNumber();
                        String businessKey = deadLetterJobEntity.getBusinessKey();
                        // If a tab for this job was opened earlier and is still alive, it is
                        // activated and nothing new is opened.
                        if (this.hasCurrentPageTab(deadLetterJobId, "showViewBill")) {
                            return;
                        }

                        String formkey = null;
                        String formkeyview = null;
                        if (!WfUtils.isEmptyString(formkeyview)) {
                            formkey = formkeyview;
                        } else {
                            formkey = entityNumber;
                        }

                        // Both the form key and the business key must be present; otherwise the
                        // job is reported as not in a process and the list is refreshed.
                        if (!WfUtils.isEmpty(formkey) && !WfUtils.isEmpty(businessKey)) {
                            // Existence is checked against the entity number with the business key
                            // as primary key, so a deleted bill gives a tip instead of an empty
                            // form.
                            boolean isBillExist = ORM.create().exists(entityNumber, businessKey);
                            if (!isBillExist) {
                                this.getView().showTipNotification(WFMultiLangConstants.getBillNotExistTip(), 3000);
                                return;
                            }

                            String billFormId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
                            IFormView settingsFormView = DesignerModelUtil.getTabControlView(this.getView());
                            FormShowParameter paraBase = new FormShowParameter();
                            // The viewBill action id makes closedCallBack refresh this list once
                            // the bill form closes.
                            paraBase.setCloseCallBack(new CloseCallBack(this, "viewBill"));
                            // businessKey is parsed as a long here, so a non-numeric key throws
                            // NumberFormatException at this point.
                            paraBase.getCustomParams().put("pkId", Long.valueOf(businessKey));
                            paraBase.getCustomParams().put("rowId", deadLetterJobId);
                            paraBase.getCustomParams().put("procInstId", deadLetterJobEntity.getProcessInstanceId());
                            paraBase.getCustomParams().put("BillFormId", billFormId);
                            // 按路由链接打开参数传入按分录打开数据对象
                            ArchiveFormService.create().setArchiveRouteInfo(this.getView(), paraBase);
                            String name = WfUtils.getEntityName(formkey, businessKey).getLocaleValue();
                            paraBase.setCaption(name);
                            String appId = WfUtils.getAppIdForEntity(entityNumber);
                            if (WfUtils.isNotEmptyString(appId)) {
                                paraBase.getCustomParams().put("ServiceAppId", appId);
                            }

                            // wf_openbills is the host form; the real bill form id travels in the
                            // formId parameter, and listView passes this list's page id to it.
                            paraBase.setCustomParam("isIgnoreLicense", true);
                            paraBase.getCustomParams().put("formId", formkey);
                            paraBase.getOpenStyle().setTargetKey(this.getTargetTab());
                            paraBase.getOpenStyle().setShowType(ShowType.NewTabPage);
                            paraBase.setFormId("wf_openbills");
                            paraBase.setCustomParam("listView", this.getView().getPageId());
                            // In the tab control the new page id is stored in the parent page
                            // cache first, which lets hasCurrentPageTab find it again; without a
                            // tab control the form opens non-modal and no page id is stored.
                            if (settingsFormView != null) {
                                paraBase.setPageId(this.getPageId(deadLetterJobId, "showViewBill"));
                                settingsFormView.showForm(paraBase);
                                this.getView().sendFormAction(settingsFormView);
                            } else {
                                paraBase.getOpenStyle().setShowType(ShowType.NonModal);
                                this.getView().showForm(paraBase);
                            }

                            // Selection is cleared after opening so the next action starts with no
                            // row chosen.
                            this.clearSelectData();
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("该单据不在流程中。", "WorkflowDeadLetterJobListPlugin_2", "bos-wf-formplugin"/*表单插件*/, new Object[0]), 3000);
                            this.refresh();
                        }
                    }

            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the close of a bill opened by showViewBill triggers a reload, so changes made to
        // the bill show up in the list.
        if ("viewBill".equals(closedCallBackEvent.getActionId())) {
            IListView listView = (IListView)this.getView();
            listView.refresh();
        }

    }

    /**
     * Opens the wf_eventlogentry list filtered to the process instances of all selected jobs.
     */
    private void showTransferLog() {
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), this.getPermissionAppId(), "wf_deadletterjob", "47150e89000000ac")) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有查看流转日志的权限。", "WorkflowDeadLetterJobListPlugin_3",  "bos-wf-formplugin", new Object[0]));
        } else {
            // Reads the view's selection directly rather than through the getSelectedRows
            // override, so an empty selection is reported by the else branch below, not by the
            // override's tip.
            ListSelectedRowCollection list = ((IListView)this.getView()).getSelectedRows();
            if (list != null && !list.isEmpty()) {
                IFormView settingsFormView = DesignerModelUtil.getTabControlView(this.getView());
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId("wf_eventlogentry");
                parameter.setParentPageId(this.getView().getPageId());
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                parameter.setCaption(ResManager.loadKDString("流转日志", "WorkflowDeadLetterJobListPlugin_4", "bos-wf-formplugin", new Object[0]));
                parameter.setCustomParam("isOpenNewTab", true);
                // The array is sized to the selection, but only jobs still found get a slot; with
                // three rows where one job is gone it holds two instance ids followed by null.
                Long[] deadLetterJobIds = new Long[list.size()];
                int i = 0;
                Iterator iter = list.iterator();
                WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);

                // Each selected job is loaded again because the list row carries only the job id,
                // while the log is keyed by process instance id.
                while(iter.hasNext()) {
                    ListSelectedRow selectedRow = (ListSelectedRow)iter.next();
                    Long deadLetterJobId = (Long)selectedRow.getPrimaryKeyValue();
                    DeadLetterJobEntity deadLetterJobEntity = wfService.getRuntimeService().getDeadLetterJob(deadLetterJobId);
                    if (deadLetterJobEntity != null) {
                        deadLetterJobIds[i++] =  deadLetterJobEntity.getProcessInstanceId();
                    }
                }

                // If the helper judges the collected ids empty, for example when none of the
                // selected jobs exist any more, a tip is shown and nothing opens.
                if (WfUtils.isEmptyForArrays(deadLetterJobIds)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条异常流程。", "WorkflowDeadLetterJobListPlugin_5",  "bos-wf-formplugin", new Object[0]));
                    return;
                }

                ListFilterParameter listFilterParameter = new ListFilterParameter();
                // A single in filter covers every collected process instance id, so several jobs'
                // logs appear in one list.
                QFilter qFilter = new QFilter("processinstanceid", "in", deadLetterJobIds);
                listFilterParameter.setFilter(qFilter);
                parameter.setListFilterParameter(listFilterParameter);
                if (settingsFormView != null) {
                    settingsFormView.showForm(parameter);
                    this.getView().sendFormAction(settingsFormView);
                } else {
                    parameter.getOpenStyle().setShowType(ShowType.NonModal);
                    this.getView().showForm(parameter);
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条异常流程。", "WorkflowDeadLetterJobListPlugin_5",  "bos-wf-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Routes one selected job to the form that fixes it: the dynamic config scheme for missing
     * participants or condition parsing errors, the process designer for model definition errors,
     * and a tip for every other error type.
     */
    private void showHandle(){
        if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), this.getPermissionAppId(),  "wf_deadletterjob","018JWO8RKN3U")){
            this.getView().showTipNotification(ResManager.loadKDString("您没有处理异常流程的权限。", "WorkflowDeadLetterJobListPlugin_6", "bos-wf-formplugin" , new Object[0]));
        }else{
            ListSelectedRowCollection rows = ((IListView)this.getView()).getSelectedRows();
            // Handling works on exactly one row; the tip shows how many are selected now.
            if (1 != rows.size()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择一行数据，您当前选择了[%s]行。",
                    "WorkflowDeadLetterJobListPlugin_7", "bos-wf-formplugin", new Object[0]),
                    rows.size()), 3000);
            }else{
                WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
                // The entity is loaded by the focused row's key, not by the selected row's key.
                Long pkId = (Long) ((ListView) this.getView()).getFocusRowPkId();
                DeadLetterJobEntity entity = (DeadLetterJobEntity) wfService.getRepositoryService().findEntityById(pkId, WF_DEAD_LETTER_JOB);
                if(entity!=null){
                    String exceptionType = entity.getErrorType();
                    Long procDefId = entity.getProcessDefinitionId();
                    // Error types are matched case-insensitively, the same three values that
                    // hideHandle keeps enabled.
                    if("nullParticipant".equalsIgnoreCase(exceptionType) || "conditionParse".equalsIgnoreCase(exceptionType)){
                        openModifyForm(entity,procDefId);
                    }else if("modelDefine".equalsIgnoreCase(exceptionType)) {
                        openDesignWindow(procDefId);
                    }else{
                        getView().showTipNotification(ResManager.loadKDString("请联系系统管理员解决。", "WorkflowDeadLetterJobListPlugin_8", "bos-wf-formplugin", new Object[0]), 3000);
                    }
                }
            }
        }
    }

    /**
     * Maps the process definition to its model id and opens the approval flow designer; any
     * failure in either step is shown as an error message with the exception text instead of being
     * thrown.
     */
    private  void openDesignWindow(Long procDefId){
        try {
            RuntimeService service = getRuntimeService();
            Long modelId = service.getModelIdByProcDefId(procDefId);
            DesignerModelUtil.openAuditFlowDesigner( modelId, this.getView());
        }catch (Exception e){
            getView().showErrMessage(ResManager.loadKDString("打开设计器错误：", "WorkflowDeadLetterJobListPlugin_9", "bos-wf-formplugin" , new Object[0]),e.getMessage());
        }
    }

    /**
     * Opens the dynamic configuration scheme of the job's process at the failing element, when the
     * job records one.
     */
    private void openModifyForm(DeadLetterJobEntity entity,Long procDefId){
        String itemId = null;
        // itemId stays null when the job has no element id, so the scheme opens without a preset
        // node.
        if(WfUtils.isNotEmpty(entity.getElementId())){
            itemId = entity.getElementId();
        }
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        HistoricProcessInstanceEntity processInstance = wfService.getHistoryService().getHistoricProcessInstance(entity.getProcessInstanceId());
        // Without a historic process instance nothing opens and no message is shown.
        if(processInstance!=null){
            // The model type is derived from the instance's process type, so the scheme matches
            // the kind of process that failed.
            String modelType = GraphCodecUtils.getModelTypeByProcessType(processInstance.getProcessType());
            DesignerModelUtil.openDynamicConfigScheme(modelType,this.getView(),procDefId, processInstance.getSchemeId(), itemId);
        }
    }

    private RuntimeService getRuntimeService() {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getRuntimeService();
    }

    /**
     * Activates every selected job one by one and collects failures, so one failing job does not
     * stop the others; the result is a single error or success notification, an operation log
     * entry and a list refresh.
     */
    private void activateDeadJob() {
        if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), this.getPermissionAppId(), "wf_deadletterjob", "/8M3MNJNJZE5")){
            this.getView().showTipNotification(ResManager.loadKDString("您没有激活流程的权限。", "WorkflowDeadLetterJobListPlugin_10",  "bos-wf-formplugin", new Object[0]));
        }else{
            ListSelectedRowCollection rows = ((IListView)getView()).getSelectedRows();
            StringBuilder errorMSG = new StringBuilder();
            StringBuilder deadLetterJobIds = new StringBuilder();
            if (rows != null && !rows.isEmpty()) {
                try {
                    WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
                    Iterator iter = rows.iterator();

                    while(iter.hasNext()) {
                        ListSelectedRow row = (ListSelectedRow)iter.next();
                        Long deadLetterJobId = (Long)row.getPrimaryKeyValue();
                        // Every selected id is appended before the activation call, so the log
                        // lists failed jobs as well as activated ones.
                        deadLetterJobIds.append(deadLetterJobId).append(',');

                        try {
                            wfService.getManagementService().revokeSuspendProcessInstancesByIds(deadLetterJobId, null);
                        } catch (Exception e) {
                            errorMSG.append(ResManager.loadKDString("任务Id为：", "WorkflowDeadLetterJobListPlugin_11",  "bos-wf-formplugin", new Object[0])).append(deadLetterJobId).append(ResManager.loadKDString("激活失败。\r\n", "WorkflowDeadLetterJobListPlugin_12",  "bos-wf-formplugin", new Object[0]));
                        }
                    }
                } catch (Exception e) {
                    errorMSG.append(ResManager.loadKDString("流程引擎异常：", "WorkflowDeadLetterJobListPlugin_13",  "bos-wf-formplugin", new Object[0])).append(e.getMessage());
                }

                // Success is reported only if no job failed and no engine error occurred.
                if (errorMSG.length() > 0) {
                    this.getView().showErrorNotification(errorMSG.toString());
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("激活成功。", "WorkflowDeadLetterJobListPlugin_14",  "bos-wf-formplugin", new Object[0]), 3000);
                }

                // The trailing comma is cut off the id list; with jobs 7 and 9 the log text gets
                // "7,9".
                WfUtils.addLog(WF_DEAD_LETTER_JOB, ResManager.loadKDString("激活流程。", "WorkflowDeadLetterJobListPlugin_15", "bos-wf-formplugin", new Object[0]), String.format(ResManager.loadKDString("将异常流程Id[%s]激活",
                    "WorkflowDeadLetterJobListPlugin_16", "bos-wf-formplugin", new Object[0]), deadLetterJobIds.substring(0, deadLetterJobIds.length() - 1)) );
                // Refreshing also clears the selection, so activated jobs are not selected again
                // by mistake.
                this.refresh();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择激活挂起的流程。", "WorkflowDeadLetterJobListPlugin_17", "bos-wf-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if(!DesignerPluginUtil.checkWorkflowInService(this.getView()))
            return;
        super.billListHyperLinkClick(args);
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setShowTitle(false);
        parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        parameter.getOpenStyle().setTargetKey("_submaintab_");
        parameter.setFormId(WF_DEAD_LETTER_JOB);
        parameter.setPkId((Long) ((ListView)this.getView()).getFocusRowPkId());
        parameter.setStatus(OperationStatus.VIEW);

        IFormView parentView = DesignerModelUtil.getTabControlView(this.getView());
        if (parentView != null) {
            parentView.showForm(parameter);
            this.getView().sendFormAction(parentView);
        } else {
            parameter.getOpenStyle().setShowType(ShowType.NonModal);
            this.getView().showForm(parameter);
        }
        // Cancelling stops the default hyperlink handling after the form has been opened here.
        args.setCancel(true);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        if(!DesignerPluginUtil.checkWorkflowInService(this.getView()))
            return;
        super.listRowDoubleClick(evt);
        BillList billList = (BillList)evt.getSource();
        String focusField = billList.getEntryState().getFocusField();
        if(OPERATION.equalsIgnoreCase(focusField))
            evt.setCancel(true);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Removes this list's entry from the current session when the page closes.
        SessionManager.getCurrent().remove("wf_deadletterjob");
    }

    /**
     * Selection is cleared before reloading so rows that may disappear after the reload are not
     * left selected.
     */
    private void refresh() {
        ListView listView = (ListView) this.getView();
        listView.clearSelection();
        listView.refresh();
    }

    private String getTargetTab() {
        return "_submaintab_";
    }

    /**
     * Makes a random page id and stores it in the parent view's page cache under type, job id,
     * user id and root page id; for type showViewBill, job 42, user 1001 the key starts with
     * "showViewBill421001" followed by the root page id.
     */
    private String getPageId(long deadLetterJobId, String type) {
        String pageId = UUID.randomUUID().toString();
        IPageCache parentPageCache = this.getView().getParentView().getService(IPageCache.class);
        parentPageCache.put(type + deadLetterJobId + RequestContext.get().getUserId() + this.getView().getFormShowParameter().getRootPageId(), pageId);
        return pageId;
    }

    /**
     * Looks up the page id stored by getPageId under the same key; if that page is still alive it
     * is activated, the selection is cleared and true is returned, and in all other cases false.
     */
    private boolean hasCurrentPageTab(long deadLetterJobId, String type) {
        // Without a parent view there is no page cache to search, so a new tab is always opened.
        if (this.getView().getParentView() == null) {
            return false;
        } else {
            String pageIdkey = type + deadLetterJobId + RequestContext.get().getUserId() + this.getView().getFormShowParameter().getRootPageId();
            IPageCache parentPageCache = this.getView().getParentView().getService(IPageCache.class);
            String pageId = parentPageCache.get(pageIdkey);
            if (WfUtils.isNotEmpty(pageId)) {
                IFormView formView = this.getView().getViewNoPlugin(pageId);
                if (formView != null) {
                    formView.activate();
                    this.clearSelectData();
                    this.getView().sendFormAction(formView);
                    return true;
                }
            }
            return false;
        }
    }

    private void clearSelectData() {
        // The type check lets this run even when the view is not a list view; then the selection
        // is left as it is.
        if (this.getView() instanceof IListView) {
            IListView view = (IListView)this.getView();
            view.clearSelection();
        }
    }

    /**
     * Narrows getSelectedRows to a single row: more than one row gives a tip and null, and an
     * empty selection is already null with a tip from the override.
     */
    public ListSelectedRowCollection getSelectedRow() {
        ListSelectedRowCollection rows = this.getSelectedRows();
        if (null != rows && 1 < rows.size()) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择一行数据，您当前选择了[%s]行。", "WorkflowDeadLetterJobListPlugin_7", "bos-wf-formplugin", new Object[0]), rows.size()));
            rows = null;
        }

        return rows;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = ((IListView)this.getView()).getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            this.getView().showTipNotification(WFMultiLangConstants.getNoDataSelectedTip());
            rows = null;
        }
        return rows;
    }

    /**
     * App id used in every permission check on this page, taken from the current view by
     * ProcessInstancePluginUtil.
     */
    private String getPermissionAppId() {
        return ProcessInstancePluginUtil.getPermissionAppId(this.getView());
    }
}
