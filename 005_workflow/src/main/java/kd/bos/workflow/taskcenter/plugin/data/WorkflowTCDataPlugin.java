/*
 * Serves as the shared list plugin for the workflow task-center lists. It reads the selected rows,
 * enables or disables buttons from the state of the selected tasks, and opens the approval,
 * transfer, circulation, reminder, bill, log and print forms. It also turns QFilter lists into a
 * SQL fragment with positional parameters. The page cache carries state between a button handler
 * and the confirm or close callback that finishes the step. For example, a batch handle stores the
 * operation type and the task ids in the cache, shows a confirm with a callback id, and
 * confirmCallBack or closedCallBack reads those values back and continues the flow.
 */
package kd.bos.workflow.taskcenter.plugin.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MulComboListColumn;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.workflow.component.WFNavigationBar;
import kd.bos.workflow.design.batchsetting.plugin.ProcessInfoInitializeTaskClick;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingJobInfo;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.MessageCenterPlugin;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;

/**
 * @Description 任务中心列表的基础插件，提供任务数据的查询、过滤条件的sql拼装以及列表按钮的公共操作。
 */
public class WorkflowTCDataPlugin extends AbstractListPlugin implements IConfirmCallBack {

    /**
     * LIKE and AND carry their own surrounding spaces, so the SQL builders below can append them
     * directly between a column name and a placeholder without adding separators.
     */
    private static final String	LIKE	        = " like ";
    private static final String	AND	            = " AND ";
    private static final String	SCENES	        = "scenes";
    private static final String	FOLDER_ID	    = "folderId";
    private static final String	ENTITY_NUMBER	= "entityNumber";
    /**
     * Close-callback id attached by getApprovalCallBack; closedCallBack answers it by refreshing
     * the list.
     */
    private static final String	APPROVALPAGELISTCALLBACK	    = "approvalpagelistcallback";
    /**
     * Resource key shared by the "data may already have been handled, refreshing" tip that
     * handleData, showBill and msgReminders show before they refresh.
     */
    private static final String	WORKFLOW_TC_DATA_PLUGIN_5	    = "WorkflowTCDataPlugin_5";

    /**A，表示老的打印。 B表示新的打印*/
    public static final String OLDPRINTTYPE   = "A";
    /**
     * batchPrint compares the template's ftype column with these two values. A type matching
     * neither builds no PrintJob and no PrintTask.
     */
    public static final String NEWPRINTTYPE   = "B";

    /**
     * Built from getClass(), so a subclass instance logs under the subclass name, not this class.
     */
    protected Log logger = LogFactory.getLog(this.getClass());


    /**
     * Form ids opened by msgReminders and by the non-coordinate branch of showTaskTransfer.
     */
    private static final String  WF_TASKREMINDER	= "wf_taskreminder";
    private static final String	 WF_TRANSFERTOHANDLETASK	= "wf_transfertohandletask";
    /**
     * Button key that afterCreateNewData makes visible only when the tabletype custom parameter is
     * wf_hitaskinst.
     */
    private static final String  EXPORTEXCEL    = "exportexcel";


    /**
     * Used three ways: as a confirm callback id, as a close callback id for the batch approval
     * form, and as the page-cache key that holds the comma-separated task id string waiting for
     * confirmation.
     */
    private static final String APPROVALPAGEFORBATCHCALLBACK = "approvalPageForBatchcallback";
    /**
     * Confirm callback id for the "unprocessed coordinate task" question. The task ids wait in the
     * page cache under the key "taskids" as a JSON list.
     */
    private static final String CALLBACK_ISCONTAINUNDOCOORDINATE = "callBack_isContainUndoCoordinate";
    /**
     * Serves as the close callback id of the transfer form and also as the custom-parameter and
     * page-cache key that marks a transfer-mode list in afterCreateNewData.
     */
    private static final String TRANSFER	= "transfer";
    private static final String DELEGATE	= "delegate";
    /**批量操作类型的缓存标识*/
    protected static final String   BTNBATCHOPTYPE      = "btnBatchOpType";
    /**
     * Page-cache key of a JSON map from process instance id to the page id of the operation-log
     * list already opened for it.
     */
    private static final String KEY_OPENED_LOG_LIST_ID = "openedLogIds";
    /**批量审批的按钮标识*/
    private static final String BTNBATCHAPPROVE = "btnbatchapprove";
    /**批量驳回的按钮标识*/
    private static final String BTNBATCHREJECT = "btnbatchreject";
    /**批量处理的按钮标识*/
    protected static final String BTNBATCHHANDLE = "btnhandle";
    /**托管待办页面的处理按钮标识*/
    protected static final String BTNDELEGATEHANDLE = "btndelegatehandle";
    /**批量取消的按钮标识*/
    protected static final String BTNCANCEL = "btncancel";
    /**
     * CLOSECALLBACKAFTERCONVERT is passed as the callback id to the manual push and draw helpers;
     * closedCallBack refreshes the list when it comes back.
     */
    protected static final String BTNCONVERT = "btnconvert";
    protected static final String CLOSECALLBACKAFTERCONVERT = "closeCallBackAfterConvert";
    protected static final String BATCHPRINT = "batchprint";

    /**
     * Page-cache key under which abandon stores the selected process instance id before it asks
     * for confirmation. It is an instance field, not a constant.
     */
    protected String CURRENT_PROCESSINSTANCE_ID     = "current_processInstance_id";

    /**单据列表、流程监控列表的强制终止*/
    protected static final String BAR_FORCETERMINATE	= "feiqi";
    protected static final String BTN_ABANDONBILL	    = "abandonbill";
    /**
     * Field read from a wf_hitaskinst row and passed to manualPush as the processing page.
     */
    private static final String PROCESSINGPAGE    = "processingpage";
    /** or */
    public static final String OR = "OR";
    /** 流程主题的固定Key */
    public static final String CURRENTSUBJECT    = "currentsubject";
    /**
     * Opens two parentheses for the subject filter clauses; wrapFilterForSpecialFieldSubject
     * closes both after it appends the second column's condition.
     */
    private static final String ANDBRACKETBRACKET    = " and (( ";
    /**
     * Columns that batchPrint loads for each selected row: the bill id, the form number and the
     * form name.
     */
    private static final String SELECTPROPERTIES    = "businesskey, entitynumber, entityname";
    private static final String ENTITYNUMBER    = "entitynumber";
    private static final String ENTITYNAME    = "entityname";
    private static final String BUSINESSKEY    = "businesskey";

    /**
     * Appended to the form number to build the user-config key that stores the user's last print
     * template and language.
     */
    private static final String PRINTSETTING       = "_printsetting";

    /**
     * printType and export format set on a PrintTask and PrintWork when the template uses the new
     * print type.
     */
    private static final String BILLFORM       = "billForm";
    private static final String EXPTYPE        = "pdf";

    /**
     * Confirm callback id for abandoning a process that sits on a shared approver node.
     * confirmCallBack continues with abandonConfirm only when the user answers Yes.
     */
    private static final String CONFIRMABANDONFROMSHARED   = "confirmAbandonFromShared";
	
    /**
     * 监控报表的一些按钮新增之后需要在此方法添加逻辑
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // 账簿归档 -- 单据链接跳转前返回路由数据
        ArchiveFormService.create().injectArchiveRouteInfo(this.getView());
    }
    
    /**
     * initCommonFilter runs before the superclass handler, so the superclass already sees the
     * cleared default values when it processes the columns.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        //暂时就对创建时间和完成时间做处理
        this.initCommonFilter(args.getCommonFilterColumns());
        super.filterContainerInit(args);
    }

    /**
     * Applies only when the list was opened with a non-empty eventSource of card or psMore. It
     * clears the default of the first createdate or endtime column it meets and then returns, so
     * at most one column changes. For example, with columns [createdate, endtime] and eventSource
     * "card", only createdate loses its default.
     */
    private void initCommonFilter(List<FilterColumn> commonFilterColumns) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object eventSource = customParams.get("eventSource");

        if (customParams != null && customParams.size() > 0 && !WfUtils.isNullObject(eventSource)) {
            for (FilterColumn filterColumn : commonFilterColumns) {
                //创建日期、结束日期通过卡片进入时，清空默认值
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                if (!"createdate".equalsIgnoreCase(fieldName) && !"endtime".equalsIgnoreCase(fieldName)) continue;
                String es = (String)eventSource;
                if (!"card".equalsIgnoreCase(es) && !"psMore".equalsIgnoreCase(es)) continue;
                commonFilterColumn.setDefaultValue("");
                return;
            }
        }
    }

    /**
     * 构造表格列集合，并设置一些属性 <功能说明> 设置字段属性
     *
     * @param arr
     * @param fieldWidths
     * @return
     */
    public ListColumn createListColumn(String[] arr, String entity, Map<String, String> fieldWidths, String entityNumber) {
        // 根据字段名称设置是否需要隐藏掉
        boolean flag = false;
        //如果是流程列表，处理单据类型列隐藏掉,流程定义id隐藏掉
        if (WfUtils.isNotEmpty(entityNumber) && "entityname".equals(arr[1])) {
            // arr holds {caption, fieldName}. When the list is limited to one entity, the
            // entity-name column adds nothing and is hidden.
            flag = true;
        }
        // The active and id columns are hidden in every list.
        if ("active".equals(arr[1]) || "id".equalsIgnoreCase(arr[1])) {
            flag = true;
        }

        ListColumn listColumn;
        // 对于超期状态字段采用多选颜色来展示
        if ("priorityshow".equals(arr[1])) {
            // The overdue-status column uses a multi-select combo column with show style 1, so its
            // values show as colored items, aligned left.
            listColumn = new MulComboListColumn();
            ((MulComboListColumn)listColumn).setShowStyle(1);
            listColumn.setTextAlign("left");
        } else {
            listColumn = new ListColumn();
        }
        // 设置字段标题
        listColumn.setCaption(new LocaleString(arr[0]));
        //设置客户端样式
        listColumn.setClassName("className");
        // 设置实体名
        listColumn.setEntityName(entity);
        // 设置绑定字段名
        listColumn.setFieldName(arr[1]);
        // 设置列标识
        listColumn.setKey("key" + arr[1]);
        // listfield的key标识
        listColumn.setListFieldKey(arr[1]);
        // Every generated column gets sequence 2, so their order follows the order in which the
        // caller adds them.
        listColumn.setSeq(2);
        // 设置宽度
        String width = fieldWidths.get(arr[1]);
        // A width is set only when fieldWidths has a non-empty entry for the field; otherwise the
        // column keeps the default width.
        if (WfUtils.isNotEmpty(width)) {
            listColumn.setWidth(new LocaleString(width));
        }
        // 根据标识判断是否可见 flag
        listColumn.setVisible(flag ? 0 : 13);
        return listColumn;
    }

    /**
     * Parent of this list view. showBill opens its bill tab through this view.
     */
    private IFormView getTargetView() {
        return this.getView().getParentView();
    }

    /**
     * Builds on getSelectedRows, which has already shown a tip and returned null for an empty
     * selection. This method also returns null, with a tip naming the count, when more than one
     * row is chosen. A non-null result therefore holds exactly one row; for example, 3 selected
     * rows give a "[3]" tip and null.
     */
    public ListSelectedRowCollection getSelectedRow() {
        ListSelectedRowCollection rows = this.getSelectedRows();
        if (null != rows && (1 < rows.size())) {
            this.getView().showTipNotification(
                String.format(ResManager.loadKDString("请选择一行数据，您当前选择了[%s]行。",
                    "WorkflowTCDataPlugin_2", "bos-wf-formplugin", new Object[0]), rows.size()));
            rows = null;
        }
        return rows;
    }

    /**
     * Returns null instead of an empty collection after it shows the no-data tip, so every caller
     * only needs a null check.
     */
    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = ((IListView)this.getView()).getSelectedRows();
        if (rows == null || rows.size() == 0) {
            this.getView().showTipNotification(WFMultiLangConstants.getNoDataSelectedTip());
            rows = null;
        }
        return rows;
    }

    /**
     * Passes no task infos, so the task service looks the tasks up by id itself.
     */
    protected void circulateEnableOrDisable(List<Long> taskIds) {
        this.circulateEnableOrDisable(taskIds,null);
    }

    /**
     * Picks the service overload that reuses the given TaskInfo list when one is supplied.
     * btncirculated is enabled only when every task allows circulation and the view is not showing
     * the archive database.
     */
    protected void circulateEnableOrDisable(List<Long> taskIds, List<TaskInfo> tasks) {
        Boolean isAllTasksAllowCirculate = false;
        if (tasks != null && !tasks.isEmpty()) {
            isAllTasksAllowCirculate = getTaskService().isAllTasksAllowCirculate(taskIds, tasks);
        } else {
            isAllTasksAllowCirculate = getTaskService().isAllTasksAllowCirculate(taskIds);
        }

        //账簿视图中不能传阅
        if (!ArchiveFormService.create().isArchiveDBInView(this.getView()) && isAllTasksAllowCirculate) {
            this.getView().setEnable(Boolean.TRUE, new String[] {"btncirculated"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[] {"btncirculated"});
        }

    }

    /**
     * Convenience overload; the task infos are loaded from the ids.
     */
    protected void batchOpEnableOrDisable(List<Long> taskIds) {
        this.batchOpEnableOrDisable(taskIds, null);
    }

    /**
     * Loads the tasks by id when the caller gives none. When nothing is found, it leaves every
     * button state as it is.
     */
    protected void batchOpEnableOrDisable(List<Long> taskIds, List<TaskInfo> tasks) {
        if (tasks == null || tasks.isEmpty()) {
            tasks = getTaskService().getTasksByIdsBatchCmd(taskIds, null);
        }

        if (null != tasks && !tasks.isEmpty()) {
            String[] batchOpParts;
            boolean canApprove = true;
            boolean canReject = true;
            boolean enableClose = true;
            boolean enableConvert = true;
            boolean isCustomTask = false;
            for (TaskInfo obj : tasks) {
                String batchOp = obj.getBatchOp();
                if (WfUtils.isNotEmpty(batchOp)) {
                    // batchOp has the form "approve-reject", where a "0" part forbids that action.
                    // For example, "1-0" keeps approval and forbids rejection. Any non-empty value
                    // must contain at least one '-', or reading part [1] fails.
                    batchOpParts = batchOp.split("-");
                    if ("0".equals(batchOpParts[0])) {
                        canApprove = false;
                    }
                    if ("0".equals(batchOpParts[1])) {
                        canReject = false;
                    }
                }
                // Conversion stays enabled only if every task is "converting" (any case) or
                // exactly "unConverted".
                String handleState = obj.getHandleState();
                if (!"converting".equalsIgnoreCase(handleState)
                    && !"unConverted".equals(handleState)) {
                    enableConvert = false;
                }

                // Cancel also accepts a willHandled task that carries a business trace number. A
                // single task that meets none of the three conditions disables cancel for the
                // whole selection.
                if (!"converting".equalsIgnoreCase(handleState) && !"unConverted".equals(handleState)
                    && !("willHandled".equals(handleState) && WfUtils.isNotEmpty(obj.getBizTraceNo()))) {
                    enableClose = false;
                }

                // Any task whose source is not "wf" marks the selection as containing a custom
                // task. The flag is never cleared again in the loop.
                if (!"wf".equalsIgnoreCase(obj.getSource()) && !isCustomTask) {
                    isCustomTask = true;
                }
            }

            // This first round is overwritten by the second round below. Each of the four batch
            // buttons ends enabled only when no custom task is selected and its own flag holds.
            this.getView().setEnable(canApprove, new String[] {"btnbatchapprove"});
            this.getView().setEnable(canReject, new String[] {"btnbatchreject"});
            this.getView().setEnable(enableClose, new String[] {"btncancel"});
            this.getView().setEnable(enableConvert, new String[] {"btnconvert"});
            // The flow-graph button is disabled as soon as any selected task is a custom task.
            if (isCustomTask) {
                this.getView().setEnable(false, new String[] {"btnflowgraph"});
            } else {
                this.getView().setEnable(true, new String[] {"btnflowgraph"});
            }

            this.getView().setEnable(!isCustomTask && canApprove, new String[] {"btnbatchapprove"});
            this.getView().setEnable(!isCustomTask && canReject, new String[] {"btnbatchreject"});
            this.getView().setEnable(!isCustomTask && enableClose, new String[] {"btncancel"});
            this.getView().setEnable(!isCustomTask && enableConvert, new String[] {"btnconvert"});
        }
    }

    /**
     * 传阅按钮操作的逻辑
     */
    protected void showCirculationPage() {
        // 获取选中的行，然后将id传递给参数
        ListSelectedRowCollection rows = this.getSelectedRow();
        // Takes the single row that getSelectedRow guarantees and opens the circulation form
        // modally for that task id.
        if (rows != null && rows.size() == 1) {
            // 获取Ids
            Long taskId = (Long)rows.get(0).getPrimaryKeyValue();
            // 通过ID启动传阅动态表单
            HashMap<String, Object> customParams = new HashMap<>();
            customParams.put("taskid", taskId);
            FormShowParameter para = new FormShowParameter();
            //模态框
            para.getOpenStyle().setShowType(ShowType.Modal);
            // 设置传阅显示的标识名称 --- 动态表单中展示使用
            para.setFormId("wf_taskcirculation");
            // 传阅标题名称
            para.setCaption(String.format(
                ResManager.loadKDString("任务%s", "WorkflowTCDataPlugin_3", "bos-wf-formplugin", new Object[0]),
                WfConfigurationUtil.getCirculationName()));
            // 设置一些参数
            para.setCustomParams(customParams);
            // closedCallBack shows a success notification for this id only when the form returns
            // data.
            para.setCloseCallBack(new CloseCallBack(this, "showCirculationPage"));
            // 设置已有权限
            para.setHasRight(true);
            // 传阅时不校验许可
            para.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
            // Logs the whole show parameter before the form opens.
            logger.info("showForm-parameters:" + para);
            this.getView().showForm(para);
        }
    }

    /**
     * Needs exactly one selected row. The helper builds the circulation-log form parameter from
     * the task id.
     */
    protected void showCirculateLog() {
        ListSelectedRowCollection rows = this.getSelectedRow();
        if (rows != null && rows.size() == 1) {
            // 获取Ids
            Long taskId = (Long)rows.get(0).getPrimaryKeyValue();
            // 通过ID启动传阅日志动态表单
            FormShowParameter para = WorkflowTCDataPluginUtil.getCirculateLogParameter(taskId);
            this.getView().showForm(para);
        }
    }

    /**
     * 功能描述: 批量处理任务按钮监听方法<br>
     */
    protected void batchHandleData(ListSelectedRowCollection rows) {
        // Each primary key is converted through toString, so both Long and string keys become Long
        // task ids.
        Object[] primaryKeys = rows.getPrimaryKeyValues();
        List<Long> taskIds = new ArrayList<>(primaryKeys.length);
        for (Object primaryKey : primaryKeys) {
            taskIds.add(Long.valueOf(primaryKey.toString()));
        }

        // 判断是否包含协同任务
        boolean isContainCoordinateRecored = CoordinateRecordUtil.getIsContainCoordinateRecored(taskIds);
        // Any coordinate record in the selection stops the batch at once, with a 3-second tip.
        if (isContainCoordinateRecored) {
            this.getView().showTipNotification(
                String.format(ResManager.loadKDString("当前包含%s任务，无法批量审批。", "WorkflowTCDataPlugin_21",
                    "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCoordinateName()),
                3000);
            return;
        }

        // 判断是否存在未处理的协同审批任务
        boolean isExistUndoCoordinateRecord = CoordinateRecordUtil.getIsExistUndoCoordinateRecord(taskIds);
        // The ids are cached as JSON before the confirm opens, because confirmCallBack runs in a
        // later request and has to rebuild the list from the cache before it calls
        // beforeShowApprovalPageForBatch.
        if (isExistUndoCoordinateRecord) {
            this.getPageCache().put("taskids", SerializationUtils.toJsonString(taskIds));
            this.getView().showConfirm(
                String.format(ResManager.loadKDString("当前任务包含未处理的%s任务，是否继续提交？",
                    "WorkflowTCDataPlugin_20", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCoordinateName()),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_ISCONTAINUNDOCOORDINATE));
            return;
        }

        // No coordinate work is pending, so classification and the choice of form happen right
        // away.
        this.beforeShowApprovalPageForBatch(taskIds);
    }

    /**
     * 功能描述: 处理任务按钮的监听方法<br>
     */
    public void handleData() {
        // 获取选中的行，然后将id传递给参数
        ListSelectedRowCollection rows = getSelectedRows();
        // A multi-row selection goes to the batch path, which is told through the cached operation
        // type that the handle button started it. A single row is checked against the database
        // first.
        if (rows != null) {
            if (rows.size() > 1) {
                //将操作类型放在缓存中，用来控制多页签
                this.getPageCache().put(BTNBATCHOPTYPE,BTNBATCHHANDLE);
                batchHandleData(rows);
            } else {
                // 获取Ids
                Long taskId = (Long)rows.get(0).getPrimaryKeyValue();
                // 判断当前审批单据是否已经审批过，主要是增加自动流转任务和其他人处理的时候
                DynamicObject taskInfo = BusinessDataServiceHelper.loadSingle(taskId, "wf_hitaskinst");
                if (taskInfo == null) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("当前这条数据可能被其他人处理，小云为您刷新页面，获取最新数据。",
                            WORKFLOW_TC_DATA_PLUGIN_5, "bos-wf-formplugin", new Object[0]),
                        3000);
                    this.refreshData();
                } else {
                    String category = taskInfo.getString("category");
                    //category为BillTask时，按executionType为manualpush或manualdraw分别处理
                    if ("BillTask".equals(category)) {
                        String executionType = taskInfo.getString("executionType");
                        if ("manualpush".equals(executionType)) {
                            List<Long> taskIds = new ArrayList<>();
                            taskIds.add(taskInfo.getLong("id"));
                            WorkflowTCDataPluginUtil.manualPush(taskIds, taskInfo.getString(PROCESSINGPAGE),this,CLOSECALLBACKAFTERCONVERT);
                        }else if ("manualdraw".equals(executionType)) {
                            WorkflowTCDataPluginUtil.manualDraw(taskId,this,CLOSECALLBACKAFTERCONVERT);
                        }
                    } else {
                        // A non-bill task opens the approval page in "toHandle" mode. The close
                        // callback goes to a MessageCenterPlugin, not to this plugin.
                        WorkflowTCDataPluginUtil.showApprovalPage(taskId, this.getView(),
                            this.getApprovalCallBack(), "toHandle");
                    }
                }
                // Runs for both single-task outcomes, including the refresh branch, so the old
                // selection never drives the button states.
                WorkflowTCDataPluginUtil.clearSelectData(this.getView());
            }
        }
    }

    /**
     * Sorts the tasks into three counters: bill tasks, plain user tasks and all other (approval)
     * tasks. It also notes whether any bill task is a manual draw, and then picks the bill push,
     * the confirm or the batch approval form from these counts.
     */
    private void beforeShowApprovalPageForBatch(List<Long> taskIds) {
        int userCount = 0;
        int auditCount = 0;
        int billConnt = 0;
        boolean containDrawTask = Boolean.FALSE;
        // Collects every task id in which the current user is a participant. Only tasks in this
        // set may be processed in a batch.
        QFilter userFilter = new QFilter("userid", "=", Long.valueOf(RequestContext.get().getUserId()));
        DynamicObjectCollection participants = QueryServiceHelper.query("wf_participant", "taskid",
            new QFilter[] {userFilter});
        List<Long> taskIdList = new ArrayList<>(taskIds.size());
        if (WfUtils.isNotEmptyForCollection(participants) && participants.size() > 0) {
            for (DynamicObject obj : participants) {
                taskIdList.add(Long.valueOf((obj).getLong("taskid")));
            }
        }
        DynamicObjectCollection collection = getTaskService().findTaskCategorysByTaskIds(taskIds.toArray(new Long[taskIds.size()]));
        // Continues only when the category lookup returns one row per id and the user takes part
        // in every task. For example, 3 ids where the user takes part in only 2 end at the
        // "refresh and retry" tip.
        if (null != collection && collection.size() == taskIds.size() && taskIdList.containsAll(taskIds)) {
            Object id = null;
            Object category = null;
            StringBuilder taskids = new StringBuilder();
            boolean isSameBoptTask = true;
            String processingPage = null;
            for (DynamicObject obj : collection) {
                id = obj.get("id");
                category = obj.get("category");
                if (BpmnModelUtil.instanceofBillTask((String)category)) {
                    String exectionType = obj.getString("executionType");
                    if ("manualdraw".equals(exectionType)) {
                        containDrawTask = Boolean.TRUE;
                    }
                    billConnt++;
                } else if (BpmnModelUtil.instanceofUserTaskOnly((String)category)) {
                    userCount++;
                } else {
                    auditCount++;
                }

                String taskDefKey = obj.getString("taskdefinitionkey");
                Long procInstId = (Long)obj.getLong("processinstanceid");
                //快速处理当前任务是否为同一判断
                if ((taskDefKey != null && !taskDefKey.equals(collection.get(0).getString("taskdefinitionkey")))
                    || (procInstId.longValue() != (Long)collection.get(0).getLong("processinstanceid"))) {
                    isSameBoptTask = false;
                }
                // Keeps the processing page of the last row, which manualPush receives for the
                // whole batch.
                processingPage = obj.getString("processingpage");
                // Builds a comma-terminated id list, for example "11,12,13,". The batch form and
                // the confirm cache receive it in this form.
                taskids.append(id).append(',');
            }
            // With any bill task present, batch approve and batch reject stop with a tip. Batch
            // handle continues only when all tasks are bill tasks, none is a manual draw and all
            // share one node and instance. Any other cached operation type falls through to the
            // approval checks below.
            if (billConnt > 0) { //包含bopt任务，不允许批量审批和批量驳回
                String btnBatchOpType = getPageCache().get(BTNBATCHOPTYPE);
                if ("approve".equals(btnBatchOpType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前包含单据bopt任务，无法批量同意。",
                        "WorkflowTCDataPlugin_24", "bos-wf-formplugin", new Object[0]), 3000);
                    return;
                } else if ("reject".equals(btnBatchOpType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前包含单据bopt任务，无法批量驳回。",
                        "WorkflowTCDataPlugin_26", "bos-wf-formplugin", new Object[0]), 3000);
                    return;
                } else if (BTNBATCHHANDLE.equals(btnBatchOpType)) {
                    if ((userCount > 0) || (auditCount > 0)) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前包含单据bopt任务和非bopt任务，无法批量处理。",
                            "WorkflowTCDataPlugin_27", "bos-wf-formplugin", new Object[0]), 3000);
                        return;
                    }

                    if (taskIds.size() > 1 && containDrawTask) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前所选的bopt任务包含上拉任务，无法批量处理。",
                            "WorkflowTCDataPlugin_33", "bos-wf-formplugin", new Object[0]), 3000);
                        return;
                    }

                    if (!isSameBoptTask) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前所选的bopt任务不是源于同一业务流且同一节点，无法批量处理。",
                            "WorkflowTCDataPlugin_28", "bos-wf-formplugin", new Object[0]), 3000);
                        return;
                    }
                    WorkflowTCDataPluginUtil.manualPush(taskIds,processingPage,this,BTNBATCHHANDLE);
                    return;
                }
            }

            // 不包含审批类任务，则提示无审批类任务，无法进行批量审批
            if(0 == auditCount) {
                this.getView().showTipNotification(ResManager.loadKDString("当前无审批类任务，无法批量审批。", "WorkflowTCDataPlugin_22",
                    "bos-wf-formplugin", new Object[0]), 3000);
            }else{
                // A mixed selection asks first. For example, 2 approval tasks and 1 user task give
                // a YesNo confirm with counts 2 and 1, and the id string waits in the cache for
                // confirmCallBack.
                if(0 < userCount) { // 包含非审批类任务，给出提示
                    this.getPageCache().put(WorkflowTCDataPlugin.APPROVALPAGEFORBATCHCALLBACK, taskids.toString());
                    String message = String.format(
                        ResManager.loadKDString("其中%1$s条审批类任务，%2$s条非审批类任务，是否继续？",
                            "WorkflowTCDataPlugin_23", "bos-wf-formplugin", new Object[0]), auditCount, userCount);
                    this.getView().showConfirm(message, MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(WorkflowTCDataPlugin.APPROVALPAGEFORBATCHCALLBACK));
                }else {
                    this.showApprovalPageForBatch(taskids.toString());
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("刷新列表后重试。", "WorkflowTCDataPlugin_29",
                "bos-wf-formplugin", new Object[0]), 3000);
        }
    }

    /**
     * 功能描述: 批量审批动态表单呈现<br>
     */
    private void showApprovalPageForBatch(String taskIds) {
        // Closing the batch form returns through closedCallBack to showApprovalBatchResult.
        CloseCallBack callBack = new CloseCallBack(this, WorkflowTCDataPlugin.APPROVALPAGEFORBATCHCALLBACK);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(
            ResManager.loadKDString("批量审批", "WorkflowTCDataPlugin_10", "bos-wf-formplugin", new Object[0]));
        parameter.setCustomParam("taskids", taskIds);
        String btnBatchOpType = getPageCache().get(BTNBATCHOPTYPE);
        // The batch form does not receive the handle button's key; batch handle arrives there as
        // "approve".
        if (BTNBATCHHANDLE.equals(btnBatchOpType)) {
            btnBatchOpType = "approve";
        }
        parameter.setCustomParam("batchoptype", btnBatchOpType);
        parameter.setFormId("wf_approvalpage_batch");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    /**
     * The selected primary key is treated as a process instance id. It opens, or brings back, that
     * instance's operation log list.
     */
    public void queryAllApprovalRecord(ListSelectedRowCollection rows) {
        if (null == rows || rows.isEmpty()) {
            this.getView().showTipNotification(WFMultiLangConstants.getNoDataSelectedTip());
        } else if (rows.size() != 1) {
            this.getView().showTipNotification(
                String.format(ResManager.loadKDString("请选择一行数据，您当前选择了[%s]行。",
                    "WorkflowTCDataPlugin_2", "bos-wf-formplugin", new Object[0]), rows.size()));
        } else {
            // 主页面视图
            IFormView settingsFormView = DesignerModelUtil.getTabControlView(this.getView());
            Long procInstId = (Long)rows.get(0).getPrimaryKeyValue();
            //先看缓存里是否存过id进去，如果有，就查看这个id，如果没有，那么就在新的页面打开。
            String ids = this.getPageCache().get(KEY_OPENED_LOG_LIST_ID);
            Map<String, String> idsMap = ids != null
                ? SerializationUtils.fromJsonString(ids, Map.class) : new HashMap<String, String>();
            String idStr = String.valueOf(procInstId);
            String pageId = null;
            IFormView iFormView = null;
            // The assignments inside the condition fill pageId and iFormView only while the
            // earlier tests pass, so iFormView is non-null whenever the activate branch runs.
            if (((pageId = idsMap.get(idStr)) != null) && (iFormView = this.getView().getView(pageId)) != null
                && null != settingsFormView) {
                iFormView.activate();
                this.getView().sendFormAction(iFormView);
            } else {
                // The new list is the operation log form, filtered to the one process instance.
                QFilter qFilter = new QFilter("procinstid", "=", procInstId);
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId("wf_operationlog");
                parameter.setFormId("bos_list");
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                listFilterParameter.setFilter(qFilter);
                parameter.setListFilterParameter(listFilterParameter);
                // Inside a tab container the log opens as a new tab in the main tab area;
                // otherwise it opens as a non-modal window.
                if (settingsFormView != null) {
                    // 页签打开新动态表单参数设置
                    parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                    parameter.getOpenStyle().setTargetKey("_submaintab_");
                    parameter.setCustomParam("isOpenNewTab", Boolean.TRUE);
                    settingsFormView.showForm(parameter);
                    this.getView().sendFormAction(settingsFormView);
                } else {
                    // 弹出动态表单参数设置
                    parameter.getOpenStyle().setShowType(ShowType.NonModal);
                    this.getView().showForm(parameter);
                }
                // Stores the new page id under the instance id, for example {"1001": pageId}, so
                // the next call for instance 1001 activates that page instead of opening another.
                idsMap.put(idStr, parameter.getPageId());
                this.getPageCache().put(KEY_OPENED_LOG_LIST_ID, SerializationUtils.toJsonString(idsMap));
            }

        }
    }

    /**
     * 功能描述: 查看单据的监听方法<br>
     */
    public void showBill(String type) {
        // 获取选中的行，然后将id传递给参数
        ListSelectedRowCollection rows = this.getSelectedRow();
        // Needs exactly one row; the primary key is the task id.
        if (rows != null) {
            // 获取Ids
            Long taskId = (Long)rows.get(0).getPrimaryKeyValue();
            // Stops when the helper reports that a "showBill" tab for this task is already open.
            if ( WorkflowTCDataPluginUtil.hasCurrentPageTab(taskId, "showBill", this.getView())) {
                return;
            }
            TaskService taskService = this.getTaskService();
            // A null map means the task record no longer exists.
            Map<String, String> billInfo = taskService.getBillForTaskCenter(taskId, type);
            String entitynumber = null;
            String businesskey = null;
            String formkey = null;
            String billType = null;
            String procInstId = null;
            String formkeyview = null;
            String taskDefinitionKey = null;
            if (billInfo == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("您要查看的数据已经不存在，请刷新再试", "WorkflowTCDataPlugin_11",
                            "bos-wf-formplugin", new Object[0]),
                    3000);
                return;
            }
            entitynumber = billInfo.get("entitynumber");
            businesskey = billInfo.get("businesskey");
            formkey = billInfo.get("formkey");
            formkeyview = billInfo.get("formkeyview");
            billType = billInfo.get("billtype");
            procInstId = billInfo.get("processinstanceid");
            taskDefinitionKey = billInfo.get("taskDefinitionKey");
            // Checks that the business record itself still exists before any form opens.
            boolean isBillExist = ORM.create().exists(entitynumber, businesskey);
            if (!isBillExist) {
                this.getView().showTipNotification(WFMultiLangConstants.getBillNotExistTip(), 3000);
                return;
            }
            // The form key falls back from formkey to formkeyview and then to the entity number.
            // For example, a blank formkey and an empty formkeyview give the entity number.
            if (null == formkey || 0 == formkey.trim().length()) {
                if (!WfUtils.isEmptyString(formkeyview)) {
                    formkey = formkeyview;
                } else {
                    formkey = entitynumber;
                }
            }
            // A form key or business key that is still empty means the task data changed, so the
            // list is refreshed.
            if (WfUtils.isEmpty(formkey) || WfUtils.isEmpty(businesskey)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("当前这条数据可能被其他人处理，小云为您刷新页面，获取最新数据。",
                        WORKFLOW_TC_DATA_PLUGIN_5, "bos-wf-formplugin", new Object[0]),
                    3000);
                this.refreshData();
                return;
            }

            // The list's own bill form id goes to the opened form under the parameter BillFormId.
            String billFormId = ((kd.bos.list.ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
            IFormView settingsFormView = getTargetView();
            FormShowParameter billPara = new FormShowParameter();
            billPara.getCustomParams().put("source", "taskmonitor");
            billPara.getCustomParams().put("rows", rows);
            billPara.getCustomParams().put("rowId", taskId);
            // pkId carries the business key converted according to the entity type's primary key.
            billPara.getCustomParams().put("pkId", WfUtils.getBusinessKeyFromEntityType(businesskey, entitynumber));
            billPara.getCustomParams().put("BillFormId", billFormId);
            billPara.getCustomParams().put("type", type);
            billPara.getCustomParams().put("procInstId", procInstId);
            billPara.getCustomParams().put("taskId", taskId);
            // 设置流程实例的Id + 任务
            billPara.setCustomParam("taskDefinitionKey", taskDefinitionKey);
            // 设置formKey
            billPara.setCustomParam("formkey", formkey);
            // 设置相关参数
            billPara.setCustomParam("businessKey", businesskey);
            billPara.setCustomParam("entityNumber", entitynumber);
            // 账簿归档 --- 判断当前打开的是不是账簿的单据，如果是则封装路由信息。
            ArchiveFormService.create().setArchiveRouteInfo(this.getView(), billPara);
            //通过实体对象获取appId的，再将AppId放入参数中
            String appId = WfUtils.getAppIdForEntity(entitynumber);
            if (WfUtils.isNotEmptyString(appId)) {
                billPara.getCustomParams().put("ServiceAppId", appId);
            }
            billPara.getCustomParams().put("formId", formkey);
            // The caption comes from the entity name of the form key and bill type, in the current
            // locale.
            String name = WfUtils.getEntityNameProperty(formkey, billType).getLocaleValue();
            billPara.setCaption(name);
            billPara.setCustomParam("listView", this.getView().getPageId());
            billPara.setFormId("wf_openbills");// 元数据动态表单
            IFormView parentView = DesignerModelUtil.getTabControlView(this.getView());
            // With a tab container, the page id comes from the task id so that hasCurrentPageTab
            // can find the tab later, and the form is shown through the parent view. Without one,
            // it opens as a non-modal window.
            if (parentView != null) {
                // 页签打开新动态表单参数设置
                billPara.setPageId(WorkflowTCDataPluginUtil.getPageId(taskId, "showBill", parentView));
                billPara.getOpenStyle().setTargetKey(WorkflowTCDataPluginUtil.getTargetTab());
                billPara.getOpenStyle().setShowType(ShowType.NewTabPage);
                settingsFormView.showForm(billPara);
                this.getView().sendFormAction(settingsFormView);
            } else {
                // 弹出动态表单参数设置
                billPara.getOpenStyle().setShowType(ShowType.NonModal);
                this.getView().showForm(billPara);
            }
        }
    }

    /**
     * Reads the view's selection directly, so it shows its own "select at least one" tip instead
     * of the one in getSelectedRows.
     */
    protected void showTaskTransfer() {
        ListSelectedRowCollection rows = ((IListView)this.getView()).getSelectedRows();
        if (rows != null && !rows.isEmpty()) {
            List<Long> taskIds = new ArrayList<>();
            for (ListSelectedRow listSelectedRow : rows) {
                Long taskId = (Long)listSelectedRow.getPrimaryKeyValue();
                taskIds.add(taskId);
            }

            // A single coordinate task opens the coordinate transfer form. Every other selection,
            // including several tasks with coordinate records, opens the normal transfer form with
            // all ids.
            if (taskIds.size() == 1 && CoordinateRecordUtil.getIsContainCoordinateRecored(taskIds)) {
                // 协同任务转办
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("wf_taskcoordinate");
                parameter.setCaption(String.format(
                    ResManager.loadKDString("%1$s任务%2$s", "WorkflowTCDataPlugin_40", "bos-wf-formplugin", new Object[0])
                    , WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getTransferName()));
                HashMap<String, Object> customParams = new HashMap<>();
                customParams.put("taskid", taskIds.get(0));
                customParams.put("is_taskcoordinate", String.valueOf(true));
                parameter.setCustomParams(customParams);
                parameter.setCloseCallBack(new CloseCallBack(this, "coordinateTransfer"));
                this.getView().showForm(parameter);
            } else {
                // 转办
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId(WF_TRANSFERTOHANDLETASK);
                parameter.setCaption(String.format(
                    ResManager.loadKDString("任务%s", "WorkflowTCDataPlugin_25", "bos-wf-formplugin", new Object[0]),
                    WfConfigurationUtil.getTransferName()));
                parameter.setCustomParam("taskIds", taskIds);
                // closedCallBack sends the returned message map to showTransferBatchResult.
                parameter.setCloseCallBack(new CloseCallBack(this, WorkflowTCDataPlugin.TRANSFER));
                this.getView().showForm(parameter);

            }
        } else {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择至少一条数据", "WorkflowTCDataPlugin_12", "bos-wf-formplugin", new Object[0]),
                3000);
        }
    }

    /**
     * 功能描述: 刷新<br>
     */
    public void refreshData() {
        // Clears the selection before the reload, so no row stays selected once the list is
        // reloaded.
        WorkflowTCDataPluginUtil.clearSelectData(this.getView());
        // 刷新列表
        ((IListView)this.getView()).refresh();
        // Re-enables the batch buttons that batchOpEnableOrDisable may have turned off, because no
        // rows are selected after the refresh.
        this.getView().setEnable(Boolean.TRUE,
            new String[] {"btncancel", "btnconvert", "btnbatchapprove", "btnhandle", "btnbatchreject"});
        // Refreshes the parent's workflow navigation bar, if there is one, and pushes the change
        // to the client.
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            WFNavigationBar bar = (WFNavigationBar)parentView.getControl("wfnavigationbarap");
            if (bar != null) {
                bar.refreshData(parentView);
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * 功能描述: 催办时，显示催办页面<br>
     * <p/>
     *
     * @param type
     */
    public void msgReminders(String type) {
        // Every exception in this method is caught and only its message is logged, so the user
        // sees no error.
        try {
            // 获取选中的行，然后将id传递给参数
            ListSelectedRowCollection rows = this.getSelectedRow();
            if (rows == null) {
                return;
            }
            // 获取Ids
            Long executionId = (Long)rows.get(0).getPrimaryKeyValue();
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            // 从wf_execution表查询执行流
            ExecutionEntity e = (ExecutionEntity)wfService.getRepositoryService().findEntityById(executionId, "wf_execution");

            if (e != null) {
                // 返回值设定
                Map<String, Object> returnInfo =
                    ApprovalPluginUtil.showTaskReminderResult(executionId, new LocaleString(""), "query");
                // A non-empty message in the result means no reminder can be sent, so only the
                // message is shown. Otherwise the reminder form opens with the recipients' names.
                // A null or empty result shows nothing, but the selection is still cleared.
                if(null != returnInfo && 0 != returnInfo.size()) {
                    Object message =  returnInfo.get("message");
                    if(!WfUtils.isEmptyString(message)) {
                        this.getView().showMessage(message.toString());
                    }else {
                        HashMap<String, Object> customParams = new HashMap<>();
                        customParams.put("executionId", executionId);
                        // allUserName must be present in the result, because toString is called on
                        // it directly.
                        customParams.put("allUserName", returnInfo.get("allUserName").toString());
                        FormShowParameter para = new FormShowParameter();
                        para.getOpenStyle().setShowType(ShowType.Modal);
                        para.setFormId(WF_TASKREMINDER);
                        para.setCaption(String.format(
                            ResManager.loadKDString("消息%s", "WorkflowTCDataPlugin_1", "bos-wf-formplugin", new Object[0]),
                            WfConfigurationUtil.getUrgeName()));
                        para.setCustomParams(customParams);
                        para.setHasRight(true);
                        this.getView().showForm(para);
                    }
                }

                WorkflowTCDataPluginUtil.clearSelectData(this.getView());
            } else {
                // A missing execution record means another user has already moved the task on, so
                // the list is refreshed.
                this.getView().showTipNotification(
                    ResManager.loadKDString("当前这条数据可能被其他人处理，小云为您刷新页面，获取最新数据。",
                        WORKFLOW_TC_DATA_PLUGIN_5, "bos-wf-formplugin", new Object[0]),
                    3000);
                this.refreshData();
            }

        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * 功能描述: 查看催办记录<br>
     */
    public void viewReminderLog() {
        // 获取选中的行，然后将id传递给参数
        ListSelectedRowCollection rows = this.getSelectedRow();
        if (rows != null) {
            // Loads the selected row from the list's own entity. A load error is shown as an error
            // notification and stops the method.
            IListView listview = (IListView)this.getView();
            IListModel listModel = listview.getListModel();
            String billFormId = listModel.getEntityId();
            // 获取Ids
            Long pkValue = (Long)rows.get(0).getPrimaryKeyValue();
            DynamicObject dataEntity = null;
            try {
                dataEntity =
                    BusinessDataServiceHelper.loadSingle(pkValue, billFormId);
            } catch (Exception e) {
                this.getView().showErrorNotification(e.getMessage());
                return;
            }
            // 打开催办记录动态表单
            String businesskey = dataEntity.getString("businesskey");
            // The reminder log form receives the row's business key and the current user id.
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            HashMap<String, Object> customParams = new HashMap<>();
            customParams.put("businesskey", businesskey);
            customParams.put("userId", userId);
            customParams.put("type", "reminders");
            // 设置一些参数
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("wf_ReminderLog");
            parameter.setCustomParams(customParams);
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        }
    }

    /**
     * 功能描述: 查看批注<br>
     */
    public void viewComments(String type) {
        // Shows a ComingSoon message and ignores type.
        this.getView().showMessage(
            ResManager.loadKDString("抱歉，正在紧张建设中，敬请期待", "WorkflowTCDataPlugin_14", "bos-wf-formplugin", new Object[0]),
            "", MessageTypes.ComingSoon);
    }

    /**
     * 功能描述: 传阅<br>
     */
    public void circulated(String type) {
        // Shows a ComingSoon message and ignores type.
        this.getView().showMessage(
            ResManager.loadKDString("抱歉，正在紧张建设中，敬请期待", "WorkflowTCDataPlugin_14", "bos-wf-formplugin", new Object[0]),
            "", MessageTypes.ComingSoon);
    }

    /**
     * Sends every returned form to the handler that belongs to the callback id given when it was
     * opened. Unknown ids are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        switch (e.getActionId()) {
            case APPROVALPAGELISTCALLBACK:
                this.refreshData();
                break;
            case APPROVALPAGEFORBATCHCALLBACK:
                this.showApprovalBatchResult(e.getReturnData());
                break;
            case TRANSFER:
                this.showTransferBatchResult(e.getReturnData());
                break;
            case "coordinateTransfer":
                this.showCoordinateTransferBatchResult(e.getReturnData());
                break;
            // Shows the success notice only when the circulation form returned data. It uses the
            // circulation name from the configuration center when one is set and the default text
            // otherwise.
            case "showCirculationPage":
                // 打开传阅页面回调(传阅成功之后弹出一个提示信息)
                if (e.getReturnData() != null) {
                    String circulationName = WfConfigurationUtil.getCirculationNameFromConfigCenter();
                    if (WfUtils.isNotEmpty(circulationName)) {
                        this.getView().showSuccessNotification(String.format(ResManager
                                .loadKDString("%s成功。", "WorkflowTCDataPlugin_15", "bos-wf-formplugin", new Object[0]),
                            circulationName));
                    } else {
                        this.getView().showSuccessNotification(String.format(ResManager
                                .loadKDString("传阅成功。", "WorkflowTCDataPlugin_32", "bos-wf-formplugin", new Object[0])));
                    }
                }
                break;
            case CLOSECALLBACKAFTERCONVERT:
                this.refreshData();
            case "taskcloseback":
                this.taskCloseCallBack(e);
                break;
            default:
                break;
        }
    }

    /**
     * Acts only on Map return data, shows its retmsg and then refreshes the list.
     */
    private void showCoordinateTransferBatchResult(Object returnData) {
        if (returnData instanceof Map) {
            JSONObject ret = (JSONObject)returnData;
            this.getView().showSuccessNotification(ret.getString("retmsg"));
            //刷新列表数据
            this.refreshData();
        }
    }

    /**
     * Shows the title with details when details are present and the title alone otherwise; in both
     * cases it refreshes the list.
     */
    private void showTransferBatchResult(Object returnData) {
        if (returnData instanceof Map) {
            Map<String, String> message = (Map<String, String>)returnData;
            String title = message.get("title");
            String details = message.get("details");
            if (!WfUtils.isEmpty(details)) {
                this.getView().showMessage(title, details, null);
            } else {
                this.getView().showMessage(title);
            }
            this.refreshData();
        }
    }

    /**
     * Runs the superclass first. The plugin's own follow-ups run only when the user answered Yes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            switch (callBackId) {
                case APPROVALPAGEFORBATCHCALLBACK:
                    // Opens the batch approval form with the comma-separated ids that
                    // beforeShowApprovalPageForBatch cached.
                    this.showApprovalPageForBatch(this.getPageCache().get(WorkflowTCDataPlugin.APPROVALPAGEFORBATCHCALLBACK));
                    break;
                case CALLBACK_ISCONTAINUNDOCOORDINATE:
                    // Rebuilds the id list that batchHandleData cached and goes straight to
                    // classification.
                    List<Long> taskIds = SerializationUtils.fromJsonString(this.getPageCache().get("taskids"), List.class);
                    this.beforeShowApprovalPageForBatch(taskIds);
                    break;
                case CONFIRMABANDONFROMSHARED:
                     // Continues the shared-node abandon that abandon asked the user to confirm.
                     ProcessInstancePluginUtil.abandonConfirm(this, this.getView());
                     break;
                default:
                    break;
            }
        }
    }

    /**
     * 功能描述: 展示批量审批的结果<br>
     */
    private void showApprovalBatchResult(Object returnData) {
        // The batch form returns a JSON string with successCount, failedCount and result. For
        // example, 3 successes and 1 failure give "success 3, failure 1" followed by the result
        // text. The result text is added only when failedCount is above zero.
        if (null != returnData) {
            this.refreshData();
            JSONObject resultJson = (JSONObject)JSON.parse((String)returnData);
            int successCount = resultJson.getIntValue("successCount");
            int failedCount = resultJson.getIntValue("failedCount");
            String resultFormat = ResManager.loadKDString("成功:%1$s条，失败:%2$s条", "WorkflowTCDataPlugin_16",
                "bos-wf-formplugin", new Object[0]);
            String resultMessage = String.format(resultFormat, successCount, failedCount);
            if (failedCount > 0) {
                resultMessage += "，" + resultJson.getString("result");
            }
            this.getView().showMessage(resultMessage);
        }
    }

    /**
     * 根据页面参数缓存数据并控制按钮显示
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Acts only when the list was opened with custom parameters. The scope values are copied
        // into the page cache, and the buttons shown depend on the list mode.
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (!customParams.isEmpty()) {
            if (!WfUtils.isEmptyString(customParams.get(WorkflowTCDataPlugin.ENTITY_NUMBER))) {
                this.getPageCache().put(WorkflowTCDataPlugin.ENTITY_NUMBER,
                    (String)customParams.get(WorkflowTCDataPlugin.ENTITY_NUMBER));
            }
            if (!WfUtils.isEmptyString(customParams.get(WorkflowTCDataPlugin.FOLDER_ID))) {
                this.getPageCache().put(WorkflowTCDataPlugin.FOLDER_ID,
                    (String)customParams.get(WorkflowTCDataPlugin.FOLDER_ID));
            }
            if (customParams.get(WorkflowTCDataPlugin.SCENES) != null) {
                this.getPageCache().put(WorkflowTCDataPlugin.SCENES, customParams.get(WorkflowTCDataPlugin.SCENES).toString());
            }

            // Transfer mode hides the batch buttons and delegate handling. Delegate mode hides the
            // batch buttons and the transfer withdraw. A normal list hides both of those special
            // buttons.
            if (!WfUtils.isEmptyString(customParams.get(WorkflowTCDataPlugin.TRANSFER))) {
                this.getPageCache().put(WorkflowTCDataPlugin.TRANSFER, customParams.get(WorkflowTCDataPlugin.TRANSFER).toString());
                this.hideButtons();
                this.getView().setVisible(false, new String[] {"btndelegatehandle"});
            } else if (!WfUtils.isEmptyString(customParams.get(WorkflowTCDataPlugin.DELEGATE))) { // 托管人的代办页面特殊处理
                this.getPageCache().put(WorkflowTCDataPlugin.DELEGATE, customParams.get(WorkflowTCDataPlugin.DELEGATE).toString());
                this.hideButtons();
                this.getView().setVisible(false, new String[] {"btnwithdraw_transfer"});
            } else {
                //隐藏追回按钮
                this.getView().setVisible(false, new String[] {"btnwithdraw_transfer"});
                this.getView().setVisible(false, new String[] {"btndelegatehandle"});
            }

            // Without a tabletype parameter the method stops here. With wf_hitaskinst the export
            // button is shown again, even if hideButtons has just hidden it.
            if (!StringUtils.isNotBlank(customParams.get("tabletype"))) {
                return;
            }
            // 监控报表导出按钮
            if ("wf_hitaskinst".equals(customParams.get("tabletype"))) {
                this.getView().setVisible(true, new String[] {EXPORTEXCEL});
            }
        }

    }

    /**
     * Hides the handle, batch, withdraw, export, transfer and convert buttons for the transfer and
     * delegate list modes.
     */
    private void hideButtons() {
        this.getView().setVisible(false, new String[] {"btnhandle"});
        this.getView().setVisible(false, new String[] {"btnbatchapprove"});
        this.getView().setVisible(false, new String[] {"btnbatchreject"});
        this.getView().setVisible(false, new String[] {"btnwithdraw"});
        this.getView().setVisible(false, new String[] {"exportexcel"});
        this.getView().setVisible(false, new String[] {"btntransfer"});
        this.getView().setVisible(false, new String[] {"btnconvert"});
    }

    /**
     * Each call looks up the workflow service from ServiceFactory again; no service instance is
     * kept in the plugin.
     */
    public RepositoryService getRepositoryService() {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getRepositoryService();
    }

    public TaskService getTaskService() {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getTaskService();
    }

    public HistoryService getHistoryService() {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getHistoryService();
    }

    public RuntimeService getRuntimeService() {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getRuntimeService();
    }

    /**
     * 代办列表双击事件<br>
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Cancelling the event stops the list from opening its default form on double click.
        evt.setCancel(true);
    }

    /**
     * 撤回操作后，刷新列表
     * 
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only the withdraw operation triggers a refresh, because it changes which tasks the list
        // shows.
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("withdraw".equals(afterDoOperationEventArgs.getOperateKey())) {
            this.refreshData();
        }
    }

    /**
     * 将嵌套的过滤条件拆分成并列的过滤条件。
     *
     * @param filters 过滤条件
     * @return 最终处理好的条件
     */
    protected List<QFilter> wrapParallelQFilter(List<QFilter> filters) {
        // Flattens each top-level filter into one list of side-by-side filters. getFilterSql joins
        // them with AND.
        List<QFilter> splitFilter = new ArrayList<>();
        Iterator iterator = filters.iterator();
        while (iterator.hasNext()) {
            QFilter f = (QFilter)iterator.next();
            wrapNestQFilter(splitFilter, f);
        }
        return splitFilter;
    }

    /**
     * 构建and or
     *
     * @param hasSplitFilter 存储结果集合
     * @param filter 待处理的QFilter
     */
    public void wrapNestQFilter(List<QFilter> hasSplitFilter, QFilter filter) {
        // Nests on the same property, and the active or suspension-state nests of a handlestate
        // filter, are merged into a copy with their own AND or OR. A nest on another property adds
        // the merged copy and is flattened itself. For example, "A=1 or A=2 and B=3" gives [A=1 or
        // A=2, B=3].
        boolean hasOtherNests = false;
        if (filter.getNests(false) != null && !filter.getNests(false).isEmpty()) {
            QFilter qf = new QFilter(filter.getProperty(), filter.getCP(), filter.getValue());
            List<QFilter.QFilterNest> nests = filter.getNests(false);
            for (int i = 0; i < nests.size(); i++) {
                QFilter nestFilter = nests.get(i).getFilter();
                if (filter.getProperty().equals(nestFilter.getProperty()) || ("handlestate".equals(filter.getProperty())
                    && ("active".equals(nestFilter.getProperty()) || "suspensionstate".equals(nestFilter.getProperty())))) {
                    if (nests.get(i).isAnd()) {
                        qf.and(nestFilter);
                    } else {
                        qf.or(nestFilter);
                    }
                } else {
                    hasOtherNests = true;
                    hasSplitFilter.add(qf);
                    wrapNestQFilter(hasSplitFilter, nestFilter);
                }
            }
        }
        if (!hasOtherNests) {
            // Replaces a prioritynumber filter with a filter on priority, parsing a string value
            // to an int. For example, "3" becomes 3; a non-numeric string throws
            // NumberFormatException.
            if ("prioritynumber".equalsIgnoreCase(filter.getProperty())) {
                Object value = filter.getValue();
                if (value instanceof String) {
                    value = Integer.parseInt((String)filter.getValue());
                }
                filter = new QFilter("priority", filter.getCP(), value);
            }

            hasSplitFilter.add(filter);
        }
    }

    /**
     * 根据字段对应关系将过滤条件组装成sql语句及参数。
     *
     * @param filters 过滤条件数组
     * @param formFieldMapSQLFiled 字段map传入的参数是form的属性中存储的字段和表字段的对应关系，最终需要的是sql的字段
     * @param parallel 是否需要处理并列关系的条件
     * @return 经过处理的过滤条件
     */
    protected Map<String, List<Object>> getFilterSql(List<QFilter> filters, Map<String, String> formFieldMapSQLFiled, boolean parallel) {
        // Produces a fragment in which each clause starts with AND, ready to be appended to an
        // existing WHERE clause. The result is a one-entry map from that SQL text to its ordered
        // parameters, or an empty map when nothing was produced.
        List<QFilter> parallelFilter = null;
        if (parallel) {
            parallelFilter = this.wrapParallelQFilter(filters);
        } else {
            parallelFilter = filters;
        }
        List<Object> params = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        // Shared scratch list that the wrap methods clear and refill for each filter.
        List<?> values = new ArrayList<>();
        for (QFilter f : parallelFilter) {
            if (f == null) {
                continue;
            }
            // 用于存储替换过所有字段的属性
            List<String> replacedProperty = new ArrayList<>();
            // A full-text value has the form "fields#keywords", with the keywords separated by
            // '\b'. For example, "subject,billno#abc" searches "abc" in both mapped columns.
            if ((f.getCP().equals("match") || f.getCP().equals("ftlike"))
                && WfUtils.isNotEmptyString(f.getValue())) { // 全文检索
                String value = f.getValue().toString();
                if (value.contains("#")) {
                    String like = value.split("#")[1]; // 根据搜索条件构建sql
                    String fields = value.split("#")[0];
                    // The first keyword opens the AND group and the last one closes it; the
                    // keywords in the middle add only OR terms. All keywords therefore end up
                    // OR-ed inside one group.
                    if (like.contains("\b")) { // 如果包含多个关键字
                        String[] items = like.split("\b");
                        for (int i = 0; i < items.length; i++) { // 分离出and or条件关系
                            if (i == 0)
                                this.analizFilter(formFieldMapSQLFiled, params, sb, items[i], fields, true, false);
                            else if (i == items.length - 1)
                                this.analizFilter(formFieldMapSQLFiled, params, sb, items[i], fields, false, true);
                            else
                                this.analizFilter(formFieldMapSQLFiled, params, sb, items[i], fields, false, false);
                        }
                    } else { // 单个关键字
                        this.analizFilter(formFieldMapSQLFiled, params, sb, like, fields, true, true);
                    }
                } else {
                    // Without a '#', the value is matched as given against the filter's own
                    // column, and its nests are added inside the same parentheses. No '%' is added
                    // here.
                    sb.append(" ").append(AND).append(" ( ")
                        .append(formFieldMapSQLFiled.get(f.getProperty())).append(" ")
                        .append(LIKE).append(" ? ");
                    params.add(value);

                    if (f.getNests(false) != null && !f.getNests(false).isEmpty()) {
                        for (int i = 0; i < f.getNests(false).size(); i++) {
                            QFilter.QFilterNest qFilterNest = f.getNests(false).get(i);
                            QFilter nestFilter = qFilterNest.getFilter();
                            String nestconnector = qFilterNest.isAnd() ? AND : OR;
                            sb.append(" ").append(nestconnector).append(" ").append(formFieldMapSQLFiled.get(nestFilter.getProperty()))
                                .append(" ").append(LIKE).append(" ? ");
                            params.add(nestFilter.getValue());
                        }
                    }
                    sb.append(")");
                }
                continue;
            }

            // 验证过滤条件是否存在
            if (f.getProperty() != null && formFieldMapSQLFiled.get(f.getProperty()) != null) {
                Map<String, String> nestQfilterMap = new HashMap<>();
                // 特殊化的 subject 属性处理
                if (f.getProperty().equals("subject") && formFieldMapSQLFiled.get(CURRENTSUBJECT) != null) {
                    this.wrapFilterForSpecialFieldSubject(f, formFieldMapSQLFiled, values, sb, params);
                } else {
                    wrapFilter(f, formFieldMapSQLFiled, values, sb, params, replacedProperty, nestQfilterMap, AND);
                }
            }
        }

        if (WfUtils.isNotEmpty(sb.toString())) {
            Map<String, List<Object>> result = new HashMap<>(1);
            result.put(sb.toString(), params);
            return result;
        }

        return Collections.emptyMap();
    }

    /**
     * Calls the main method with flattening turned on.
     */
    protected Map<String, List<Object>> getFilterSql(List<QFilter> filters, Map<String, String> formFieldMapSQLFiled) {
        return getFilterSql(filters, formFieldMapSQLFiled, Boolean.TRUE.booleanValue());
    }

    /**
     * 特殊处理流程主题字段的筛选操作，将“流程主题”和该流程实例的“主题”字段按同一条件一起筛选
     *
     * @param f 过滤条件
     * @param formFieldMapSQLFiled 字段属性对应列表
     * @param values 列集合
     * @param sb sql语句拼装
     * @param params 参数
     */
    private void wrapFilterForSpecialFieldSubject(QFilter f, Map<String, String> formFieldMapSQLFiled, List<?> values,
        StringBuffer sb, List<Object> params) {
        // Empty and null checks test for null, '' or ' ' on both columns. For "is null" the two
        // groups are joined by AND; for "is not null" they are joined by OR. For example: " and ((
        // s is null or s = '' or s = ' ')and ( cs is null or cs = '' or cs = ' '))".
        if ((f.getValue() instanceof QEmptyValue) || f.getCP().contains("is null")
            || f.getCP().contains("is not null")) {
            String conn = "and ( ";
            String cp = f.getCP();
            if (f.getValue() instanceof QEmptyValue) {
                cp = "is null";
            }
            if (f.getCP().contains("is not null")) {
                conn = " or (";
            }
            sb.append(ANDBRACKETBRACKET).append(formFieldMapSQLFiled.get(f.getProperty())).append(" ").append(cp);
            sb.append(" or ").append(formFieldMapSQLFiled.get(f.getProperty())).append(" = ").append("''");
            sb.append(" or ").append(formFieldMapSQLFiled.get(f.getProperty())).append(" = ").append("' ')");
            sb.append(conn).append(formFieldMapSQLFiled.get(CURRENTSUBJECT)).append(" ").append(cp);
            sb.append(" or ").append(formFieldMapSQLFiled.get(CURRENTSUBJECT)).append(" = ").append("''");
            sb.append(" or ").append(formFieldMapSQLFiled.get(CURRENTSUBJECT)).append(" = ").append("' '))");
        } else if ((f.getCP().equals("<>") || f.getCP().equals("not like"))) {
            sb.append(ANDBRACKETBRACKET).append(formFieldMapSQLFiled.get(f.getProperty())).append(" ")
                .append(f.getCP()).append(" ? ");
            sb.append(" or ").append(formFieldMapSQLFiled.get(f.getProperty())).append(" ").append("is null").append(") ");
            sb.append(" and (").append(formFieldMapSQLFiled.get(CURRENTSUBJECT)).append(" ").append(f.getCP()).append(" ? ");
            sb.append(" or ").append(formFieldMapSQLFiled.get(CURRENTSUBJECT)).append(" ").append("is null").append(")) ");
            params.add(f.getValue());
            params.add(f.getValue());
        } else if ((f.getCP().equals("in") || f.getCP().equals("IN") || f.getCP().equalsIgnoreCase("not in"))) {
            values.clear();
            if (f.getValue() instanceof List) {
                values.addAll((List)f.getValue());
            } else if (f.getValue() instanceof Object[]) {
                values.addAll((List) Arrays.asList((Object[])(Object[])f.getValue()));
            }
            sb.append(" and (");
            String field;
            for (int i = 0; i < 2; i++) {
                if (i == 0) {
                    field = formFieldMapSQLFiled.get(f.getProperty());
                } else {
                    field = formFieldMapSQLFiled.get(CURRENTSUBJECT);
                    sb.append(" or ");
                }
                sb.append("(").append(field).append(" ").append(f.getCP()).append(" (");
                for (int j = 0; j < values.size(); j++) {
                    params.add(values.get(j));
                    sb.append("?");
                    if (j != (values.size() - 1)) {
                        sb.append(",");
                    }
                }
                sb.append(")");
                if (f.getCP().equalsIgnoreCase("not in")) {
                    sb.append(OR).append(" ")
                        .append(formFieldMapSQLFiled.get(f.getProperty())).append(" ").append("is null");
                }
                sb.append(" ) ");
            }
            sb.append(") ");
        } else {
            sb.append(ANDBRACKETBRACKET).append(formFieldMapSQLFiled.get(f.getProperty())).append(" ")
                .append(f.getCP()).append(" ? ) ");
            sb.append(" or ( ").append(formFieldMapSQLFiled.get(CURRENTSUBJECT)).append(" ").append(f.getCP())
                .append(" ? )) ");
            params.add(f.getValue());
            params.add(f.getValue());
        }
    }

    /**
     * 过滤条件处理
     *
     * @param f 过滤条件
     * @param formFieldMapSQLFiled 字段属性对应列表
     * @param values 列集合
     * @param sb sql语句拼装
     * @param params 参数
     */
    private void wrapFilter(QFilter f, Map<String, String> formFieldMapSQLFiled, List<?> values, StringBuffer sb,
        List<Object> params, List<String> replacedProperty, Map<String, String> nestQfilterMap, String connector) {
        // The connector is AND for a top-level filter and the nest's own AND or OR for a nested
        // one. An empty value matches NULL, '' or ' '.
        if (f.getValue() instanceof QEmptyValue) {
            sb.append(" ").append(connector).append(" ( ").append(formFieldMapSQLFiled.get(f.getProperty()))
            .append(" ").append("is null");
            sb.append(" ").append(OR).append(" ");
            sb.append(formFieldMapSQLFiled.get(f.getProperty())).append(" ").append("=").append(" ").append("''");
            sb.append(" ").append(OR).append(" ");
            sb.append(formFieldMapSQLFiled.get(f.getProperty())).append(" ").append("=").append(" ").append("' '");
            sb.append(" ) ");
        } else if (f.getValue() instanceof Date) {
            sb.append(" ").append(connector).append(" ( ").append(formFieldMapSQLFiled.get(f.getProperty()))
        .append(" ").append(f.getCP()).append(" ? ").append(") ");
            params.add(f.getValue());
        } else if (f.getCP().contains("is null") || f.getCP().contains("is not null")) {
            f.__setValue(null);
            sb.append(" ").append(connector).append(" ").append(formFieldMapSQLFiled.get(f.getProperty())).append(" ")
                .append(f.getCP()).append(" ");
        } else if ((f.getCP().equals("<>") || f.getCP().equals("not like"))) {
            sb.append(" ").append(connector).append(" (").append(formFieldMapSQLFiled.get(f.getProperty())).append(" ")
                .append(f.getCP()).append(" ? ");
            sb.append(OR);
            sb.append(" ").append(formFieldMapSQLFiled.get(f.getProperty())).append(" ").append("is null").append(") ");
            params.add(f.getValue());
        } else if ((f.getCP().equals("in") || f.getCP().equals("IN") || f.getCP().equalsIgnoreCase("not in"))) {
            values.clear();
            sb.append(" ").append(connector).append(" ( ")
                .append(wrapFilterValue(f.getValue(), f, formFieldMapSQLFiled, values, replacedProperty));
            for (Object o : values) {
                params.add(o);
            }
            // 处理任务状态过滤
            if (f.getProperty().equalsIgnoreCase("handlestate") && (f.getNests(true) != null) && !f.getNests(true).isEmpty()) {
                for (int j = 0; j < f.getNests(true).size(); j++) {
                    QFilter.QFilterNest qFilterNest = f.getNests(true).get(j);
                    if ("active".equals(qFilterNest.getFilter().getProperty())
                        || "suspensionstate".equals(qFilterNest.getFilter().getProperty())) { // 任务状态附带的活动、挂起状态条件
                        sb.append(" ").append(qFilterNest.isAnd() ? AND : OR).append(" ")
                            .append(formFieldMapSQLFiled.get(qFilterNest.getFilter().getProperty())).append(" ").append(qFilterNest.getFilter().getCP()).append(" ? ");
                        params.add(qFilterNest.getFilter().getValue());
                        nestQfilterMap.put(qFilterNest.getFilter().toString(), qFilterNest.getFilter().toString());
                    }
                }
            }
            // NOT IN also accepts NULL rows.
            if (f.getCP().equalsIgnoreCase("not in")) {
                sb.append(OR).append(" ").append(formFieldMapSQLFiled.get(f.getProperty())).append(" ").append("is null");
            }
            sb.append(") ");
        } else {
            Object value = f.getValue();
            values.clear();
            String sqlFiter = f.toString();
            logger.info("过滤条件：" + sqlFiter);

            // For the group number, this one constant id is changed to 0 before binding; every
            // other value is bound unchanged.
            if (f.getProperty().equalsIgnoreCase("groupnumber") || f.getProperty().equalsIgnoreCase("groupnumber.id")) {
                if (value instanceof Long) {
                    if (((Long)value).longValue() == 945713897455805440L) {
                        value = 0;
                    }
                }
                sb.append(" ").append(connector).append(" ( ").append(formFieldMapSQLFiled.get(f.getProperty()))
                    .append(" ").append(f.getCP()).append(" ? ").append(") ");
                params.add(value);
            } else {
                // A blank value is bound to one placeholder, and the filter's text is not parsed.
                if (StringUtils.isBlank(value)){
                    sb.append(" ").append(connector).append(" ").append(formFieldMapSQLFiled.get(f.getProperty()))
                        .append(" ").append(f.getCP()).append(" ? ").append(" ");
                    params.add(value);
                }else { //多对应一的筛选带入结果出现字段重复，要通过分析进行替换
                    // Takes QFilter's own text without quotes and puts the column in place of the
                    // property name. It keeps the part from the column to the operator as the
                    // prefix and the part from the operator to the end of the value as the suffix.
                    // Each collected value in the suffix becomes " ? ". For example, "t.fbillno =
                    // X1" becomes "t.fbillno = ? ", with X1 as the parameter.
                    sqlFiter = sqlFiter.replaceAll("'", "");
                    sqlFiter = wrapFilterValue(sqlFiter, value, f, formFieldMapSQLFiled, values, replacedProperty);
                    String sqlFilterPrefix = sqlFiter.substring(sqlFiter.indexOf(formFieldMapSQLFiled.get(f.getProperty())), sqlFiter.indexOf(f.getCP()));
                    String sqlFilterSuffix = sqlFiter.substring(sqlFiter.indexOf(f.getCP()), sqlFiter.indexOf(f.getValue().toString(), sqlFiter.indexOf(f.getCP())) + f.getValue().toString().length());
                    for (Object o : values) {
                        sqlFilterSuffix = Pattern.compile(String.valueOf(o), Pattern.LITERAL).matcher(sqlFilterSuffix).replaceFirst(" ? ");
                        params.add(o);
                    }
                    sb.append(" ").append(connector).append(" ( ")
                            .append(sqlFilterPrefix).append(sqlFilterSuffix).append(" ) ");
                }

            }

        }

        // Each nested filter is written once, through a recursive call with its own connector,
        // when it has a mapped column and was not emitted before. An "is null" nest under "<>",
        // "not like" or "not in" is skipped, because the OR is null above already covers it.
        if ((f.getNests(false) != null) && !f.getNests(false).isEmpty()) {
            for (int i = 0; i < f.getNests(false).size(); i++) {
                QFilter.QFilterNest qFilterNest = f.getNests(false).get(i);
                QFilter nestFilter = qFilterNest.getFilter();
                if (!nestQfilterMap.containsKey(nestFilter.toString()) &&
                        !(("<>".equals(f.getCP()) && "is null".equals(nestFilter.getCP()))
                        || (("not like".equals(f.getCP())) && "is null".equals(nestFilter.getCP())) || (("not in".equalsIgnoreCase(f.getCP())) && "is null".equals(nestFilter.getCP())))
                        && null != nestFilter.getProperty() && null != formFieldMapSQLFiled.get(nestFilter.getProperty())) {
                    nestQfilterMap.put(nestFilter.toString(), nestFilter.toString());
                    String nestconnector = qFilterNest.isAnd() ? AND : OR;
                    wrapFilter(nestFilter, formFieldMapSQLFiled, values, sb, params, replacedProperty, nestQfilterMap, nestconnector);
                }

            }
        }
    }

    /**
     *
     * 分析sql语句中是否存在多对应一的情况，如果存在，将问号传入
     *
     * @param sqlFiter sql语句
     * @param value 字段值
     * @param f 过滤条件
     * @param formFieldMapSQLFiled 字段属性对应map
     * @param values 参数值集合
     * @param replacedProperty 已经解析过的字段属性
     * @return 更新后的sql语句
     */
    private String wrapFilterValue(String sqlFiter, Object value, QFilter f, Map<String, String> formFieldMapSQLFiled,
        List<?> values, List<String> replacedProperty) {
        // String.replace changes every occurrence of the property name in the text, not only the
        // first.
        String fProperty = f.getProperty();
        // 替换 sqlFiter信息
        sqlFiter = sqlFiter.replace(fProperty, formFieldMapSQLFiled.get(fProperty));

        if (!replacedProperty.contains(fProperty)) {
            replacedProperty.add(fProperty);
        }

        // Collects list or array elements one by one and a single value as one entry. Quotes are
        // stripped from string values, so the values match the quote-free filter text.
        if (value instanceof List) {
            values.addAll((List)f.getValue());
        } else if (value instanceof Object[]) {
            values.addAll((List) Arrays.asList((Object[])(Object[])f.getValue()));
        } else if (value != null) {
            List fValue = new ArrayList();
            if (value instanceof String) {
                fValue.add(value.toString().replace("'", ""));
            } else if (value instanceof QEmptyValue) {
                fValue.add(value.toString());
            } else {
                fValue.add(value);
            }
            values.addAll(fValue);
        }

        return sqlFiter;
    }

    /**
     *
     * 分析sql语句中是否存在多对应一的情况，如果存在，将问号传入
     *
     * @param value 字段值
     * @param f 过滤条件
     * @param formFieldMapSQLFiled 字段属性对应map
     * @param values 参数值集合
     * @param replacedProperty 已经解析过的字段属性
     * @return 更新后的sql语句
     */
    private String wrapFilterValue(Object value, QFilter f, Map<String, String> formFieldMapSQLFiled,
        List<?> values, List<String> replacedProperty) {

        // Used for IN filters. For example, [1,2,3] on a new property gives "t.col in (?,?,?) ".
        // Once the property is in replacedProperty, only the placeholder group is returned, and an
        // empty list leaves only the column and operator.
        String fProperty = f.getProperty();
        StringBuilder sb = new StringBuilder();

        if (!replacedProperty.contains(fProperty)) {
            sb.append(formFieldMapSQLFiled.get(fProperty));
            sb.append(" ");
            sb.append(f.getCP());
            replacedProperty.add(fProperty);
        }

        if (value instanceof List) {
            values.addAll((List)f.getValue());
            sb.append(replaceWithQuestionMark(((List) f.getValue()).size()));
        } else if (value instanceof Object[]) {
            values.addAll((List) Arrays.asList((Object[])(Object[])f.getValue()));
            sb.append(replaceWithQuestionMark(((Object[])(Object[])f.getValue()).length));
        } else if (value != null) {
            List fValue = new ArrayList();
            sb.append(" ? ");
            if (value instanceof String) {
                fValue.add(value.toString().replace("'", ""));
            } else {
                fValue.add(value);
            }
            values.addAll(fValue);
        }

        return sb.toString();
    }

    /**
     * Builds a group of size placeholders, for example 1 gives " (?) " and 3 gives " (?,?,?) ". A
     * size of 0 gives an empty string.
     */
    private String replaceWithQuestionMark(int size) {
        // 按照个数生成占位符
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i< size; i++) {
            if(i == 0) {
                sb.append(" (");
            }

            if(i != (size -1)) {
                sb.append("?").append(",");
                continue;
            }
            sb.append("?").append(") ");
        }
        return sb.toString();
    }

    /**
     * Writes one keyword as LIKE terms over the listed fields. The parameter is wrapped in '%'
     * unless it already contains one. For example, "abc" over "subject,billno" with useAnd and
     * useEnd gives " AND (s like ? OR ( b like ? ) )" with "%abc%" twice.
     */
    private void analizFilter(Map<String, String> formFieldMapSQLFiled, List<Object> params, StringBuffer sb,
                              String like, String fields, boolean useAnd, boolean useEnd) {
        if (fields.contains(",")) { // 配置了多个字段
            String[] fieldArr = fields.split(",");
            StringBuilder tmp = new StringBuilder();
            for (int i = 0; i < fieldArr.length; i++) {
                String field = formFieldMapSQLFiled.get(fieldArr[i]);
                if (WfUtils.isNotEmpty(field) && WfUtils.isNotEmpty(like)) {
                    // Only the first mapped field carries the opening text, which is " AND (" for
                    // the first keyword and " OR (" for later ones. Later fields add "( col like ?
                    // ) OR ". Fields without a mapped column are skipped.
                    if (tmp.length() > 0 && tmp.toString().endsWith("OR ")) {
                        tmp.append("( ").append(field).append(' ').append(LIKE).append(" ? ").append(") OR ");
                        if (like.contains("%")) {
                            params.add(like);
                        } else {
                            params.add("%" + like + "%");
                        }
                    } else {
                        if (useAnd) {
                            tmp.append(" AND ").append("(").append(field).append(LIKE).append(" ? ").append(" OR ");
                        } else {
                            tmp.append(" OR ").append("(").append(field).append(LIKE).append(" ? ").append(" ) OR ");
                        }
                        if (like.contains("%")) {
                            params.add(like);
                        } else {
                            params.add("%" + like + "%");
                        }
                    }
                }
            }
            // Cuts off the trailing "OR " and closes the group only for the last keyword. When no
            // field is mapped, nothing is appended.
            if (tmp.length() > 0 && tmp.toString().endsWith("OR ")) {
                String end = useEnd ? ")" : "";
                sb.append(tmp.substring(0, tmp.length() - 3)).append(end);
            } else {
                sb.append("");
            }
        } else {// 单个字段
            // Same shape as the multi-field branch, for one field. An unmapped field adds neither
            // SQL nor a parameter.
            if (WfUtils.isNotEmpty(formFieldMapSQLFiled.get(fields))) {
                StringBuilder tmp = new StringBuilder();
                if (useAnd) {
                    tmp.append(" AND ( ").append(formFieldMapSQLFiled.get(fields)).append(LIKE).append(" ?  ")
                            .append(" OR ");
                } else {
                    tmp.append(" OR ( ").append(formFieldMapSQLFiled.get(fields)).append(LIKE).append(" ? ) ")
                            .append(" OR ");
                }

                if (like.contains("%")) {
                    params.add(like);
                } else {
                    params.add("%" + like + "%");
                }
                if (tmp.length() > 0 && tmp.toString().endsWith("OR ")) {
                    String end = useEnd ? ")" : "";
                    sb.append(tmp.substring(0, tmp.length() - 3)).append(end);
                } else {
                    sb.append("");
                }
            }
        }
    }

    /**
     * The callback goes to a new MessageCenterPlugin instance, not to this plugin, with the
     * list-refresh callback id.
     */
    public CloseCallBack getApprovalCallBack() {
        return new CloseCallBack(new MessageCenterPlugin(), WorkflowTCDataPlugin.APPROVALPAGELISTCALLBACK);
    }

    /**
     * 超链接跳转的单据列表，点击单据列表的时候，跳转到审批页面去，如果任务不存在则提示刷新
     * 
     * @param args 当前超链接对象
     * @param view 当前视图
     * @param type 审批页面类型
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args, IFormView view, String type) {
        // The focused row's primary key is used as the task id. The default hyperlink action is
        // always cancelled, whether or not the approval page opened.
        IListView lv = (IListView)this.getView();
        Boolean isTaskExist = WorkflowTCDataPluginUtil.showApprovalPage((Long)lv.getFocusRowPkId(), view, this.getApprovalCallBack(), type);
        if (!isTaskExist) {
            this.getView().showTipNotification(
                ResManager.loadKDString("当前这条数据可能已经变更，请刷新后再查看", "WorkflowTCDataPlugin_19",
                    "bos-wf-formplugin", new Object[0]), 3000);
        }
        args.setCancel(true);

    }

    /**
     * 强制终止流程
     */
    protected void abandon() {
        // Checks a specific permission item for the app and entity taken from the view before
        // anything else happens.
        if (!PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), this.getPermissionAppId(), this.getPermissionEntity(), "/8M3RG6213GO")) {
            this.getView().showTipNotification(
                ResManager.loadKDString("您没有强制终止流程的权限！", "WorkflowProcessInstancePlugin_10", "bos-wf-formplugin", new Object[0]));
            return;
        }
        ListSelectedRowCollection rows = this.getSelectedRow();
        if (rows != null && rows.size() > 0) {
            Long pk = (Long)rows.get(0).getPrimaryKeyValue();
            // 判断是否可以强制终止
            if (ProcessInstancePluginUtil.canContinue(pk, this.getView())) {
                // 设置流程实例id
                this.getPageCache().put(CURRENT_PROCESSINSTANCE_ID, String.valueOf(pk));
                List<Long> pks = new ArrayList<>(1);
                pks.add(pk);
                // An instance on a shared approver node first asks for an extra confirmation. The
                // CONFIRMABANDONFROMSHARED callback then continues in confirmCallBack.
                if (ProcessInstancePluginUtil.isInstanceofSSCApprover(pks)) {
                    String message = ResManager.loadKDString(
                        "在共享节点强制终止流程后，请手工删除对应共享任务。\r\n删除路径：“共享任务中心”应用-“任务管理”列表。\r\n您确定要强制终止吗？",
                        "WorkflowTCDataPlugin_38", "bos-wf-formplugin", new Object[0]);
                    this.getView().showConfirm(message, MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(WorkflowTCDataPlugin.CONFIRMABANDONFROMSHARED));
                } else {
                    ProcessInstancePluginUtil.abandonConfirm(this, this.getView());
                }
            }
        }
    }

    /**
     * 查看业务单据的通用方法
     *
     * @param procInstId
     * @param workFlowType
     */
    protected void viewBizflowBills(Long procInstId, String workFlowType) {
        // 判断是否有打开的页签，有的话，直接激活
        String cacheKey = workFlowType + procInstId + "_processInstanceId";
        // The cache key joins the type, the instance id and a suffix, for example
        // "x1001_processInstanceId". A page that is still open is activated instead of opening a
        // second one.
        String viewBillsPageId = this.getPageCache().get(cacheKey);
        IFormView openedView = null;
        if (!WfUtils.isEmpty(viewBillsPageId)) {
            openedView = this.getView().getView(viewBillsPageId);
        }

        if (openedView != null) {
            openedView.activate();
            this.getView().sendFormAction(openedView);
            return;
        }
                 
        // Opens the bills list for the instance as a new tab in the parent's main tab area.
        // Without a parent it opens as a non-modal window.
        IFormView parentView = this.getView().getParentView();
        ListShowParameter listShowParam = new ListShowParameter();
        listShowParam.setBillFormId("wf_hiprocinst_viewbills");
        listShowParam.getOpenStyle().setTargetKey("_submaintab_");
        listShowParam.getOpenStyle().setShowType(ShowType.NewTabPage);
        listShowParam.setCustomParam("processInstanceId", procInstId.toString());
        listShowParam.setCustomParam("billFormId", "bpm_historicalprocess");
        listShowParam.setHasRight(true);
        if (parentView != null) {
            parentView.showForm(listShowParam);
            this.getView().sendFormAction(parentView);
        } else {
            listShowParam.getOpenStyle().setShowType(ShowType.NonModal);
            this.getView().showForm(listShowParam);
        }
        // 缓存完整的pageId
        this.getPageCache().put(cacheKey, listShowParam.getPageId());
    }

    public void batchPrint() {

        // Returns without printing when nothing is selected, because getSelectedRows has already
        // shown the tip.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (selectedRows == null) {
            return;
        }
        IListView listview = (IListView)this.getView();
        String billFormId = listview.getListModel().getEntityId();

        String templateId = "";
        String printType = "";
        String formId = "";
        String formName = "";
        String settingData = "";

        String printLang = RequestContext.get().getLang().toString();

        List<Object> pkids = new ArrayList<Object>();
        Object[] pkValues = selectedRows.getPrimaryKeyValues();
        // Loads the selected task rows. The form number and name are taken from the first row, and
        // every row contributes its business key as a bill id.
        QFilter q1 = new QFilter("id", "in", pkValues);
        DynamicObject[] dynamicObjects =
            BusinessDataServiceHelper.load(billFormId, SELECTPROPERTIES, new QFilter[] {q1});

        if (dynamicObjects != null && dynamicObjects.length > 0) {
            formId = dynamicObjects[0].getString(ENTITYNUMBER);
            formName = dynamicObjects[0].getString(ENTITYNAME);
            for (DynamicObject dynamicObject : dynamicObjects) {
                pkids.add(dynamicObject.getLong(BUSINESSKEY));
            }

            String userId = RequestContext.get().getUserId();
            String key = formId + PRINTSETTING;
            // 取出用户上次打印选择的模板
            settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), key);
        }
        logger.info("batchprint settingData:" + settingData);
        // With no saved setting, the form's default enabled template is used; only the first
        // matching row is read.
        if (StringUtils.isBlank(settingData)) {
            String sql = "select fprinttplid,ftype from t_bas_printtplinfo where fbillformid=? and fisdefault='1' and fenable='1';";
            DataSet dataSet = null;
            try {
                dataSet = DB.queryDataSet("WorkflowTCDataPlugin", DBRoute.base, sql, new Object[] {formId});

                Iterator<Row> iter = dataSet.iterator();
                if (iter.hasNext()) {
                    Row row = iter.next();
                    templateId = row.getString("fprinttplid");
                    printType = row.getString("ftype");
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        } else {
            // The saved JSON supplies templateid and printlang. The print type still comes from
            // the template table.
            Map<String, Object> mapData = (Map<String, Object>)SerializationUtils.fromJsonString(settingData, Map.class);
            templateId = (String)mapData.get("templateid");
            printLang = (String)mapData.get("printlang");
            String sql = "select ftype from t_bas_printtplinfo where fprinttplid= ? ;";
            DataSet dataSet = null;
            try {
                dataSet = DB.queryDataSet("WorkflowTCDataPlugin", DBRoute.base, sql, new Object[] {templateId});

                Iterator<Row> iter = dataSet.iterator();
                if (iter.hasNext()) {
                    Row row = iter.next();
                    printType = row.getString("ftype");
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }
        logger.info("batchprint printLang:" + printLang);
        // Printing needs both a template id and a type; otherwise the user is asked to set up a
        // template.
        if (WfUtils.isNotEmpty(templateId) && WfUtils.isNotEmpty(printType)) {

            List<PrintJob> jobs = new ArrayList<PrintJob>();
            PrintWork work = new PrintWork();
            logger.info("batchprint printType:" + printType);
            if (OLDPRINTTYPE.equals(printType)) {
                PrintJob job = new PrintJob();
                job.setFormId(formId);
                job.setName(formName);
                job.setTemplateId(templateId);
                job.setPageId(this.getView().getPageId());
                job.setType(printType);
                job.setBillIds(pkids);
                jobs.add(job);
            } else if (NEWPRINTTYPE.equals(printType)) {
                List<PrintTask> taskList = new ArrayList<>();
                work.setPrintLang(printLang);
                work.setExpType(EXPTYPE);
                PrintTask printTask = new PrintTask();
                printTask.setFormId(formId);
                printTask.setTplId(templateId);
                printTask.setPkIds(pkids);
                printTask.setPrintType(BILLFORM);
                taskList.add(printTask);
                work.setTaskList(taskList);
            }
            String printUrl = "";
            // More than one row is printed by a background BatchPrintDataTask. Its close callback
            // reaches taskCloseCallBack, which opens the print URL. A single row gets its URL at
            // once.
            if (selectedRows != null && selectedRows.size() > 1) {
                BatchSettingJobInfo info = new BatchSettingJobInfo();
                info.setName("batch print info job"); 
                info.setCaption(ResManager.loadKDString("批量打印", "WorkflowTCDataPlugin_37",
                    "bos-wf-formplugin", new Object[0]));
                info.setTaskClassname(BatchPrintDataTask.class.getCanonicalName());
                info.setClickClassName(ProcessInfoInitializeTaskClick.class.getCanonicalName());
                info.putParam("printJobs", jobs);
                info.putParam("printType", printType);
                info.putParam("printWork", work);
                info.putParam("time", selectedRows.size());
                info.putParam("printLang", printLang);
                BatchSettingUtil.dispatchJobFormInfo(this.getView(), this, info);
            } else {
                printUrl = PluginUtil.openPrintUrl(printType, work, jobs, printLang);
                this.getView().openUrl(printUrl);
            }
        } else {
            this.getView()
                .showTipNotification(ResManager.loadKDString("没有设置打印模板，请在“打印”->“设置”中进行设置。",
                    "WorkflowTCDataPlugin_35", "bos-wf-formplugin", new Object[0]));
        }

    }

    /**
     * The background job returns a Map whose taskinfo field is a JSON task. The URL opens only
     * after the task has ended and its data reports success true.
     */
    private void taskCloseCallBack(ClosedCallBackEvent e) {
        // 批量打印的回调操作
        Object returnData = e.getReturnData();
        if (!(returnData instanceof Map)) {
            logger.info("returnData is null!");
            return;
        }
        Map<String, Object> data = (Map<String, Object>)returnData;
        String taskInfoStr = (String)data.get("taskinfo");
        if (WfUtils.isEmpty(taskInfoStr)) {
            logger.info("taskinfo is empty!");
            return;
        }
        kd.bos.schedule.api.TaskInfo taskInfo =
            SerializationUtils.fromJsonString(taskInfoStr, kd.bos.schedule.api.TaskInfo.class);

        if (taskInfo.isTaskEnd()) {
            JSONObject result = JSON.parseObject(taskInfo.getData());
            Boolean successflag = result.getBoolean("success");
            if (successflag != null && successflag) {
                // 调用打开打印 url 的方法
                String printUrl = (String)result.get("printUrl");
                this.getView().openUrl(printUrl);
            }
        }
    }

    /**
     * Both permission values are resolved from the current view by the process-instance helper.
     */
    private String getPermissionAppId() {
        return ProcessInstancePluginUtil.getPermissionAppId(this.getView());
    }

    private String getPermissionEntity() {
        return ProcessInstancePluginUtil.getPermissionEntity(this.getView());
    }

    /**
     * 将主题的过滤条件扩展为同时匹配 currentsubject 字段
     *
     * @param filters
     */
    public List<QFilter> dealQfiltersBeforeReplace(List<QFilter> filters) {
        // Changes the filters in place and returns the same list. In an ftlike value with '#', the
        // first "subject" becomes "subject,currentsubject", for example "subject#abc" becomes
        // "subject,currentsubject#abc".
        for (int i = 0; i < filters.size(); ++i) {
            QFilter f = filters.get(i);

            if ((f.getCP().equals("ftlike")) && StringUtils.isNotBlank(f.getValue())
                && f.getValue().toString().contains("#")) {
                String value = (String) f.getValue();
                value = Pattern.compile("subject").matcher(value).replaceFirst("subject,currentsubject");
                f.__setValue(value);
            }

            // Copies a subject filter, together with its nests, onto currentsubject. Empty and
            // negative conditions are AND-ed so that both columns must satisfy them; positive
            // conditions are OR-ed so that either column may match.
            if ("subject".equalsIgnoreCase(f.getProperty())) {
                QFilter currentSubjectFilter = new QFilter(CURRENTSUBJECT, f.getCP(), f.getValue());
                List<QFilter.QFilterNest> nests = f.getNests(false);
                if (nests != null && !nests.isEmpty()) {
                    for (int j = 0; j < nests.size(); ++j) {
                        QFilter nestFilter = nests.get(j).getFilter();
                        if (nests.get(j).isAnd()) {
                            currentSubjectFilter.and(new QFilter(CURRENTSUBJECT, nestFilter.getCP(), nestFilter.getValue()));
                        } else {
                            currentSubjectFilter.or(new QFilter(CURRENTSUBJECT, nestFilter.getCP(), nestFilter.getValue()));
                        }
                    }
                }
                if ((f.getValue() instanceof QEmptyValue) || f.getCP().equals("not like")
                    || f.getCP().equals("<>")) {
                    f.and(currentSubjectFilter);
                } else {
                    f.or(currentSubjectFilter);
                }
            }
        }

        return filters;
    }

    /**
     * 拆分过滤条件：同一字段的嵌套条件合并在一起，其他字段的嵌套条件单独拆出。
     *
     * @param hasSplitFilter 处理好的条件结合
     * @param filter 待处理的过滤条件
     */
    public void getAllSplitQfilters(List<QFilter> hasSplitFilter, QFilter filter) {

        // Same splitting as wrapNestQFilter, but without rewriting prioritynumber to priority.
        boolean hasOtherNests = false;
        if (filter.getNests(false) != null && !filter.getNests(false).isEmpty()) {
            QFilter qf = new QFilter(filter.getProperty(), filter.getCP(), filter.getValue());
            List<QFilter.QFilterNest> nests = filter.getNests(false);
            for (int i = 0; i < nests.size(); i++) {
                QFilter nestFilter = nests.get(i).getFilter();
                if (filter.getProperty().equals(nestFilter.getProperty()) || ("handlestate".equals(filter.getProperty())
                    && ("active".equals(nestFilter.getProperty()) || "suspensionstate".equals(nestFilter.getProperty())))) {
                    if (nests.get(i).isAnd()) {
                        qf.and(nestFilter);
                    } else {
                        qf.or(nestFilter);
                    }
                } else {
                    hasOtherNests = true;
                    hasSplitFilter.add(qf);
                    getAllSplitQfilters(hasSplitFilter, nestFilter);
                }
            }
        }
        if (!hasOtherNests) {
            hasSplitFilter.add(filter);
        }
    }

    /**
     * 功能描述: 获取单据主题模型中动态配置的列字段<br>
     *
     * @param billNumber 当前视图的实体对象的number
     * @param entityNumber flow的number
     */
    protected List<String[]> getDynamicListColumnsArray(String billNumber, String entityNumber) {
        // 查询出对应单据动态配置的字段信息，包括displayname和fieldlist的属性
        List<String[]> arrays = new ArrayList<>();
        // When tasks are grouped by bill type, billNumber is a bill type number and is replaced
        // with the number of its bill form. On any error the original number is kept and the stack
        // trace is logged.
        if("bybilltype".equals(MessageSystemParamterUtils.getTaskType())) {
            try {
                QFilter[] filters = {new QFilter("number", "=", billNumber)};
                DynamicObject billTypeDyobj = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", filters);
                if (billTypeDyobj != null && billTypeDyobj.get("billformid") instanceof DynamicObject) {
                    DynamicObject billInfo = (DynamicObject)billTypeDyobj.get("billformid");
                    billNumber = billInfo.getString("number");
                }
            } catch (Exception e) {
                logger.error(WfUtils.getExceptionStacktrace(e));
            }
        }
        if (StringUtils.isNotBlank(billNumber)){
            QFilter[] q3 = {new QFilter("entitynumber", "=", billNumber)};
            // Reads the subject model of the bill. Without one, the method returns an empty list.
            DynamicObject dyObj = QueryServiceHelper.queryOne("wf_billsubjectmodel", "businessfieldmappinginfo", q3);

            if (dyObj == null) {
                return arrays;
            }

            Object businessFieldMappingInfo = dyObj.get("businessfieldmappinginfo");
            if (StringUtils.isNotBlank(businessFieldMappingInfo)) {
                // Each mapping entry supplies fieldlist and a displayname locale map, which become
                // {caption, field} pairs in the shape createListColumn expects.
                List<Map<String, Object>> mappingInfo = (List) SerializationUtils.fromJsonString((String)businessFieldMappingInfo, List.class);
                mappingInfo.forEach(
                    map -> {
                        String field = (String) map.get("fieldlist");
                        LocaleString displayName = new LocaleString();
                        displayName.putAll((Map) map.get("displayname"));
                        String caption = displayName.getLocaleValue();
                        arrays.add(new String[]{caption, field});
                    });
            }
        }
        return arrays;
    }

    /**
     *
     * 主要是全文检索时将配置的字段信息解析出来
     *
     * @param entityNumber 实体对象number
     * @param tableAlias 表别名
     * @return 业务字段和db字段的对照关系
     */
    protected Map<String, String> getTaskBusinessSelectFields(String entityNumber, String tableAlias) {

        // Maps each field whose key contains "biz_" and does not end in "_format" to its database
        // alias, with the table alias in front when one is given. For example, table alias "t" and
        // property alias "fx" give "t.fx". An empty entity number returns an empty map.
        Map<String, String> map = new HashMap<>();
        if (WfUtils.isNotEmpty(entityNumber)) {
            MainEntityType dataEntityType =  EntityMetadataCache.getDataEntityType(entityNumber);
            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
            Iterator itr = allFields.entrySet().iterator();
            Map.Entry entry = null;
            while (itr.hasNext()) {
               entry =  (Map.Entry)itr.next();
               if (((String)entry.getKey()).contains("biz_") && !((String)entry.getKey()).endsWith("_format")) {
                   IDataEntityProperty  property  =  (IDataEntityProperty)entry.getValue();
                   String field = (tableAlias != null) ? tableAlias + "." +property.getAlias() : property.getAlias();
                   map.put((String)entry.getKey(), field);
               }
            }
        }
        return map;

    }

}
