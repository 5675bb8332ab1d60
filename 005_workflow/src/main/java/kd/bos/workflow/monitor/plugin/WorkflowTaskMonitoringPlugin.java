/*
 * Runs a list page for monitoring workflow tasks. The page hides the handling buttons it inherits,
 * builds a fixed set of columns, and fills the grid through an inner data provider. That provider
 * asks the runtime service for monitoring rows and a total count, using the filter SQL and
 * parameters built by the parent plugin. Selecting rows turns the transfer button on or off. The
 * transfer action checks a permission, collects the selected task ids, and opens a modal form; the
 * form's close callback shows its result and refreshes the list. If the engine reports it is not
 * configured, the grid gets an empty, correctly shaped result and the error message is shown.
 */
package kd.bos.workflow.monitor.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SuspendType;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.TaskHandleState;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.taskcenter.plugin.data.WorkflowTCToHandlePlugin;

public class WorkflowTaskMonitoringPlugin extends WorkflowTCToHandlePlugin {
    private static final String BTN_TRANSFER = "transfer";
    private static final String BTNBILL = "btnbill";
    private static final String BTNREFRESH = "btnrefresh";
    private static final String SSCAPPROVE = "SSCApprove";
    private static final String EXPORTEXCEL="exportexcel";
    private static final String BTNTRANSFER="btntransfer";
    private static final String BTNCIRCULATED="btncirculated";
    private static final String BTNWITHDRAW_TRANSFER="btnwithdraw_transfer";
    private static final String BTNBATCHAPPROVE="btnbatchapprove";
    private static final String BTNBATCHREJECT="btnbatchreject";
    private static final String BILLNO="billno";
    private static final String ENTITYNAME="entityname";
    private static final String STARTNAME="startname";
    private static final String SUBJECT="subject";
    private static final String PARTICIPANTNAME="participantname";
    private static final String CREATEDATE="createdate";
    /**
     * Permission item id checked by transfer() before reassigning participants; it is passed to
     * the permission service unchanged.
     */
    private final static String RESETPARTICIPANT = "018KHLXC/8=R";

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // When the workflow service check fails, the method returns early and the transfer button
        // keeps whatever state it had.
        if(!DesignerPluginUtil.checkWorkflowInService(this.getView())){
            return;
        }
        ListSelectedRowCollection rows = ((IListView)this.getView()).getSelectedRows();
        this.changeTransferBtnState(rows);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The parent filter is applied first; the organisation filter is added on top only when
        // WfAdminUtil says data must be filtered.
        super.setFilter(e);
        if(WfAdminUtil.needFilterData()){
            WfAdminUtil.addWfOrgFilter(e,"wf_taskmonitoring");
        }
    }

    /**
     * Enables the transfer button unless a selected task blocks it. A task blocks it if it has a
     * manual-suspension duration record that has not been undone. With a single selection, a task
     * whose category is SSCApprove also blocks it. With null or empty rows the button is enabled.
     * Example: three rows are selected and one has an open manual suspension, so the count is 1
     * and the button is disabled.
     */
    private void changeTransferBtnState(ListSelectedRowCollection rows) {
        boolean btnTransferEnable = true;
        // These two filters are shared by both branches: manual-suspension rows whose undo time is
        // still null, meaning the suspension is still in force.
        QFilter qFilter2 = new QFilter("type", "=", SuspendType.MANUALSUSPEND.getCode());
        QFilter qFilter3 = new QFilter("undosuspendtime", "is null", null);
        if(rows != null && rows.size() == 1) {
            Long taskId = (Long) rows.get(0).getPrimaryKeyValue();
            TaskEntity taskEntity = (TaskEntity) getRepositoryService().findEntityById(taskId, "wf_task");
            if(taskEntity != null) {
                boolean isSSCTask = false;
                String currentNode = taskEntity.getCategory();
                // Only the single-row branch reads the task category, because it is the only
                // branch that loads the TaskEntity.
                if(!WfUtils.isEmpty(currentNode) && SSCAPPROVE.equals(currentNode)){
                    isSSCTask = true;
                }
                QFilter qFilter1 = new QFilter("taskid", "=", taskId);
                QFilter[] filters = new QFilter[] {qFilter1, qFilter2, qFilter3};
                // Any matching duration detail row is enough to disable the button.
                Long durations = getRepositoryService().getEntityCountByFilter("wf_durationdetail", filters);
                if(isSSCTask || durations > 0L)
                    btnTransferEnable = false;
            }
        }else if(rows != null && rows.size() > 1) {
            // One "in" filter over all selected ids, so several rows need a single count query
            // instead of one query per row.
            Object[] pKValues = rows.getPrimaryKeyValues();
            QFilter filter1 = new QFilter("taskid", "in", pKValues);
            QFilter[] filters = new QFilter[] {filter1, qFilter2, qFilter3};
            Long durations = getRepositoryService().getEntityCountByFilter("wf_durationdetail", filters);
            if(durations > 0L)
                btnTransferEnable = false;
        }
        // The key "transfer" is the same one itemClick dispatches on.
        this.getView().setEnable(btnTransferEnable, new String[]{BTN_TRANSFER});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if(!DesignerPluginUtil.checkWorkflowInService(this.getView())){
            return;
        }

        String key = evt.getItemKey();
        switch (key) {
            case BTN_TRANSFER:
                this.transfer();
                break;
            case BTNBILL:
                // The user id from the request context is parsed as a long and checked against a
                // fixed permission item of wf_taskmonitoring before the bill is shown.
                if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), getPermissionAppId(), "wf_taskmonitoring", "47150e89000000ac")) {
                    this.getView().showTipNotification(ResManager.loadKDString("您没有查询的权限。", "WorkflowTCDataPlugin_30", "bos-wf-formplugin", new Object[0]));
                    return;
                }

                // Opening the bill is delegated to the parent plugin's showBill with the
                // "toHandle" mode.
                this.showBill("toHandle");
                break;
            case BTNREFRESH:
                this.refresh();
                break;
        }

    }


    private void refresh(){
        IListView view = (IListView)this.getView();
        // The selection is cleared before reloading so ids of tasks that may have been handled are
        // not kept selected.
        view.clearSelection();
        view.refresh();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // These are handling actions from the inherited to-handle list; the monitoring page keeps
        // only transfer, bill view and refresh available.
        this.getView().setVisible(Boolean.FALSE, new String[]{"btndelegatehandle", "btnhandle",EXPORTEXCEL,BTNTRANSFER,BTNCIRCULATED,BTNWITHDRAW_TRANSFER,BTNBATCHAPPROVE,BTNBATCHREJECT,"btnconvert","batchprint"});
        PluginUtil.setControlInvisible(this.getView(), "bariteexit");

    }

    /**
     * Opens the wf_transfertask form for the selected tasks after a permission check. The task ids
     * are sent as a comma-terminated string; for example, ids 11 and 12 give "11,12,". Participant
     * user ids and the current node are filled in only when exactly one row is selected; otherwise
     * both are sent as empty strings. With no selection, a tip is shown instead.
     */
    private void transfer(){
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), getPermissionAppId(), "wf_taskmonitoring", RESETPARTICIPANT)) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有重新设置参与人的权限。", "WorkflowTaskMonitoringPlugin_1", "bos-wf-formplugin", new Object[0]));
            return;
        }
        ListSelectedRowCollection rows = ((IListView)this.getView()).getSelectedRows();
        if(rows != null && !rows.isEmpty()) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("wf_transfertask");
            StringBuilder taskIds = new StringBuilder();
            StringBuilder userIds = new StringBuilder();
            String currentNode = "";
            for(Object taskId : rows.getPrimaryKeyValues()) {
                // The method stops at the first task that no longer exists: the form is not
                // opened, and isTaskExist has already shown the reason.
                if(!this.isTaskExist(String.valueOf(taskId))){
                    return;
                }
                taskIds.append(String.valueOf(taskId)).append(',');
                // The identity links and the category are read only for a single selection, since
                // the transfer form gets one participant list and one node.
                if(rows.size() == 1) {
                    List<IdentityLinkEntity> identityLinkEntities = getRuntimeService().getIdentityLinksByTaskId((Long) taskId);
                    for(IdentityLinkEntity identityLinkEntity : identityLinkEntities) {
                        // Only links of type "participant" count; other link types on the task are
                        // ignored.
                        if("participant".equals(identityLinkEntity.getType())) {
                            Long userId = identityLinkEntity.getUserId();
                            userIds.append(String.valueOf(userId)).append(',');
                        }
                    }
                    TaskEntity taskEntity = (TaskEntity) getRepositoryService().findEntityById((Long) taskId, "wf_task");
                    // The category is the same value changeTransferBtnState compares with
                    // SSCApprove.
                    currentNode = taskEntity.getCategory();
                }
            }
            parameter.setCustomParam("entrance", "wf_taskmonitoring");
            parameter.setCustomParam("taskId", taskIds.toString());
            parameter.setCustomParam("userId", userIds.toString());
            parameter.setCustomParam("currentNode", currentNode);
            // The action id "transfer" is what closedCallBack matches to show the outcome and
            // refresh.
            parameter.setCloseCallBack(new CloseCallBack(this, "transfer"));
            this.getView().showForm(parameter);
        } else {
            // The tip is shown for 3000 milliseconds.
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条数据！", "WorkflowTaskMonitoringPlugin_2", "bos-wf-formplugin", new Object[0]), Integer.valueOf(3000));
        }
    }

    /**
     * Returns false and shows a refresh hint only when the repository reports NOTEXIST. A null
     * state, or any other state, is treated as existing.
     */
    public boolean isTaskExist(String taskId){
        TaskHandleState state = getRepositoryService().isTaskHandled(taskId);
        if (state != null && TaskHandleState.NOTEXIST == state) {
            this.getView().showTipNotification(ResManager.loadKDString("该任务已经被处理,请刷新列表！", "WorkflowTaskMonitoringPlugin_3", "bos-wf-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Every hyperlink click in the list is cancelled, so cells never open a linked form.
        args.setCancel(true);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The transfer form is expected to return a map with "title" and optional "details". Any
        // other return value, such as null when the form is closed without a result, shows nothing
        // and skips the refresh.
        if("transfer".equalsIgnoreCase(e.getActionId())){
            Object returnData = e.getReturnData();
            if(returnData instanceof Map) {
                Map<String, String> message = (Map<String, String>) returnData;
                String title = message.get("title");
                String details = message.get("details");
                if(!WfUtils.isEmpty(details)){
                    this.getView().showMessage(title, details, null);
                }else{
                    this.getView().showMessage(title);
                }
                refresh();
            }

        }
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Each pair is caption then field key, and the array order is the order in which columns
        // are added; the id column comes first.
        String[][] arrays = new String[][]{{"Id", "id"}, {ResManager.loadKDString("单据编号", "WorkflowTaskMonitoringPlugin_4", "bos-wf-formplugin", new Object[0]), "billno"},
                {ResManager.loadKDString("单据", "WorkflowTaskMonitoringPlugin_5", "bos-wf-formplugin", new Object[0]), "entityname"},
                {ResManager.loadKDString("发起人", "WorkflowTaskMonitoringPlugin_6", "bos-wf-formplugin", new Object[0]), "startname"},
                {ResManager.loadKDString("单据主题", "WorkflowTaskMonitoringPlugin_7", "bos-wf-formplugin", new Object[0]), "subject"},
                {ResManager.loadKDString("状态", "WorkflowTaskMonitoringPlugin_8", "bos-wf-formplugin", new Object[0]), "handlestate"},
                {ResManager.loadKDString("当前节点", "WorkflowTaskMonitoringPlugin_9", "bos-wf-formplugin", new Object[0]), "name"},
                {ResManager.loadKDString("当前节点参与人", "WorkflowTaskMonitoringPlugin_10", "bos-wf-formplugin", new Object[0]), "participantname"},
                {ResManager.loadKDString("上一步处理人", "WorkflowTaskMonitoringPlugin_11", "bos-wf-formplugin", new Object[0]), "sendername"},
                {ResManager.loadKDString("发送时间", "WorkflowTaskMonitoringPlugin_12", "bos-wf-formplugin", new Object[0]), "createdate"}};
        // Widths are keyed by field; "id" has no entry, so createListColumn sets no width for it.
        Map<String, String> fieldWidths = new HashMap();
        fieldWidths.put(ENTITYNAME, "12.7%");
        fieldWidths.put(BILLNO, "12%");
        fieldWidths.put(STARTNAME, "6.7%");
        fieldWidths.put(SUBJECT, "28%");
        fieldWidths.put("handlestate", "6%");
        fieldWidths.put("name", "8.6%");
        fieldWidths.put(PARTICIPANTNAME, "8.6%");
        fieldWidths.put("sendername", "9%");
        fieldWidths.put(CREATEDATE, "12.3%");
        List<IListColumn> listColumns = args.getListColumns();
        // The source starts as the bill list and is replaced by its first ListGridView child. If
        // there is none, the bill list's own key becomes the parent view key.
        Control source = (BillList)args.getSource();

        for(Control control : ((Container)source).getItems()) {
            if(control instanceof ListGridView) {
                source = (ListGridView)control;
                break;
            }
        }
        // Columns are built only when the list has none yet, so an existing column set is left
        // untouched.
        if(!listColumns.isEmpty()) {
            return;
        }
        for (String[] arr : arrays) {
            IListColumn listColumn = this.createListColumn(arr, "wf_taskmonitoring", fieldWidths);
            listColumn.setParentViewKey(source.getKey());
            listColumn.setBlankFieldCanOrderAndFilter(true);
            // The subject column is not a hyperlink; clicks elsewhere are cancelled anyway by
            // billListHyperLinkClick.
            if ("subject".equals(arr[1])) {
                listColumn.setHyperlink(false);
            }

            // Seven fields allow sorting and filtering; id, handlestate and sendername do not.
            if (STARTNAME.equals(arr[1]) || ENTITYNAME.equals(arr[1]) || SUBJECT.equals(arr[1]) || "name".equals(arr[1]) || BILLNO.equals(arr[1]) || PARTICIPANTNAME.equals(arr[1]) || CREATEDATE.equals(arr[1])) {
                listColumn.setColumnOrderAndFilter(true);
            }else{
                listColumn.setColumnOrderAndFilter(false);
            }

            listColumns.add(listColumn);
        }

    }

    /**
     * Builds one column from a [caption, field] pair for the given entity. The key is "key" plus
     * the field, so "billno" becomes "keybillno". A width is applied only if the map has a
     * non-empty value for the field. The id column gets visibility value 0 and every other column
     * gets 13.
     */
    public ListColumn createListColumn(String[] arr, String entity, Map<String, String> fieldWidths) {
        boolean flag = false;
        if ("id".equalsIgnoreCase(arr[1])) {
            flag = true;
        }

        ListColumn listColumn = new ListColumn();
        listColumn.setCaption(new LocaleString(arr[0]));
        listColumn.setClassName("className");
        listColumn.setEntityName(entity);
        listColumn.setFieldName(arr[1]);
        listColumn.setKey("key" + arr[1]);
        listColumn.setListFieldKey(arr[1]);
        // Every column gets the same seq of 2, so this value does not tell the columns apart.
        listColumn.setSeq(2);
        String width = fieldWidths.get(arr[1]);
        if (WfUtils.isNotEmpty(width)) {
            listColumn.setWidth(new LocaleString(width));
        }

        listColumn.setVisible(flag ? 0 : 13);
        return listColumn;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the default provider so rows come from the runtime monitoring query rather than
        // a plain entity query.
        args.setListDataProvider(new ToHandleListDataProvider());
    }

    /**
     * Data provider for the monitoring grid. getData and getRealCount build the filter the same
     * way, so the page contents and the total count agree. queryResult is replaced on every
     * getData call.
     */
    class ToHandleListDataProvider extends ListDataProvider {
        private QueryResult queryResult = null;

        public QueryResult getQueryResult() {
            return queryResult;
        }

        public void setQueryResult(QueryResult queryResult) {
            this.queryResult = queryResult;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            //排序
            String orderBy = getOrderByExpr();
            // The provider's order expression is converted by the plugin before it is passed to
            // the runtime query.
            orderBy = WorkflowTaskMonitoringPlugin.this.getOrderByStr(orderBy);
            //待办的查询条件作为搜索条件
            Map<String, List<Object>> filterSqlAndParams = WorkflowTaskMonitoringPlugin.this.buildFilter(getQFilters(), true, true);
            // 获得待办的查询条件和参数
            String filterSql = "";
            List<Object> params = new ArrayList<>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }

            queryResult = new QueryResult();
            DynamicObjectCollection data = null;
            try {
                // start and limit page the query; the last argument tells the runtime whether the
                // page was opened outside the "bpm" app.
                data = WorkflowTaskMonitoringPlugin.this.getRuntimeService().getTaskMonitoringData(start, limit, filterSql, params, orderBy, isFromAuditFlow());
            }catch (KDException ex) {
                // Only the engine-not-configured error is recovered here; every other KDException
                // is rethrown.
                if(WFErrorCode.workflowEngineNotConfiguration().equals(ex.getErrorCode())) {

                    String masterTableAlias = "a";
                    String multiLangTableAlias = "b";
                    String entityNumber = "wf_task";
                    // Each multi-language field is read through WfMultiLangUtils with the same
                    // master and language aliases, and is aliased to the list field key that the
                    // column expects.
                    String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber,masterTableAlias,multiLangTableAlias,"fentityname","fentityname",ENTITYNAME);
                    String startNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber,masterTableAlias,multiLangTableAlias,"fstartname","fstartname",STARTNAME);
                    String subjectSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber,masterTableAlias,multiLangTableAlias,"fsubject","fsubject",SUBJECT);
                    String nameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber,masterTableAlias,multiLangTableAlias,"fname","fname","name");
                    String participantNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber,masterTableAlias,multiLangTableAlias,"fparticipantname","fparticipantname",PARTICIPANTNAME);
                    String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber,masterTableAlias,multiLangTableAlias,"fsendername","fsendername","sendername");

                    // The condition "1!=1" matches no rows, so the query returns an empty result
                    // with the same column names as real data, and the grid can still render.
                    String sql = "select " + masterTableAlias + ".fid," +
                            masterTableAlias + ".fbillno," +
                            entityNameSQL + "," +
                            startNameSQL + "," +
                            subjectSQL + "," +
                            masterTableAlias + ".fhandlestate," +
                            nameSQL + "," +
                            participantNameSQL + "," +
                            senderNameSQL + "," +
                            masterTableAlias + ".fcreatedate from t_wf_task " + masterTableAlias +
                            " left join t_wf_task_l " + multiLangTableAlias +
                        " on " + masterTableAlias + ".fid=" + multiLangTableAlias + ".fid where 1!=1";

                    // try-with-resources closes the DataSet after it is converted into a plain
                    // collection.
                    try (DataSet ds = DB.queryDataSet("WfTaskCenter.wf_task.queryGridData.nodata"
                            , DBRoute.workflow, sql);) {
                        data = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
                    }

                    // The engine error text is shown to the user after the empty data has been
                    // prepared, so the grid still loads.
                    WorkflowTaskMonitoringPlugin.this.getView().showMessage(ex.getMessage());

                } else {
                    throw ex;
                }
            }
            // data is non-null here, because every path that leaves it unset has already thrown.
            queryResult.setCollection(data);

            return data;
        }

        private boolean isFromAuditFlow() {
            FormShowParameter parameter = WorkflowTaskMonitoringPlugin.this.getView().getFormShowParameter();
            // True for any app id other than "bpm", including a null app id.
            return !"bpm".equals(parameter.getAppId());
        }

        @Override
        public int getRealCount() {
            //待办的查询条件作为搜索条件
            Map<String, List<Object>> filterSqlAndParams = WorkflowTaskMonitoringPlugin.this.buildFilter(getQFilters(), true, true);

            // Uses the same filter arguments as getData so the total count matches the paged rows.
            return getDataCount(filterSqlAndParams);
        }

        private int getDataCount(Map<String, List<Object>> filterSqlAndParams) {
            int dataCount = 0;
            // 获得待办的查询条件和参数
            String filterSql = "";
            List<Object> params = new ArrayList<>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }
            try {
                // The runtime count is narrowed to int with a cast.
                dataCount = (int)WorkflowTaskMonitoringPlugin.this.getRuntimeService().getTaskMonitoringDataCount(filterSql, params,isFromAuditFlow());
            }catch (KDException ex){
                if(WFErrorCode.workflowEngineNotConfiguration().equals(ex.getErrorCode())) {
                    // When the engine is not configured, the message is shown and the count stays
                    // 0.
                    WorkflowTaskMonitoringPlugin.this.getView().showMessage(ex.getMessage());
                }else{
                    throw ex;
                }
            }
            return dataCount;
        }
    }

    private String getPermissionAppId() {
        // The app id used for every permission check on this page comes from the current view
        // through ProcessInstancePluginUtil.
        return ProcessInstancePluginUtil.getPermissionAppId(this.getView());
    }
}
