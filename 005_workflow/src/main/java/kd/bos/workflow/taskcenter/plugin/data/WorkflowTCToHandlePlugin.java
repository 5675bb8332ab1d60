/*
 * Drives the to-handle task list of the workflow task center. It builds the grid columns, picks
 * one of four data providers, turns list filters and sort expressions into SQL fragments for the
 * task service, and handles toolbar clicks and row selection. The page-cache values transfer,
 * delegate and folderId choose the mode, and column building, row formatting, filter setup,
 * provider choice and SQL mapping all read them. The cancel and withdraw-transfer buttons first
 * show a confirm box, and its callback id routes a Yes answer back to confirmCallBack. Selection
 * events recompute which toolbar buttons are enabled.
 */
package kd.bos.workflow.taskcenter.plugin.data;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.filter.SchemeFilterView;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.listop.ExportList;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListGridView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.design.util.TohandleGroupUtil;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SuspendType;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;

/**
 * 待办(数据插件)
 */
public class WorkflowTCToHandlePlugin extends WorkflowTCDataPlugin {

    /**
     * Toolbar key of the withdraw-transfer button, also used as the confirm callback id so that
     * confirmCallBack can match the answer to its own prompt.
     */
    private static final String BTNWITHDRAW_TRANSFER = "btnwithdraw_transfer";

    private static final String BTNCIRCULATED = "btncirculated";

    private static final String BTNCIRCULATELOG = "circulatelog";

    private static final String CREATEDATE = "createdate";

    private static final String HANDLESTATE = "handlestate";

    private static final String SUBJECT = "subject";

    private static final String STARTNAME = "startname";

    private static final String ENTITYNAME = "entityname";

    private static final String BILLNO = "billno";

    /**
     * Toolbar key of the transfer button; transferEnableOrDisable enables or disables it, and
     * clearing the selection re-enables it.
     */
    private static final String BTNTRANSFER = "btntransfer";

    private static final String SENDERNAME = "sendername";

    private static final String BIZTRACENO = "biztraceno";

    /**
     * Compare-type ids kept on the priority filter column; removeCobPassDate reads only the key
     * set, so the values take no part in the shown code.
     */
    private final static Map<String, String> mapping = new HashMap<>();

    static {
        // Keys are matched against CompareType.getId(), so any compare type whose id is not one of
        // these two is dropped from the priority filter.
        mapping.put("105", "stringEquals");
        mapping.put("106", "stringNotEquals");
    }

    /**
     * 创建列表的字段
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 添加字段
        String entityNumber = getPageCache().get("entityNumber");
        // At most one of these cache values is expected per page; each changes the column set, and
        // folderId also turns off the dynamic entity columns.
        String transfer = getPageCache().get("transfer");
        String delegate = getPageCache().get("delegate");
        String folderId = getPageCache().get("folderId");
        List<String[]> arrays = new ArrayList<>();
        // Base layout by index: 0 id, 1 billno, 2 entityname, 3 startname, 4 subject, 5
        // handlestate, 6 name, 7 sendername, 8 createdate, 9 priorityshow, 10 an empty entry; the
        // set calls below rely on these positions.
        arrays.add(new String[]{"Id", "id"});
        arrays.add(new String[]{ResManager.loadKDString("单据编码", "WorkflowTCToHandlePlugin_1", "bos-wf-formplugin", new Object[0]), BILLNO});
        arrays.add(new String[]{ResManager.loadKDString("单据", "WorkflowTCToHandlePlugin_2", "bos-wf-formplugin", new Object[0]), ENTITYNAME});
        arrays.add(new String[]{ResManager.loadKDString("发起人", "WorkflowTCToHandlePlugin_3", "bos-wf-formplugin", new Object[0]), STARTNAME});
        arrays.add(new String[]{ResManager.loadKDString("主题", "WorkflowTCToHandlePlugin_4", "bos-wf-formplugin", new Object[0]), SUBJECT});
        arrays.add(new String[]{ResManager.loadKDString("状态", "WorkflowTCToHandlePlugin_5", "bos-wf-formplugin", new Object[0]), HANDLESTATE});
        arrays.add(new String[]{ResManager.loadKDString("当前节点", "WorkflowTCToHandlePlugin_6", "bos-wf-formplugin", new Object[0]), "name"});
        arrays.add(new String[]{ResManager.loadKDString("上一步处理人", "WorkflowTCToHandlePlugin_7", "bos-wf-formplugin", new Object[0]), SENDERNAME});
        arrays.add(new String[]{ResManager.loadKDString("创建时间", "WorkflowTCToHandlePlugin_8", "bos-wf-formplugin", new Object[0]), CREATEDATE});
        arrays.add(new String[]{" ", "priorityshow"});
        arrays.add(new String[]{"", ""}); // 占位，委托时替换为优先级列
        // In transfer mode only the caption of index 7 changes: the sendername column gets the
        // configured transfer name followed by the localized suffix, and its key stays sendername.
        if (WfUtils.isNotEmpty(transfer)) {
            arrays.set(7, new String[]{String.format(ResManager.loadKDString("%s给", "WorkflowTCToHandlePlugin_9", "bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getTransferName()), SENDERNAME});
        }else if(!WfUtils.isEmpty(delegate)){
            // In delegate mode indexes 7 to 10 shift: trustee and delegatetime take slots 7 and 8,
            // createdate moves to 9, and priorityshow fills the former empty slot at 10.
            arrays.set(7, new String[]{ResManager.loadKDString("受托人", "WorkflowTCToHandlePlugin_22", "bos-wf-formplugin", new Object[0]), "trustee"});
            arrays.set(8, new String[]{ResManager.loadKDString("委托时间", "WorkflowTCToHandlePlugin_23", "bos-wf-formplugin", new Object[0]), "delegatetime"});
            arrays.set(9, new String[]{ResManager.loadKDString("创建时间", "WorkflowTCToHandlePlugin_8", "bos-wf-formplugin", new Object[0]), CREATEDATE});
            arrays.set(10, new String[]{" ", "priorityshow"});

        }
        // Appended after the empty entry, so it sits at index 11 before any dynamic insertion; the
        // loop below hides it.
        arrays.add(new String[]{ResManager.loadKDString("业务跟踪号", "WorkflowTCToHandlePlugin_25", "bos-wf-formplugin", new Object[0]), BIZTRACENO});

        // The dynamic columns are inserted only after the index-based replacements above, because
        // inserting at 5 first would move sendername and the other fixed columns off indexes 7 to
        // 10.
        if (StringUtils.isBlank(transfer) && StringUtils.isBlank(delegate) && StringUtils.isBlank(folderId)) {
            // 添加根据流程实体获取的动态列
            List<String[]> dynamicArrays = getDynamicListColumnsArray(entityNumber, "wf_task");
            // Inserting at index 5 places the entity-specific columns between subject and
            // handlestate.
            arrays.addAll(5, dynamicArrays);
        }

        Map<String, String> fieldWidths = new HashMap<>();
        List<IListColumn> listColumns = args.getListColumns();
        // The columns are parented to the first ListGridView child of the source container, or to
        // the source itself when it has none.
        Container parent = (Container) args.getSource();
        for (Control control : parent.getItems()) {
            if (control instanceof ListGridView) {
                parent = (Container) control;
                break;
            }
        }
        // When the event already carries columns, none are added, so a second call never
        // duplicates the list.
        if(!listColumns.isEmpty()){
        	return;
        }

        for (String[] arr : arrays) {
            // The fieldWidths map starts empty and is shared by every createListColumn call in
            // this loop.
            IListColumn listColumn = createListColumn(arr, "wf_task", fieldWidths, entityNumber);
            listColumn.setParent(parent);
            listColumn.setParentViewKey(parent.getKey());
            // Lets a column still be sorted and filtered when its field is blank.
            listColumn.setBlankFieldCanOrderAndFilter(true);
            // 设置主题超链接
            if (SUBJECT.equals(arr[1])) {
                listColumn.setHyperlink(true);
            }
            // Any column keyed active or biztraceno is created but hidden, so it can still be used
            // without showing in the grid.
            if ("active".equals(arr[1]) || BIZTRACENO.equals(arr[1])) {
                listColumn.setVisible(0);
            }
            // Only the fixed business columns and dynamic columns whose key contains biz_ can be
            // sorted and filtered; id, priorityshow, trustee, biztraceno and the empty entry
            // cannot.
            if (!BILLNO.equals(arr[1]) && !STARTNAME.equals(arr[1]) && !ENTITYNAME.equals(arr[1]) && !SUBJECT.equals(arr[1])
                    && !"name".equals(arr[1]) && !"delegatetime".equals(arr[1]) && !CREATEDATE.equals(arr[1]) && !HANDLESTATE.equals(arr[1])
                    && !SENDERNAME.equals(arr[1]) && !arr[1].contains("biz_")) {
                listColumn.setColumnOrderAndFilter(false);

            } else {
                listColumn.setColumnOrderAndFilter(true);

            }
            listColumns.add(listColumn);
        }


    }

    @Override
    public void packageData(PackageDataEvent e) {
        // In transfer, delegate and folder modes the method returns before super.packageData, so
        // none of the formatting below or in the parent runs there.
        if (!StringUtils.isBlank(getPageCache().get("transfer")) || !StringUtils.isBlank(getPageCache().get("delegate")) || !StringUtils.isBlank(getPageCache().get("folderId")))
            return;
        DynamicObject rowData = e.getRowData();
        ColumnDesc source = (ColumnDesc) e.getSource();
        IDataEntityProperty srcFieldProp = source.getSrcFieldProp();
        String key = source.getKey();
        // Only dynamic business columns backed by a decimal or date-time property get the
        // preformatted value; every other column goes straight to super.
        if (source.getKey().contains("biz_") &&
                (srcFieldProp instanceof DecimalProp || srcFieldProp instanceof DateTimeProp)) {
            Object[] arr = (Object[]) e.getFormatValue();
            // When the second element equals the string 0E-10 and the row has no bizformat value,
            // the method returns without replacing the value and without calling super.
            if (arr.length > 1) {
                if ("0E-10".equals(arr[1])) {
                    if (StringUtils.isBlank(rowData.get("bizformat")))
                        return;
                }
            }
            // The display text comes from the sibling row field named after the column key with a
            // _format suffix; for example, column biz_amount reads biz_amount_format.
            arr[0] = rowData.get(key + "_format");
            e.setFormatValue(arr);
        }
        // Called for every column that does not return early above, after any replacement of the
        // formatted value.
        super.packageData(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        String userId = RequestContext.get().getUserId();
        // Loads the current user's to-handle groups; their count decides whether the group filter
        // is shown at all.
        DynamicObjectCollection dyObjs = TohandleGroupUtil.getTohandleGroupByUserId(0, -1, userId, null, null);
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator<FilterColumn> commonIterator = commonFilterColumns.iterator();
        while (commonIterator.hasNext()) {
            CommonFilterColumn filterColumn = (CommonFilterColumn) commonIterator.next();
            String fieldName = filterColumn.getFieldName();
            if (!"groupnumber.name".equals(fieldName)) {
                continue;
            }
            // With one group or none, the group filter is useless and is removed; the break right
            // after the remove stops the iterator from being advanced over the changed list.
            if (dyObjs.size() <= 1) {
                commonFilterColumns.remove(filterColumn);
                break;
            }
            // 给下拉项赋值
            List<ComboItem> items = new ArrayList<>(dyObjs.size());
            // The fixed ungrouped entry always comes first with its own localized caption, and the
            // loop skips a loaded row with the same id so that entry appears only once.
            items.add(createComboItem("945713897455805440", ResManager.getLocaleString("未分组", "WorkflowTCToHandlePlugin_24", "bos-wf-formplugin")));
            for (int i = 0; i < dyObjs.size(); i++) {
                if (dyObjs.get(i).getLong("id") != 945713897455805440L) {
                    // Each group name is wrapped for the current request language only.
                    LocaleString ls = new LocaleString(RequestContext.get().getLang().toString(), dyObjs.get(i).getString("name"));
                    items.add(createComboItem(String.valueOf(dyObjs.get(i).get("id")), ls));
                }
            }
            filterColumn.setComboItems(items);
        }
        // The priority filter is trimmed before super runs, so the parent sees the reduced scheme
        // filter columns.
        removeCobPassDate(args.getFilterContainerInitEvent());
        super.filterContainerInit(args);
    }

    /**
     * 优先级筛选只保留等于、不等于运算；转办或委托时移除优先级筛选
     */
    private void removeCobPassDate(FilterContainerInitEvent event) {
        // Reaches the scheme filter view through reflection on a private field; any failure, such
        // as a missing field or a cast error, is caught below and the columns stay as they were at
        // that point.
        try {
            String transfer = this.getPageCache().get("transfer");
            String delegate = this.getPageCache().get("delegate");
            Set<String> ids = mapping.keySet();
            // getDeclaredField looks only at the event's own class, so the field must be declared
            // on that exact class.
            Field field = event.getClass().getDeclaredField("schemeFilterView");
            ReflectionUtils.makeAccessible(field);
            SchemeFilterView schemeFilterView = (SchemeFilterView) field.get(event);
            List<FilterColumn> filterColumns = schemeFilterView.getFilterColumns();
            Iterator<FilterColumn> columnsIterator = filterColumns.iterator();
            while (columnsIterator.hasNext()) {
                FilterColumn column = columnsIterator.next();
                if ("prioritynumber".equals(column.getFieldName())) {
                    // In transfer or delegate mode the priority column is removed through the
                    // iterator, which keeps the loop valid while the list shrinks.
                    if (WfUtils.isNotEmpty(transfer) || WfUtils.isNotEmpty(delegate)) {
                        columnsIterator.remove();
                        continue;
                    }
                    //获取私有变量
                    SchemeFilterColumn schemeFilterColumn = (SchemeFilterColumn) column;
                    // The compareTypes list is read from the column's private field and changed in
                    // place, so the column itself offers only the kept compare types afterwards.
                    Field compareTypesField = schemeFilterColumn.getClass().getDeclaredField("compareTypes");
                    ReflectionUtils.makeAccessible(compareTypesField);
                    List<CompareType> compareTypes = (List<CompareType>) compareTypesField.get(schemeFilterColumn);
                    //只保留精确匹配的
                    compareTypes.removeIf(temp -> !ids.contains(temp.getId()));
                }
            }
        } catch (Exception e) {
            // Failures are logged at info level with a fixed message and are not rethrown, so
            // setting up the filter container still completes.
            logger.info("WorkflowTCToHandlePlugin_removeCobPassDate:移除优先级筛选条件异常");
        }
    }

    private ComboItem createComboItem(String value, LocaleString caption) {
        ComboItem item = new ComboItem();
        item.setValue(value);
        item.setCaption(caption);
        return item;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Passes the toHandle page type to the shared hyperlink handler, then clears the grid
        // selection.
        super.billListHyperLinkClick(args, this.getView(), "toHandle");
        WorkflowTCDataPluginUtil.clearSelectData(getView());
    }


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The parent provider setup runs first; each branch below then replaces the provider.
        super.beforeCreateListDataProvider(args);
        String userId = RequestContext.get().getUserId();
        String folderIdstr = getPageCache().get("folderId");
        String transfer = getPageCache().get("transfer");
        String delegate = getPageCache().get("delegate");
        // Precedence is folder, then transfer, then delegate, then the default to-handle provider,
        // so when several cache keys are set only the first match counts.
        if (WfUtils.isNotEmpty(folderIdstr)) {
            // A cached folderId that is not numeric makes parseLong throw NumberFormatException
            // here.
            long folderId = Long.parseLong(folderIdstr);
            args.setListDataProvider(new CustomListDataProviderImpl(folderId));
        } else if (WfUtils.isNotEmpty(transfer)) {
            args.setListDataProvider(new TransferListDataProviderImpl(userId));
        } else if (WfUtils.isNotEmpty(delegate)) {
            args.setListDataProvider(new DelegateListDataProviderImpl(userId));
        } else {
            // 设置自定义数据
            args.setListDataProvider(new ToHandleListDataProvider(userId, this.getPageCache().get("entityNumber")));
        }

    }

    /**
     * 未选中行时取消引出
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Export is cancelled only when getSelectedRows returns null; the parent hook still runs
        // either way.
        if (args.getSource() instanceof ExportList && getSelectedRows() == null) {
            args.setCancel(true);
        }
        super.beforeDoOperation(args);

    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // When the workflow service check fails, the button states are left unchanged.
        if (!DesignerPluginUtil.checkWorkflowInService(getView())) {
            return;
        }
        // Reads the selection after the click, so the button states match the rows now selected.
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        controlButtonState(rows);
    }

    private void controlButtonState(ListSelectedRowCollection rows) {
        List<Long> taskIds = new ArrayList<>();
        // With rows selected, all three checks share one task list from a single batch load, and
        // with none selected the six buttons are enabled again.
        if (rows != null && !rows.isEmpty()) {
            for (ListSelectedRow row : rows) {
                // Primary keys are cast to Long, so any other key type throws ClassCastException.
                taskIds.add((Long) row.getPrimaryKeyValue());
            }
            // The null second argument is passed through unchanged to the batch task load.
            List<TaskInfo> tasks = getTaskService().getTasksByIdsBatchCmd(taskIds, null);
            // 判断所选中的任务是否有协办记录
            boolean isContainCoordinateRecored = CoordinateRecordUtil.getIsContainCoordinateRecored(taskIds);
            // 转办
            transferEnableOrDisable(taskIds, isContainCoordinateRecored, tasks);
            // 传阅
            circulateEnableOrDisable(taskIds, tasks);
            // 批量审批/驳回
            batchOpEnableOrDisable(taskIds, tasks);
        } else {
            // Resets the transfer, circulate, batch approve and reject, cancel and convert buttons
            // to enabled when nothing is selected.
            this.getView().setEnable(Boolean.TRUE, new String[]{BTNTRANSFER, BTNCIRCULATED, "btnbatchapprove", "btnbatchreject", "btncancel", "btnconvert"});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Register the listeners on the billlistap grid, so that select-all and clear-selection
        // are handled in addition to single-row clicks.
        BillList gridView = (BillList) this.getControl("billlistap");
        // Select-all runs the same button-state check as a row click, using the grid's own
        // selection.
        gridView.addListRowSelectAllListeners(selectAllEvent -> {
            BillList billList = (BillList) selectAllEvent.getSource();
            ListSelectedRowCollection rows = billList.getSelectedRows();
            controlButtonState(rows);
        });
        // Clearing the selection re-enables only the transfer and circulate buttons.
        gridView.addClearSelectionListener(clearSelection -> this.getView().setEnable(Boolean.TRUE, new String[]{BTNTRANSFER, BTNCIRCULATED}));
    }

    private void transferEnableOrDisable(List<Long> taskIds, boolean isContainCoordinateRecored, List<TaskInfo> tasks) {
        boolean btnTransferEnable = false;
        // The service decides whether every selected task allows transfer, using the preloaded
        // task list.
        boolean isAllowTransfer = getTaskService().isAllTasksAllowTransfer(taskIds, tasks);
        // Counts wf_durationdetail rows for the selected tasks that are manual suspensions not yet
        // undone; any such row blocks transfer.
        QFilter filter1 = new QFilter("taskid", "in", taskIds.toArray());
        QFilter qFilter2 = new QFilter("type", "=", SuspendType.MANUALSUSPEND.getCode());
        QFilter qFilter3 = new QFilter("undosuspendtime", "is null", null);
        QFilter[] filters = {filter1, qFilter2, qFilter3};
        Long durations = getRepositoryService().getEntityCountByFilter("wf_durationdetail", filters);
        // Transfer is allowed when no open manual suspension exists and either no task has a
        // coordinate record or exactly one task is selected; for example, three tasks with one
        // coordinate record stay disabled, while one such task alone is enabled.
        if (!isContainCoordinateRecored && isAllowTransfer && durations == 0) {
            btnTransferEnable = true;
        } else if (taskIds.size() == 1 && isContainCoordinateRecored && isAllowTransfer && durations == 0) {
            btnTransferEnable = true;
        }
        // Whatever the checks above decided, the button is disabled when any selected task is a
        // delegate task for the current user.
        if (TaskDelegateUtil.isContainDelegateTask(taskIds, Long.parseLong(RequestContext.get().getUserId()))) {
            btnTransferEnable = false;
        }
        this.getView().setEnable(btnTransferEnable, BTNTRANSFER);

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Keys not listed fall to the default and do nothing.
        switch (key) {
            case "btnrefresh":
                refreshData();
                break;
            // The plain, delegate and convert buttons all open the same handling flow.
            case "btnhandle":
            case "btndelegatehandle":
            case "btnconvert":
                handleData();
                break;
            case "btnbatchapprove":
                handleTask("approve");
                break;
            case "btnbatchreject":
                handleTask("reject");
                break;
            case "btnbill":
                showBill("toHandle");
                break;
            case BTNCIRCULATED:
                showCirculationPage();
                break;
            case "circulatelog":
                showCirculateLog();
                break;
            case BTNTRANSFER:
                showTaskTransfer();
                break;
            case BTNWITHDRAW_TRANSFER:
                showWithdrawTansfer();
                break;
            case "batchprint":
                ListSelectedRowCollection selectedRows = getSelectedRows();
                // Batch print runs only when at least one row is selected.
                if (selectedRows == null || selectedRows.size() <= 0) {
                    return;
                } else {
                    batchPrint();
                }
                break;
            case "btncancel":
                beforeCloseTasks();
                break;
            case "rejectinner":
                rejectInner();
                break;
            default:
                break;
        }
    }

    private void rejectInner() {
        // Only the first selected row is used, and nothing opens when getSelectedRow returns null.
        ListSelectedRowCollection rows = getSelectedRow();
        if (rows != null) {
            Long taskId = (Long) rows.get(0).getPrimaryKeyValue();
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("wf_rejectinnernode");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            HashMap<String, Object> customParams = new HashMap<>();
            customParams.put("taskId", taskId);
            parameter.setCustomParams(customParams);
            // The modal form closes back to this plugin under the callback id rejectInner.
            parameter.setCloseCallBack(new CloseCallBack(this, "rejectInner"));
            getView().showForm(parameter);

        }
    }

    private void beforeCloseTasks() {
        ListSelectedRowCollection rows = this.getSelectedRow();
        if (rows != null && !rows.isEmpty()) {
            // The prompt includes the number of selected rows; a Yes answer comes back through
            // confirmCallBack under the id btncancel.
            String info = String.format(ResManager.loadKDString("确定要取消选中的%s条任务吗？", "WorkflowTCToHandlePlugin_21", "bos-wf-formplugin", new Object[0]), rows.size());
            getView().showConfirm(info, MessageBoxOptions.YesNo, new ConfirmCallBackListener("btncancel"));
        }
    }

    private void closeTasks() {
        // The selection is read again when the confirm box closes, so the tasks closed are the
        // ones selected at that moment.
        ListSelectedRowCollection rows = this.getSelectedRow();
        if (rows != null && !rows.isEmpty()) {
            List<Long> taskIds = new ArrayList<>(rows.size());
            for (ListSelectedRow row : rows) {
                taskIds.add((Long) row.getPrimaryKeyValue());
            }
            try {
                // The list is refreshed only after closeTasks succeeds; a WFBizException is shown
                // as an error notification instead.
                getTaskService().closeTasks(taskIds);
                refreshData();
            } catch (WFBizException e) {
                this.getView().showErrorNotification(e.getMessage());
            }
        }
    }

    private void handleTask(String opType) {
        // The operation type is cached before the selection check, so a later batch step can read
        // approve or reject from btnBatchOpType.
        this.getPageCache().put("btnBatchOpType", opType);
        ListSelectedRowCollection rows = this.getSelectedRows();
        if (rows != null && !rows.isEmpty()) {
            batchHandleData(rows);
        }
    }

    private void showWithdrawTansfer() {
        ListSelectedRowCollection rows = this.getSelectedRow();
        if (rows != null) {
            // Only the prompt is shown here; the withdrawal itself runs in confirmCallBack when
            // the answer is Yes.
            this.getView().showConfirm(String.format(ResManager.loadKDString("确定撤回%s的任务吗？", "WorkflowTCToHandlePlugin_10", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getTransferName()), MessageBoxOptions.YesNo, new ConfirmCallBackListener(BTNWITHDRAW_TRANSFER));
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // The parent handles its own callback ids first; the two branches below act only on a Yes
        // answer.
        super.confirmCallBack(e);
        if (BTNWITHDRAW_TRANSFER.equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            ListSelectedRowCollection rows = this.getSelectedRow();
            if (rows != null) {
                String result;
                // Only the first selected task is withdrawn.
                Long taskId = (Long) rows.get(0).getPrimaryKeyValue();
                Long userId = Long.valueOf(RequestContext.get().getUserId());
                try {
                    String taskType = this.getTaskType(taskId);
                    Map<String, Object> withdrawResult = null;
                    // A null type means getTaskType has already shown the reason, so the method
                    // stops without refreshing or logging.
                    if (taskType == null) {
                        return;
                    } else if ("participant".equals(taskType)) {
                        // Only the participant path returns a result map; a non-empty map is shown
                        // as a message with its title and details.
                        withdrawResult = getTaskService().withdrawTansferTask(taskId, userId);
                    } else if ("coordinate".equals(taskType)) {
                        // The coordinate path returns nothing, so it always ends with the success
                        // notification.
                        getTaskService().withdrawTransferCoordinateTask(taskId, userId);
                    } else {
                        // Any other participant type is reported with the type inserted into the
                        // message, and nothing is withdrawn.
                        String unsupportedMsg = ResManager.loadKDString("任务类型为(%s)，不支持撤回，请联系管理员。", "WorkflowTCToHandlePlugin_15", "bos-wf-formplugin", new Object[0]);
                        result = String.format(unsupportedMsg, taskType);
                        this.getView().showErrorNotification(result);
                        return;

                    }
                    // A null or empty result means a plain success, shown for 3000 ms.
                    if (withdrawResult != null && !withdrawResult.isEmpty()) {
                        Map<String, Object> message = withdrawResult;
                        String title = (String) message.get("title");
                        String details = (String) message.get("details");
                        getView().showMessage(title, details, null);
                    } else {
                        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s撤回成功。", "WorkflowTCToHandlePlugin_11", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getTransferName()), 3000);
                    }
                    // After a withdrawal the list is refreshed and an operation log entry is
                    // written with the task id; for example, task 42 is logged with the task-code
                    // text filled with 42.
                    this.refreshData();
                    String taskCodeMsg = ResManager.loadKDString("任务编码：%s", "WorkflowTCToHandlePlugin_13", "bos-wf-formplugin", new Object[0]);
                    result = String.format(taskCodeMsg, taskId);
                    WfUtils.addLog("wf_task", String.format(ResManager.loadKDString("撤回%s", "WorkflowTCToHandlePlugin_12", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getTransferName()), result);
                } catch (NumberFormatException e1) {
                    // Only NumberFormatException is caught and logged; other exceptions leave the
                    // method.
                    logger.error(WfUtils.getExceptionStacktrace(e1));
                }
            }

        } else if ("btncancel".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            // Answering Yes to the cancel prompt closes the selected tasks.
            closeTasks();
        }
    }

    private String getTaskType(Long taskId) {
        // Looks for transfer handle-log rows of this task that are not admin forwards; exactly one
        // such row is needed to know who received the transfer.
        QFilter q1 = new QFilter("taskid", "=", taskId);
        QFilter q3 = new QFilter("type", "=", "transfer");
        QFilter q5 = new QFilter("isadminforward", "=", Character.valueOf('0'));
        DynamicObject[] taskhandlelogs = BusinessDataServiceHelper.load("wf_taskhandlelog", "id,assigneeid", new QFilter[]{q1, q3, q5});
        // No transfer log means nothing can be withdrawn; the error is shown here and null tells
        // the caller to stop.
        if (taskhandlelogs.length == 0) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("不存在%s日志，请联系管理员。", "WorkflowTCToHandlePlugin_17", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getTransferName()));
            return null;
        } else if (taskhandlelogs.length >= 2) {
            // Two or more transfer logs are not supported for withdrawal, and the method returns
            // null after showing the error.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("存在两次以上（包含两次）的%s记录，暂不支持撤销。", "WorkflowTCToHandlePlugin_18", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getTransferName()));
            return null;
        } else {
            // The assignee of the single transfer log is the user whose participant row decides
            // the task type.
            Long transferId = taskhandlelogs[0].getLong("assigneeid");
            QFilter q4 = new QFilter("userid", "=", transferId);
            // Looks up that user's participant rows on the same task.
            DynamicObject[] participants = BusinessDataServiceHelper.load("wf_participant", "id,type", new QFilter[]{q1, q4});
            // No participant row means the task was already handled or transferred on, so
            // withdrawal is refused.
            if (participants.length == 0) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("任务可能已被处理或%s，不能撤回。", "WorkflowTCToHandlePlugin_19", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getTransferName()));
                return null;
            } else if (participants.length > 2) {
                // More than two rows are reported as a data problem and return null.
                this.getView().showErrorNotification(ResManager.loadKDString("一条任务同一参与人出现多次，属于逻辑问题，请联系管理员。", "WorkflowTCToHandlePlugin_20", "bos-wf-formplugin", new Object[0]));
                return null;
            } else {
                // With one or two rows, the type of the first row is returned, such as participant
                // or coordinate.
                return participants[0].getString("type");
            }
        }
    }

    /**
     * Supplies the to-handle tasks of one custom folder; page data and total count go through the
     * same filter mapping but with different buildFilter flags.
     */
    class CustomListDataProviderImpl extends ListDataProvider {

        /**
         * Holds the page loaded by the last getData call; it stays null until then.
         */
        private QueryResult queryResult = null;

        private long folderId;

        public QueryResult getQueryResult() {
            return queryResult;
        }

        public void setQueryResult(QueryResult queryResult) {
            this.queryResult = queryResult;
        }

        public CustomListDataProviderImpl(long folderId) {
            this.folderId = folderId;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The grid's sort expression is rewritten to SQL column names before the query.
            String orderBy = getOrderByExpr();
            orderBy = getOrderByStr(orderBy);
            // buildFilter gives either an empty map or one entry from SQL text to its parameters,
            // so only the first entry is read; empty leaves the SQL blank and the parameters
            // empty.
            Map<String, List<Object>> filterSqlAndParams = buildFilter(getQFilters());
            String filterSql = "";
            List<Object> params = new ArrayList<>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }
            queryResult = new QueryResult();
            TaskService service = getTaskService();
            // Uses the toHandle page type for the folder query.
            DynamicObjectCollection c = service.getTaskCenterCustomData(start, limit, folderId, "toHandle", filterSql, params, orderBy);
            queryResult.setCollection(c);
            return c;
        }

        @Override
        public int getRealCount() {
            TaskService service = getTaskService();
            // The count passes isFromCount true, so its filters skip dealQfiltersBeforeReplace and
            // the currentsubject mapping used for page data.
            Map<String, List<Object>> filterSqlAndParams = buildFilter(getQFilters(), true, true);
            String filterSql = "";
            List<Object> params = new ArrayList<>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }
            // The service count is narrowed to int.
            return (int) service.getTaskCenterCustomCount(folderId, "toHandle", filterSql, params);
        }
    }

    /**
     * Default provider for the current user's to-handle tasks, optionally narrowed to one entity;
     * it rewrites handlestate filters into active and suspensionstate conditions before building
     * SQL.
     */
    class ToHandleListDataProvider extends ListDataProvider {
        private QueryResult queryResult = null;
        private String userId;
        private String entityNumber;

        /**
         * Makes analyzeHandlestateFilter run once per provider instance, so getData and
         * getRealCount do not each add the extra conditions.
         */
        private boolean analyzeFilterDone = Boolean.FALSE;

        public QueryResult getQueryResult() {
            return queryResult;
        }

        public void setQueryResult(QueryResult queryResult) {
            this.queryResult = queryResult;
        }

        public ToHandleListDataProvider(String userId, String entityNumber) {
            this.userId = userId;
            this.entityNumber = entityNumber;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The rewrite must run before buildFilter so the added conditions reach the SQL.
            analyzeHandlestateFilter();
            String orderBy = getOrderByExpr();
            orderBy = getOrderByStr(orderBy);
            Map<String, List<Object>> filterSqlAndParams = buildFilter(getQFilters());
            String filterSql = "";
            List<Object> params = new ArrayList<>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }
            queryResult = new QueryResult();
            TaskService taskService = getTaskService();
            // The null argument is passed unchanged to the task service.
            DynamicObjectCollection data = taskService.getTaskCenterData(start, limit, userId, null, entityNumber, "toHandle", filterSql, params, orderBy);
            queryResult.setCollection(data);
            return data;
        }

        @Override
        public int getRealCount() {
            TaskService taskService = getTaskService();
            // Called here too because the count can be requested before any page data, and the
            // flag keeps it from running twice.
            analyzeHandlestateFilter();
            Map<String, List<Object>> filterSqlAndParams = buildFilter(getQFilters(), true, true);
            String filterSql = "";
            List<Object> params = new ArrayList<>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }
            return (int) taskService.getTaskCenterDataCount(userId, "toHandle", entityNumber, filterSql, params);
        }

        private void analyzeHandlestateFilter() {
            // Skips the rewrite once it has run for this provider.
            if (analyzeFilterDone) {
                return;
            }
            List<QFilter> filters = getQFilters();
            int type = 0;
            QFilter targetFilter = null;
            List<QFilter> handlestateFilters = new ArrayList<>();
            // Collects handlestate filters at the top level, matched without case, and inside
            // nested filters, matched exactly.
            for (QFilter f : getQFilters()) {
                if ("handlestate".equalsIgnoreCase(f.getProperty())) {
                    handlestateFilters.add(f);
                }
                // Only the direct nests of each filter are checked, not nests of nests.
                if (f.getNests(true) != null && !f.getNests(true).isEmpty()) {
                    List<QFilter.QFilterNest> nests = f.getNests(true);
                    for (int i = 0; i < nests.size(); i++) {
                        if ("handlestate".equals(nests.get(i).getFilter().getProperty())) {
                            handlestateFilters.add(nests.get(i).getFilter());
                        }
                    }
                }
            }
            // When several handlestate filters exist, the last one processed sets the type.
            for (QFilter filter : handlestateFilters) {
                if (filter.getProperty().equalsIgnoreCase("handlestate")) {
                    String cp = filter.getCP();
                    // An equals filter on freeze gives type 2, on manualSuspended type 3, and on
                    // any other value type 1; an empty value changes nothing.
                    if (cp.equals(QCP.equals) && !(filter.getValue() instanceof QEmptyValue)) {
                        String v = (String) filter.getValue();
                        if ("freeze".equalsIgnoreCase(v)) {
                            targetFilter = filter;
                            type = 2;
                        } else if ("manualSuspended".equalsIgnoreCase(v)) {
                            targetFilter = filter;
                            type = 3;
                        } else {
                            type = 1;
                        }
                    } else if (cp.equals("in")) {
                        // An in filter gives type 6 with both states, 5 with freeze only, 4 with
                        // manualSuspended only, and 1 otherwise; for example, pending and freeze
                        // give type 5.
                        List<String> v = (List<String>) filter.getValue();
                        if (v.contains("freeze") && v.contains("manualSuspended")) {
                            targetFilter = filter;
                            type = 6;
                        } else if (v.contains("freeze")) {
                            targetFilter = filter;
                            type = 5;
                        } else if (v.contains("manualSuspended")) {
                            targetFilter = filter;
                            type = 4;
                        } else {
                            type = 1;
                        }
                    }
                }
            }
            // Type 1 keeps the filter and adds active = 1 and suspensionstate = 1, so frozen and
            // suspended tasks drop out.
            if (type == 1) {
                filters.add(new QFilter("active", QCP.equals, "1"));
                filters.add(new QFilter("suspensionstate", QCP.equals, "1"));
            } else if (type == 2) {
                // Types 2 and 3 remove the handlestate filter from the top-level list and replace
                // it with active = 0 or suspensionstate = 2.
                filters.remove(targetFilter);
                filters.add(new QFilter("active", QCP.equals, "0"));
            } else if (type == 3) {
                filters.remove(targetFilter);
                filters.add(new QFilter("suspensionstate", QCP.equals, "2"));
            } else if (type == 4 && targetFilter != null) {
                // Types 4 to 6 keep the in filter and OR the state conditions onto it; for
                // example, type 5 becomes handlestate in the list OR active = 0.
                targetFilter.or("suspensionstate", QCP.equals, "2");
            } else if (type == 5 && targetFilter != null) {
                targetFilter.or("active", QCP.equals, "0");
            } else if (type == 6 && targetFilter != null) {
                targetFilter.or("active", QCP.equals, "0").or("suspensionstate", QCP.equals, "2");
            }
            // Set even when no handlestate filter was found, so the scan is not repeated.
            analyzeFilterDone = Boolean.TRUE;
        }
    }


    /**
     * Supplies the to-handle tasks the current user has transferred, identified by uid.
     */
    class TransferListDataProviderImpl extends ListDataProvider {
        private QueryResult queryResult = null;
        private String uid;

        public QueryResult getQueryResult() {
            return queryResult;
        }

        public void setQueryResult(QueryResult queryResult) {
            this.queryResult = queryResult;
        }

        public TransferListDataProviderImpl(String uid) {
            this.uid = uid;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            String orderBy = getOrderByExpr();
            orderBy = getOrderByStr(orderBy);
            Map<String, List<Object>> filterSqlAndParams = buildFilter(getQFilters());
            String filterSql = "";
            List<Object> params = new ArrayList<>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }
            queryResult = new QueryResult();
            TaskService service = getTaskService();
            // Page data uses the default buildFilter flags, so with the display setting on
            // sendername maps to the transfer column c.fassigneeformat, or c.fassignee with it
            // off.
            DynamicObjectCollection c = service.getTaskCenterTransferData(start, limit, uid, "toHandle", filterSql, params, orderBy);
            queryResult.setCollection(c);
            return c;

        }

        @Override
        public int getRealCount() {
            TaskService service = getTaskService();
            // The count passes isNeedsendername false, so sendername and startname map to the
            // plain b.fsendername and b.FSTARTNAME columns.
            Map<String, List<Object>> filterSqlAndParams = buildFilter(getQFilters(), false, true);
            String filterSql = "";
            List<Object> params = new ArrayList<>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }
            return (int) service.getTaskCenterTransferCount(uid, "toHandle", filterSql, params);
        }
    }

    /**
     * Supplies the to-handle tasks the current user has delegated.
     */
    class DelegateListDataProviderImpl extends ListDataProvider {

        private QueryResult queryResult = null;
        private String userId;

        public QueryResult getQueryResult() {
            return queryResult;
        }

        public void setQueryResult(QueryResult queryResult) {
            this.queryResult = queryResult;
        }

        public DelegateListDataProviderImpl(String userId) {
            this.userId = userId;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            String orderBy = getOrderByExpr();
            orderBy = getOrderByStr(orderBy);
            // Logs the raw filters at info level before they are turned into SQL.
            WorkflowTCToHandlePlugin.this.logger.info("tohandle1:" + getQFilters().toString());
            // Both page data and count pass isFromCount true, so delegate data also skips
            // dealQfiltersBeforeReplace and the currentsubject mapping.
            Map<String, List<Object>> filterSqlAndParams = buildFilter(getQFilters(), true, true);
            String filterSql = "";
            List<Object> params = new ArrayList<>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }
            queryResult = new QueryResult();
            DynamicObjectCollection collection = getTaskService().getTaskCenterDelegateData(start, limit, userId, "toHandle", filterSql, params, orderBy);
            queryResult.setCollection(collection);
            return collection;
        }

        @Override
        public int getRealCount() {
            Map<String, List<Object>> filterSqlAndParams = buildFilter(getQFilters(), true, true);
            String filterSql = "";
            List<Object> params = new ArrayList<>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }
            return (int) getTaskService().getTaskCenterDelegateCount(userId, "toHandle", filterSql, params);
        }
    }

    /**
     * Page-data variant: sendername mapping on, count mode off.
     */
    public Map<String, List<Object>> buildFilter(List<QFilter> filters) {
        return buildFilter(filters, true, false);
    }

    public Map<String, List<Object>> buildFilter(List<QFilter> filters, boolean isNeedsendername, boolean isFromCount) {
        // With no filters the caller gets an empty map and queries without a filter clause.
        if (filters.isEmpty()) {
            return Collections.emptyMap();
        }
        // Maps list field keys to SQL columns under the aliases a, b, c and cl that the task
        // service queries use.
        Map<String, String> formFieldMapSQLFiled = new HashMap<>(20);
        formFieldMapSQLFiled.put("id", "a.fid");
        formFieldMapSQLFiled.put(CREATEDATE, "a.fcreatedate");
        String transfer = getPageCache().get("transfer");
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        // Inside the message center, createdate points to c.fcreatedate only in the plain
        // to-handle mode; folder, transfer and delegate modes keep a.fcreatedate.
        if ("wf_msg_center".equals(parentFormId)) {
            String folderIdstr = getPageCache().get("folderId");
            String delegate = getPageCache().get("delegate");
            if (WfUtils.isEmpty(folderIdstr) && WfUtils.isEmpty(transfer) && WfUtils.isEmpty(delegate)) {
                formFieldMapSQLFiled.put(CREATEDATE, "c.fcreatedate");
            }
        }
        formFieldMapSQLFiled.put(BILLNO, "a.fbillno");
        formFieldMapSQLFiled.put("biztraceno", "a.FBIZTRACENO");
        formFieldMapSQLFiled.put(SUBJECT, "b.FSUBJECT");
        formFieldMapSQLFiled.put(ENTITYNAME, "b.FENTITYNAME");
        formFieldMapSQLFiled.put("entitynumber", "a.FENTITYNUMBER");
        formFieldMapSQLFiled.put(HANDLESTATE, "a.Fhandlestate");
        formFieldMapSQLFiled.put("name", "b.fname");
        formFieldMapSQLFiled.put("processinstanceid", "a.fprocinstid");
        formFieldMapSQLFiled.put("participantname", "b.fparticipantname");
        formFieldMapSQLFiled.put("active", "a.FISACTIVE");
        formFieldMapSQLFiled.put("groupnumber", "a.fgroupnumber");
        formFieldMapSQLFiled.put("priority", "c.fpriority");
        formFieldMapSQLFiled.put("orgunitid", "a.forgunitid");
        // the main org of the task's process instance, the org the task monitor limits an org administrator by
        formFieldMapSQLFiled.put("processinstanceid.mainorgid", "(SELECT e.fmainorgid FROM t_wf_execution e WHERE e.fid = a.fprocinstid)");
        // With the display setting on, startname and sendername use the formatted columns;
        // transfer mode takes sendername from the c alias in either case.
        if (WfConfigurationUtil.isDisplaySetting() && isNeedsendername) {
            formFieldMapSQLFiled.put(STARTNAME, "b.fstartnameformat");
            if (WfUtils.isNotEmpty(transfer)) {
                formFieldMapSQLFiled.put(SENDERNAME, "c.fassigneeformat");
            } else {
                formFieldMapSQLFiled.put(SENDERNAME, "b.fsendernameformat");
            }
        } else if (isNeedsendername) {
            formFieldMapSQLFiled.put(STARTNAME, "b.FSTARTNAME");
            if (WfUtils.isNotEmpty(transfer)) {
                formFieldMapSQLFiled.put(SENDERNAME, "c.fassignee");
            } else {
                formFieldMapSQLFiled.put(SENDERNAME, "b.fsendername");
            }
        } else {
            // Without sendername mapping, both names use plain b columns whatever the mode.
            formFieldMapSQLFiled.put(STARTNAME, "b.FSTARTNAME");
            formFieldMapSQLFiled.put(SENDERNAME, "b.fsendername");
        }
        formFieldMapSQLFiled.put("suspensionstate", "a.fsuspensionstate");
        formFieldMapSQLFiled.put("groupnumber.id", "a.fgroupnumber");
        // Entity business fields are added last, so they replace any earlier entry with the same
        // key.
        formFieldMapSQLFiled.putAll(getTaskBusinessSelectFields("wf_task", "a"));

        // The parent splits parallel filters before mapping.
        List<QFilter> splitFilter = super.wrapParallelQFilter(filters);
        // Page data also maps currentsubject and applies dealQfiltersBeforeReplace before building
        // the SQL; counts skip both.
        if (!isFromCount) {
            formFieldMapSQLFiled.put("currentsubject", "cl.fcurrentsubject");
            List<QFilter> afterDealFilters = this.dealQfiltersBeforeReplace(splitFilter);
            return getFilterSql(afterDealFilters, formFieldMapSQLFiled, false);
        }
        return getFilterSql(splitFilter, formFieldMapSQLFiled, false);
    }

    /**
     * Rewrites a sort expression of comma-separated field and direction pairs into SQL columns; an
     * empty expression is returned unchanged.
     */
    public String getOrderByStr(String orderBy) {
        if (WfUtils.isEmpty(orderBy)) {
            return orderBy;
        }
        Map<String, String> formFieldMapSQLFiled = new HashMap<>();
        formFieldMapSQLFiled.put("id", "a.fid");
        String folderIdstr = getPageCache().get("folderId");
        String transfer = getPageCache().get("transfer");
        String delegate = getPageCache().get("delegate");
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        // createdate follows the same message-center rule as buildFilter.
        if ("wf_msg_center".equals(parentFormId)) {
            if (WfUtils.isEmpty(folderIdstr) && WfUtils.isEmpty(transfer) && WfUtils.isEmpty(delegate)) {
                formFieldMapSQLFiled.put(CREATEDATE, "c.fcreatedate");
            } else {
                formFieldMapSQLFiled.put(CREATEDATE, "a.fcreatedate");
            }
        } else {
            formFieldMapSQLFiled.put(CREATEDATE, "a.fcreatedate");
        }
        formFieldMapSQLFiled.put(BILLNO, "a.fbillno");
        // subject, entityname, startname, name, participantname and sendername are passed through
        // unchanged, while the other fields map to aliased columns.
        formFieldMapSQLFiled.put(SUBJECT, SUBJECT);
        formFieldMapSQLFiled.put(ENTITYNAME, ENTITYNAME);
        formFieldMapSQLFiled.put("entitynumber", "a.FENTITYNUMBER");
        formFieldMapSQLFiled.put(HANDLESTATE, "a.Fhandlestate");
        formFieldMapSQLFiled.put(STARTNAME, STARTNAME);
        formFieldMapSQLFiled.put("name", "name");
        formFieldMapSQLFiled.put("processinstanceid", "a.fprocinstid");
        formFieldMapSQLFiled.put("participantname", "participantname");
        formFieldMapSQLFiled.put(SENDERNAME, SENDERNAME);
        formFieldMapSQLFiled.put("delegatetime", "p.fcreatedate");
        // Business fields are mapped with a null alias here, unlike the alias a used for filters.
        formFieldMapSQLFiled.putAll(getTaskBusinessSelectFields("wf_task", null));
        // Each comma-separated item is split on single spaces.
        String[] sqlFiledArray = orderBy.split(",");
        String result = "";
        StringBuilder resultSB = new StringBuilder(" ");
        for (int i = 0; i < sqlFiledArray.length; i++) {
            String[] os = sqlFiledArray[i].split(" ");
            // Only items with exactly a field and a direction are kept; for example, billno
            // desc,createdate asc gives a.fbillno desc,a.fcreatedate asc with a leading space.
            if (os.length == 2) {
                String ob = formFieldMapSQLFiled.get(os[0]) + " " + os[1];
                resultSB.append(ob).append(',');
            }
        }
        // Drops the trailing comma; when no item was kept, the single leading space is removed and
        // the result is an empty string.
        result = resultSB.substring(0, resultSB.length() - 1);
        return result;
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The cancel and convert buttons are hidden when the message system parameter does not
        // start the business flow.
        if (!MessageSystemParamterUtils.startBizFlow()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btncancel", "btnconvert"});
        }
        // Batch print is shown only when the form is opened with a non-empty entityNumber custom
        // parameter.
        if (this.getView().getFormShowParameter().getCustomParams().containsKey("entityNumber")) {
            String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
            if (WfUtils.isNotEmpty(entityNumber)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"batchprint"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"batchprint"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"batchprint"});
        }
    }

}
