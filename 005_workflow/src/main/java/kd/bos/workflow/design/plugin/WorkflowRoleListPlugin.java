/*
 * Manages the workflow role list. The list is limited to roles in organizations the user manages,
 * and every column hyperlink is turned off when the form is opened with openFromNonRoleList.
 * Toolbar items check personnel validity, open the change log, list reference records, and reset
 * approvers through a modal form whose close callback reports the outcome. Deletes run in two
 * steps: beforeDoOperation caches the rows and cancels if any role is out of organization scope or
 * still referenced, and afterDoOperation logs successful deletes and exports. Exported role
 * entries get their fullname filled from bos_org_structure.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.listop.ExportList;
import kd.bos.lang.Lang;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.design.util.BaseChangeLogsUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;

/**
 * 审批角色
 */

public class WorkflowRoleListPlugin extends AbstractWorkflowListPlugin {
	/**
	 * Serves three purposes: the toolbar item key, one of the buttons disabled under graded
	 * control, and the close-callback action id that closedCallBack matches.
	 */
	private static final String RESETAPPROVER = "resetapprover";
	private static final String QUERY = "query";
	private static final String ROLE = "role";
	private static final String PERSONNELVALIDITY = "personnelvalidity"; // 人员有效性按钮
	private static final String BARITEMNEW = "baritemnew";
	private static final String BARITEMDELETE = "baritemdelete";
	private static final String IMPORT = "import";// 引入
	private static final String EXPORT = "export";
	private static final String BEUSED = "beused";
	public static final String FUNCTION_TYPE = "functiontype";
	public static final String ORG = "org";
	public static final String FULLNAME = "fullname";
	private static final String BOS_ORG_STRUCTURE = "bos_org_structure";
	
	@Override
	public void initialize() {
		super.initialize();
		// Registers listeners for the validity, query and reference-record items so itemClick
		// receives them.
		this.addClickListeners(PERSONNELVALIDITY, QUERY, BEUSED);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// The organization filter is added after the parent filter, so it narrows whatever the
		// parent already set.
		super.setFilter(e);
		// 过滤权限范围的 管理组织
		WfAdminUtil.addWfOrgFilter(e, "wf_role");
	}
	
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		// Read once outside the loop; when true, every column loses its hyperlink, so
		// billListHyperLinkClick cannot be reached from a cell.
		boolean isOpenFromNonRoleList = isOpenFromNonRoleList();
		List<IListColumn> listColumns = args.getListColumns();
		for (IListColumn listColumn : listColumns) {
			// 如果是从其他场景过来的，设置列表超链接不可用
			if(isOpenFromNonRoleList) {
				listColumn.setHyperlink(false);
			}
		}
	}

	private boolean isOpenFromNonRoleList() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// A missing or null parameter counts as false; a value that is not a Boolean would throw
		// ClassCastException at this cast.
		Boolean openFromNonRoleList = (Boolean)customParams.get("openFromNonRoleList");
		return openFromNonRoleList != null && openFromNonRoleList;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// The service check runs before super, so when it fails no item is handled, including any
		// handling in the parent.
		if (!DesignerPluginUtil.checkWorkflowInService(getView())) {
			return;
		}
		super.itemClick(evt);

		String key = evt.getItemKey();
		switch (key) {
		case RESETAPPROVER:
			resetAuditor();
			break;
		case PERSONNELVALIDITY:
			personValidation();
			break;
		case QUERY:
			// Uses the same permission item as personValidation and billListHyperLinkClick;
			// without it only a tip is shown and no log is opened.
			if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
					"a479ec06000000ac", "wf_role", "47150e89000000ac")) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("您没有查询的权限。", "WorkflowTCDataPlugin_30",
								"bos-wf-formplugin", new Object[0]));
				return;
			} else {
				BaseChangeLogsUtil.queryLog(getView(), ROLE);
			}

			break;
		case BEUSED:
			queryBeUsed();
		}
	}

	/**
	 * 显示角色引用记录列表
	 */
	private void queryBeUsed() {
		ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
		// Exactly one row is required, because the reference filter uses a single role key; zero
		// or several rows only show a tip.
		if (rows.size() != 1) {
			getView().showTipNotification(String.format(ResManager.loadKDString("请选择一条数据。", "WorkflowRoleListPlugin_18", "bos-wf-formplugin", new Object[0])));
			return;
		}
		ListFilterParameter filterParameter = new ListFilterParameter();
		List<QFilter> qFilters = new ArrayList<QFilter>(2);
		// The type value workflowRole is the same one beforeDoOperation passes to
		// getBaseDataRefEntities, so this list shows the records that block a delete.
		QFilter vFilter = new QFilter("value", "in", rows.get(0).getPrimaryKeyValue());
		QFilter tFilter =new QFilter("type", "=", "workflowRole");
		qFilters.add(vFilter);
		qFilters.add(tFilter);
		filterParameter.setQFilters(qFilters);

		ListShowParameter parameter = new ListShowParameter();
		parameter.setListFilterParameter(filterParameter);
		parameter.setBillFormId("wf_basedatarefrecord");
		parameter.setCaption(ResManager.loadKDString("工作流角色引用记录", "WorkflowRoleListPlugin_19", "bos-wf-formplugin", new Object[0]));
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(parameter);
	}

	/**
	 * Each entry of each selected role yields one error message if its org or user is missing or
	 * its user is not enabled; failedResult is keyed by role id, so it counts failing roles rather
	 * than entries.
	 */
	private void personValidation() {

		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				"a479ec06000000ac", "wf_role", "47150e89000000ac")) {
			this.getView().showTipNotification(ResManager.loadKDString("您没有查询的权限。", "WorkflowTCDataPlugin_30", "bos-wf-formplugin", new Object[0]));
			return;
		}

		ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
		if (rows.size() < 1) {
			getView().showTipNotification(WFMultiLangConstants.getNoDataSelectedTip());
			return;
		}

		// 无效的情况下需要返回的值
		JSONArray errorMessages = new JSONArray();
		Map<Long, String> failedResult = new HashMap<>();

		// 循环遍历多选框出选中值
		for (int i = 0; i < rows.size(); i++) {

			// 获取角色对象
			Long pkValues = (Long) rows.get(i).getPrimaryKeyValue();
			QFilter f1 = new QFilter("id", "in", pkValues);
			QFilter[] filters = new QFilter[] { f1 };
			// Runs one repository query per selected row and reads the first result directly, so
			// the selected id must still resolve to a role.
			List<RoleEntity> rolesjournalizing = getRepositoryService().findEntitiesByFilters("wf_role", filters);
			DynamicObjectCollection roles = rolesjournalizing.get(0).getRoleEntry();

			// 循环遍历角色中的角色条目
			for (int j = 0; j < roles.size(); j++) {
				DynamicObject roleentry = roles.get(j);
				DynamicObject orgEntirety = (DynamicObject) roleentry.get("org");
				DynamicObject userEntirety = (DynamicObject) roleentry.get("user");
				// 因为组织和人员要进行判断，空值报错、人员内码去判断，所以要进行空判断之后再去取里面的数据
				if (!(orgEntirety == null || userEntirety == null)) {
					// 取出组织中的名称和人员的名称
					Object org = orgEntirety.get("name");
					Long user = (Long) userEntirety.getLong("id");

					// 判断人员是否有效
					if (!UserServiceHelper.isUserEnable(user)) {
						JSONObject errorMessage = new JSONObject();
						errorMessage.put("number", rows.get(i).getNumber());
						errorMessage.put("name", rows.get(i).getName());
						String name = userEntirety.getString("name");
						String information = String.format(ResManager.loadKDString("组织名称为“%1s”姓名为“%2s”的人员无效", "WorkflowRoleListPlugin_8",
								"bos-wf-formplugin", new Object[0]), org, name);
						errorMessage.put("information", information);

						errorMessages.add(errorMessage);
						// Putting the same role id again overwrites the entry: a role with three
						// bad entries adds three messages but counts once.
						failedResult.put(pkValues, rows.get(i).getName());
					}

				} else {
					JSONObject errorMessage = new JSONObject();
					errorMessage.put("number", rows.get(i).getNumber());
					errorMessage.put("name", rows.get(i).getName());

					StringBuilder info = new StringBuilder();
					// 数据缺失的情况
					info.append(String.format(ResManager.loadKDString("第 %s 行数据缺失。", "WorkflowRoleListPlugin_11", "bos-wf-formplugin",
							new Object[0]), j + 1));
					if (orgEntirety == null) {
						info.append(
								ResManager.loadKDString("(审批组织的值为空)", "WorkflowRoleListPlugin_12", "bos-wf-formplugin",
										new Object[0]));
					}
					if (userEntirety == null) {
						info.append(
								ResManager.loadKDString("(审批人员的值为空)", "WorkflowRoleListPlugin_13", "bos-wf-formplugin",
										new Object[0]));
					}
					errorMessage.put("information", info.toString());
					errorMessages.add(errorMessage);
					failedResult.put(pkValues, rows.get(i).getName());
				}

			}

		}

		if (errorMessages.size() == 0) {
			this.getView()
					.showSuccessNotification(ResManager.loadKDString("所选工作流角色中的人员均有效。", "WorkflowRoleListPlugin_9",
							"bos-wf-formplugin", new Object[0]));
		} else {
			FormShowParameter parameter = new FormShowParameter();
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			// Passes counts, not ids: with 5 roles selected and 2 failing, failedResult is 2 and
			// roleCount is 5.
			parameter.setCustomParam("failedResult", failedResult.size());
			parameter.setCustomParam("roleCount", rows.size());
			parameter.setCustomParam("errorMessages", errorMessages.toJSONString());
			parameter.setCaption(ResManager.loadKDString("工作流角色校验结果", "WorkflowRoleListPlugin_10", "bos-wf-formplugin", new Object[0]));
			parameter.setFormId("wf_roleverificationresult");
			this.getView().showForm(parameter);
		}
	}

	/**
	 * 重新设置审批人
	 */
	private void resetAuditor() {
		// Needs a different permission item from query; without it the modal is never opened.
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				"a479ec06000000ac", "wf_role", "/AGOO46A0IE8")) {
			getView()
					.showTipNotification(ResManager.loadKDString("您没有重新设置审批人的权限。", "WorkflowRoleListPlugin_1",
							"bos-wf-formplugin", new Object[0]));
			return;
		}
		final FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("wf_resetapprover");
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		// With a selection, the ids and isSelectedRows true are passed; an empty selection passes
		// only false, leaving the scope to the modal form.
		if (CollectionUtil.isNotEmpty(rows)) {
			// Keys go through toString and Long.valueOf, so any key whose text is numeric is
			// accepted, whatever its type.
			List<Long> rowIds = rows.stream().map(r -> r.getPrimaryKeyValue()).map(r -> Long.valueOf(r.toString()))
					.collect(Collectors.toList());
			parameter.setCustomParam("rowIds", rowIds);
			parameter.setCustomParam("isSelectedRows", true);
		} else {
			parameter.setCustomParam("isSelectedRows", false);
		}
		parameter.setCustomParam("entrance", "wf_role");
		// The RESETAPPROVER action id lets closedCallBack tell this modal apart from other
		// callbacks.
		parameter.setCloseCallBack(new CloseCallBack(this, RESETAPPROVER));
		getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		final Object returnData = e.getReturnData();
		// Other actions and returns that are not a String are ignored before any notification.
		if (!RESETAPPROVER.equals(e.getActionId()) || !(returnData instanceof String)) {
			return;
		}
		final String result = (String) returnData;
		// Success only when the result equals OK exactly; an empty or any other string reaches the
		// else branch, which shows the failure text through showSuccessNotification for 3000 ms.
		if (!(WfUtils.isEmpty(result) || !(result.equals("OK")))) {
			getView()
					.showSuccessNotification(ResManager.loadKDString("重新设置审批人成功。", "WorkflowRoleListPlugin_2",
							"bos-wf-formplugin", new Object[0]));
			IListView listView = (IListView) getView();
			// Refreshes so the list shows the reset approvers.
			listView.refresh();
		} else {
			getView()
					.showSuccessNotification(ResManager.loadKDString("重新设置审批人失败！", "WorkflowRoleListPlugin_3",
							"bos-wf-formplugin", new Object[0]), 3000);
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if (args.getSource() instanceof Delete) {
			// Logs only after a successful delete; the logged data comes from the cache filled in
			// beforeDoOperation.
			if (args.getOperationResult().isSuccess()) {
				// 日志修改
				BaseChangeLogsUtil.addChangeLog(this.getView(), args.getSource(), ROLE);
			}
		} else if (args.getSource() instanceof ExportList) {
			// 记录日志
			ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
			// One export log per row that is selected when the operation ends, formatted with that
			// row's name and number.
			for (ListSelectedRow selectedRow : selectedRows) {
				Long pkid = (Long) selectedRow.getPrimaryKeyValue();

				ILocaleString detail = WfUtils.getPromptWordLocaleString(
						"把工作流角色：%1s(%2s)引出", "WorkflowRoleListPlugin_20", "bos-wf-formplugin");
				for (Lang lang : WfUtils.getSupportLangs()) {
					// The template is localized per supported language and then formatted with
					// name and number; %1s and %2s act as %s with a minimum width of 1.
					detail.setItem(lang.toString(), String.format(detail.getItem(lang.toString()), selectedRow.getName(), selectedRow.getNumber()));
				}
				String modifier = RequestContext.get().getUserId();

				ILocaleString title = WfUtils.getPromptWordLocaleString(
						"引出工作流角色", "WorkflowRoleListPlugin_13", "bos-wf-formplugin");
				BaseChangeLogsUtil.addLog(pkid, ROLE, "exportlist", title, detail, modifier);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof Delete) {
			/*
			 * 1，将要删除的数据放入到缓存中记录 2，删除成功后记录日志
			 */
			BaseChangeLogsUtil.putBaseArrayCache(this.getView(), "wf_role");

			ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
			if (WfUtils.isNotEmptyForCollection(rows)) {
				List<Long> ids = new ArrayList<Long>();
				for (ListSelectedRow row : rows) {
					ids.add((Long) row.getPrimaryKeyValue());
				}
				// Scope is checked only when data is filtered by organization; one out-of-scope
				// role cancels the whole delete, and checkDeleteData reports it.
				if (WfConfigurationUtil.isFilterDataByOrg() && checkDeleteData(ids)) {
					args.setCancel(true);
					return;
				}
			}

			// 判断是否被引用
			StringBuilder refTip = new StringBuilder();
			// Checks every selected role; a reference cancels the delete, but the loop goes on so
			// the tip covers all referenced roles.
			for (int i = 0; i < rows.size(); i++) {
				Long roleId = (Long) rows.get(i).getPrimaryKeyValue();

				List<BaseDataRefRecordEntity> entities = getManagementService()
						.getBaseDataRefEntities("workflowRole", roleId);

				if (WfUtils.isNotEmptyForCollection(entities)) {
					args.setCancel(true);
					RoleEntity roleEntity = (RoleEntity) getRepositoryService().findEntityById(roleId, "wf_role",
							"name");
					if (roleEntity != null) {
						String roleName = roleEntity.getName();
						StringBuilder tip = new StringBuilder();
						tip.append(roleName).append(ResManager.loadKDString("存在引用，删除失败。",
								"WorkflowRoleListPlugin_14", "bos-wf-formplugin", new Object[0])).append(ResManager
										.loadKDString("存在该引用的流程：", "WorkflowRoleListPlugin_15", "bos-wf-formplugin", new Object[0]));
						// Removes duplicate process numbers: entities with P1, P1, P2 append
						// "P1；P2；".
						Set<String> procNums = new HashSet<String>(16);
						for (BaseDataRefRecordEntity entity : entities) {
							String procNum = entity.getProcnum();
							if (!procNums.contains(procNum)) {
								tip.append(entity.getProcnum()).append("；");
							}
							procNums.add(procNum);
						}
						// One line per referenced role; the combined tip stays for 8000 ms.
						refTip.append(tip).append("\n");
					}
				}
			}
			if (refTip.length() > 0) {
				getView().showTipNotification(refTip.toString(), 8000);
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		// Hides the roleexit control when new data is created.
		PluginUtil.setControlInvisible(getView(), "roleexit");

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		long userId = Long.parseLong(RequestContext.get().getUserId());
		// 是否开启分级管控
		if (WfAdminUtil.controlBtnByAdmin(userId)) {
			// 禁用新增、删除、重设审批人、引入、引出按钮
			this.getView().setEnable(Boolean.valueOf(false), new String[] { BARITEMNEW, BARITEMDELETE, RESETAPPROVER, IMPORT, EXPORT });
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Opening a record through a hyperlink needs the same permission as query; cancelling the
		// event stops super from opening it.
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				"a479ec06000000ac", "wf_role", "47150e89000000ac")) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("您没有查询工作流角色的权限。", "WorkflowRoleListPlugin_16",
							"bos-wf-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}

		super.billListHyperLinkClick(args);

	}

	/**
	 * 检查删除数据的管理组，是否在管理组织范围内
	 */
	private boolean checkDeleteData(List<Long> ids) {
		// Becomes true if any role's organization is outside the user's scope; each such number
		// gets a leading comma, and substring(1) strips the first, so R1 and R2 give "R1,R2".
		boolean ret = false;
		List<RoleEntity> roleList = getRepositoryService().findEntitiesByFilters("wf_role",
				new QFilter[] { new QFilter("id", "in", ids) });
		StringBuilder numbers = new StringBuilder();
		if (WfUtils.isNotEmptyForCollection(roleList)) {
			long userId = Long.parseLong(RequestContext.get().getUserId());
			for (RoleEntity role : roleList) {
				Long orgUnitId = role.getOrgUnit();
				if (!WfAdminUtil.canDoOperation(userId, orgUnitId)) {
					numbers.append(",").append(role.getNumber());
					ret = true;
				}
			}
		}
		if (ret) {
			getView().showErrorNotification(String.format(
					ResManager.loadKDString("编码【%s】的“所属组织”不在您的管辖组织范围内，不能进行操作。",
							"WorkflowRoleListPlugin_17", "bos-wf-formplugin", new Object[0]),
					numbers.substring(1)));
		}
		return ret;
	}

	/**
	 * Fills each exported role entry's fullname in three steps: build function-type and org-id
	 * lists indexed like the entries, batch-query full names keyed view_org, then write them back.
	 */
	public void afterQueryOfExport(AfterQueryOfExportEvent e) {
		DynamicObject[] values = e.getQueryValues();
		for(DynamicObject value : values) {
			DynamicObjectCollection collection = value.getDynamicObjectCollection("roleentry");
			if (!collection.isEmpty()) {
				// Only the first entry's properties are checked, and a missing property returns
				// from the whole method, leaving this and all later records unfilled.
				if (!(collection.get(0)).containsProperty(ORG) 
						|| !(collection.get(0)).containsProperty(FULLNAME)
						|| !(collection.get(0)).containsProperty(FUNCTION_TYPE)) {
					return;
				}
				List<Long> functionTypeList = new ArrayList<>();
				List<Long> orgIdList = new ArrayList<>();
				for (int i = 0; i < collection.size(); i++) {
					DynamicObject row = collection.get(i);
					// The function type defaults to 1; an entry without an org adds null and 1, so
					// both lists stay aligned with entry indexes.
					Long functionType = 1L;
					if (WfUtils.isNotEmpty(row.getLong(FUNCTION_TYPE))) {
						functionType = row.getLong(FUNCTION_TYPE);
					}
					
					DynamicObject org = (DynamicObject) row.get(ORG);
					if (org == null) {
						orgIdList.add(null);
						functionTypeList.add(1L);
					} else {
						functionType = getFunctionType(row, functionType, i);
						Long orgId = (Long) org.getPkValue();
						orgIdList.add(orgId);
						functionTypeList.add(functionType);
					}
				}
				if (functionTypeList.isEmpty() || orgIdList.isEmpty()) {
					continue;
				}
				Map<String, String> fullNameMap = batchGetFullName(functionTypeList, orgIdList);
				// A null map means no structure rows matched, so this record's fullnames are left
				// as they were.
				if (fullNameMap == null) {
					continue;
				}
				for(int i = 0; i < collection.size(); i++) {
					DynamicObject row = collection.get(i);
					if(orgIdList.get(i) == null) {
						row.set(FULLNAME, "");
					} else {
						// The key has the same format as in batchGetFullName: function type 1 with
						// org 100 gives "1_100"; a pair not found sets null.
						String fullName = fullNameMap.get(functionTypeList.get(i) + "_" + orgIdList.get(i));
						row.set(FULLNAME, fullName);
					}
				}
			}
		}
	}

	private Long getFunctionType(DynamicObject row, Long functionType, int index) {

		// 0 is mapped to 1 to match the default; any other value is returned unchanged.
		if (functionType == 0) {
			// 值为0时按1处理
			functionType = 1L;
		}
		return functionType;
	}

	private Map<String, String> batchGetFullName(List<Long> functionTypeList, List<Long> orgIdList) {
		
		// The two IN filters use distinct values and match the cross product of views and orgs, so
		// the map may hold pairs that were never requested; lookups by exact key still pick the
		// right one.
		QFilter filter1 = new QFilter("view", "in", functionTypeList.stream().distinct().collect(Collectors.toList()));
		QFilter filter2 = new QFilter("org", "in", orgIdList.stream().distinct().collect(Collectors.toList()));
		
		DynamicObjectCollection collection = QueryServiceHelper.query(BOS_ORG_STRUCTURE,
				"fullname,view,org", new QFilter[] { filter1, filter2 });
		Map<String, String> fullnameMap = null;
		
		// Returns null rather than an empty map when nothing matches; afterQueryOfExport checks
		// for null.
		if(collection == null || collection.isEmpty()) {
			return fullnameMap;
		}
		
		fullnameMap = new HashMap<>(collection.size());
		DynamicObject orgStructure = null;
		for (int i = 0; i < collection.size(); i++) {
			orgStructure = collection.get(i);
			// Keys are built as view_org from the returned row, which is the format
			// afterQueryOfExport looks up.
			fullnameMap.put(orgStructure.getLong("view") + "_" 
					+ orgStructure.getLong("org"), orgStructure.getString(FULLNAME));
		}
		
		return fullnameMap;
	}

}
