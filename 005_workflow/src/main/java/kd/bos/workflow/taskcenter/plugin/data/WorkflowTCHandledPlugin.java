/*
 * Backs the task center's list of handled tasks. It builds the list columns, picks a data
 * provider, turns list filters and sort order into SQL for TaskService, and handles row actions
 * such as withdraw, batch print and enabling buttons. The page-cache keys folderId, transfer,
 * delegate and entityNumber are the state most methods share. beforeCreateListColumns,
 * beforeCreateListDataProvider and packageData all read these flags, so they must be cached before
 * the list is built. Each inner provider then calls buildFilter and getOrderByStr for every page
 * query and count. Selecting a row sets which buttons are enabled, and itemClick acts on those
 * buttons later.
 */
package kd.bos.workflow.taskcenter.plugin.data;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.listop.ExportList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListGridView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * Extends WorkflowTCDataPlugin, which supplies the shared helpers used here: createListColumn,
 * getTaskService, getFilterSql, wrapParallelQFilter, getTaskBusinessSelectFields,
 * dealQfiltersBeforeReplace and others. This subclass passes the task type "handled" to them
 * throughout.
 */
public class WorkflowTCHandledPlugin extends WorkflowTCDataPlugin {

    /**
     * These list field keys are shared by the column list, the filter map in buildFilter and the
     * sort map in getOrderByStr. If a key is renamed, it must still match all three places.
     */
    private static final String ENDTIME = "endtime";
    private static final String CREATEDATE = "createdate";
    private static final String SENDERNAME = "sendername";
    private static final String HANDLESTATE = "handlestate";
    private static final String SUBJECT = "subject";
    private static final String STARTNAME = "startname";
    private static final String ENTITYNAME = "entityname";
    private static final String BILLNO = "billno";
    private static final String PRESENTASSIGNEE = "presentassignee";

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        // Entity number that scopes the list. It is passed to createListColumn and to the dynamic
        // business-column lookup, and it may be null when the list is not opened for a single
        // entity.
        String entityNumber = getPageCache().get("entityNumber");

        // Each entry is a pair of caption and field key. The positions are fixed once the fixed
        // entries are added (0 Id, 1 billno, 2 entityname, 3 startname, 4 subject, 5 handlestate,
        // 6 name, 7 sendername, 8 presentassignee, 9 createdate, 10 endtime), and later steps
        // address entries by index.
        List<String[]> arrays = new ArrayList<String[]>();
        // The Id column is built like the others, but the loop below leaves it neither orderable
        // nor filterable because "id" is not among the keys it checks.
        arrays.add(new String[] { "Id", "id" });
        arrays.add(new String[] {
            ResManager.loadKDString("单据编码", "WorkflowTCHandledPlugin_1", "bos-wf-formplugin", new Object[0]), BILLNO
        });
        arrays.add(new String[] {
            ResManager.loadKDString("单据", "WorkflowTCHandledPlugin_2", "bos-wf-formplugin", new Object[0]), ENTITYNAME
        });

        arrays.add(new String[] {
            ResManager.loadKDString("发起人", "WorkflowTCHandledPlugin_3", "bos-wf-formplugin", new Object[0]), STARTNAME
        });
        arrays.add(new String[] {
            ResManager.loadKDString("主题", "WorkflowTCHandledPlugin_4", "bos-wf-formplugin", new Object[0]), SUBJECT
        });
        arrays.add(new String[] {
            ResManager.loadKDString("状态", "WorkflowTCHandledPlugin_5", "bos-wf-formplugin", new Object[0]), HANDLESTATE
        });
        arrays.add(new String[] {
            ResManager.loadKDString("任务节点", "WorkflowTCHandledPlugin_6", "bos-wf-formplugin", new Object[0]), "name"
        });
        arrays.add(new String[] {
            ResManager.loadKDString("上一步处理人", "WorkflowTCHandledPlugin_7", "bos-wf-formplugin", new Object[0]),
            SENDERNAME
        });

        arrays.add(new String[] {
            ResManager.loadKDString("当前处理人", "WorkflowTCHandledPlugin_17", "bos-wf-formplugin", new Object[0]),
            PRESENTASSIGNEE
        });

        arrays.add(new String[] {
            ResManager.loadKDString("发送时间", "WorkflowTCHandledPlugin_8", "bos-wf-formplugin", new Object[0]),
            CREATEDATE
        });
        arrays.add(new String[] {
            ResManager.loadKDString("处理时间", "WorkflowTCHandledPlugin_9", "bos-wf-formplugin", new Object[0]),
            ENDTIME
        });

        // These three cached flags select the list mode. The same flags choose the data provider
        // in beforeCreateListDataProvider and gate packageData.
        String delegate = getPageCache().get("delegate");
        String transfer = getPageCache().get("transfer");
        String folderId = getPageCache().get("folderId");

        // In delegate mode, index 9 (the send-time createdate column) is replaced by a trustee
        // column, so the list still has 11 entries. The dynamic insert below never runs in
        // delegate mode, so index 9 still points at createdate when this runs.
        if (!WfUtils.isEmpty(delegate)) {
            arrays.set(9, new String[] {
                ResManager.loadKDString("受托人", "WorkflowTCHandledPlugin_16", "bos-wf-formplugin", new Object[0]),
                "trustee"
            });
        }

        // 非转办、授权、自定义文件夹列表才展示业务字段
        if (StringUtils.isBlank(transfer) && StringUtils.isBlank(delegate) && StringUtils.isBlank(folderId) && WfConfigurationUtil.isEnableHitaskBusinessFieldShow()) {
            // Business columns for the cached entity are read against the entity that
            // getEntityName picks, either wf_hicomment or wf_hitaskinst depending on
            // configuration.
            List<String[]> dynamicArrays = getDynamicListColumnsArray(entityNumber, getEntityName());
            // The columns are inserted at index 5, between subject and handlestate. For example,
            // two business columns move handlestate from 5 to 7 and endtime from 10 to 12.
            arrays.addAll(5, dynamicArrays);
        }

        // Stays empty and is handed to createListColumn for every column.
        Map<String, String> fieldWidths = new HashMap<>();

        List<IListColumn> listColumns = args.getListColumns();
        // The event source is the list container. The loop replaces it with its first ListGridView
        // child when one exists, so the new columns are parented to the grid; otherwise they stay
        // under the source.
        Container parent = (Container)args.getSource();

        for (Control control : parent.getItems()) {
            if (control instanceof ListGridView) {
                parent = (Container)control;
                break;
            }
        }

        // If the event already carries columns, none from the list above are added and the method
        // ends here.
        if (!listColumns.isEmpty()) {
            return;
        }

        for (String[] arr : arrays) {
            // Every column is created against wf_hitaskinst, whichever entity getEntityName would
            // return.
            IListColumn listColumn = createListColumn(arr, "wf_hitaskinst", fieldWidths, entityNumber);
            // 空值字段默认可排序可过滤
            listColumn.setBlankFieldCanOrderAndFilter(true);

            listColumn.setParent(parent);
            listColumn.setParentViewKey(parent.getKey());

            // Only the subject column is a hyperlink, and clicks on it reach
            // billListHyperLinkClick.
            if (SUBJECT.equals(arr[1])) {
                listColumn.setHyperlink(true);
            }

            // Only these ten fixed keys get column ordering and filtering. Id, trustee and the
            // dynamic business columns are set to false, even though the blank-field flag above
            // was set to true for every column.
            if (STARTNAME.equals(arr[1]) || ENTITYNAME.equals(arr[1]) || SUBJECT.equals(arr[1]) || "name".equals(arr[1])
                || BILLNO.equals(arr[1]) || CREATEDATE.equals(arr[1]) || ENDTIME.equals(arr[1])
                || HANDLESTATE.equals(arr[1]) || SENDERNAME.equals(arr[1]) || PRESENTASSIGNEE.equals(arr[1])) {
                listColumn.setColumnOrderAndFilter(true);
            } else {
                listColumn.setColumnOrderAndFilter(false);
            }

            listColumns.add(listColumn);
        }

    }

    @Override
    public void packageData(PackageDataEvent e) {

        // The whole body, including the super.packageData call, runs only in the plain handled
        // mode. In folder, transfer or delegate mode this override does nothing, so the
        // superclass's packageData is not reached through it.
        if (StringUtils.isBlank(getPageCache().get("delegate"))
            && StringUtils.isBlank(getPageCache().get("transfer"))
            && StringUtils.isBlank(getPageCache().get("folderId"))) {// delgate为空、transfer为空、folderId为空才进行动态字段样式修正
            // 对动态字段的样式进行处理
            DynamicObject dataObject = e.getRowData();
            ColumnDesc columnDesc = (ColumnDesc)e.getSource();
            IDataEntityProperty property = columnDesc.getSrcFieldProp();
            String key = columnDesc.getKey();

            // Operator precedence groups this as "not biz_" OR "neither decimal nor datetime". So
            // a column is rewritten only when its key contains "biz_" and its source property is a
            // DecimalProp or a DateTimeProp; for example, a biz_ text column is left alone.
            if (!columnDesc.getKey().contains("biz_") || !(property instanceof DecimalProp)
                && !(property instanceof DateTimeProp)) {
                // 其他字段不处理
            } else {
                // 处理动态字段的时间字段与num字段
                Object[] arr = (Object[])e.getFormatValue();
                // The first formatted value is replaced with the row's pre-formatted companion
                // field named key plus "_format"; for example, biz_amount reads biz_amount_format.
                // The row must carry that field. The array is changed in place and then set back
                // on the event.
                arr[0] = dataObject.get(key + "_format");
                e.setFormatValue(arr);
            }
            super.packageData(e);

        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Superclass handling runs first. Any provider it may have set is then replaced by one of
        // the four set below.
        super.beforeCreateListDataProvider(args);

        String userId = RequestContext.get().getUserId();

        String folderIdstr = getPageCache().get("folderId");
        String transfer = getPageCache().get("transfer");
        String delegate = getPageCache().get("delegate");

        IFormView view = getView();
        // Mode precedence is folder, then transfer, then delegate, then the plain handled list.
        // When several flags are set, only the first one that is non-empty chooses the provider.
        if (WfUtils.isNotEmpty(folderIdstr)) {// customFolder

            // The cached folder id must be a decimal long; otherwise parseLong throws
            // NumberFormatException and no provider is set.
            long folderId = Long.parseLong(folderIdstr);
            CustomListDataProviderImpl cdp = new CustomListDataProviderImpl(folderId, view);
            args.setListDataProvider(cdp);
        } else if (WfUtils.isNotEmpty(transfer)) {// transfer

            TransferListDataProviderImpl listDataProvider = new TransferListDataProviderImpl(userId, view);
            args.setListDataProvider(listDataProvider);
        } else if (WfUtils.isNotEmpty(delegate)) {// delegate

            DelegateListDataProviderImpl listDataProvider = new DelegateListDataProviderImpl(userId, view);
            args.setListDataProvider(listDataProvider);
        } else {// handled

            // Default mode lists the current user's handled tasks, narrowed to the cached entity
            // number when one is present.
            args.setListDataProvider(
                new HandledListDataProvider(userId, getPageCache().get("entityNumber"), view));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        // Export is cancelled only when getSelectedRows returns null. An empty but non-null
        // selection is not cancelled here.
        if (args.getSource() instanceof ExportList) {

            // 选中行校验
            ListSelectedRowCollection selectedRowsCollection = getSelectedRows();
            if (selectedRowsCollection == null) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // super.itemClick has already run for every key. Keys not listed here get no further
        // handling. The key must be non-null, because a switch on a null String throws
        // NullPointerException.
        switch (key) {
            case "btnrefresh":
                refreshData();
                break;
            // The "handled" argument tells the shared superclass actions which task type the
            // selected rows belong to.
            case "btnbill":
                showBill("handled");
                break;
            case "circulated":
                circulated("handled");
                break;
            case "circulatelog":
                showCirculateLog();
                break;
            case "btncirculated":
                showCirculationPage();
                break;
            case "viewComments":
                viewComments("handled");
                break;
            case "btnwithdraw":
                withdraw();
                break;
            case "batchprint":
                // Batch print runs only when at least one row is selected; with none, the click
                // does nothing. Whether the button is visible is decided in afterCreateNewData.
                ListSelectedRowCollection selectedRowsCollection = getSelectedRows();
                if (selectedRowsCollection != null && selectedRowsCollection.size() > 0) {
                    batchPrint();
                }
                break;
            default:
                break;
        }

    }

    // 功能函数 - 撤回
    public void withdraw() {

        // Acts only on the first selected row. Its primary key must be a Long history-task id, as
        // the cast requires.
        ListSelectedRowCollection selectedRows = getSelectedRow();
        if (selectedRows != null) {
            ListSelectedRow selectedRow = selectedRows.get(0);
            Long historicTaskId = (Long)selectedRow.getPrimaryKeyValue();

            // The history task is loaded only to read its category. If it is not found, the
            // category check is skipped and the checks below still run.
            DynamicObject taskObjectNew =
                BusinessDataServiceHelper.loadSingle(historicTaskId, "wf_hitaskinst");
            if (taskObjectNew != null) {// 单据botp任务不支持撤回
                // BillTask tasks are rejected before any coordinate check, with a tip
                // notification.
                if ("BillTask".equals(taskObjectNew.get("category"))) {
                    getView().showTipNotification(
                        ResManager.loadKDString("撤回失败，原因：单据botp任务不支持撤回。", "WorkflowTCHandledPlugin_15", "bos-wf-engine", new Object[0]));
                    return;
                }
            }

            String successMsg = "";
            // 转评处理
            boolean isCoordianteRecored = CoordinateRecordUtil.isCoordinateRecord(historicTaskId, RequestContext.get().getUserId());
            if (isCoordianteRecored) {

                // A missing wf_task row means the running task no longer exists. In that case the
                // user can withdraw only as a recorded history participant, and then through the
                // ordinary withdraw helper; otherwise a tip is shown.
                boolean exist = QueryServiceHelper.exists("wf_task", historicTaskId);
                if (!exist) {
                    boolean isParticipant =
                        CoordinateRecordUtil.isHiparticipant(historicTaskId, RequestContext.get().getUserId(), "participant");
                    if (isParticipant) {
                        successMsg =
                            ApprovalPluginUtil.showWithdrawFunc("handled", historicTaskId, null, this.getView());
                        if (WfUtils.isNotEmpty(successMsg)) {
                            getView().showSuccessNotification(successMsg, 3000);
                            this.refreshData();
                        }
                        return;
                    } else {
                        getView()
                            .showTipNotification(
                                ResManager.loadKDString("任务已处理，不能撤回。", "WorkflowTCHandledPlugin_10", "bos-wf-engine", new Object[0]));
                        return;
                    }
                }
                // 判断是否还有未完成的转评任务
                exist = CoordinateRecordUtil.coordinateRecoredIsExist(historicTaskId);
                if (exist) {

                    getView().showTipNotification(
                        String.format(ResManager.loadKDString("还有未完成的%1$s任务，无需撤回，%2$s完成后直接覆盖。", "WorkflowTCHandledPlugin_11",
                            "bos-wf-engine", new Object[0]), WfConfigurationUtil.getCoordinateName(),
                            WfConfigurationUtil.getCoordinateName()));
                    return;
                }
                // 判断当前用户是否已是任务的参与人
                boolean isParticipant =
                    CoordinateRecordUtil.isParticipant(historicTaskId, RequestContext.get().getUserId(), "participant");
                if (isParticipant) {
                    getView().showTipNotification(
                        String.format(ResManager.loadKDString("您已经是任务的审批人，%s任务不能撤回。", "WorkflowTCHandledPlugin_12", "bos-wf-engine",
                            new Object[0]), WfConfigurationUtil.getCoordinateName()));
                    return;
                }

                Boolean isTransfered =
                    CoordinateRecordUtil.isTransfered(historicTaskId, RequestContext.get().getUserId());
                if (isTransfered) {

                    getView().showTipNotification(String.format(
                        ResManager.loadKDString("您已经将任务%1$s给其他人，%2$s办任务不能撤回。", "WorkflowTCHandledPlugin_13", "bos-wf-engine",
                            new Object[0]), WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName()));
                    return;
                }

                boolean isHiparticipant = CoordinateRecordUtil.isHiparticipant(historicTaskId, RequestContext.get().getUserId(),
                    "coordinate");
                if (!isHiparticipant) {

                    getView().showTipNotification(
                        String.format(ResManager.loadKDString("可能任务有%1$s过给您又被撤回的相关操作，%2$s任务不能撤回。",
                            "WorkflowTCHandledPlugin_14", "bos-wf-engine", new Object[0]),
                            WfConfigurationUtil.getTransferName(), WfConfigurationUtil.getCoordinateName()));
                    return;
                }

                // Performs the coordinate withdraw through the workflow service. The message it
                // returns drives the success notification below.
                WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
                successMsg = wfService.getTaskService().taskCoordinateWithdraw(historicTaskId);
            } else {
                // Ordinary withdraw path. The shared helper receives the view, and success is
                // signalled only by the non-empty message it returns.
                successMsg = ApprovalPluginUtil.showWithdrawFunc("handled", historicTaskId, null, this.getView());
            }
            // A non-empty message is shown for 3000 ms and the list is reloaded, so the withdrawn
            // task's row reflects its new state.
            if (WfUtils.isNotEmpty(successMsg)) {
                getView().showSuccessNotification(successMsg, 3000);
                this.refreshData();
            }
        }
    }

    // 访问已办自定义任务文件夹的数据构造器
    class CustomListDataProviderImpl extends ListDataProvider {

        /**
         * Holds the result of the most recent getData call. It is replaced on every page load and
         * is not touched by getRealCount.
         */
        private QueryResult queryResult = null;
        private long folderId;
        private IFormView view;

        public CustomListDataProviderImpl(long folderId, IFormView view) {
            this.folderId = folderId;
            this.view = view;
        }

        public QueryResult getQueryResult() {
            return queryResult;
        }

        public void setQueryResult(QueryResult queryResult) {
            this.queryResult = queryResult;
        }

        /**
         * Loads one page of the folder's handled tasks. Archive routing is applied to the query
         * builder first; then the sort and filters are converted to SQL and passed to TaskService
         * along with start, limit and the folder id.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {

            // 获取归档的路由信息
            ArchiveFormService.create().injectArchiveRouteInfo(view, this.getQueryBuilder());

            String orderBy = this.getOrderByExpr();
            orderBy = getOrderByStr(orderBy);
            queryResult = new QueryResult();

            TaskService service = getTaskService();

            // getFilterSql returns a map; only its first entry is used, with the SQL fragment as
            // the key and the bound parameters as the value. An empty map leaves an empty filter
            // string and no parameters.
            Map<String, List<Object>> filterSqlAndParams = buildFilter(this.getQFilters());
            String filterSql = "";
            List<Object> params = new ArrayList<Object>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }

            DynamicObjectCollection c =
                service.getTaskCenterCustomData(start, limit, this.folderId, "handled", filterSql, params, orderBy);

            queryResult.setCollection(c);
            return c;
        }

        /**
         * The count uses the count form of buildFilter. That form skips the currentsubject mapping
         * and the dealQfiltersBeforeReplace step that getData applies.
         */
        @Override
        public int getRealCount() {
            // 获取归档的路由信息
            ArchiveFormService.create().injectArchiveRouteInfo(view, this.getQueryBuilder());

            Map<String, List<Object>> filterSqlAndParams = buildFilter(this.getQFilters(), true);
            String filterSql = "";
            List<Object> params = new ArrayList<Object>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }

            TaskService service = getTaskService();

            return (int)service.getTaskCenterCustomCount(this.folderId, "handled", filterSql, params);
        }

    }

    /**
     * Provider for the default handled list: tasks handled by userId, narrowed to entityNumber
     * when it is set. It follows the same archive, sort and filter steps as the folder provider.
     */
    class HandledListDataProvider extends ListDataProvider {
        /**
         * Result of the most recent getData call, replaced on each page load.
         */
        private QueryResult queryResult = null;
        private String userId;
        private String entityNumber;
        private IFormView view;

        public QueryResult getQueryResult() {
            return queryResult;
        }

        public void setQueryResult(QueryResult queryResult) {
            this.queryResult = queryResult;
        }

        public HandledListDataProvider(String userId, String entityNumber, IFormView view) {
            this.userId = userId;
            this.entityNumber = entityNumber;
            this.view = view;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // 获取归档的路由信息
            ArchiveFormService.create().injectArchiveRouteInfo(view, this.getQueryBuilder());

            String orderBy = this.getOrderByExpr();
            orderBy = getOrderByStr(orderBy);

            Map<String, List<Object>> filterSqlAndParams = buildFilter(this.getQFilters());
            String filterSql = "";
            List<Object> params = new ArrayList<Object>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }

            queryResult = new QueryResult();
            TaskService taskService = getTaskService();
            // Page query for the user's handled tasks. entityNumber is passed before the "handled"
            // type in this call.
            DynamicObjectCollection data =
                taskService.getTaskCenterData(start, limit, userId, null, this.entityNumber, "handled", filterSql, params, orderBy);
            queryResult.setCollection(data);
            return data;
        }

        @Override
        public int getRealCount() {
            // 获取归档的路由信息
            ArchiveFormService.create().injectArchiveRouteInfo(view, this.getQueryBuilder());

            Map<String, List<Object>> filterSqlAndParams = buildFilter(this.getQFilters(), true);
            String filterSql = "";
            List<Object> params = new ArrayList<Object>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }

            TaskService taskService = getTaskService();
            // Count query. Here the "handled" type comes before entityNumber, the reverse of the
            // order used in getTaskCenterData.
            return (int)taskService.getTaskCenterDataCount(this.userId, "handled", this.entityNumber, filterSql, params);

        }
    }

    // 转办已办待办列表
    class TransferListDataProviderImpl extends ListDataProvider {

        /**
         * Result of the most recent getData call. uid is the current user, and it is passed to
         * every transfer query.
         */
        private QueryResult queryResult = null;

        private String uid;
        private IFormView view;

        public TransferListDataProviderImpl(String uid, IFormView view) {
            this.uid = uid;
            this.view = view;
        }

        public QueryResult getQueryResult() {
            return queryResult;
        }

        public void setQueryResult(QueryResult queryResult) {
            this.queryResult = queryResult;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // 获取归档的路由信息
            ArchiveFormService.create().injectArchiveRouteInfo(view, this.getQueryBuilder());

            String orderBy = this.getOrderByExpr();
            orderBy = getOrderByStr(orderBy);

            queryResult = new QueryResult();
            Map<String, List<Object>> filterSqlAndParams = buildFilter(this.getQFilters());
            String filterSql = "";
            List<Object> params = new ArrayList<Object>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }

            TaskService service = getTaskService();
            DynamicObjectCollection data =
                service.getTaskCenterTransferData(start, limit, this.uid, "handled", filterSql, params, orderBy);

            queryResult.setCollection(data);
            return data;
        }

        @Override
        public int getRealCount() {
            // 获取归档的路由信息
            ArchiveFormService.create().injectArchiveRouteInfo(view, this.getQueryBuilder());

            Map<String, List<Object>> filterSqlAndParams = buildFilter(this.getQFilters(), true);
            String filterSql = "";
            List<Object> params = new ArrayList<Object>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }

            TaskService service = getTaskService();
            // The transfer count is returned directly, with no cast, unlike the folder and handled
            // providers.
            return service.getTaskCenterTransferCount(this.uid, "handled", filterSql, params);
        }

    }

    // 授权代办已办待办列表
    class DelegateListDataProviderImpl extends ListDataProvider {

        /**
         * Result of the most recent getData call. userId is the current user, and it is passed to
         * every delegate query.
         */
        private QueryResult queryResult = null;

        private String userId;
        private IFormView view;

        public DelegateListDataProviderImpl(String userId, IFormView view) {
            this.userId = userId;
            this.view = view;
        }

        public QueryResult getQueryResult() {
            return queryResult;
        }

        public void setQueryResult(QueryResult queryResult) {
            this.queryResult = queryResult;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {

            // 获取归档的路由信息
            ArchiveFormService.create().injectArchiveRouteInfo(view, this.getQueryBuilder());
            String orderBy = this.getOrderByExpr();
            orderBy = getOrderByStr(orderBy);

            queryResult = new QueryResult();
            // Unlike the other providers' page queries, this one uses the count form of
            // buildFilter. So delegate pages also skip the currentsubject mapping and
            // dealQfiltersBeforeReplace.
            Map<String, List<Object>> filterSqlAndParams = buildFilter(this.getQFilters(), Boolean.TRUE.booleanValue());
            String filterSql = "";
            List<Object> params = new ArrayList<Object>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }

            DynamicObjectCollection data =
                getTaskService().getTaskCenterDelegateData(start, limit, this.userId, "handled", filterSql, params, orderBy);

            queryResult.setCollection(data);
            return data;

        }

        @Override
        public int getRealCount() {
            // 获取归档的路由信息
            ArchiveFormService.create().injectArchiveRouteInfo(view, this.getQueryBuilder());

            Map<String, List<Object>> filterSqlAndParams = buildFilter(this.getQFilters(), Boolean.TRUE.booleanValue());
            String filterSql = "";
            List<Object> params = new ArrayList<Object>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }
            // Delegate count for the user, returned without a cast.
            return getTaskService().getTaskCenterDelegateCount(this.userId, "handled", filterSql, params);
        }

    }

    /**
     * Page-query form of the filter builder. It keeps the currentsubject mapping and the
     * pre-replace step.
     */
    public Map<String, List<Object>> buildFilter(List<QFilter> filters) {
        return buildFilter(filters, false);
    }

    /**
     * Maps each list field key to a SQL column under alias a, b or e, then hands the wrapped
     * filters and that map to getFilterSql. When isFromCount is true, the two steps used only by
     * page queries are left out.
     */
    public Map<String, List<Object>> buildFilter(List<QFilter> filters, boolean isFromCount) {
        // When the same key is put more than once, the last put wins. Subject and name are set
        // here and then set again by the configuration branch below.
        Map<String, String> formFieldMapSQLFiled = new HashMap<String, String>(32);
        formFieldMapSQLFiled.put("id", "a.fid");
        formFieldMapSQLFiled.put(CREATEDATE, "a.fcreatedate");
        formFieldMapSQLFiled.put(ENDTIME, "a.fendtime");
        formFieldMapSQLFiled.put(BILLNO, "a.fbillno");
        formFieldMapSQLFiled.put("entitynumber", "a.FENTITYNUMBER");// 前台字段为entitynumber
        formFieldMapSQLFiled.put(SUBJECT, "b.FSUBJECT");
        formFieldMapSQLFiled.put("name", "b.fname");
        formFieldMapSQLFiled.put(ENTITYNAME, "b.FENTITYNAME");
        formFieldMapSQLFiled.put(HANDLESTATE, "a.fhandlestate");
        // With the display setting on, filters on the starter and sender names use their
        // formatted-name columns.
        if (WfConfigurationUtil.isDisplaySetting()) {
            formFieldMapSQLFiled.put(STARTNAME, "b.fstartnameformat");
            formFieldMapSQLFiled.put(SENDERNAME, "b.fsendernameformat");
        } else {
            formFieldMapSQLFiled.put(STARTNAME, "b.FSTARTNAME");
            formFieldMapSQLFiled.put(SENDERNAME, "b.fsendername");
        }

        // In transfer mode the sender key filters on b.fassignee, overriding whichever sender
        // column was chosen just above.
        if(StringUtils.isNotBlank(getPageCache().get("transfer"))) {
            formFieldMapSQLFiled.put(SENDERNAME, "b.fassignee");
        }

        formFieldMapSQLFiled.put(PRESENTASSIGNEE, "a.fpresentassignee");

        // 转评相关的处理
        if (WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            // 任务字段转换
            formFieldMapSQLFiled.put(SUBJECT, "b.fcurrentsubject");
            formFieldMapSQLFiled.put("name", "b.factivityname");
            // Business fields are mapped from wf_hicomment under alias a. This matches
            // getEntityName, which uses the same two configuration flags when choosing the entity
            // for the dynamic columns.
            formFieldMapSQLFiled.putAll(getTaskBusinessSelectFields("wf_hicomment", "a"));
        } else {
            formFieldMapSQLFiled.put(SUBJECT, "b.FSUBJECT");
            formFieldMapSQLFiled.put("name", "b.fname");
            // Fallback configuration: subject and name keep their earlier columns, and business
            // fields come from wf_hitaskinst under alias a.
            formFieldMapSQLFiled.putAll(getTaskBusinessSelectFields("wf_hitaskinst", "a"));
        }

        // 平行任务特殊处理
        List<QFilter> splitFilter = super.wrapParallelQFilter(filters);

        if (!isFromCount) {// 仅非Count查询加入currentsubject
            // 任务属性字段转换
            if (WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
                // The current subject is read from alias b in single-table mode and from alias e
                // otherwise.
                formFieldMapSQLFiled.put("currentsubject", "b.fcurrentsubject");
            } else {
                formFieldMapSQLFiled.put("currentsubject", "e.fcurrentsubject");
            }

            // 处理转换前的字段
            List<QFilter> afterDealFilters = dealQfiltersBeforeReplace(splitFilter);
            // Before translation, the split filters go through dealQfiltersBeforeReplace. Both
            // branches pass false as the third getFilterSql argument.
            return getFilterSql(afterDealFilters, formFieldMapSQLFiled, Boolean.FALSE.booleanValue());
        } else {
            return getFilterSql(splitFilter, formFieldMapSQLFiled, Boolean.FALSE.booleanValue());
        }
    }

    /**
     * Converts the list's sort expression into SQL order terms. For example, "createdate
     * desc,handlestate asc" gives " a.fcreatedate desc,a.fhandlestate asc", with a leading space
     * from the builder seed and the trailing comma removed. A null or empty input is returned
     * unchanged.
     */
    public String getOrderByStr(String orderBy) {
        if (WfUtils.isEmpty(orderBy)) {
            return orderBy;
        }

        Map<String, String> formFieldMapSQLFiled = new HashMap<String, String>();
        formFieldMapSQLFiled.put("id", "a.fid");
        formFieldMapSQLFiled.put(CREATEDATE, "a.fcreatedate");
        formFieldMapSQLFiled.put(ENDTIME, "a.fendtime");
        formFieldMapSQLFiled.put(BILLNO, "a.fbillno");
        formFieldMapSQLFiled.put("entitynumber", "a.FENTITYNUMBER");// 前台字段为entitynumber
        // Subject, entity name, starter, sender and node name map to themselves, so sorting on
        // them uses these bare names rather than a column under alias a.
        formFieldMapSQLFiled.put(SUBJECT, SUBJECT);
        formFieldMapSQLFiled.put(ENTITYNAME, ENTITYNAME);
        formFieldMapSQLFiled.put(STARTNAME, STARTNAME);
        formFieldMapSQLFiled.put(HANDLESTATE, "a.fhandlestate");
        formFieldMapSQLFiled.put(SENDERNAME, SENDERNAME);
        formFieldMapSQLFiled.put("name", "name");
        formFieldMapSQLFiled.put(PRESENTASSIGNEE, "a.fpresentassignee");

        // Business sort fields come from the same entity choice as in buildFilter, but with a null
        // alias, so they are not prefixed with a.
        if (WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            // 任务属性字段转换
            formFieldMapSQLFiled.putAll(getTaskBusinessSelectFields("wf_hicomment", null));
        } else {
            formFieldMapSQLFiled.putAll(getTaskBusinessSelectFields("wf_hitaskinst", null));
        }

        String[] sqlFiledArray = orderBy.split(",");
        String result = "";

        // 形如: createdate desc,endtime desc
        StringBuilder resultSB = new StringBuilder(" ");
        for (int i = 0; i < sqlFiledArray.length; i++) {
            String[] os = sqlFiledArray[i].split(" ");
            // Only terms that split into exactly a field and a direction are kept. A term with no
            // direction, such as "endtime", is dropped.
            if (os.length == 2) {
                String ob = formFieldMapSQLFiled.get(os[0]) + " " + os[1];
                resultSB.append(ob).append(',');
            }
        }
        // Cuts off the final character, which is normally the trailing comma. When no term was
        // kept, it removes the seed space instead and the result is an empty string.
        result = resultSB.substring(0, resultSB.length() - 1);
        return result;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        // 获取归档的路由信息
        ArchiveFormService.create().injectArchiveRouteInfo(this.getView());

        // Archive routing is applied to the view before the superclass handles the hyperlink
        // click, with the handled task type.
        super.billListHyperLinkClick(args, this.getView(), "handled");
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // Returns early when the workflow service check fails, so the buttons keep whatever state
        // they had before.
        if (!DesignerPluginUtil.checkWorkflowInService(getView())) {
            return;
        }
        ListSelectedRowCollection rows = ((IListView)getView()).getSelectedRows();
        List<Long> taskIds = new ArrayList<Long>();
        // When nothing is selected, no button state changes.
        if (rows != null && !rows.isEmpty()) {
            for (ListSelectedRow row : rows) {
                taskIds.add((Long)row.getPrimaryKeyValue());
            }
            // Loads all selected ids as history tasks ("hitask") in one batch. The same list
            // drives both the circulate buttons and the withdraw button.
            List<TaskInfo> tasks = getTaskService().getTasksByIdsBatchCmd(taskIds, "hitask");
            circulateEnableOrDisable(taskIds, tasks);

            withdrawTaskEnable(tasks);
        }
    }

    /**
     * Withdraw is enabled only when every selected task comes from workflow and the view is not on
     * the archive database. The flow graph depends only on the custom-task test, so archived
     * workflow tasks still allow it.
     */
    private void withdrawTaskEnable(List<TaskInfo> tasks) {

        boolean isCustomTask = isCustomTask(tasks);
        boolean isArchiveDB = ArchiveFormService.create().isArchiveDBInView(getView());
        if (isCustomTask || isArchiveDB) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"btnwithdraw"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[] {"btnwithdraw"});
        }

        if (isCustomTask) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"btnflowgraph"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[] {"btnflowgraph"});
        }
    }

    /**
     * Returns true as soon as one task's source is not "wf", compared without regard to case; an
     * empty list gives false. The Boolean constants are unboxed into the primitive.
     */
    private boolean isCustomTask(List<TaskInfo> tasks) {
        boolean isCustomTask = Boolean.FALSE;
        for (TaskInfo task : tasks) {
            if (!"wf".equalsIgnoreCase(task.getSource())) {
                // 非工作流来源的自定义任务，不让发起撤回
                isCustomTask = Boolean.TRUE;
                break;
            }
        }
        return isCustomTask;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 批量打印按钮显示情况
        if (getView().getFormShowParameter().getCustomParams().containsKey("entityNumber")) {
            String entityNumber = (String)getView().getFormShowParameter().getCustomParam("entityNumber");
            if (WfUtils.isNotEmpty(entityNumber)) {
                this.getView().setVisible(Boolean.TRUE, new String[] {"batchprint"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] {"batchprint"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"batchprint"});
        }
    }

    /**
     * Picks wf_hicomment only when single-table query and hitask-to-hicomment completion are both
     * enabled. buildFilter and getOrderByStr test the same pair, so columns, filters and sort
     * fields all come from one entity.
     */
    private String getEntityName() {
        // 转评实体转换
        String entityName = "wf_hitaskinst";
        if (WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            entityName = "wf_hicomment";
        }
        return entityName;
    }

}
