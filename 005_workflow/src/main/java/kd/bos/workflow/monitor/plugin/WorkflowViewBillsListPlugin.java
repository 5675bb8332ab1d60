/*
 * Shows a list of bills linked to a given process instance through circulation relations, in place
 * of the parent's historical-process list. Columns are built once with fixed widths, and data
 * comes from an inner provider that pages through the history service using the processInstanceId
 * custom parameter; filters from the list are dropped because buildFilter returns an empty map.
 * Clicking the bill code link opens the bill read-only in a new tab of the parent view unless a
 * tab for it already exists, and a toolbar item shows the bill relation graph for one selected
 * row.
 */
package kd.bos.workflow.monitor.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListGridView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;

/**
 * 查看单据列表动态表单插件
 */
public class WorkflowViewBillsListPlugin extends WorkflowHistoricalProcessesPlugin {

    /**
     * 单据名称字段
     */
    private static final String ENTRABILLNAMESHOW = "entrabillnameshow";

    /**
     * 运行状态
     */
    private static final String SUBJECTSHOW = "subjectshow";
    /**
     * 单据编码字段
     */
    private static final String STARTNAME = "startname";
    /**
     * 单据标识字段
     */
    private static final String ENTITYNUMBER = "entitynumber";
    /**
     * 业务单据关系
     */
    private static final String BTN_VIEWBILLRELATIONGRAPH = "viewbillrelationgraph";

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Each pair is caption then field key; the Id column has no entry in fieldWidths, while
        // the other four widths add up to 100%.
        String[][] arrays =
            new String[][] {new String[] {"Id", "id"},
                new String[] {ResManager.loadKDString("单据名称", "WorkflowViewBillsListPlugin_0", "bos-wf-formplugin"),
                    ENTRABILLNAMESHOW},
                new String[] {ResManager.loadKDString("单据标识", "WorkflowViewBillsListPlugin_1", "bos-wf-formplugin"),
                    ENTITYNUMBER},
                new String[] {ResManager.loadKDString("单据编码", "WorkflowViewBillsListPlugin_2", "bos-wf-formplugin"),
                    STARTNAME},
                new String[] {ResManager.loadKDString("运行状态", "WorkflowViewBillsListPlugin_3", "bos-wf-formplugin"),
                    SUBJECTSHOW}};

        Map<String, String> fieldWidths = new HashMap<>();
        fieldWidths.put(ENTRABILLNAMESHOW, "35%");
        fieldWidths.put(ENTITYNUMBER, "30%");
        fieldWidths.put(STARTNAME, "20%");
        fieldWidths.put(SUBJECTSHOW, "15%");

        List<IListColumn> listColumns = args.getListColumns();
        BillList billList = (BillList)args.getSource();

        // 未找到表格时以列表本身作为列的父容器
        Container listGridView = billList;

        // The first ListGridView child becomes the parent of the new columns; without one the
        // BillList itself is used.
        for (Control control : billList.getItems()) {
            if (control instanceof ListGridView) {
                listGridView = (ListGridView)control;
                break;
            }
        }
        // Columns are added only when the list has none yet, so a repeated call leaves existing
        // columns untouched.
        if (!listColumns.isEmpty()) {
            return;
        }
        for (String[] arr : arrays) {
            // Columns are created by the inherited createListColumn against the
            // wf_historicalprocesses form, and each has setColumnOrderAndFilter(false) applied.
            IListColumn listColumn = createListColumn(null, arr, "wf_historicalprocesses", fieldWidths);
            listColumn.setBlankFieldCanOrderAndFilter(true);
            listColumn.setParent(listGridView);
            listColumn.setParentViewKey(listGridView.getKey());
            listColumn.setColumnOrderAndFilter(false);

            // Only the bill code column is a hyperlink; billListHyperLinkClick handles its clicks.
            if (STARTNAME.equals(arr[1])) {
                listColumn.setHyperlink(true);
            }
            listColumns.add(listColumn);
        }
    }

    /**
     * 查看单据
     * 
     * @param pkId
     */
    private void viewBill(Object pkId) {

        // 打开任务处理页面，查看单据详情
        DynamicObject dynamicObject =
            BusinessDataServiceHelper.loadSingle(pkId, "wf_circulaterelation");
        // The circulation relation row supplies the bill's form id and primary key; both feed the
        // tab check and the show parameter.
        String entityNumber = dynamicObject.getString(ENTITYNUMBER);
        Long businessKey = dynamicObject.getLong("businesskey");

        // The tab key joins form id and key, e.g. form bill_a with key 1001 gives "bill_a1001"; if
        // a tab with this key is already open, nothing is shown.
        String type = String.format("%s%s", entityNumber, businessKey);
        boolean hasCurrentPageTab = WorkflowTCDataPluginUtil.hasCurrentPageTab(businessKey, type, this.getView());
        if (!hasCurrentPageTab) {
            // 打开任务处理页面
            IFormView formView = this.getView().getParentView();
            // The bill opens through the parent view as a new tab in _submaintab_ in view status,
            // with rights granted and the license flag set in its custom params.
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPageId(WorkflowTCDataPluginUtil.getPageId(businessKey, type, formView));
            billShowParameter.getOpenStyle().setTargetKey("_submaintab_");
            billShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            billShowParameter.setBillStatus(BillOperationStatus.VIEW);
            billShowParameter.setFormId(entityNumber);
            billShowParameter.setPkId(businessKey);
            // 绑定单据转换控制插件
            billShowParameter.addCustPlugin("kd.bos.workflow.runtime.plugin.BillConvertControlPlugin");
            billShowParameter.setHasRight(true);
            billShowParameter.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
            formView.showForm(billShowParameter);
            // 发送父页面的指令
            getView().sendFormAction(formView);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args, IFormView view, String type) {
        // The focused row's key is a circulation relation id, which viewBill loads; cancelling the
        // event stops the default hyperlink handling.
        Object pkId = ((IListView)getView()).getFocusRowPkId();
        this.viewBill(pkId);
        args.setCancel(true);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        String processInstanceId = (String)this.getView().getFormShowParameter().getCustomParam("processInstanceId");
        // The processInstanceId custom parameter is read when the provider is created, and every
        // page and count query uses it.
        args.setListDataProvider(new HistoryListDataProvider(processInstanceId));
    }

    /**
     * Both getData and getRealCount call this, so the history service always gets an empty filter
     * SQL and an empty parameter list.
     */
    @Override
    public Map<String, List<Object>> buildFilter(List<QFilter> filters) {
        // 不使用传入的过滤条件
        return Collections.emptyMap();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (BTN_VIEWBILLRELATIONGRAPH.equals(key)) {
            viewBillRelationGraph(evt);
        } else {
            // Items other than the relation graph go to the inherited handler.
            super.itemClick(evt);
        }
    }

    /**
     * 查看关联业务单据流程图
     * 
     * @param evt
     */
    private void viewBillRelationGraph(ItemClickEvent evt) {
        ListSelectedRowCollection rows = ((IListView)getView()).getSelectedRows();
        // Exactly one selected row is required; none or several show the tip instead.
        if (rows != null && rows.size() == 1) {
            Long circulateRelationId = (Long)rows.get(0).getPrimaryKeyValue();
            // Only the business key and process instance id are loaded, the two values the
            // relation graph needs.
            String fields = String.format("%s,%s", "businesskey", "procinstid");
            CirculateRelationEntity entity = (CirculateRelationEntity)getRepositoryService()
                .findEntityById(circulateRelationId, "wf_circulaterelation", fields);
            BizFlowUtil.showBillRelation(entity.getProcinstId(), getView(), entity.getBusinessKey());
        } else {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择一条数据。", "WorkflowViewBillsListPlugin_6", "bos-wf-formplugin"));
        }
    }

    /**
     * Inner, non-static provider: it calls the outer plugin's order-by conversion, filter builder,
     * history service and logger, and keeps the last QueryResult built by getData.
     */
    class HistoryListDataProvider extends ListDataProvider{
        private QueryResult queryResult = null;
        private String processInstanceId;

        public QueryResult getQueryResult() {
            return queryResult;
        }

        public void setQueryResult(QueryResult queryResult) {
            this.queryResult = queryResult;
        }

        public HistoryListDataProvider(String processInstanceId) {
            this.processInstanceId = processInstanceId;
        }

        /**
         * 获取指定范围内的数据集合
         *
         * @param start 起始位置
         * @param limit 获取数量
         * @return 数据集合
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            String orderBy = getOrderByExpr();
            // The list's order expression is converted by the outer getOrderByStr before it
            // reaches the service.
            orderBy = WorkflowViewBillsListPlugin.this.getOrderByStr(orderBy);
            Map<String, List<Object>> filterSqlAndParams = WorkflowViewBillsListPlugin.this.buildFilter(getQFilters());
            String filterSql = "";
            List<Object> params = new ArrayList<>();

            if (!filterSqlAndParams.isEmpty()) {
                // Only the first map entry is used: its key is the filter SQL and its value the
                // parameter list.
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }

            queryResult = new QueryResult();
            // The count is queried before the page data, so a count error that getDataCount
            // rethrows ends the call before any data is read.
            queryResult.setDataCount(getDataCount(filterSqlAndParams));

            DynamicObjectCollection data = null;
            // A KDException while reading the page is logged with its code and stack trace and
            // leaves data null, so a null collection is stored and returned.
            try {
                data = WorkflowViewBillsListPlugin.this.getHistoryService().getViewBillsData(start, limit, processInstanceId, filterSql, params, orderBy);
            } catch (KDException ex) {
                WorkflowViewBillsListPlugin.this.logger.info(ex.getErrorCode().toString());
                WorkflowViewBillsListPlugin.this.logger.info(WfUtils.getExceptionStacktrace(ex));
            }
            queryResult.setCollection(data);
            return data;
        }

        /**
         * 获取真实数据的数量
         *
         * @return 真实数据的数量
         */
        @Override
        public int getRealCount() {
            // Builds the same filter as getData and counts with it.
            Map<String, List<Object>> filterSqlAndParams = WorkflowViewBillsListPlugin.this.buildFilter(getQFilters());
            return getDataCount(filterSqlAndParams);
        }

        private int getDataCount(Map<String, List<Object>> filterSqlAndParams) {
            int dataCount = 0;
            String filterSql = "";
            List<Object> params = new ArrayList<>();

            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }
            try {
                // The service count is cast to int. An engine-not-configured error shows its
                // message and yields zero; any other KDException is rethrown to the caller.
                dataCount = (int)WorkflowViewBillsListPlugin.this.getHistoryService().getViewBillsCount(processInstanceId, filterSql, params);
            }catch (KDException ex){
                if (WFErrorCode.workflowEngineNotConfiguration().equals(ex.getErrorCode())) {
                    WorkflowViewBillsListPlugin.this.getView().showMessage(ex.getMessage());
                } else {
                    throw ex;
                }
            }
            return dataCount;
        }
    }
}
