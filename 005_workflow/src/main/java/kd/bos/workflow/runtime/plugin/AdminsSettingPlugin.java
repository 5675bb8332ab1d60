/*
 * Maintains workflow administrator records: a user, a list of organisation scopes and a list of
 * business cloud types with their apps. afterBindData fills the org-type and cloud-type combos,
 * locks fields for users who fail the manager check, and stores a JSON snapshot of both entries
 * built by getViewModelArray. Apps for a row are picked in a modal selector whose returned map
 * fills the focused app row. beforeDoOperation blocks operations for such users, and on Save it
 * validates and stamps dates. afterDoOperation then logs the saved snapshot against the stored
 * one, drops the user's cached admin entry and closes the form.
 */
package kd.bos.workflow.runtime.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.design.util.BaseChangeLogsUtil;
import kd.bos.workflow.design.util.IBaseChangeLogCallBack;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;

public class AdminsSettingPlugin extends AbstractWorkflowPlugin {

	/**
	 * Same string as WF_ADMINISTRATOR, which the uniqueness query and the save log use.
	 */
	public static final String FORM_ID = "wf_administrator";
	private static final String DELETE = "delete";
	private static final String ADDNEW = "addnew";
	private static final String ORGENTRY = "orgentry";
	private static final String ORGID = "orgid";
	private static final String ORGTYPE = "orgtype";
	private static final String INCLUDESUBORG = "includesuborg";
	private static final String DELETEAPP = "deleteapp";
	private static final String ADDNEWAPP = "addnewapp";
	private static final String APPENTRY = "appentry";
	private static final String BIZTYPE = "biztype";
	private static final String APPIDS = "appids";
	private static final String APPNUMBERS = "appnumbers";
	private static final String APPNAMES = "appnames";
	private static final String TYPE = "type";
	private static final String ID = "id";
	private static final String USER_ID = "userid";
	private static final String MODIFY_DATE = "modifydate";
	private static final String CREATE_DATE = "createdate";
	private static final String WF_ADMINISTRATOR = "wf_administrator";
	private static final String WF_APPSELECT = "wf_app_select";
	private static final String ADMIN = "admin";
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar clicks from both bars arrive in itemClick, which dispatches on the item key.
		this.addItemClickListeners("advcontoolbarap","advcontoolbarap1");
		this.addClickListeners(ORGID);
		// The app-name field's button click is routed to click(), which opens the app selector.
		TextEdit tpl = (TextEdit)this.getView().getControl(APPNAMES);
		tpl.addButtonClickListener(this);
		showUsersAddCustomParam();
		showOrgAddCustomParam();
	}

	/*
	 * 处理添加用户的F7过滤条件
	 */
	private void showUsersAddCustomParam() {
		// 获取自定义组件
		BasedataEdit bosUserF7 = (BasedataEdit) this.getControl(USER_ID);
		// 添加选择时显示列表前事件的监听
		bosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			// 获取表单参数对象 FormShowParameter
			FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
			// 将过滤条件赋值至自定义参数中
			parameter.setCustomParam("externalUserType","all");
		});
	}
	/*
	 * 处理添加组织的F7过滤条件
	 */
	private void showOrgAddCustomParam() {
		// 获取自定义组件
		BasedataEdit bosOrgF7 = (BasedataEdit) this.getControl(ORGID);
		// 添加选择时显示列表前事件的监听
		bosOrgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			// 获取表单参数对象 FormShowParameter
			FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
			// The org picker is filtered by the org type of the focused org row, so each row can
			// pick from a different kind of organisation.
			EntryGrid grid =(EntryGrid)getControl(ORGENTRY);
			int focusRow = grid.getEntryState().getFocusRow();
			String orgType = (String)this.getModel().getValue(ORGTYPE,focusRow);
			// 将过滤条件赋值至自定义参数中
			parameter.setCustomParam("orgFuncId",orgType);
		});
	}

	/**
	 * Org types come from the service as maps, and each map entry becomes one combo item with the
	 * key as value and the text as caption.
	 */
	private void initOrgType() {
		List<Map<String, String>> orgBizList = OrgUnitServiceHelper.getOrgBizList();
	    Map<String,String> addOrgUnit = new HashMap<>();
		// Key "15" is appended after the fetched types; afterAddRow uses the same key as the
		// default for new org rows.
		addOrgUnit.put("15", ResManager.loadKDString("业务单元", "AdminsSettingPlugin_8", "bos-wf-formplugin", new Object[0]));
		orgBizList.add(addOrgUnit);
		if (WfUtils.isNotEmptyForCollection(orgBizList)) {
			List<ComboItem> items = new ArrayList<>(orgBizList.size());
			for (Map<String, String> m : orgBizList) {
				Iterator<Map.Entry<String, String>> iterator = m.entrySet().iterator();
				while(iterator.hasNext()) {
					Map.Entry<String, String> entry = iterator.next();
					items.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));
				}
			}
			ComboEdit select = (ComboEdit)getControl(ORGTYPE);
			select.setComboItems(items);
		}
	}

	/*
	 * 初始化业务云类型
	 */
	private void initBizType() {
		// Cloud types are the child process categories of parent id 10000, turned into combo items
		// by getItemsByParentId.
		List<ComboItem> items = getItemsByParentId("10000");
		ComboEdit select = (ComboEdit)getControl(BIZTYPE);
		select.setComboItems(items);
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		initOrgType();
		// The type field is always read-only on this form.
		getView().setEnable(Boolean.FALSE,TYPE);
		initBizType();
		boolean userEnable = false;
		// The user can be chosen only on a new record, one with no primary key, so an existing
		// record keeps its user.
		if(isAddNew()){
			userEnable = true;
		}
		getView().setEnable(Boolean.valueOf(userEnable),USER_ID);
		long userId = Long.parseLong(RequestContext.get().getUserId());
		// 非流程管理员不可修改组织范围和应用
		if(WfAdminUtil.controlBtnByAdmin(userId)){
			if(!WfAdminUtil.isWfManager(userId)) {
				FieldEdit orgIdEdit = (FieldEdit)this.getControl(ORGID);
				FieldEdit orgTypeEdit = (FieldEdit)this.getControl(ORGTYPE);
				FieldEdit includeSubOrgEdit = (FieldEdit)this.getControl(INCLUDESUBORG);
				DynamicObjectCollection entrys = this.getModel().getEntryEntity(ORGENTRY);
				if (null != entrys && !entrys.isEmpty()) {
					int size = entrys.size();
					for(int i =0 ;i<size;i++) {
						orgIdEdit.setEnable(ORGID,false,i);
						orgTypeEdit.setEnable(ORGTYPE,false,i);
						includeSubOrgEdit.setEnable(INCLUDESUBORG,false,i);
					}
				}
				this.getView().setVisible(false,ADDNEW,DELETE,ADDNEWAPP,DELETEAPP);
			}
		}

		// 把单据体的entryentity对象转换为Json数组记录到变化日志缓存中
		BaseChangeLogsUtil.putBaseModelCache(getView(), ADMIN,
				new IBaseChangeLogCallBack() {
					@Override
					public JSONArray getModelArray() {
						return getViewModelArray();
					}
				});
		// 设置备注不可编辑，且赋值
		this.getView().setEnable(Boolean.valueOf(false),"remark");
		// The remark is filled after binding, and the changed flag is then reset so this
		// programmatic value does not mark the form as edited.
		this.getModel().setValue("remark",ResManager.loadKDString("管理员具有设计中心、管理中心、监控中心和基础资料的功能权限；当选择组织范围后，具有所选范围的流程设计列表、流程管理列表、运行期数据和工作流角色的数据权限。",
				"AdminsSettingPlugin_9", "bos-wf-formplugin", new Object[0]));
		this.getModel().setDataChanged(false);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// Only a successful Save is handled; the first returned primary key identifies the record
		// in the change log.
		if(afterDoOperationEventArgs.getSource() instanceof Save&&afterDoOperationEventArgs.getOperationResult().isSuccess() ) {
			String baseFormId = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0).toString();
			// 增加保存日志
			 BaseChangeLogsUtil.addBaseLog(getView(),ADMIN,WF_ADMINISTRATOR,baseFormId,
			       new IBaseChangeLogCallBack(){
			           @Override
			           public JSONArray getModelArray() {
			               return getViewModelArray();
			           }
			       }
			 );

			// After save, the cached admin entry for the saved user id is removed.
			Object user = this.getModel().getValue(USER_ID);
			DynamicObject userObject = (DynamicObject) user;
			if (null != userObject) {
				String userId = userObject.getString(ID);
				WfAdminUtil.removeWfAdminCache(userId);
			}
			this.getView().close();
		}
	}

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only the first added row's index is read, so in a batch insert only that row gets the
        // default org type "15".
        String entryName = e.getEntryProp().getName();
        if(ORGENTRY.equals(entryName)) {
            int index = e.getRowDataEntities()[0].getRowIndex();
            this.getModel().setValue(ORGTYPE,"15",index);
        }
    }

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		long userId = Long.parseLong(RequestContext.get().getUserId());
		// This check runs for every operation, not just Save, and cancels it with a tip.
		if(WfAdminUtil.controlBtnByAdmin(userId)&&!WfAdminUtil.isWfManager(userId)){
			args.cancel = true;
			this.getView().showTipNotification(ResManager.loadKDString("非流程管理员，不可保存。", "AdminsSettingPlugin_10", "bos-wf-formplugin", new Object[0]));
			return;
		}
		// Validation runs before the dates are stamped, so an invalid save leaves the timestamps
		// untouched.
		if (args.getSource() instanceof Save) {
			if (!validateModelValue()) {
				args.cancel = true;
				return;
			}
			prepareModelValue();
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		switch(evt.getItemKey()){
			// The literal equals ADDNEWAPP; it adds an empty app row, which still needs a cloud
			// type before apps can be chosen.
			case "addnewapp":
				this.getModel().createNewEntryRow(APPENTRY);
				break;
			// Deletes every focused org row; with no selection it only shows a tip.
			case DELETE:
				EntryGrid orgGrid =(EntryGrid)getControl(ORGENTRY);
				int[] orgFocusRows = orgGrid.getEntryState().getFocusRows();
				if(orgFocusRows.length>0) {
					this.getModel().deleteEntryRows(ORGENTRY,orgFocusRows);
				}else {
					this.getView().showTipNotification(ResManager.loadKDString("请先选中数据", "AdminsSettingPlugin_1", "bos-wf-formplugin", new Object[0]),
							Integer.valueOf(1000));
				}
				break;
			case DELETEAPP:
				EntryGrid appGrid =(EntryGrid)getControl(APPENTRY);
				int[] appFocusRows = appGrid.getEntryState().getFocusRows();
				if(appFocusRows.length>0) {
					this.getModel().deleteEntryRows(APPENTRY,appFocusRows);
				}else {
					this.getView().showTipNotification(ResManager.loadKDString("请先选中数据", "AdminsSettingPlugin_1", "bos-wf-formplugin", new Object[0]),
							Integer.valueOf(1000));
				}
				break;
			case APPNAMES:
				this.openAppSelectWin();
				break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The key is lower-cased so it matches the lower-case constant.
		String key = ((Control) evt.getSource()).getKey().toLowerCase();
		switch(key){
			case APPNAMES:
				this.openAppSelectWin();
				break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// Only the app selector's callback, tagged in openAppSelectWin, is handled, and only a Map
		// result is used.
		if (WF_APPSELECT.equalsIgnoreCase(actionId)) {
			Object returnData = e.getReturnData();
			if (returnData instanceof Map) {
				Map<String,String> appInfos = (Map<String,String>)returnData;
				EntryGrid grid =(EntryGrid)getControl(APPENTRY);
				int[] focusRows = grid.getEntryState().getFocusRows();
				// The result goes into the first focused app row; with no focused row it is
				// dropped.
				if(focusRows.length>0) {
					int index = focusRows[0];
					this.getModel().setValue(APPIDS,appInfos.get(APPIDS),index);
					this.getModel().setValue(APPNUMBERS,appInfos.get(APPNUMBERS),index);
					// Names are set last. When the name is empty, propertyChanged clears the ids
					// and numbers that were just written.
					this.getModel().setValue(APPNAMES,appInfos.get(APPNAMES),index);
				}
			}
		}
	}

	private void prepareModelValue() {
		// A new record gets both dates; an existing one only gets its modify date refreshed.
		if (isAddNew()) {
			this.getModel().setValue(CREATE_DATE, WfUtils.now());
			this.getModel().setValue(MODIFY_DATE, WfUtils.now());
		} else {
			this.getModel().setValue(MODIFY_DATE, WfUtils.now());
		}
	}

	private boolean validateModelValue() {
		// The collected labels fill both placeholders; for example, a missing user plus a row
		// without cloud type gives the person label followed by the cloud-type label in each slot.
		String emptyErrorMessage = validateEmpty();
		if (WfUtils.isNotEmpty(emptyErrorMessage)) {
			this.getView().showErrorNotification(String
					.format(ResManager.loadKDString("%1$s不允许为空，请设置 : %2$s。",
                            "AdminsSettingPlugin_2", "bos-wf-formplugin", new Object[0]),emptyErrorMessage, emptyErrorMessage));
			return false;
		}
		// The uniqueness check runs only after the empty check passes, so the user read inside it
		// is non-null here.
		if(!validateUnique()) {
			this.getView().showErrorNotification(ResManager.loadKDString("组织范围下已存在该用户",
                    "AdminsSettingPlugin_3", "bos-wf-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * A user may appear in only one administrator record. Returns false when another stored record
	 * already has this user.
	 */
	private boolean validateUnique() {
		Object user = this.getModel().getValue(USER_ID);
		Long userId = ((DynamicObject)user).getLong(ID);
		Object id = getPKID();
		boolean isAddNew = WfUtils.isNullObject(id);
		QFilter[] filters = null;
		QFilter userFilter = new QFilter(USER_ID,"=",userId);
		if(isAddNew) {
			filters = new QFilter[] {userFilter};
		}else {
			// When editing, the record's own id is excluded so re-saving the same record does not
			// count as a duplicate.
			QFilter idFilter = new QFilter(ID,"<>",id);
			filters = new QFilter[] {userFilter,idFilter};
		}
		if(QueryServiceHelper.exists(WF_ADMINISTRATOR,filters)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns an empty string when nothing is missing; otherwise it returns the concatenated
	 * labels of the missing fields.
	 */
	private String validateEmpty() {
		StringBuilder errorMessage = new StringBuilder();
		Object user = this.getModel().getValue(USER_ID);
		if (user == null) {
			errorMessage.append(ResManager.loadKDString("人员 ", "AdminsSettingPlugin_4",
                    "bos-wf-formplugin", new Object[0]));
		}
		// Scanning stops at the first app row that lacks a cloud type or app names, so at most one
		// app-related label is added. In each row the cloud type is checked first: a row with a
		// type but no names adds the app label and stops.
		DynamicObjectCollection items = getModel().getEntryEntity(APPENTRY);
		if (WfUtils.isNotEmptyForCollection(items)) {
			for (DynamicObject item : items) {
				if (item != null && WfUtils.isEmptyString(item.get(BIZTYPE))) {
					errorMessage.append(ResManager.loadKDString("业务云类型 ", "AdminsSettingPlugin_5",
                            "bos-wf-formplugin", new Object[0]));
					break;
				}
				if (item != null && WfUtils.isEmptyString(item.get(APPNAMES))) {
					errorMessage.append(ResManager.loadKDString("应用 ", "AdminsSettingPlugin_6",
                            "bos-wf-formplugin", new Object[0]));
					break;
				}
			}
		}
		return errorMessage.toString();
	}

	/**
	 * The primary key comes from the show parameter; it is empty when the form was opened to
	 * create a record.
	 */
	private Object getPKID() {
		BaseShowParameter baseShowParameter = (BaseShowParameter) getView().getFormShowParameter();
		return baseShowParameter.getPkId();
	}

	private boolean isAddNew() {
		return WfUtils.isEmptyString(getPKID());
	}

	/*
	 * 把单据体的entryentity对象转换为Json数组
	 */
	private JSONArray getViewModelArray() {
	    // Each org row with a chosen org adds its name and include-sub-org state; rows without an
	    // org are skipped.
	    JSONArray arr = new JSONArray();
	    for (int i = 0; i < getModel().getEntryRowCount(ORGENTRY); i++) {
			DynamicObject orgObject = (DynamicObject) getView().getControl(ORGENTRY).getModel().getValue(ORGID, i);
			Object state = getView().getControl(ORGENTRY).getModel().getValue(INCLUDESUBORG, i);
			if(null != orgObject){
				JSONObject org = new JSONObject();
				org.put("org", orgObject.getString("name"));
				org.put("state", state);
				arr.add(org);
			}
	    }
		// 变化日志中应用不记录编码和id变化
	    for (int i = 0; i < getModel().getEntryRowCount(APPENTRY); i++) {
	        // Every app row is logged, including rows whose cloud type or names are still empty.
	        IDataModel model =getView().getControl(APPENTRY).getModel();
	        String bizType = (String)model.getValue(BIZTYPE, i);
	        String appNames = (String)model.getValue(APPNAMES, i);
	        Object receiveMsg = model.getValue("receivemsg", i);
			JSONObject app = new JSONObject();
			app.put(BIZTYPE, bizType);
			app.put(APPNAMES, appNames);
			app.put("receivemsg", receiveMsg);
			arr.add(app);
	    }
	    return arr;
	}

	/**
	 * The category id becomes the combo value as a string; an empty list results when the parent
	 * has no children.
	 */
	private List<ComboItem> getItemsByParentId(String parentId) {
		List<ComboItem> items = new ArrayList<>(8);
		List<ProcessCategoryEntity> processCategoryEntities = getRepositoryService().getProcateByParentId(Long.parseLong(parentId), null);
		if (WfUtils.isNotEmptyForCollection(processCategoryEntities)) {
			for (ProcessCategoryEntity processCategoryEntity : processCategoryEntities) {
				items.add(new ComboItem(new LocaleString(processCategoryEntity.getName()), processCategoryEntity.getId() + ""));
			}
		}
		return items;
	}

	/**
	 * The cloud type comes from the first focused app row; with no focused row or no type set, a
	 * tip is shown instead of the selector.
	 */
	private void openAppSelectWin() {
		String bizTypeId = null;
		EntryGrid grid =(EntryGrid)getControl(APPENTRY);
		int[] focusRows = grid.getEntryState().getFocusRows();
		if(focusRows.length>0) {
			int index = focusRows[0];
			bizTypeId = (String)getModel().getValue(BIZTYPE,index);
		}
		if(null != bizTypeId) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setFormId(WF_APPSELECT);
			// The selector receives the chosen cloud type as parentId, and the callback tag lets
			// closedCallBack recognise its result.
			parameter.setCustomParam("parentId",bizTypeId);
			parameter.setCloseCallBack(new CloseCallBack(this, WF_APPSELECT));
			this.getView().showForm(parameter);
		}else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择业务云类型", "AdminsSettingPlugin_7", "bos-wf-formplugin", new Object[0]));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataEntityProperty property = e.getProperty();
		String propName = property.getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first change entry is read, giving the value and row of the edit.
		Object newValue = changeData[0].getNewValue();
		int rowIndex = changeData[0].getRowIndex();
		// Changing the cloud type clears the row's chosen apps, since they were picked under the
		// old type's parentId.
		if (BIZTYPE.equals(propName)) {
			this.getModel().setValue(APPNAMES,"",rowIndex);
			this.getModel().setValue(APPIDS,"",rowIndex);
			this.getModel().setValue(APPNUMBERS,"",rowIndex);
		}
		if (APPNAMES.equals(propName)) {
			// Clearing the app names also clears ids and numbers, so the three fields stay in
			// step.
			if(WfUtils.isEmptyString(newValue)) {
				this.getModel().setValue(APPIDS,"",rowIndex);
				this.getModel().setValue(APPNUMBERS,"",rowIndex);
			}
		}
	}

}
