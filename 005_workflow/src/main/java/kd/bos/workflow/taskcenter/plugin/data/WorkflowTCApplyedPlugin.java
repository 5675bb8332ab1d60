/*
 * Serves the "applyed" list of the workflow task center: it defines the grid columns over
 * wf_hiprocinst, swaps in its own data provider, and handles toolbar clicks, subject hyperlinks
 * and export. Paging and counting go through ApplyedListDataProvider. It turns the list's QFilters
 * and sort expression into SQL text via buildFilter and getOrderByStr, then passes them to
 * TaskService together with the user id and the page-cached entityNumber. Both translators map
 * form field keys to aliased columns (a. and b. prefixes) that the task service query must expose.
 * The page cache key "entityNumber" is read both when columns are built and when the provider is
 * created.
 */
package kd.bos.workflow.taskcenter.plugin.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.listop.ExportList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;

public class WorkflowTCApplyedPlugin extends WorkflowTCDataPlugin {

    /**
     * Column expressions shared by the filter and sort maps; the subject and bill-name fields both
     * resolve to these b. columns.
     */
    private static final  String B_FENTRABILLNAME =  "b.fentrabillname";
    private static final String B_FSUBJECT ="b.FSUBJECT";
    private static final String PROANDVERSION = "proandversion";
    private static final String CREATEDATE = "createdate";
    private static final String SUBJECTSHOW = "subjectshow";
    private static final String ENTRABILLNAMESHOW  = "entrabillnameshow";
    private static final String ENDTIME  = "endtime";
    private static final String BILLNO  = "billno";

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Each row is {caption, field key}. The caption comes from ResManager, so it follows the
        // user's language. In createListColumn the key becomes the field name, the list field key
        // and the "key"-prefixed control key.
        String[][] arrays = {{"Id", "id"}, //用于不显示的字段
                {ResManager.loadKDString("单据编码", "WorkflowTCApplyedPlugin_9", "bos-wf-formplugin", new Object[0]), BILLNO},
                {ResManager.loadKDString("单据", "WorkflowTCApplyedPlugin_1", "bos-wf-formplugin", new Object[0]), ENTRABILLNAMESHOW},
                {ResManager.loadKDString("主题", "WorkflowTCApplyedPlugin_2", "bos-wf-formplugin", new Object[0]), SUBJECTSHOW},
                {ResManager.loadKDString("开始时间", "WorkflowTCApplyedPlugin_3", "bos-wf-formplugin", new Object[0]), CREATEDATE},
                {ResManager.loadKDString("结束时间", "WorkflowTCApplyedPlugin_6", "bos-wf-formplugin", new Object[0]), ENDTIME},
                {ResManager.loadKDString("处理时间（小时）", "WorkflowTCApplyedPlugin_4", "bos-wf-formplugin", new Object[0]), "handletime"},
                {ResManager.loadKDString("处理总时间（小时）", "WorkflowTCApplyedPlugin_7", "bos-wf-formplugin", new Object[0]), "totalhandleduration"},
                {ResManager.loadKDString("单据编码/流程/版本/方案名称", "WorkflowTCApplyedPlugin_5", "bos-wf-formplugin", new Object[0]), PROANDVERSION}};

        Map<String, String> fieldWidths = new HashMap<>(); // 增加一个map 来设置字段宽度
        List<IListColumn>  listColumns = args.getListColumns();

        String entityNumber = this.getPageCache().get("entityNumber");

        // Columns are parented to the grid rather than to the event source, so the first
        // ListGridView among the source's direct children replaces it; if none is found, the
        // source itself stays the parent.
        Container parent = (Container)args.getSource();
        for(Control control : parent.getItems()){
                if(control instanceof ListGridView){
                    parent = (Container) control;
                    break;
                }
        }

        // Columns already present are left untouched, so the hard-coded set is only added to an
        // empty list.
        if(!listColumns.isEmpty())
            return;

        for(String[] arr : arrays){
            IListColumn listColumn = createListColumn(arr, "wf_hiprocinst", fieldWidths, entityNumber);
            listColumn.setParentViewKey(parent.getKey());
            listColumn.setBlankFieldCanOrderAndFilter(true);
            if(SUBJECTSHOW.equals(arr[1]))
                listColumn.setHyperlink(true);

            // Only these five columns allow sorting and filtering from the grid; each of them has
            // an entry in both buildFilter and getOrderByStr.
            if(ENTRABILLNAMESHOW.equals(arr[1]) || SUBJECTSHOW.equals(arr[1])  || CREATEDATE.equals(arr[1]) || ENDTIME.equals(arr[1]) || BILLNO.equals(arr[1]))
                listColumn.setColumnOrderAndFilter(true);
            else
                listColumn.setColumnOrderAndFilter(false);

            listColumns.add(listColumn);
        }
    }

    public ListColumn createListColumn(String[] arr, String entity, Map<String, String> fieldWidths, String entityNumber) {
        // flag marks a column to hide. It is set for id and totalhandleduration, and for the
        // bill-name column when an entity number is cached. For example, {"Id", "id"} gets
        // visibility 0, while the billno column gets 13.
        boolean flag = false;
        if(WfUtils.isNotEmpty(entityNumber) && ENTRABILLNAMESHOW.equals(arr[1]))
            flag = true;

        if("id".equalsIgnoreCase(arr[1]) || "totalhandleduration".equals(arr[1]))
            flag = true;

        ListColumn listColumn = new ListColumn();
        listColumn.setCaption(new LocaleString(arr[0]));
        listColumn.setClassName("className");
        listColumn.setEntityName(entity);
        listColumn.setFieldName(arr[1]);
        listColumn.setKey("key" + arr[1]);
        listColumn.setListFieldKey(arr[1]);
        listColumn.setSeq(2);
        // A width is applied only when the map holds a non-blank value for the field key;
        // otherwise the grid's default width is kept.
        String width = fieldWidths.get(arr[1]);
        if (StringUtils.isNotBlank(width))
            listColumn.setWidth(new LocaleString(width));
        listColumn.setVisible(flag ? 0 : 13);
        return listColumn;
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        String userId = RequestContext.get().getUserId();
        IFormView view = getView();
        // The provider captures the current user id and the cached entity number, so its data and
        // counts are scoped to that user and, when an entity number is set, to that entity.
        args.setListDataProvider(new WorkflowTCApplyedPlugin.ApplyedListDataProvider(userId, this.getPageCache().get("entityNumber"), view));
        return;
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch(key) {
            case "btnrefresh":
                this.refreshData();
                break;
            case "btnbill":
                String appNum = this.getView().getFormShowParameter().getAppId();
                // The bill list opens unless the form runs under app id "wf" (compared
                // case-insensitively), in which case the user also needs the specific permission
                // checked here. A blank app id skips the check.
                if (!StringUtils.isNotBlank(appNum) || !"wf".equals(appNum.toLowerCase(Locale.getDefault())) || PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_historicalprocesses", "47150e89000000ac")) {
                    this.showBill("applyed");
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("您没有查询的权限！", "WorkflowTCDataPlugin_30", "bos-wf-formplugin", new Object[0]));
                }
                break;
            case "circulated":
                this.circulated("applyed");
                break;
            case "viewComments":
                this.viewComments("applyed");
        }

    }

    class ApplyedListDataProvider extends ListDataProvider {
        /**
         * Filled by getData with the page it last fetched; it stays null until the first getData
         * call.
         */
        private QueryResult queryResult = null;
        private String userId;
        private String entityNumber;
        private IFormView view;

        public QueryResult getQueryResult() {
            return this.queryResult;
        }

        public void setQueryResult(QueryResult queryResult) {
            this.queryResult = queryResult;
        }

        public ApplyedListDataProvider(String userId, String entityNumber, IFormView view) {
            super();
            this.userId = userId;
            this.entityNumber = entityNumber;
            this.view = view;
        }

        public DynamicObjectCollection getData(int start, int limit) {
            // Archive routing is injected into the query builder before filters or sort are read
            // from it, and getRealCount does the same, so pages and totals use the same routing.
            ArchiveFormService.create().injectArchiveRouteInfo(view,this.getQueryBuilder());
            String orderBy = this.getOrderByExpr();
            orderBy = WorkflowTCApplyedPlugin.this.getOrderByStr(orderBy);
            // buildFilter is expected to return SQL text mapped to its positional parameters. Only
            // the first entry is used, and an empty map leaves an empty filter string and no
            // parameters.
            Map<String, List<Object>> filterSqlAndParams = WorkflowTCApplyedPlugin.this.buildFilter(this.getQFilters());
            String filterSql = "";
            List<Object> params = new ArrayList();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = (Map.Entry)filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = (List)entry.getValue();
            }

            this.queryResult = new QueryResult();
            TaskService taskService = WorkflowTCApplyedPlugin.this.getTaskService();
            // Start and limit page the result under the "applyed" type. The same type and filter
            // go to getTaskCenterDataCount, so the total matches the pages.
            DynamicObjectCollection data = taskService.getTaskCenterData(start, limit, this.userId, null, this.entityNumber, "applyed", filterSql, (List)params, orderBy);
            this.queryResult.setCollection(data);
            return data;
        }

        /**
         * Repeats getData's filter building without the sort, since a count does not depend on
         * order; the long count from the task service is cast to int.
         */
        public int getRealCount() {
            ArchiveFormService.create().injectArchiveRouteInfo(view,this.getQueryBuilder());
            Map<String, List<Object>> filterSqlAndParams = WorkflowTCApplyedPlugin.this.buildFilter(this.getQFilters());
            String filterSql = "";
            List<Object> params = new ArrayList();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = (Map.Entry)filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = (List)entry.getValue();
            }

            TaskService taskService = WorkflowTCApplyedPlugin.this.getTaskService();
            return (int)taskService.getTaskCenterDataCount(this.userId, "applyed", this.entityNumber, filterSql, (List)params);
        }

    }

    /**
     * Both the display keys and their base keys (subjectshow/subject,
     * entrabillnameshow/entrabillname) map to the same column, so a filter on either one works.
     * The translation into SQL and parameters is done by the inherited getFilterSql.
     */
    public Map<String, List<Object>> buildFilter(List<QFilter> filters) {
        Map<String, String> formFieldMapSQLFiled = new HashMap();
        formFieldMapSQLFiled.put("id", "a.fid");
        formFieldMapSQLFiled.put(CREATEDATE, "a.fcreatedate");
        formFieldMapSQLFiled.put(ENDTIME, "a.fendtime");
        formFieldMapSQLFiled.put("entitynumber", "a.FENTITYNUMBER");
        formFieldMapSQLFiled.put(SUBJECTSHOW, B_FSUBJECT);
        formFieldMapSQLFiled.put("subject", B_FSUBJECT);
        formFieldMapSQLFiled.put(ENTRABILLNAMESHOW, B_FENTRABILLNAME);
        formFieldMapSQLFiled.put("entrabillname", B_FENTRABILLNAME);
        formFieldMapSQLFiled.put(PROANDVERSION, "b.FNAME");
        formFieldMapSQLFiled.put(BILLNO, "a.fbillno");

        return (Map)this.getFilterSql(filters, formFieldMapSQLFiled);
    }

    // Translates the list's "field direction" sort expression into SQL column names
    public String getOrderByStr(String orderBy) {
        String result;
        if (!WfUtils.isEmpty(orderBy)) {
            Map<String, String> formFieldMapSQLFiled = new HashMap();
            formFieldMapSQLFiled.put("id", "a.fid");
            formFieldMapSQLFiled.put(CREATEDATE, "a.fcreatedate");
            formFieldMapSQLFiled.put(ENDTIME, "a.fendtime");
            formFieldMapSQLFiled.put("entitynumber", "a.FENTITYNUMBER");
            formFieldMapSQLFiled.put(SUBJECTSHOW, B_FSUBJECT);
            formFieldMapSQLFiled.put(ENTRABILLNAMESHOW, B_FENTRABILLNAME);
            formFieldMapSQLFiled.put("handletime", "a.fduration");
            formFieldMapSQLFiled.put(PROANDVERSION, "b.FNAME");
            formFieldMapSQLFiled.put(BILLNO, "a.fbillno");
            // Example: "createdate desc,billno asc" gives " a.fcreatedate desc,a.fbillno asc".
            // Parts that are not exactly a field and asc/desc separated by one space are dropped.
            // If every part is dropped, the result is empty, because the leading space is cut off
            // in place of the missing trailing comma.
            String[] sqlFiledArray = orderBy.split(",");
            result = "";
            StringBuilder resultSB = new StringBuilder(" ");

            for(int i = 0; i < sqlFiledArray.length; ++i) {
                String[] os = sqlFiledArray[i].split(" ");
                if (os.length == 2 && ("asc".equalsIgnoreCase(os[1]) || "desc".equalsIgnoreCase(os[1]))) {
                    String ob = formFieldMapSQLFiled.get(os[0]) + " " + os[1];
                    resultSB.append(ob).append(',');
                }
            }

            // Removes the comma appended after the last accepted item.
            result = resultSB.substring(0, resultSB.length() - 1);
            return result;
        } else {
            result = orderBy;
            return result;
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Archive route info is set on the view before the approval page is opened from it.
        ArchiveFormService.create().injectArchiveRouteInfo(this.getView());
        this.billListHyperLinkClick(args, this.getView(), "applyed");
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
        // Adds nothing to the parent's filter setup.
        super.filterContainerInit(args);
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args, IFormView view, String type) {
        IListView lv = (IListView)this.getView();
        Long procInstId = (Long)lv.getFocusRowPkId();
        // Only businessKey and entitynumber are loaded, which is enough to check that the source
        // bill still exists.
        HistoricProcessInstanceEntity hiProcInstEntity = (HistoricProcessInstanceEntity)this.getRepositoryService().findEntityById(procInstId, "wf_hiprocinst", String.format("%s,%s", "businessKey", "entitynumber"));
        String entitynumber = hiProcInstEntity.getEntitynumber();
        String businesskey = hiProcInstEntity.getBusinessKey();
        // A missing bill shows a tip for 3000 ms and no page is opened.
        boolean isBillExist = ORM.create().exists(entitynumber, businesskey);
        if (!isBillExist) {
            this.getView().showTipNotification(WFMultiLangConstants.getBillNotExistTip(), 3000);
        } else {
            // A false result is shown as a tip saying the row may have changed and should be
            // refreshed.
            Boolean isTaskExist = WorkflowTCDataPluginUtil.showApprovalPage((Long)lv.getFocusRowPkId(), view, this.getApprovalCallBack(), type);
            if (!isTaskExist) {
                this.getView().showTipNotification(ResManager.loadKDString("当前这条数据可能已经变更，请刷新后再查看", "WorkflowTCDataPlugin_19", "bos-wf-formplugin", new Object[0]), 3000);
            }
        }

        // The event is cancelled in every case, so the list's default hyperlink handling does not
        // also run.
        args.setCancel(true);
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Export is cancelled only when getSelectedRows returns null; all other operations pass
        // through unchanged.
        if (args.getSource() instanceof ExportList && this.getSelectedRows() == null) {
            args.setCancel(true);
        }

    }
}
