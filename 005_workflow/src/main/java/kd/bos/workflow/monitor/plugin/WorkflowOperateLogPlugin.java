/*
 * Builds the list view for the workflow operation log: it adds eight localized columns bound to
 * wf_operationlog fields under the grid container, and it swaps in a data provider that queries
 * the repository directly. The provider turns form field names in sort and filter expressions into
 * joined database columns under the aliases a and b, and fetches one page of rows. It then
 * rewrites each row's owner text into a readable sentence for hand-off operations. The two list
 * events are independent, and the provider replaces its queryResult on every getData call.
 */
package kd.bos.workflow.monitor.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.taskcenter.plugin.data.WorkflowTCDataPlugin;

/**
 * 流程流转日志
 */
public class WorkflowOperateLogPlugin extends WorkflowTCDataPlugin {

	/**
	 * 节点名称
	 */
	private static final String ACTIVITYNAME = "activityname";

	/**
	 * 流程操作流转日志类型
	 */
	private static final String TYPE = "type";

	/**
	 * 处理时间
	 */
	private static final String CREATEDATE = "createdate";

	/**
	 * 节点意见
	 */
	private static final String OPINION = "opinion";

	/**
	 * 终端
	 */
	private static final String TERMINALWAY = "terminalway";

	/**
	 * 备注
	 */
	private static final String NOTE = "notesummary";

	/**
	 * 节点id
	 */
	private static final String ACTIVITYID = "activityid";

	/**
	 * 参与人
	 */
	private static final String ASSIGNEE = "assignee";

	/**
	 * 操作人
	 */
	private static final String OWNER = "owner";

	/**
	 * Resource group used for every ResManager.loadKDString lookup in this class.
	 */
	private static final String BOS_WF_FORMPLUGIN = "bos-wf-formplugin";

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// Each pair is a localized caption and a field name; the order of this array is the order
		// in which columns are appended.
		String[][] fields = {
				{ResManager.loadKDString("节点名称", "WorkflowOperateLogPlugin_0", BOS_WF_FORMPLUGIN, new Object[0]), "activityname"},
				{ResManager.loadKDString("操作人", "WorkflowOperateLogPlugin_1", BOS_WF_FORMPLUGIN, new Object[0]) , "owner"},
				{ResManager.loadKDString("操作", "WorkflowOperateLogPlugin_2", BOS_WF_FORMPLUGIN, new Object[0]) , "type"},
				{ResManager.loadKDString("操作时间", "WorkflowOperateLogPlugin_3", BOS_WF_FORMPLUGIN, new Object[0]) , "createdate"},
				{ResManager.loadKDString("处理意见", "WorkflowOperateLogPlugin_4", BOS_WF_FORMPLUGIN, new Object[0]), "opinion"},
				{ResManager.loadKDString("终端", "WorkflowOperateLogPlugin_5", BOS_WF_FORMPLUGIN, new Object[0]), "terminalway"},
				{ResManager.loadKDString("备注", "WorkflowOperateLogPlugin_6", BOS_WF_FORMPLUGIN, new Object[0]), "notesummary"},
				{ResManager.loadKDString("节点编码", "WorkflowOperateLogPlugin_7", BOS_WF_FORMPLUGIN, new Object[0]) , "activityid"}
		};
		// Starts from the event source and switches to its first ListGridView child, so the
		// columns attach to the grid; if no child is a grid, the source itself stays the parent.
		Container parent = (Container) args.getSource();
		for (Control control : parent.getItems()) {
			if (control instanceof ListGridView) {
				parent = (Container) control;
				break;
			}

		}
		for (String[] arr : fields) {
			ListColumn listColumn = new ListColumn();

			listColumn.setCaption(new LocaleString(arr[0]));
			listColumn.setClassName("className");
			listColumn.setEntityName("wf_operationlog");
			listColumn.setFieldName(arr[1]);
			// The key is the field name with a "key" prefix, so the owner column gets the key
			// "keyowner".
			listColumn.setKey("key" +arr[1]);
			listColumn.setListFieldKey(arr[1]);
			listColumn.setSeq(2);
			listColumn.setWidth(new LocaleString(arr[1]));
			listColumn.setParentViewKey(parent.getKey());

			// The owner column cannot be sorted or filtered, and owner has no entry in either SQL
			// field map below, so an owner sort term would be dropped anyway.
			if ("owner".equals(arr[1])) {
				listColumn.setColumnOrderAndFilter(false);
				listColumn.setBlankFieldCanOrderAndFilter(false);
			} else {
				listColumn.setColumnOrderAndFilter(true);
				listColumn.setBlankFieldCanOrderAndFilter(true);
			}

			List<IListColumn> listColumns = args.getListColumns();
			listColumns.add(listColumn);

		}

	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// The parent runs first, so this provider replaces whatever provider the parent may have
		// set.
		super.beforeCreateListDataProvider(args);
		args.setListDataProvider(new OperationLogListDataProvider(this.getView()));
	}

	class OperationLogListDataProvider extends ListDataProvider {

		/**
		 * Holds the result of the latest page; it stays null until getData first runs.
		 */
		private QueryResult queryResult = null;

		private IFormView view;

		public OperationLogListDataProvider(IFormView view) {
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
			String orderBy = getOrderByExpr();
			orderBy = buildOrderByCondition(orderBy);

			// Archive route info is injected into the query builder before its filters are read by
			// getQFilters.
			ArchiveFormService.create().injectArchiveRouteInfo(view, getQueryBuilder());

			Map<String, List<Object>> filterSqlAndParams = buildFilter(getQFilters());

			String filterSql = "";
			List<Object> params = new ArrayList<Object>();
			// Only the first map entry is used, with the key as the SQL and the value as its
			// parameters; an empty map leaves an empty SQL string and no parameters.
			if (!filterSqlAndParams.isEmpty()) {
				Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
				filterSql = entry.getKey();
				params = entry.getValue();
			}

			// The data count is the size of the returned page only, and it is set only when the
			// page is non-empty.
			queryResult = new QueryResult();
			DynamicObjectCollection data = getRepositoryService().getOperationLogList(start, limit, filterSql, params, orderBy);
			if (WfUtils.isNotEmptyForCollection(data)) {
				queryResult.setDataCount(data.size());

				// Rows are rewritten in place, so the collection returned and stored already shows
				// the formatted owner text.
				for (DynamicObject row : data) {
					createDescription(row);
				}
			}
			queryResult.setCollection(data);
			return data;
		}

		/**
		 * 排序的进行格式转换
		 */
		private String buildOrderByCondition(String orderBy) {

			// With no sort requested, rows come back in step order.
			if (WfUtils.isEmpty(orderBy))  {
				// 默认是按顺序正确流转
				return "a.fstep asc";
			}

			// Owner and assignee have no mapping, and "id" maps to a.fid.
			Map<String,String> formFieldMapSQLFiled = new HashMap<>(); //form字段名转化为数据库字段名
			formFieldMapSQLFiled.put(ACTIVITYNAME, "b.factivityname");
			formFieldMapSQLFiled.put(TYPE, "a.ftype");
			formFieldMapSQLFiled.put(CREATEDATE, "a.fcreatedate");
			formFieldMapSQLFiled.put(OPINION, "b.fopinion");
			formFieldMapSQLFiled.put(TERMINALWAY, "a.fterminalway");
			formFieldMapSQLFiled.put(NOTE, "b.fnote");
			formFieldMapSQLFiled.put(ACTIVITYID, "a.factivityid");
			formFieldMapSQLFiled.put("id", "a.fid");

			// Example: "createdate desc,owner asc" yields " a.fcreatedate desc,", and the owner
			// term is dropped as unmapped. A piece that does not split into exactly two tokens is
			// skipped, as is any direction other than asc or desc.
			String[] sqlFiledArray = orderBy.split(",");
			String result = "";
			StringBuilder resultSB = new StringBuilder(" ");
			for (int i = 0; i < sqlFiledArray.length ; i++) {
				String[] sqlFileds = sqlFiledArray[i].split(" ");
				if (sqlFileds.length == 2) {
					String column = formFieldMapSQLFiled.get(sqlFileds[0]);
					String direction = sqlFileds[1];
					if (column != null && ("asc".equalsIgnoreCase(direction) || "desc".equalsIgnoreCase(direction))) {
						String ob = column + " " + direction;
						resultSB.append(ob).append(',');
					}
				}
			}
			// Removes the trailing comma and keeps the leading space. If every term was dropped,
			// only the space is removed, and the result is an empty string.
			result = resultSB.substring(0,resultSB.length()-1);
			return result;

		}

		/**
		 * 将自定义的过滤转化为数据库的字段的过滤
		 */
		private Map<String, List<Object>> buildFilter(List<QFilter> filters) {

			// Unlike the sort map, this map accepts procinstid but has no entry for id.
			Map<String,String> formFieldMapSQLFiled = new HashMap<>(); //form字段名转化为数据库字段名
			formFieldMapSQLFiled.put("procinstid", "a.fprocinstid"); //流程实例id
			formFieldMapSQLFiled.put(ACTIVITYNAME, "b.factivityname");
			formFieldMapSQLFiled.put(TYPE, "a.ftype");
			formFieldMapSQLFiled.put(CREATEDATE, "a.fcreatedate");
			formFieldMapSQLFiled.put(OPINION, "b.fopinion");
			formFieldMapSQLFiled.put(TERMINALWAY, "a.fterminalway");
			formFieldMapSQLFiled.put(NOTE, "b.fnote");
			formFieldMapSQLFiled.put(ACTIVITYID, "a.factivityid");

			// getFilterSql is inherited; its map result is read by getData as described above.
			return getFilterSql(filters, formFieldMapSQLFiled);
		}

		/**
		 * 被委托、转交、协办请求、协办回复、传阅操作需要显示谁转交给谁、谁请求协办给谁、谁委托给谁、传阅给谁
		 * 根据不同操作，描述显示
		 */
		private void createDescription(DynamicObject row) {
			// A null row is left as it is.
			if (null == row) {
				return;
			}
			String type = (String) row.get(TYPE);
			String owner = (String) row.get(OWNER);
			String assignee = (String) row.get(ASSIGNEE);

			// Each of the five hand-off types merges owner and assignee into the owner field. For
			// example, transfer with owner A and assignee B gives "A [转交给] B", using the localized
			// template.
			switch (type) {
				case "delegate" : row.set(OWNER, String.format(ResManager.loadKDString("%1$s [委托给] %2$s", "WorkflowOperateLogPlugin_8", BOS_WF_FORMPLUGIN, new Object[0]), owner, assignee)); break;
				case "transfer"  : row.set(OWNER, String.format(ResManager.loadKDString("%1$s [转交给] %2$s", "WorkflowOperateLogPlugin_9", BOS_WF_FORMPLUGIN, new Object[0]), owner, assignee)); break;
				case "coordinateRequest"  : row.set(OWNER, String.format(ResManager.loadKDString("%1$s [请求] %2$s [协办]", "WorkflowOperateLogPlugin_10", BOS_WF_FORMPLUGIN, new Object[0]), owner, assignee)); break;
				case "coordinateReply" : row.set(OWNER, String.format(ResManager.loadKDString("%1$s [回复了] %2$s [的协办]", "WorkflowOperateLogPlugin_11", BOS_WF_FORMPLUGIN, new Object[0]), owner, assignee)); break;
				case "circulation"  : row.set(OWNER, String.format(ResManager.loadKDString("%1$s [传阅给] %2$s", "WorkflowOperateLogPlugin_12", BOS_WF_FORMPLUGIN, new Object[0]), owner, assignee)); break;
				// Other types keep the owner when it is non-empty and otherwise show the assignee.
				default:	row.set(OWNER, WfUtils.isNotEmpty(owner) ? owner : assignee); //显示操作人或者协办回复人
			}
		}
	}
}
