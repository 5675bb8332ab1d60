/*
 * Backs a list of finished workflow process instances: it defines the grid columns, then installs
 * a data provider that turns the list's filters and sort order into SQL fragments and asks the
 * inherited history service for one page of rows plus a total count. Column set, filter mapping
 * and sort mapping all depend on isFromAuditFlow, which is false only when the list was opened
 * with bill form id bpm_historicalprocess; that case adds a process-type column. The page-cache
 * value "entityNumber" is shared by column creation and the data provider. Toolbar clicks go
 * through itemClick, and most handlers check a specific permission against getPermissionAppId and
 * getBillFormId before acting.
 */
package kd.bos.workflow.monitor.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.listop.ExportList;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.design.util.BizFlowPluginUtil;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.taskcenter.plugin.data.WorkflowTCApplyedPlugin;

/**
 * Inherits getHistoryService, getFilterSql and the default toolbar handling from
 * WorkflowTCApplyedPlugin, and overrides buildFilter and getOrderByStr so they use this list's
 * table aliases.
 */
public class WorkflowHistoricalProcessesPlugin extends WorkflowTCApplyedPlugin {

	// 按钮标识
	private static final String BTNREFRESH = "btnrefresh"; // 刷新
	private static final String BTN_EXIT = "baritemexit"; // 退出
	private static final String BTN_HANDLEFAILEDJOB = "handlefailedjob"; // 查看云之家代办
	private static final String BTN_VIEWBILLRELATION = "viewbillrelation";// 查看关联流程
	/**
	 * Each list field key below serves as a column field name, as a key in the width map, and as a
	 * lookup key when translating filters and sort order to SQL columns.
	 */
	private static final String ENTRABILLNAMESHOW = "entrabillnameshow";
	private static final String SUBJECTSHOW = "subjectshow";
	private static final String CREATEDATE = "createdate";
	private static final String ENDTIME = "endtime";
	private static final String BUSINESSID = "businessid";
	private static final String STARTNAME = "startname";
	private static final String BAR_OPERATELOG = "baroperatelog";
	private static final String BTNBILL = "btnbill";
	private static final String PROCESSTYPE = "processtype";

	/**
	 * Name of the custom show-parameter entry read by getBillFormId to pick the permission form.
	 */
	private static final String BILLFORMID = "billFormId";

	/**
	 * The view-relation button is hidden only when a parent view exists and its app id is not
	 * "bpm"; with no parent view the button stays visible.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IFormView parentView = this.getView().getParentView();
		// 来源不是bpm时不显示查看关联流程按钮
		if (parentView != null && !"bpm".equals(parentView.getFormShowParameter().getAppId())) {
			this.getView().setVisible(false, new String[] { BTN_VIEWBILLRELATION });
		}
	}

	@Override
	public void setFilter(SetFilterEvent oSetFilterEventArgs) {
		super.setFilter(oSetFilterEventArgs);
		// The organisation filter for wf_historicalprocesses is added on top of the inherited
		// filter only when WfAdminUtil reports that data must be restricted.
		if (WfAdminUtil.needFilterData()) {
			WfAdminUtil.addWfOrgFilter(oSetFilterEventArgs, "wf_historicalprocesses");
		}
	}

	/**
	 * 创建列
	 */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// Keys match arr[1] of the column arrays; columns with no entry here, such as id and
		// businessid, get no explicit width.
		Map<String, String> fieldWidths = new HashMap<String, String>();
		String[][] arrays = null;
		// The audit-flow set has nine columns; the other set adds a tenth, process type, whose 15%
		// width is registered only in that branch.
		if (isFromAuditFlow()) {
			arrays = new String[][] { { "Id", "id" },
					{ ResManager.loadKDString("单据", "WorkflowHistoricalProcessesPlugin_1", "bos-wf-formplugin"),
							ENTRABILLNAMESHOW },
					{ ResManager.loadKDString("流程标识", "WorkflowHistoricalProcessesPlugin_15", "bos-wf-formplugin"),
							BUSINESSID },
					{ ResManager.loadKDString("发起人", "WorkflowHistoricalProcessesPlugin_2", "bos-wf-formplugin"),
							STARTNAME },
					{ ResManager.loadKDString("单据主题", "WorkflowHistoricalProcessesPlugin_3", "bos-wf-formplugin"),
							SUBJECTSHOW },
					{ ResManager.loadKDString("开始时间", "WorkflowHistoricalProcessesPlugin_4", "bos-wf-formplugin"),
							CREATEDATE },
					{ ResManager.loadKDString("结束时间", "WorkflowHistoricalProcessesPlugin_5", "bos-wf-formplugin"),
							ENDTIME },
					{ ResManager.loadKDString("处理时间（小时）", "WorkflowHistoricalProcessesPlugin_6", "bos-wf-formplugin"),
							"handletime" },
					{ ResManager.loadKDString("单据编号/流程/版本/方案名称", "WorkflowHistoricalProcessesPlugin_7",
							"bos-wf-formplugin"), "proandversion" }, };
		} else {
			arrays = new String[][] { { "Id", "id" },
					{ ResManager.loadKDString("单据", "WorkflowHistoricalProcessesPlugin_1", "bos-wf-formplugin"),
							ENTRABILLNAMESHOW },
					{ ResManager.loadKDString("流程标识", "WorkflowHistoricalProcessesPlugin_15", "bos-wf-formplugin"),
							BUSINESSID },
					{ ResManager.loadKDString("发起人", "WorkflowHistoricalProcessesPlugin_2", "bos-wf-formplugin"),
							STARTNAME },
					{ ResManager.loadKDString("单据主题", "WorkflowHistoricalProcessesPlugin_3", "bos-wf-formplugin"),
							SUBJECTSHOW },
					{ ResManager.loadKDString("开始时间", "WorkflowHistoricalProcessesPlugin_4", "bos-wf-formplugin"),
							CREATEDATE },
					{ ResManager.loadKDString("结束时间", "WorkflowHistoricalProcessesPlugin_5", "bos-wf-formplugin"),
							ENDTIME },
					{ ResManager.loadKDString("处理时间（小时）", "WorkflowHistoricalProcessesPlugin_6", "bos-wf-formplugin"),
							"handletime" },
					{ ResManager.loadKDString("单据编号/流程/版本/方案名称", "WorkflowHistoricalProcessesPlugin_7",
							"bos-wf-formplugin"), "proandversion" },
					{ ResManager.loadKDString("流程类型", "WorkflowHistoricalProcessesPlugin_17", "bos-wf-formplugin"),
							PROCESSTYPE } };
			fieldWidths.put(PROCESSTYPE, "15%");
		}
		fieldWidths.put(ENTRABILLNAMESHOW, "10%");
		fieldWidths.put(STARTNAME, "10%");
		fieldWidths.put(SUBJECTSHOW, "35%");
		fieldWidths.put(CREATEDATE, "10%");
		fieldWidths.put(ENDTIME, "10%");
		fieldWidths.put("handletime", "10%");
		fieldWidths.put("proandversion", "15%");
		List<IListColumn> listColumns = args.getListColumns();
		// A non-empty entity number makes createListColumn hide the bill-name column, because the
		// list is then limited to one entity.
		String entityNumber = this.getPageCache().get("entityNumber");
		// Starts from the BillList and switches to its first ListGridView child so new columns
		// attach to the grid; if no grid child exists, they attach to the BillList itself.
		Container source = (BillList) args.getSource();
		for (Control control : source.getItems()) {
			if (control instanceof ListGridView) {
				source = (ListGridView) control;
				break;
			}
		}
		// When columns are already present they are kept as they are and none are added, so the
		// code after this runs only for an empty column list.
		if (!listColumns.isEmpty()) {
			return;
		}
		for (String[] arr : arrays) {
			ListColumn listColumn = createListColumn(entityNumber, arr, "wf_historicalprocesses", fieldWidths);
			listColumn.setBlankFieldCanOrderAndFilter(true);
			listColumn.setParent(source);
			listColumn.setParentViewKey(source.getKey());
			// Sorting and filtering are turned on only for the fields that getOrderByStr and
			// buildFilter map to SQL columns; id, handletime and proandversion stay off.
			if (ENTRABILLNAMESHOW.equals(arr[1]) || SUBJECTSHOW.equals(arr[1]) || CREATEDATE.equals(arr[1])
					|| ENDTIME.equals(arr[1]) || BUSINESSID.equals(arr[1]) || STARTNAME.equals(arr[1])
					|| PROCESSTYPE.equals(arr[1])) {
				listColumn.setColumnOrderAndFilter(true);
			} else {
				listColumn.setColumnOrderAndFilter(false);
			}
			// The business id column is created with visibility 13 but is switched to 0 here, so
			// it can still be filtered and sorted while not being displayed.
			if (BUSINESSID.equals(arr[1])) {
				listColumn.setVisible(0);
			}
			listColumns.add(listColumn);
		}
	}

	/**
	 * Hides a column (visibility 0) when it is the id column, or when it is the bill-name column
	 * and an entity number is set; any other column gets 13. For example, {"Id","id"} gives key
	 * "keyid", field "id", hidden, with no width; every column gets seq 2.
	 */
	public ListColumn createListColumn(String entityNumber, String[] arr, String entity,
			Map<String, String> fieldWidths) {
		boolean flag = false; // true 时列隐藏
		if (WfUtils.isNotEmpty(entityNumber) && ENTRABILLNAMESHOW.equals(arr[1])) {
			flag = true;
		}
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
		listColumn.setSeq(2);
		String width = fieldWidths.get(arr[1]);
		if (StringUtils.isNotBlank(width)) {
			listColumn.setWidth(new LocaleString(width));
		}
		listColumn.setVisible(flag ? 0 : 13);
		return listColumn;
	}

	/**
	 * The archive route is injected before any branch runs, including the default delegation to
	 * super, so each button acts on the same data source as the list.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		// 注入归档库路由信息
		ArchiveFormService.create().injectArchiveRouteInfo(this.getView());
		String key = evt.getItemKey();
		ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
		switch (key) {
		// 查看云之家代办
		case BTN_HANDLEFAILEDJOB:
			handleFailedJob();
			break;
		// 查看关联流程
		case BTN_VIEWBILLRELATION:
			viewBillRelation(rows);
			break;
		// 退出
		case BTN_EXIT:
			exit();
			break;
		// 刷新
		case BTNREFRESH:
			refresh();
			break;
		// 查看操作日志
		case BAR_OPERATELOG:
			// Viewing the operation log requires the same specific permission item that
			// showBtnBill and handleFailedJob check; when it is missing, the user gets a tip and
			// nothing is queried.
			if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
					getPermissionAppId(), getBillFormId(), "47150e89000000ac")) {
				this.getView().showTipNotification(ResManager.loadKDString("您没有查询操作日志的权限。",
						"WorkflowTCDataPlugin_31", "bos-wf-formplugin"));
				return;
			}
			queryAllApprovalRecord(rows);
			break;
		case BTNBILL:
			showBtnBill(rows, evt);
			break;
		default:
			super.itemClick(evt);
			break;
		}
	}

	/**
	 * Requires the permission and exactly one selected row. A business-flow instance opens its
	 * bills here; every other workflow type falls back to the inherited button handling.
	 */
	private void showBtnBill(ListSelectedRowCollection rows, ItemClickEvent evt) {
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				getPermissionAppId(), getBillFormId(), "47150e89000000ac")) {
			this.getView().showTipNotification(ResManager.loadKDString("您没有查询的权限！", "WorkflowTCDataPlugin_30",
					"bos-wf-formplugin"));
			return;
		}
		if (rows == null || rows.isEmpty()) {
			this.getView().showTipNotification(WFMultiLangConstants.getNoDataSelectedTip());
			return;
		} else if (rows.size() != 1) {
			this.getView().showTipNotification(WFMultiLangConstants.getMoreDataSelectedTip());
			return;
		}
		// The selected row's primary key is the process instance id and is expected to be a Long.
		Long procInstId = (Long) (rows.get(0).getPrimaryKeyValue());
		String workFlowType = ViewFlowchartUtil.getWorkFlowType(procInstId);
		if (ProcessType.BizFlow.name().equals(workFlowType)) {
			viewBizflowBills(procInstId, workFlowType);
		} else {
			super.itemClick(evt);
		}
	}

	/**
	 * 查看关联流程实例
	 * 
	 * @param rows
	 */
	private void viewBillRelation(ListSelectedRowCollection rows) {
		if (rows != null && rows.size() == 1) {
			Long processInstanceId = (Long) rows.get(0).getPrimaryKeyValue();
			BizFlowPluginUtil.openBillRelationGraph(processInstanceId, this.getView());
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择一条流程实例！", "WorkflowHistoricalProcessesPlugin_9", "bos-wf-formplugin"));
		}
	}

	/**
	 * 退出
	 */
	private void exit() {
		this.getView().close();
	}

	/**
	 * 刷新
	 */
	private void refresh() {
		IListView view = (IListView) this.getView();
		// Clearing the selection first means the refreshed list starts with no rows selected.
		view.clearSelection();
		view.refresh();
	}

	/**
	 * 查看失败待办任务
	 */
	private void handleFailedJob() {
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				getPermissionAppId(), getBillFormId(), "47150e89000000ac")) {
			this.getView().showTipNotification(ResManager.loadKDString("您没有查看云之家代办的权限。",
					"WorkflowHistoricalProcessesPlugin_16", "bos-wf-formplugin"));
			return;
		}
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId("wf_failedjob");
		parameter.setFormId("bos_list");
		parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
		parameter.getOpenStyle().setTargetKey("_submaintab_");
		IFormView parentView = this.getView().getParentView();
		if (parentView != null) {
			parentView.showForm(parameter);
			this.getView().sendFormAction(parentView);
		} else {
			parameter.getOpenStyle().setShowType(ShowType.NonModal);
			this.getView().showForm(parameter);
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Swaps in HistoryListDataProvider so paging and counting use the custom SQL built by
		// buildFilter and getOrderByStr rather than the default list query.
		args.setListDataProvider(new HistoryListDataProvider(this.getPageCache().get("entityNumber"), this.getView()));
	}

	/**
	 * @Description 自定义的listDataProvider
	 *
	 */
	class HistoryListDataProvider extends ListDataProvider {

		// 查询数据结果
		private QueryResult queryResult = new QueryResult();

		public QueryResult getQueryResult() {
			return queryResult;
		}

		public void setQueryResult(QueryResult queryResult) {
			this.queryResult = queryResult;
		}

		private String entityNumber;

		private IFormView view;

		public HistoryListDataProvider(final String entityNumber, IFormView view) {
			this.entityNumber = entityNumber;
			this.view = view;
		}

		/**
		 * Order: inject archive route, translate sort order, build the filter, count, then fetch
		 * the page from iStart with at most iLimit rows; the count and the page use the same
		 * filter fragment and parameters.
		 */
		@Override
		public DynamicObjectCollection getData(int iStart, int iLimit) {
			// 注入归档库路由信息
			ArchiveFormService.create().injectArchiveRouteInfo(view, getQueryBuilder());
			String fieldOrderBy = this.getOrderByExpr();
			fieldOrderBy = WorkflowHistoricalProcessesPlugin.this.getOrderByStr(fieldOrderBy);
			Map<String, List<Object>> filterSqlAndParams = WorkflowHistoricalProcessesPlugin.this
					.buildFilter(getQFilters());
			String fieldFilterStr = "";
			List<Object> sqlParams = new ArrayList<>();
			// buildFilter returns at most one entry of interest: its key is the WHERE fragment and
			// its value the bound parameters. With no filters the map is empty, so the fragment
			// stays "" with no parameters.
			if (!filterSqlAndParams.isEmpty()) {
				Map.Entry<String, List<Object>> en = filterSqlAndParams.entrySet().iterator().next();
				fieldFilterStr = en.getKey();
				sqlParams = en.getValue();
			}
			queryResult.setDataCount(getDataCount(filterSqlAndParams));
			DynamicObjectCollection queryGridData = null;
			try {
				// 真正取数
				boolean isFormAuditFlow = WorkflowHistoricalProcessesPlugin.this.isFromAuditFlow();
				queryGridData = WorkflowHistoricalProcessesPlugin.this.getHistoryService().getHistoricalProcessesData(
						iStart, iLimit, this.entityNumber, fieldFilterStr, sqlParams, fieldOrderBy, isFormAuditFlow);
			} catch (final KDException ex) {
				// Only the engine-not-configured error is absorbed; any other KDException is
				// rethrown unchanged.
				if (!WFErrorCode.workflowEngineNotConfiguration().equals(ex.getErrorCode())) {
					throw ex;
				} else {
					// 未配置流程引擎时返回空结构的数据
					final String hour = ResManager.loadKDString("小时", "WorkflowHistoricalProcessesPlugin_8",
							"bos-wf-formplugin");
					String masterTableAlias = "a";
					String multiLangTableAlias = "b";
					String entityNumber = "wf_hiprocinst";
					String entraBillNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias,
							multiLangTableAlias, "fentrabillname", "fentrabillname", "entrabillname");
					String startNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias,
							multiLangTableAlias, "fstartname", "fstartname", "startname");
					String subjectSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias,
							multiLangTableAlias, "fsubject", "fsubject", "subject");
					String nameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias,
							multiLangTableAlias, "fname", "fname", "name");
					// Never returns rows because of "where 1!=1", but yields the same column
					// layout as a real result so the grid can render. String.format puts the
					// localised hour unit into the '%s' literal.
					final String sql = String.format(
							"select a.fid," + entraBillNameSQL + "," + startNameSQL + "," + subjectSQL
									+ ",a.fcreatedate,a.fendtime,concat((datediff(a.fcreatedate,a.fendtime))/3600, '%s'),"
									+ nameSQL
									+ " from t_wf_hiprocinst a left join t_wf_hiprocinst_l b on a.fid = b.fid where 1!=1",
							hour);
					try (final DataSet ds = DB.queryDataSet("WfTaskCenter.t_wf_hiprocinst.queryGridData.nodata",
							DBRoute.workflow, sql);) {
						// Paging over the empty data set gives an empty collection; the error text
						// is then shown as a message instead of failing the list.
						queryGridData = ORM.create().toPlainDynamicObjectCollection(ds, iStart, iLimit);
					}
					WorkflowHistoricalProcessesPlugin.this.getView().showMessage(ex.getMessage());
				}
			}
			queryResult.setCollection(queryGridData);
			return queryGridData;
		}

		/**
		 * Uses the same route injection and filter building as getData but only runs the count
		 * query.
		 */
		@Override
		public int getRealCount() {
			// 注入归档库路由信息
			ArchiveFormService.create().injectArchiveRouteInfo(view, getQueryBuilder());
			Map<String, List<Object>> filterSqlAndParams = WorkflowHistoricalProcessesPlugin.this
					.buildFilter(getQFilters());
			return getDataCount(filterSqlAndParams);
		}

		/**
		 * Returns 0 when the engine is not configured, after showing the error message; the
		 * service's count is cast to int.
		 */
		private int getDataCount(Map<String, List<Object>> filterSqlAndParams) {
			int count = 0;
			String fieldFilterStr = "";
			List<Object> sqlParams = new ArrayList<>();
			if (!filterSqlAndParams.isEmpty()) {
				Map.Entry<String, List<Object>> en = filterSqlAndParams.entrySet().iterator().next();
				fieldFilterStr = en.getKey();
				sqlParams = en.getValue();
			}
			try {
				boolean isFormAuditFlow = WorkflowHistoricalProcessesPlugin.this.isFromAuditFlow();
				count = (int) WorkflowHistoricalProcessesPlugin.this.getHistoryService()
						.getHistoricalProcessesDataCount(this.entityNumber, fieldFilterStr, sqlParams, isFormAuditFlow);
			} catch (final KDException ex) {
				if (!WFErrorCode.workflowEngineNotConfiguration().equals(ex.getErrorCode())) {
					throw ex;
				}
				WorkflowHistoricalProcessesPlugin.this.getView().showMessage(ex.getMessage());
			}
			return count;
		}
	}

	/**
	 * Returns true unless the show parameter is a ListShowParameter whose bill form id is
	 * bpm_historicalprocess. For example, a list opened with bill form id bpm_historicalprocess
	 * gives false, which adds the process-type column and its filter and sort mapping.
	 */
	private boolean isFromAuditFlow() {
		// 以 bpm_historicalprocess 列表打开时不是审批流
		FormShowParameter parameter = getView().getFormShowParameter();
		if (parameter instanceof ListShowParameter) {
			return !"bpm_historicalprocess".equals(((ListShowParameter) parameter).getBillFormId());
		}
		return true;
	}

	/**
	 * 对WHERE子句中的过滤字段进行处理，将前端过滤字段名称转换成后端的正确形式;
	 * 以及各自对应的value，加载到数组中。 子类可以继承此方法，对自己的业务进行定制化的处理和过滤条件初始赋值。
	 * 
	 * @param filters
	 * @return
	 */
	@Override
	public Map<String, List<Object>> buildFilter(List<QFilter> filters) {
		// The empty map makes callers use an empty WHERE fragment and no parameters.
		if (filters.isEmpty()) {
			return Collections.emptyMap();
		}
		// Maps list field keys to SQL columns: alias a is the main process table and alias b its
		// multi-language table, the same aliases the fallback query in getData uses. Both the
		// display keys and the raw keys of the bill name and subject point to the same column.
		Map<String, String> formFieldMapSQLFiled = new HashMap<>();
		formFieldMapSQLFiled.put("id", "a.fid");
		formFieldMapSQLFiled.put("createdate", "a.fcreatedate");
		formFieldMapSQLFiled.put("entitynumber", "a.fentitynumber");
		formFieldMapSQLFiled.put("entrabillnameshow", "b.fentrabillname");
		formFieldMapSQLFiled.put("entrabillname", "b.fentrabillname");
		formFieldMapSQLFiled.put("subjectshow", "b.fsubject");
		formFieldMapSQLFiled.put("subject", "b.fsubject");
		formFieldMapSQLFiled.put("endtime", "a.fendtime");
		formFieldMapSQLFiled.put("businesskey", "a.fbusinesskey");
		formFieldMapSQLFiled.put("name", "b.fname");
		formFieldMapSQLFiled.put("businessid", "a.fbusinessid");
		formFieldMapSQLFiled.put("mainorgid", "a.fmainorgid");

		// 登录用户名显示 && 发起人
		if (WfConfigurationUtil.isDisplaySetting()) {
			formFieldMapSQLFiled.put("startname", "b.fstarusernameformat");
		} else {
			formFieldMapSQLFiled.put("startname", "b.fstartname");
		}
		if (!isFromAuditFlow()) {
			formFieldMapSQLFiled.put(PROCESSTYPE, "a.fprocesstype");
		}
		return getFilterSql(filters, formFieldMapSQLFiled);

	}

	/**
	 * Null or empty input is returned as given. Each comma-separated item must be exactly "field
	 * asc" or "field desc"; other shapes are dropped. For example, "createdate desc,subjectshow
	 * asc" becomes " a.fcreatedate desc,b.fsubject asc".
	 */
	@Override
	public String getOrderByStr(String fieldOrderBy) {
		if (WfUtils.isEmpty(fieldOrderBy)) {
			return fieldOrderBy;
		}
		Map<String, String> formFieldMapSQLFiled = new HashMap<>();
		formFieldMapSQLFiled.put("id", "a.fid");
		formFieldMapSQLFiled.put("createdate", "a.fcreatedate");
		formFieldMapSQLFiled.put("entitynumber", "a.fentitynumber");
		formFieldMapSQLFiled.put("entrabillnameshow", "b.fentrabillname");
		formFieldMapSQLFiled.put("entrabillname", "b.fentrabillname");
		formFieldMapSQLFiled.put("subjectshow", "b.fsubject");
		formFieldMapSQLFiled.put("subject", "b.fsubject");
		formFieldMapSQLFiled.put("endtime", "a.fendtime");
		formFieldMapSQLFiled.put(BUSINESSID, "a.fbusinessid");
		formFieldMapSQLFiled.put(STARTNAME, "a.fstartname");
		if (!isFromAuditFlow()) {
			formFieldMapSQLFiled.put(PROCESSTYPE, "a.fprocesstype");
		}

		String[] sqlFiledArray = fieldOrderBy.split(",");
		String result = "";
		StringBuilder resultSB = new StringBuilder(" ");
		String ob;
		for (int i = 0; i < sqlFiledArray.length; ++i) {
			String[] os = sqlFiledArray[i].split(" ");
			if (os.length == 2 && ("asc".equalsIgnoreCase(os[1]) || "desc".equalsIgnoreCase(os[1]))) {
				ob = formFieldMapSQLFiled.get(os[0]) + " " + os[1];
				resultSB.append(ob).append(',');
			}
		}
		// Drops the trailing comma; if no item qualified, only the leading space is in the builder
		// and the result is "".
		result = resultSB.substring(0, resultSB.length() - 1);
		return result;
	}

	/**
	 * Only the list export operation is checked: it needs the export permission item, and at least
	 * one selected row; otherwise the operation is cancelled and a tip is shown.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
		if (args.getSource() instanceof ExportList) {
			if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
					getPermissionAppId(), getBillFormId(), "4730fc9f000004ae")) {
				args.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("您没有导出流程的权限。",
						"WorkflowTCDataPlugin_39", "bos-wf-formplugin"));
				return;
			}
			if (rows == null || rows.size() == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择至少一条数据。", "WorkflowHistoricalProcessesPlugin_13", "bos-wf-formplugin"));
				args.setCancel(true);
			}
		}
	}

	/**
	 * Any custom-parameter value other than bpm_historicalprocess, including none at all, selects
	 * wf_historicalprocesses as the form for permission checks.
	 */
	private String getBillFormId() {
		String billFormId = (String) getView().getFormShowParameter().getCustomParam(BILLFORMID);
		return "bpm_historicalprocess".equals(billFormId) ? "bpm_historicalprocess" : "wf_historicalprocesses";
	}

	/**
	 * The permission app id comes from ProcessInstancePluginUtil based on the current view; every
	 * permission check in this plugin pairs it with getBillFormId.
	 */
	private String getPermissionAppId() {
		return ProcessInstancePluginUtil.getPermissionAppId(getView());
	}

}
