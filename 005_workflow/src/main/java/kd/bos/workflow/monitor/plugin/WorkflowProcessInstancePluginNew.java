/*
 * Lists workflow process instances: the list is bound with a scope = 1 filter, and a custom data
 * provider reads rows with its own SQL over the execution table left-joined to its localized
 * table. Toolbar clicks open bill views, a bill relation graph or a termination page after
 * permission checks. The provider's getData builds the page query, converts the requested slice,
 * indents names by nesting depth, then builds a count query through the same builder. Both builds
 * share the querySql cache and the params list, so the order of steps in getData matters. Nesting
 * depth comes from each row's superexec link, with an extra query per root when a parent has no
 * level yet.
 */
package kd.bos.workflow.monitor.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListGridView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.design.util.BizFlowPluginUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.taskcenter.plugin.data.WorkflowTCDataPlugin;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Relies on inherited helpers such as getSelectedRow, showBill, viewBizflowBills and getFilterSql,
 * whose code lives in the superclass.
 */
public class WorkflowProcessInstancePluginNew extends  WorkflowTCDataPlugin {

	private final static String SCOPE = "scope"; //流程发起范围
	private final static String VIEWBILLRELATION="viewbillrelation";//查看单据关联关系

	private final static String ENTRABILLNAME = "entrabillname";//业务标识

	private final static String BILLNO = "billno";//单据编号

	private final static String NAME = "name";//流程定义名称
	private final static String SUBJECT = "subject";//办理单名称
	private final static String SUSPENSIONSTATE = "suspensionstate";//挂起状态
	private final static String ACTIVITYNAME = "activityname";//节点名称
	private final static String MODIFYDATE = "modifydate";//最后办理时间
	private final static String CREATEDATE = "createdate";//执行创建时间
	private final static String PROCESSTYPE = "processtype";//流程类型
	private final static String VIEWBILLS="btnviewbills";//查看单据，跳转流程单据页面

	private final static String WF_EXECUTION_TREE = "wf_execution_tree";//流程执行树监控页面

	@Override
	public void beforeBindData(EventObject e) {
		// The scope = 1 filter set on "billlistap" matches the FISSCOPE condition the provider
		// writes into its own SQL.
		BillList list = (BillList) this.getView().getControl("billlistap");
		QFilter filter = new QFilter(SCOPE, "=", "1");
		list.setFilter(filter);
	}

	@Override
    public void afterBindData(EventObject e) {
		getView().setVisible(Boolean.FALSE, new String[]{"btnbill"});
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// The organization filter on "wf_execution" is added only when needFilterData returns
		// true; otherwise the inherited filter is left unchanged.
		if (WfAdminUtil.needFilterData()) {
			WfAdminUtil.addWfOrgFilter(e, "wf_execution");
		}
	}
	@Override
	public void itemClick(ItemClickEvent evt) {
		// When the in-service check fails, no toolbar action runs at all.
		if(!DesignerPluginUtil.checkWorkflowInService(this.getView()))return;
		String itemKey=evt.getItemKey();
        if(VIEWBILLRELATION.equals(itemKey)){
			viewBillRelation();
		}else if(VIEWBILLS.equals(itemKey)){
			viewBills();
		}else if("abandonbill".equals(itemKey)) {
			showAbandonBillPage();
		}
	}

	private void showAbandonBillPage() {
		// The permission check uses the current user id; the form and permission identifiers are
		// passed as they stand.
		boolean hasPermission = PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(),
				"194JD185SVFC", WF_EXECUTION_TREE, "/8M3RG6213GO");
		if(!hasPermission) {
			getView().showTipNotification(ResManager.loadKDString("您没有强制终止流程的权限！", "ProcessInstancePluginUtil_26", "bos-wf-formplugin"));
			return;
		}
		ListSelectedRowCollection rows = this.getSelectedRow();
		if (rows != null) {
			// Only the first selected row is used, and its primary key must be a Long for this
			// cast.
			Long pk = (Long) rows.get(0).getPrimaryKeyValue();
			ProcessInstancePluginUtil.abandonBill(this.getView(), pk, this);
		}
	}

	private void viewBills() {
		boolean hasPermission = PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(),
				"194JD185SVFC", WF_EXECUTION_TREE, "47150e89000000ac");
		if(!hasPermission) {
			getView().showTipNotification(ResManager.loadKDString("您没有查询的权限！", "WorkflowTCDataPlugin_30", "bos-wf-formplugin"));
			return;
		}
		ListSelectedRowCollection rows = getSelectedRow();
		if(rows!=null) {
			Object pk = rows.get(0).getPrimaryKeyValue();
			// The execution record is loaded only to read its process type: BizFlow rows open
			// bills by processInstanceId, every other type goes through showBill with "toApply".
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pk,"wf_execution");
			String processtype = dynamicObject.getString("processtype");
			if(ProcessType.BizFlow.name().equals(processtype)){
				Long processInstanceId = dynamicObject.getLong("processInstanceId");
				viewBizflowBills(processInstanceId,processtype);
			}else {
				this.showBill("toApply");
			}
		}
	}

	private void viewBillRelation() {
		ListSelectedRowCollection rows = getSelectedRow();
		if(rows!=null) {
			// Only the first selected row's key is passed, cast to Long.
			BizFlowPluginUtil.openBillRelationGraph((Long)rows.get(0).getPrimaryKeyValue(),this.getView());
		}
	}
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		List<IListColumn> listColumns = args.getListColumns();
		Container parent = (Container) args.getSource();
		// Looks for a ListGridView among the source container's items; if none is found, parent
		// stays the source container and its key is used.
		for(Control control :parent.getItems()) {
			if(control instanceof ListGridView) {
				parent = (Container)control;
				break;
			}
		}
		for (IListColumn listColumn : listColumns) {
			listColumn.setBlankFieldCanOrderAndFilter(true);
			listColumn.setParentViewKey(parent.getKey());
			String column = listColumn.toString();
			// Only these nine column keys get ordering and filtering; every other column has it
			// switched off, while blank-field ordering is enabled for all.
			if(ENTRABILLNAME.equals(column)||BILLNO.equals(column)||NAME.equals(column)||SUBJECT.equals(column)||SUSPENSIONSTATE.equals(column)
					||ACTIVITYNAME.equals(column)||MODIFYDATE.equals(column)||CREATEDATE.equals(column)||PROCESSTYPE.equals(column)){
				listColumn.setColumnOrderAndFilter(true);
			} else {
				listColumn.setColumnOrderAndFilter(false);
			}
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		// Replaces the default provider so list data comes from the SQL built below.
		args.setListDataProvider(new ToApplyListDataProvider());
	}

	/**
	 * Inner, non-static class so buildFilter can call the outer plugin's getFilterSql.
	 */
	class ToApplyListDataProvider extends ListDataProvider {

		/**
		 * Replaced with a fresh result on every getData call, holding that page's rows and the
		 * total count.
		 */
		private QueryResult queryResult = new QueryResult();
		private String querySql;
		/**
		 * Shared by getQuerySql and both DB calls; each build clears and refills it, so it always
		 * matches the SQL built last.
		 */
		private List<Object> params = new ArrayList<>();
		public QueryResult getQueryResult() {
			return queryResult;
		}

		public void setQueryResult(QueryResult queryResult) {
			this.queryResult = queryResult;
		}

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			this.queryResult = new QueryResult();
			this.querySql = null;
			// The query returns every matching row; start and limit are applied by the conversion
			// that follows, not in the SQL.
			DataSet dataSet = DB.queryDataSet("wf_workflowInstanceNew", DBRoute.workflow,
					this.getQuerySql(false), params.toArray());
			DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(dataSet, start, limit);
			// Indentation is applied before the rows are stored in queryResult, so the list shows
			// indented names.
			transferInstanceList(ret);
			this.queryResult.setCollection(ret);
			// Counting rebuilds querySql and refills params with the current filters.
			this.queryResult.setDataCount(this.getRealCount());
			return ret;

		}
		public String getQuerySql(boolean isCount) {
			// A cached page query is returned as is; getData clears the cache before every fetch,
			// so it is rebuilt with the current order and filters.
			if (querySql != null && !isCount) {
				return querySql;
			}
			String orderBy = this.getOrderByExpr();
			params.clear();
			// The count query drops ORDER BY since the order does not change the count.
			if (isCount) {
				orderBy = "";
			} else {
				if (StringUtils.isBlank(orderBy)) {
					// Default order puts the root with the latest non-scope modify date first,
					// keeps rows of one root together by rootprocinstid, then sorts by superexec.
					orderBy = " ORDER BY maxdate DESC, rootprocinstid ASC, superexec ASC";
				} else {
					orderBy = " ORDER BY " + orderBy;
				}
			}
			String filterSql = transferFilterSql(this.params);
			// Every build clears params first so the filter parameters are added exactly once. The
			// count query reuses this builder with isCount true and its result replaces the cached
			// querySql; getData clears that cache before the next page query.
			this.querySql = " SELECT t_temp.id, t_temp.biztraceno,  t_temp.processtype,  t_temp.entrabillname, t_temp.superexec, t_temp.rootprocinstid, t_temp.billno, t_temp.createdate, "
					+ " t_temp.modifydate, t_temp.name, t_temp.activityname, t_temp.suspensionstate, t_temp.subject, t_temp.businessid, t_maxModifydate.MAXDATE "
					+ " FROM  (  SELECT   a.fid id,   a.fbiztraceno biztraceno,   a.fprocesstype processtype,   CASE  WHEN b.fentrabillname IS NULL  "
					+ " OR b.fentrabillname = ' ' THEN   a.fentrabillname  ELSE   b.fentrabillname  END entrabillname,   a.fsuperexec superexec,   a.FROOTPROCINSTID rootprocinstid,  "
					+ " a.fbillno billno,   a.fbusinessid businessid,   a.FMODIFYDATE modifydate,   a.FCREATEDATE createdate,   CASE  WHEN b.fname IS NULL  OR b.fname = ' ' THEN   a.fname  ELSE   "
					+ " b.fname  END name,  CASE WHEN b.factivityname IS NULL OR b.factivityname = ' ' THEN  a.factivityname ELSE  "
					+ " b.factivityname END activityname, CASE WHEN b.fsubject IS NULL OR b.fsubject = ' ' THEN a.fsubject ELSE b.fsubject END subject,"
					+ " a.fsuspensionstate suspensionstate FROM t_wf_execution a LEFT JOIN t_wf_execution_l b ON a.FID = b.FID"+filterSql+" ) t_temp"
					+ " LEFT JOIN ( SELECT  max(t.FMODIFYDATE) MAXDATE,  t.frootprocinstid  FROM  t_wf_execution t where t.FISSCOPE = '0' GROUP BY  t.frootprocinstid "
					+ ") t_maxModifydate ON t_temp.rootprocinstid = t_maxModifydate.frootprocinstid " + orderBy;
			return this.querySql;
		}
		
		@Override
		public int getRealCount() {
			// Building with isCount true refills params, so the parameters passed next match this
			// count SQL.
			String countSql = "select count(1) count from (" + this.getQuerySql(true) + ") temp_table";
			Integer count = 0;
			try (DataSet ds =  DB.queryDataSet("wf_workflowInstanceNewCount", DBRoute.workflow,countSql, params.toArray())) {
				Iterator<Row> iter = ds.iterator();
				// With no result row the count stays 0.
				if (iter.hasNext()) {
					count = iter.next().getInteger("count");
				}
			} 
			return count;
		}


		private String transferFilterSql(List<Object> params) {
			List<QFilter> filters = getQFilters();
			StringBuilder filterSql = new StringBuilder();
			// The language condition is part of the LEFT JOIN on the localized table b, so an
			// instance with no row for the current locale is still listed.
			filterSql.append(" AND b.FLOCALEID = ? ");
			params.add(RequestContext.get().getLang().toString());

			// FISSCOPE is fixed to '1' here, which is why removeFilters drops the list's own scope
			// filter.
			filterSql.append(" WHERE a.FISSCOPE = ? ");
			params.add("1");

			// Only AuditFlow and BizFlow instances are listed.
			filterSql.append(" AND (a.fprocessType = ? or a.fprocessType= ?) ");
			params.add(ProcessType.AuditFlow.name());
			params.add(ProcessType.BizFlow.name());

			// With no list filters, only the three fixed conditions above apply.
			if(CollectionUtil.isEmpty(filters)) {
				return filterSql.toString();
			}

			// Removing the scope filter keeps the scope condition from being added twice.
			removeFilters(filters);

			Map<String, List<Object>> filterSqlAndParams = buildFilter(filters);
			if (!filterSqlAndParams.isEmpty()) {
				// Only the first entry of the returned map is used: its key is SQL text appended
				// after the fixed conditions and its value the matching parameters, added in the
				// same order.
				Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
				filterSql.append(entry.getKey());
				params.addAll(entry.getValue());
			}
			return filterSql.toString();
		}

		private void removeFilters(List<QFilter> filters) {
			Iterator<QFilter> iterator = filters.iterator();
			while(iterator.hasNext()) {
				QFilter qFilter = iterator.next();
				String property = qFilter.getProperty();
				// Every filter on the scope property is removed, whatever its operator or value.
				if (SCOPE.equals(property)) {
					iterator.remove();
				}
			}
		}

		private Map<String, List<Object>> buildFilter(List<QFilter> filters) {
				// Maps list field keys to SQL columns; keys prefixed b refer to the localized
				// table joined in the inner query.
				Map<String, String> formFieldMapSQLFiled = new HashMap<>();
				formFieldMapSQLFiled.put("scope", "a.fisscope");
				formFieldMapSQLFiled.put("createdate", "a.fcreatedate");
				formFieldMapSQLFiled.put("suspensionstate", "a.fsuspensionstate");
				formFieldMapSQLFiled.put("batchnumber", "a.fbatchnumber");
				formFieldMapSQLFiled.put("biztraceno", "a.fbiztraceno");
				formFieldMapSQLFiled.put("entrabillname", "b.fentrabillname");
				formFieldMapSQLFiled.put("name", "b.fname");
				formFieldMapSQLFiled.put("subject", "b.fsubject");
				formFieldMapSQLFiled.put("activityname", "b.factivityname");
				formFieldMapSQLFiled.put("modifydate", "a.fmodifydate");
				formFieldMapSQLFiled.put("billno", "a.fbillno");
				formFieldMapSQLFiled.put("businessid", "a.fbusinessid");
				formFieldMapSQLFiled.put("mainorgid", "a.fmainorgid");
				formFieldMapSQLFiled.put("processtype", "a.fprocesstype");
				return  WorkflowProcessInstancePluginNew.this.getFilterSql(filters, formFieldMapSQLFiled);
		}

		private DynamicObjectCollection transferInstanceList(DynamicObjectCollection collection) {
			// A null or empty page is returned unchanged, and no level query runs.
			if (collection == null || collection.isEmpty()) {
				return collection;
			}
			Iterator<DynamicObject> iterator = collection.iterator();
			HashMap<Long,Integer> levelMap = new HashMap<>();
			while (iterator.hasNext()) {
				DynamicObject dynObject = iterator.next();
				Long superexec = (Long) dynObject.get("superexec");
				Long id = (Long) dynObject.get("id");
				Long rootprocinstid = (Long) dynObject.get("rootprocinstid");

				// A superexec of 0 marks a top-level instance, level 0.
				if (NumberUtils.LONG_ZERO.equals(superexec)) {
					levelMap.put(id, 0);
				} else {
					// A parent already seen on this page gives its child the parent's level plus
					// one, e.g. parent at 1 makes the child 2.
					Boolean hasFatherNode = levelMap.containsKey(superexec);
					if(hasFatherNode) {
						levelMap.put(id, levelMap.get(superexec) + 1);
					} else {
						// The parent has no level yet, so the whole tree under this root is
						// loaded; that load includes the current row, since it shares the same
						// rootprocinstid.
						findRootNode(levelMap, rootprocinstid);
					}
				}
			}

			dealDataForLevel(collection,levelMap);
			return collection;
		}

		private void dealDataForLevel(DynamicObjectCollection collection, HashMap<Long,Integer> levelMap) {
			Iterator<DynamicObject> iter = collection.iterator();
			while (iter.hasNext()) {
				DynamicObject dynObject = iter.next();
				Long id = (Long) dynObject.get("id");
				String name = String.valueOf(dynObject.get("name"));
				Integer level = levelMap.get(id);
				// Rows with no computed level, or at level 0, keep their name as it is.
				if(level == null) {
					continue;
				}
				if(NumberUtils.INTEGER_ZERO.equals(level)) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				// Five spaces per level, e.g. level 2 prefixes ten spaces to the name.
				for (int i = 1; i <= level; i++) {
					sb.append("     ");
				}
				dynObject.set("name", sb.append(name).toString());
			}
		}

		private void findRootNode(HashMap<Long, Integer> levelMap, Long rootprocinstid) {
			String levelQuerySQL = "SELECT fid id, fbusinesskey businesskey, fsuperexec superexec FROM t_wf_execution WHERE frootprocinstid = ? " +
					" ORDER BY fsuperexec ASC ";
			DataSet dataSet =  DB.queryDataSet("wf_workflowInstanceNew.levelQuery", DBRoute.workflow,
					levelQuerySQL, new Object[]{rootprocinstid});
			DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(dataSet);
			Iterator<DynamicObject> it = ret.iterator();
			while (it.hasNext()) {
				DynamicObject dynamic = it.next();
				Long subSuperexec = (Long) dynamic.get("superexec");
				Long subId = (Long) dynamic.get("id");
				// Levels already set, from the page or an earlier load, are kept.
				if (levelMap.containsKey(subId)) {
					continue;
				}
				if (NumberUtils.LONG_ZERO.equals(subSuperexec)) {
					levelMap.put(subId, 0);
				} else {
					// A parent without a level yet counts as 0, so its child gets level 1.
					Integer subLevel = (levelMap.get(subSuperexec) == null) ? 0 : levelMap.get(subSuperexec);
					levelMap.put(subId, subLevel + 1);
				}
			}
		}
	}
}
