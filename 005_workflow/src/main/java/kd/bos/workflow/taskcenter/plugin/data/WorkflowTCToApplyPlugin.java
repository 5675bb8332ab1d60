/*
 * Builds the task center list of processes the current user started, identified to the task
 * service as "toApply". It defines the grid columns when none exist and installs a data provider
 * that pages rows and counts them through TaskService. Both provider calls turn the list's
 * QFilters into SQL with buildFilter, and getData also rewrites the sort expression with
 * getOrderByStr. Toolbar clicks are routed to refresh, bill, reminder, circulation, comment and
 * withdraw actions, and export is cancelled when getSelectedRows returns null.
 */
package kd.bos.workflow.taskcenter.plugin.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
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
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * 任务中心我发起的
 */
public class WorkflowTCToApplyPlugin extends WorkflowTCDataPlugin {

	/**
	 * SQL column names prefixed with a or b that the filter and sort maps resolve list field keys
	 * to.
	 */
	private final static String B_FSUBJECT = "b.FSUBJECT";
	private final static String B_FACTIVITYNAME = "b.factivityname";
	private final static String B_FENTRABILLNAME = "b.fentrabillname";
	private final static String A_FCREATEDATE = "a.fcreatedate";
	/**
	 * List field keys shared by column creation and by the filter and sort maps, so a rename must
	 * be made in all of them.
	 */
	private final static String BILLNO = "billno";
	private final static String CREATEDATE = "createdate";
	private final static String ACTIVITYNAMESHOW = "activitynameshow";
	private final static String SUSPENSIONSTATE = "suspensionstate";
	private final static String SUBJECTSHOW = "subjectshow";
	private final static String ENTRABILLNAMESHOW = "entrabillnameshow";
	private final static String PRESENTASSIGNEE = "presentassignee";

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		// 此方法中添加当前插件展示的字段
		// 字段实体编码和字段编码
		String[][] arrays = new String[][] {
				{ "id", "id" },
				{ ResManager.loadKDString("单据编码", "WorkflowTCToApplyPlugin_9", "bos-wf-formplugin", new Object[0]) , BILLNO },
				{ ResManager.loadKDString("单据", "WorkflowTCToApplyPlugin_1", "bos-wf-formplugin", new Object[0]), ENTRABILLNAMESHOW }, // 单据
				{ ResManager.loadKDString("主题", "WorkflowTCToApplyPlugin_2", "bos-wf-formplugin", new Object[0]), SUBJECTSHOW }, // 主题
				{ ResManager.loadKDString("流程状态", "WorkflowTCToApplyPlugin_3", "bos-wf-formplugin", new Object[0]), SUSPENSIONSTATE }, // 状态
				{ ResManager.loadKDString("当前节点", "WorkflowTCToApplyPlugin_4", "bos-wf-formplugin", new Object[0]), ACTIVITYNAMESHOW }, // 当前节点
				{ ResManager.loadKDString("当前处理人", "WorkflowTCApplyedPlugin_9", "bos-wf-formplugin", new Object[0]), PRESENTASSIGNEE }, // 当前处理人
				{ ResManager.loadKDString("发起时间", "WorkflowTCToApplyPlugin_5", "bos-wf-formplugin", new Object[0]), CREATEDATE }, // 发起时间
				{ ResManager.loadKDString("处理时间（小时）", "WorkflowTCToApplyPlugin_6", "bos-wf-formplugin", new Object[0]), "handletime" } }; // 处理时间
		// 字段实体编码对应控件宽度
		Map<String, String> fieldWidths = new HashMap<String, String>();
		// Columns are added to this list in place, so the framework sees them without a return
		// value.
		List<IListColumn> listColumns = args.getListColumns();
		String entityNumber = this.getPageCache().get("entityNumber");
		// Starts from the event source and switches to its first ListGridView child; if there is
		// none, the source's own key becomes the parent view key.
		Container parent = (Container) args.getSource();
		for (Control control : parent.getItems()) {
			if (control instanceof ListGridView) {
				parent = (Container) control;
				break;
			}
		}
		// Columns are built only when the list arrives empty, so a column set supplied earlier is
		// left untouched.
		if (listColumns.isEmpty()) {
			for (String[] arr : arrays) {
				// fieldWidths is still empty at this point, so no column gets an explicit width.
				ListColumn listColumn = createListColumn(arr, "wf_execution_tc", fieldWidths, entityNumber);
				listColumn.setBlankFieldCanOrderAndFilter(true);
				listColumn.setParentViewKey(parent.getKey());
				// Only the subject column is a hyperlink, which is what triggers
				// billListHyperLinkClick.
				if (SUBJECTSHOW.equals(arr[1])) {
					listColumn.setHyperlink(true);
				}
				// Six columns can be sorted and filtered; id, status and handling time cannot.
				if (SUBJECTSHOW.equals(arr[1]) || ENTRABILLNAMESHOW.equals(arr[1]) || ACTIVITYNAMESHOW.equals(arr[1]) || BILLNO.equals(arr[1])
						|| CREATEDATE.equals(arr[1]) || PRESENTASSIGNEE.equals(arr[1])) {
					listColumn.setColumnOrderAndFilter(true);
				} else {
					listColumn.setColumnOrderAndFilter(false);
				}
				listColumns.add(listColumn);
			}
		}
	}

	/**
	 * Every column gets sequence 2, left alignment and the key "key" plus the field name, so
	 * "billno" becomes "keybillno". The id column is always hidden, and the bill name column is
	 * hidden when the page cache holds an entity number.
	 */
	@Override
	public ListColumn createListColumn(String[] arr, String entity, Map<String, String> fieldWidths, String entityNumber) {
		ListColumn listColumn = new ListColumn();
		listColumn.setCaption(new LocaleString(arr[0]));
		listColumn.setClassName("className");
		listColumn.setEntityName(entity);
		listColumn.setFieldName(arr[1]);
		listColumn.setKey("key" + arr[1]);
		listColumn.setListFieldKey(arr[1]);
		listColumn.setTextAlign("left");
		listColumn.setSeq(2);
		String width = fieldWidths.get(arr[1]);
		if (WfUtils.isNotEmpty(width)) {
			listColumn.setWidth(new LocaleString(width));
		}
		if ("id".equals(arr[1]) || ("entrabillnameshow".equals(arr[1]) && WfUtils.isNotEmpty(entityNumber))) {
			listColumn.setVisible(0);
		}
		return listColumn;
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// The provider captures the user id and cached entity number once, when the list creates
		// it.
		super.beforeCreateListDataProvider(args);
		String userId = RequestContext.get().getUserId();
		args.setListDataProvider(new ToApplyListDataProvider(userId, getPageCache().get("entityNumber")));
	}

	/**
	 * Serves the grid's page and count requests; queryResult is replaced with a new object on each
	 * getData call.
	 */
	class ToApplyListDataProvider extends ListDataProvider {

		private QueryResult queryResult = null;

		private String userId;

		private String entityNumber;

		public QueryResult getQueryResult() {
			return queryResult;
		}

		public void setQueryResult(QueryResult queryResult) {
			this.queryResult = queryResult;
		}

		public ToApplyListDataProvider(String userId, String entityNumber) {
			this.userId = userId;
			this.entityNumber = entityNumber;
		}

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			// The framework's sort expression uses list field keys, so it is rewritten into SQL
			// columns before the query.
			String orderBy = this.getOrderByExpr();
			orderBy = getOrderByStr(orderBy);
			Map<String, List<Object>> filterSqlAndParams = buildFilter(this.getQFilters());
			String filterSql = "";
			List<Object> params = new ArrayList<Object>();
			// Only the first map entry is used, with the SQL text as key and its parameters as
			// value; an empty map leaves an empty filter and no parameters.
			if (!filterSqlAndParams.isEmpty()) {
				Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
				filterSql = entry.getKey();
				params = entry.getValue();
			}
			queryResult = new QueryResult();
			TaskService taskService = getTaskService();
			// start and limit page the result, and orderBy may be empty or null when no sort is
			// set.
			DynamicObjectCollection data = taskService.getTaskCenterData(start, limit, userId, null, entityNumber, "toApply", filterSql, params, orderBy);
			queryResult.setCollection(data);

			return data;
		}

		@Override
		public int getRealCount() {
			// Uses the same filter translation as getData so the count matches the rows shown.
			Map<String, List<Object>> filterSqlAndParams = buildFilter(this.getQFilters());
			String filterSql = "";
			List<Object> params = new ArrayList<Object>();
			if (!filterSqlAndParams.isEmpty()) {
				Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
				filterSql = entry.getKey();
				params = entry.getValue();
			}
			TaskService taskService = getTaskService();
			// The count from the task service is cast to int for the grid.
			return (int) taskService.getTaskCenterDataCount(userId, "toApply", entityNumber, filterSql, params);
		}
	}

	/**
	 * Both the display key and the raw key of a field map to the same column, so "subject" and
	 * "subjectshow" both filter on b.FSUBJECT.
	 */
	public Map<String, List<Object>> buildFilter(List<QFilter> filters) {
		Map<String, String> formFieldMapSQLFiled = new HashMap<String, String>();
		formFieldMapSQLFiled.put("id", "a.fid");
		formFieldMapSQLFiled.put(CREATEDATE, A_FCREATEDATE);
		formFieldMapSQLFiled.put(BILLNO, "a.fbillno");
		formFieldMapSQLFiled.put("entitynumber", "a.FENTITYNUMBER");
		formFieldMapSQLFiled.put(ENTRABILLNAMESHOW, B_FENTRABILLNAME);
		formFieldMapSQLFiled.put("entrabillname", B_FENTRABILLNAME);
		formFieldMapSQLFiled.put(ACTIVITYNAMESHOW, B_FACTIVITYNAME);
		formFieldMapSQLFiled.put("activityname", B_FACTIVITYNAME);
		formFieldMapSQLFiled.put(SUSPENSIONSTATE, "a.FSUSPENSIONSTATE");
		formFieldMapSQLFiled.put(SUBJECTSHOW, B_FSUBJECT);
		formFieldMapSQLFiled.put("subject", B_FSUBJECT);
		formFieldMapSQLFiled.put("modifydate", "a.fmodifydate");
		formFieldMapSQLFiled.put(PRESENTASSIGNEE, "b.fpresentassignee");
		return getFilterSql(filters, formFieldMapSQLFiled);
	}

	/**
	 * Returns an empty or null expression unchanged. Each comma-separated term must be exactly a
	 * field and ASC or DESC: "createdate DESC,billno ASC" becomes " a.fcreatedate DESC,a.fbillno
	 * ASC", while a term with a space after the comma splits into three parts and is dropped.
	 */
	public String getOrderByStr(String orderBy) {
		if (WfUtils.isEmpty(orderBy)) {
			return orderBy;
		}
		Map<String, String> formFieldMapSQLFiled = new HashMap<String, String>();
		formFieldMapSQLFiled.put("id", "a.fid");
		formFieldMapSQLFiled.put(CREATEDATE, A_FCREATEDATE);
		formFieldMapSQLFiled.put("entitynumber", "a.FENTITYNUMBER");
		formFieldMapSQLFiled.put(SUBJECTSHOW, B_FSUBJECT);
		formFieldMapSQLFiled.put("subject", B_FSUBJECT);
		formFieldMapSQLFiled.put(ENTRABILLNAMESHOW, B_FENTRABILLNAME);
		formFieldMapSQLFiled.put(ACTIVITYNAMESHOW, B_FACTIVITYNAME);
		formFieldMapSQLFiled.put(SUSPENSIONSTATE, "a.FSUSPENSIONSTATE");
		// Sorting by handling time orders by the creation date column.
		formFieldMapSQLFiled.put("handletime", A_FCREATEDATE);
		formFieldMapSQLFiled.put(BILLNO, "a.fbillno");
		formFieldMapSQLFiled.put(PRESENTASSIGNEE, "b.fpresentassignee");
		String[] sqlFiledArray = orderBy.split(",");
		String result = "";
		StringBuilder resultSB = new StringBuilder(" ");
		for (int i = 0; i < sqlFiledArray.length; i++) {
			String[] os = sqlFiledArray[i].split(" ");
			if (os.length == 2 && ("ASC".equalsIgnoreCase(os[1]) || "DESC".equalsIgnoreCase(os[1]))) {
				String ob = formFieldMapSQLFiled.get(os[0]) + " " + os[1];
				resultSB.append(ob).append(',');
			}
		}
		// Drops the trailing comma; when no term was kept, only the leading space remains and the
		// result is an empty string.
		result = resultSB.substring(0, resultSB.length() - 1);
		return result;
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Unlisted item keys fall through to the default branch and do nothing.
		String key = evt.getItemKey();
		switch(key) {
		case "btnrefresh":
			refreshData();
			break;
		case "btnbill":
			showBill("toApply");
			break;
		case "reminders":
			msgReminders("toApply");
			break;
		case "reminderlog":
			viewReminderLog();
			break;
		case "circulated":
			circulated("toApply");
			break;
		case "viewComments":
			viewComments("toApply");
			break;
		case "btnwithdraw":
			withdraw();
			break;
		default:
			break;
		}
	}

	/**
	 * Uses only the first selected row, whose primary key is taken as the execution id.
	 */
	public void withdraw() {
		ListSelectedRowCollection rows = getSelectedRow();
		if (rows != null) {
			Long executionId = (Long) rows.get(0).getPrimaryKeyValue();
			String successMsg = ApprovalPluginUtil.showWithdrawFunc("toApply", null, executionId, getView());
			// A non-empty message means the withdraw went through; it is shown for 3000 ms and the
			// list is reloaded so the row's state updates.
			if (WfUtils.isNotEmpty(successMsg)) {
				this.getView().showSuccessNotification(successMsg, 3000);
				refreshData();
			}
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Passes "toApply" so the shared handler opens the link for this list type.
		super.billListHyperLinkClick(args, getView(), "toApply");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only the export operation is checked; other operations go through unchanged.
		if (args.getSource() instanceof ExportList) {
			// 获取选中行
			ListSelectedRowCollection selectedRows = getSelectedRows();
			// Export is cancelled when getSelectedRows returns null.
			if (selectedRows == null) {
				args.setCancel(true);
			}
		}
	}

}
