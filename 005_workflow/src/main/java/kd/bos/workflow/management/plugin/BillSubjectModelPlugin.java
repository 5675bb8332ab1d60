/*
 * List page plugin for the wf_billsubjectmodel entity. It replaces the platform's list columns
 * with a fixed set built by getColumns and createListColumn. Rows and the total count come from
 * the workflow management service through an inner data provider. The toolbar can refresh the
 * list, open the settings form modally for insert or update, or run the delete operation, each
 * edit action after a permission check. Closing the modal form triggers closedCallBack, which
 * refreshes the list. Double clicks are cancelled, and the entity number hyperlink opens the edit
 * form instead.
 */
package kd.bos.workflow.management.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class BillSubjectModelPlugin extends AbstractListPlugin implements IConfirmCallBack {
	// 单据流程属性表
	private static final String ENTITYID = "wf_billsubjectmodel";
	// 新增
	private static final String INSERT = "insert";
	// 更新
	private static final String UPDATE = "update";
	// 单据流程属性设置
	private static final String BILLFLOWATTRSETTINGS = "wf_billflowattrsettings";

	/**
	 * 创建列表之前，替换columns(fields)
	 *
	 * @param args
	 */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// 定义列
		String[][] arrays = this.getColumns();

		// 重新定义字段宽度
		Map<String, String> fieldWidths = new HashMap<String, String>();
		// Widths are looked up by field name. Columns with no entry here, such as billid and
		// formkey, get no width set.
		fieldWidths.put("entitynumber", "15%");
		fieldWidths.put("billname", "15%");
		fieldWidths.put("subjectshowname", "30%");
		fieldWidths.put("formkeyname", "15%");
		fieldWidths.put("mobileformkeyname", "15%");

		List<IListColumn> listColumns = args.getListColumns();
		// The columns supplied by the platform are discarded, so only the fields from getColumns
		// appear.
		listColumns.clear();
		Container parent = (Container) args.getSource();
		// New columns are attached to the first ListGridView among the source's children. If there
		// is none, they stay on the source container itself.
		for (Control control : parent.getItems()) {
			if (control instanceof ListGridView) {
				parent = (Container) control;
				break;
			}
		}
		ListColumn listColumn;
		for (String[] arr : arrays) {
			listColumn = createListColumn(arr, ENTITYID, fieldWidths);
			listColumn.setParent(parent);
			listColumn.setParentViewKey(parent.getKey());
			// Only the entity number column is a hyperlink; clicking it leads to
			// billListHyperLinkClick.
			if ("entitynumber".equals(arr[1])) {
				listColumn.setHyperlink(true);
			}
			listColumns.add(listColumn);
		}
	}

	/**
	 * Each entry is {caption, field name}. The field name becomes the column's field, list field
	 * key and key suffix. Subclasses can override this to change the columns.
	 */
	protected String[][] getColumns() {
		return new String[][] { 
					{ ResManager.loadKDString("单据编码", "BillSubjectModelPlugin_2", "bos-wf-formplugin"), "entitynumber" },
					{ ResManager.loadKDString("单据名称", "BillSubjectModelPlugin_3", "bos-wf-formplugin"), "billname" },
					{ ResManager.loadKDString("单据主题", "BillSubjectModelPlugin_12", "bos-wf-formplugin"), "subjectshowname" }, 
					{ ResManager.loadKDString("单据查看页面", "BillSubjectModelPlugin_5", "bos-wf-formplugin"), "formkeyname" },
					{ ResManager.loadKDString("单据移动端查看页面", "BillSubjectModelPlugin_13", "bos-wf-formplugin"), "mobileformkeyname"},
					{ ResManager.loadKDString("单据id", "BillSubjectModelPlugin_6", "bos-wf-formplugin"), "billid" },
					{ ResManager.loadKDString("单据查看页面(PC)编码", "BillSubjectModelPlugin_7", "bos-wf-formplugin"), "formkey"},
		};
	}

	/**
	 * Builds one column bound to the field in arr[1], keyed "key" plus that field. The billid,
	 * formKey and id fields (compared case-insensitively) get visibility value 0, and every other
	 * field gets 13.
	 */
	public ListColumn createListColumn(String[] arr, String entity, Map<String, String> fieldWidths) {
		boolean flag = false;
		if ("billid".equalsIgnoreCase(arr[1]) || "formKey".equalsIgnoreCase(arr[1]) || "id".equalsIgnoreCase(arr[1])) {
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

		// A width is set only when one is configured for the field.
		String width = fieldWidths.get(arr[1]);
		if (WfUtils.isNotEmpty(width)) {
			listColumn.setWidth(new LocaleString(width));
		}
		listColumn.setVisible(flag ? 0 : 13);
		return listColumn;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		String type = null;
		// Keys other than these four are ignored. The insert, update and delete actions run only
		// when hasPermission passes, and that check itself shows the denial tip.
		switch (key) {
		case "btnrefresh":
			this.refreshData();
			break;
		case "btninsert":
			if (hasPermission("47156aff000000ac",
					ResManager.loadKDString("您没有单据流程属性设置新增的权限！", "BillSubjectModelPlugin_8", "bos-wf-formplugin"))) {
				type = INSERT;
				this.showDataPage(type);
			}
			break;
		case "btnupdate":
			if (hasPermission("4715a0df000000ac",
					ResManager.loadKDString("您没有单据流程属性设置修改的权限！", "BillSubjectModelPlugin_9", "bos-wf-formplugin"))) {
				type = UPDATE;
				this.showDataPage(type);
			}
			break;
		case "btndelete":
			if (hasPermission("4715e1f1000000ac", ResManager
					.loadKDString("您没有单据流程属性设置删除的权限！", "BillSubjectModelPlugin_15", "bos-wf-formplugin"))) {
				this.deleteBillFlowProp();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 校验权限，无权限时给出提示
	 * 
	 * @param permItemId
	 * @param message
	 */
	private boolean hasPermission(String permItemId, String message) {
		// Checks the current user's specific permission item on wf_billsubjectmodel within the app
		// resolved from the view. On failure it shows the given message and returns false. The
		// user id string is parsed as a long.
		boolean hasSpecificPerm = true;
		String permissionAppId = ProcessInstancePluginUtil.getPermissionAppId(this.getView());
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), permissionAppId,
				ENTITYID, permItemId)) {
			this.getView().showTipNotification(message);
			hasSpecificPerm = false;
		}
		return hasSpecificPerm;
	}

	private void refreshData() {
		IListView listView = (IListView) this.getView();
		// The selection is cleared before reloading, so rows selected earlier do not stay selected
		// after the refresh.
		listView.clearSelection();
		listView.refresh();
	}

	private void showDataPage(String type) {
		String pkId = null;
		if (UPDATE.equals(type)) {
			// getSelectedRows already shows a tip and returns null when nothing is selected. This
			// check also rejects selections of more than one row.
			ListSelectedRowCollection rows = getSelectedRows();
			if (rows == null || rows.size() != 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择一条数据!", "BillSubjectModelPlugin_10", "bos-wf-formplugin"),
						3000);
				return;
			}
			pkId = rows.get(0).getPrimaryKeyValue().toString();
		}
		this.showEditPage(type, pkId);
	}

	private void showEditPage(String type, String pkId) {
		FormShowParameter parameter = new FormShowParameter();
		// The type string is the close callback's action id. closedCallBack does not read it and
		// refreshes for either type.
		parameter.setCloseCallBack(new CloseCallBack(this, type));
		parameter.setFormId(this.getEditPageFormId());
		parameter.setCaption(ResManager.loadKDString("单据流程属性设置", "BillSubjectModelPlugin_1", "bos-wf-formplugin"));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// pkId stays null for insert and is the selected row's key for update; the settings form
		// reads both custom parameters.
		parameter.setCustomParam("pkId", pkId);
		parameter.setCustomParam("type", type);
		this.getView().showForm(parameter);
	}

	/**
	 * 获取编辑页面formid
	 *
	 * @return
	 */
	protected String getEditPageFormId() {
		// Overridable hook, so a subclass can open a different edit form with the same list
		// behaviour.
		return BILLFLOWATTRSETTINGS;
	}

	@Override
	public ListSelectedRowCollection getSelectedRows() {
		// Unlike the base method, an empty selection shows a tip and yields null, and callers must
		// handle that null.
		IListView listView = (IListView) this.getView();
		ListSelectedRowCollection rows = listView.getSelectedRows();
		if ((rows == null) || rows.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择一条数据！", "BillSubjectModelPlugin_11", "bos-wf-formplugin"));
			return null;
		}
		return rows;
	}

	private void deleteBillFlowProp() {
		// Deletion goes through the view's "delete" operation rather than a direct service call.
		this.getView().invokeOperation("delete");
	}

	@Override
	public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs args) {
		// Fetching the service first acts as a probe. If it throws KDException, its message is
		// shown and the method returns before super and before any provider is set.
		try {
			this.getManagementService(); // 获取
		} catch (KDException kde) {
			this.getView().showMessage(kde.getMessage());
			return;
		}
		super.beforeCreateListDataProvider(args);
		args.setListDataProvider(new ModelListDataProvider());
	}

	private ManagementService getManagementService() {
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		return wfService.getManagementService();
	}

	/**
	 * Replaces the standard list query: both the page rows and the total count come from
	 * ManagementService, using the list's current filters.
	 */
	class ModelListDataProvider extends ListDataProvider {

		private QueryResult queryResult = null;

		public QueryResult getQueryResult() {
			return queryResult;
		}

		public void setQueryResult(QueryResult queryResult) {
			this.queryResult = queryResult;
		}

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			// Each page request builds a new QueryResult holding the total. That means a count
			// query runs alongside every data query.
			this.queryResult = new QueryResult();
			this.queryResult.setDataCount(this.getRealCount());
			BillSubjectModelPlugin thisPlugin = BillSubjectModelPlugin.this;
			ManagementService service = thisPlugin.getManagementService();
			// start and limit are passed through unchanged, and no ordering is given.
			return service.getBillSubjectModelData(BillSubjectModelPlugin.ENTITYID, start, limit, this.getQFilters(),
					null);
		}

		@Override
		public int getRealCount() {
			BillSubjectModelPlugin thisPlugin = BillSubjectModelPlugin.this;
			ManagementService service = thisPlugin.getManagementService();
			// Counts by id under the list filters; the long result is narrowed to int.
			return (int) service.getBillSubjectModelCount("id", this.getQFilters(), true);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// 刷新列表
		this.refreshData();
	}

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		// A double click does nothing; editing goes through the hyperlink or the update button.
		evt.setCancel(true);
	}

	/**
	 * 单据超链接单击回调事件
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// The base handler runs first. The event is then cancelled whether or not permission is
		// granted, so the default link action never runs.
		super.billListHyperLinkClick(args);
		if (hasPermission("4715a0df000000ac",
				ResManager.loadKDString("您没有单据流程属性设置修改的权限！", "BillSubjectModelPlugin_9", "bos-wf-formplugin"))) {
			// The focused row's key is used here, not the selection, so a click works even when
			// other rows are selected.
			String pkId = String.valueOf(((IListView) this.getView()).getFocusRowPkId());
			this.showEditPage(UPDATE, pkId);
		}
		args.setCancel(true);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Hides the control keyed "exit" once new data has been created.
		PluginUtil.setControlInvisible(this.getView(), "exit");
	}
}
