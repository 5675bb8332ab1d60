/*
 * Lets a user pick a person in the transfer field and shows, inside the tab container, that
 * person's tasks, participating process definitions or roles as embedded lists. Tab switches,
 * refreshes, person changes and a finished batch transfer all reload the current tab through
 * showTabListFormInContainer. That method caches the embedded list's page id in the page cache
 * under the tab key plus "_pageId". getTargetBillList reads that id back to collect selected rows
 * for the batch transfer form, and beforeClosed clears it. Batch transfer also requires a
 * preparation flag in wf_confcenter, and the user is offered to set this up when the form is
 * created.
 */
package kd.bos.workflow.monitor.plugin.worktransfer;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;

/**
 * 工作移交的表单插件。
 *
 */
public class WorkflowWorkTransferPlugin extends AbstractWorkflowPlugin implements TabSelectListener {

    private static final String TOOLBAR_PAGE = "toolbar_page";
	private static final String TABAP = "tabap";
    private static final String BATCHTRANSFER = "batchtransfer";
	private static final String VIEWTRANSFERLOG = "viewtransferlog";
	private static final String BARITEM_REFRESH = "baritem_refresh";
	private static final String TRANSFER = "transfer";
	private static final String TASKID = "taskid";
	private static final String PROCDEFID = "processdefinitionid";
	private static final String ROLEID = "roleid";
	private static final String TASK = "task";
	private static final String PROCESS = "process";
	private static final String ROLE = "role";
	/**
	 * Each tab key serves three roles: it is the tab identifier, the container key the list is
	 * shown into, and the prefix of its page-cache key.
	 */
	private static final String TABPAGE_TASK = "tabpage_task";
	private static final String TABPAGE_PROCESS = "tabpage_process";
	private static final String TABPAGE_ROLE = "tabpage_role";
    private static final String RENOVATEWORKTRANSFER = "renovateworktransfer";
    /**
     * Keys of the map built by getSelectedRowsInfo; PKIDS is also the parameter name handed to the
     * batch transfer form.
     */
    private static final String PKKEY = "pkKey";
	private static final String PKIDS = "pkIds";
	private static final String TRANSFERTYPE = "transferType";
    private static final String PAGEID = "_pageId";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
        Toolbar toolbarPage = this.getControl(TOOLBAR_PAGE);
        toolbarPage.addItemClickListener(this);
		this.addClickListeners(BARITEM_REFRESH, BATCHTRANSFER, VIEWTRANSFERLOG, RENOVATEWORKTRANSFER);
        Tab tab = this.getControl(TABAP);
        tab.addTabSelectListener(this);

        BasedataEdit bosUserF7 = this.getControl(TRANSFER);
        // Every person picker opened from the transfer field receives the custom parameter
        // externalUserType=all; how it is used is up to the picker form.
        bosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
            parameter.setCustomParam("externalUserType", "all");
        });
	}

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The prompt does not hold up the list below; the user's answer arrives later in
        // confirmCallBack under the callback id RENOVATEWORKTRANSFER.
        if(!isRenovatedSuccess()){
            this.getView().showConfirm(ResManager.loadKDString("使用工作移交前需要进行初始数据的准备，由于需要准备的相关数据较多且耗费的时间可能较长，因此，建议您在空闲时间进行数据准备，是否现在开始进行数据准备？", "WorkflowWorkTransferPlugin_0", "bos-wf-formplugin"),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(RENOVATEWORKTRANSFER));
        }
        // Shown even before a person is chosen; in that case showTabListFormInContainer adds an id
        // = 0 filter.
        this.initWorkTransferList();
    }

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case BATCHTRANSFER:
			this.batchTransfer();
			break;
        case VIEWTRANSFERLOG:
			this.viewTransferLog();
			break;
        // Refresh goes through getWorkTransferList, so it does nothing while getTransferId reports
        // an empty id.
        case BARITEM_REFRESH:
            this.getWorkTransferList();
            break;
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		// Choosing another person reloads only the tab that is currently selected; other tabs
		// reload when they are next selected.
		if (TRANSFER.equals(propName)) {
		    this.getWorkTransferList();
        }
	}

	/**
	 * 获取工作移交信息
	 */
    private void getWorkTransferList() {
        // 判断人员是否为空
        if (WfUtils.isEmpty(this.getTransferId())) {
            return;
        }
        // 刷新功能
        this.initWorkTransferList();
    }

    /**
     * 显示当前页签的工作移交列表
     */
    private void initWorkTransferList(){
        String tabKey = this.getCurrentTab();
        // 通过 in-container 的方式显示工作移交的列表
        this.showTabListFormInContainer(tabKey);
    }

    private Long getTransferId() {
        DynamicObject transfer = (DynamicObject) this.getModel().getValue(TRANSFER);
        // Starts at 0L rather than null, so callers test the result with WfUtils.isEmpty. When the
        // field is filled, the primary key is cast to Long.
        Long userId = 0L;
        if(transfer != null){
            userId = (Long) transfer.getPkValue();
        }
        return userId;
    }

	/**
	 * 工作批量移交，打开批量移交窗口
	 */
    private void batchTransfer() {
		// 先判断当前用户是否具备批量移交的权限
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                "a479ec06000000ac", "wf_worktransfer",
                "1=DTAJKFL7DN")) {
		    this.getView().showTipNotification(ResManager.loadKDString("您没有工作批量移交的权限。", "WorkflowWorkTransferPlugin_1", "bos-wf-formplugin"));
			return;
		}
		if(!isRenovatedSuccess()){
            this.getView().showErrorNotification(ResManager.loadKDString("工作移交相关数据没有准备，请先进行数据的准备。", "WorkflowWorkTransferPlugin_2", "bos-wf-formplugin"));
            return;
        }
		// 被移交者为空时的处理
        Long transferId = this.getTransferId();
		if (WfUtils.isEmpty(transferId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("人员不能为空，请选择人员。", "WorkflowWorkTransferPlugin_3", "bos-wf-formplugin"));
			return;
		}
		// For example, on the task tab with rows 101 and 205 selected, pkIds is "101,205," and
		// transferType is "task".
		Map<String, Object> selectedRowsInfo = this.getSelectedRowsInfo();
        String pkIds = (String)selectedRowsInfo.get(PKIDS);
		if (WfUtils.isEmpty(pkIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条或多条数据。", "WorkflowWorkTransferPlugin_4", "bos-wf-formplugin"));
			return;
		}
        String transferType = (String)selectedRowsInfo.get(TRANSFERTYPE);
		Map<String, Object> params = new HashMap<>();
        params.put("transferId", String.valueOf(transferId));
		params.put("type", transferType);
		params.put(PKIDS, pkIds);
		// The opened form's result comes back to closedCallBack with actionId BATCHTRANSFER.
		super.showForm(BATCHTRANSFER, "wf_batchoftransfer", params);
	}

	/**
	 * 根据属性获取选中行主键id的集合
	 */
	private Map<String, Object> getSelectedRowsInfo() {
        Map<String, Object> selectedRowsInfo = new HashMap<>();
        String transferType = "";
        String pkKey = "";
        String tabKey = this.getCurrentTab();
        // An unknown tab leaves both transferType and pkKey as empty strings.
        switch (tabKey){
            case TABPAGE_TASK:
                transferType = TASK;
                pkKey = TASKID;
                break;
            case TABPAGE_PROCESS:
                transferType = PROCESS;
                pkKey = PROCDEFID;
                break;
            case TABPAGE_ROLE:
                transferType = ROLE;
                pkKey = ROLEID;
                break;
            default:break;
        }
        StringBuilder pkIds = new StringBuilder();
        BillList billList = this.getTargetBillList(tabKey);
        // No cached page id or no live view yields an empty pkIds, which batchTransfer rejects
        // with a prompt to select rows.
        if (billList != null) {
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            for (ListSelectedRow selectedRow : selectedRows) {
                Object pkId = selectedRow.getPrimaryKeyValue();
                if (pkId != null) {
                    // Each id is followed by a comma, so the string always ends with a comma
                    // unless it is empty.
                    pkIds.append(String.valueOf(pkId)).append(',');
                }
            }
        }
        selectedRowsInfo.put(PKKEY, pkKey);
		selectedRowsInfo.put(TRANSFERTYPE, transferType);
		selectedRowsInfo.put(PKIDS, pkIds.toString());
		return selectedRowsInfo;
	}

    private BillList getTargetBillList(String tabKey){
        if(WfUtils.isEmpty(tabKey)){
            return null;
        }
        // The page id is the one stored by showListFormInContainer. If the tab was never shown,
        // the lookup has nothing to find and the method returns null.
        String pageId = this.getPageCache().get(tabKey + PAGEID);
        IFormView targetView = this.getView().getView(pageId);
        if(targetView != null){
            // "billlistap" is the key of the list control inside the embedded wf_worktransferlist
            // page.
            return targetView.getControl("billlistap");
        }
        return null;
    }

	/**
	 * 载入查看移交日志的页面
	 * 
	 */
    private void viewTransferLog() {
		// 检查用户是否具备查看移交日志的权限
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				"a479ec06000000ac", "wf_worktransfer",
				"1DO1JH4MOGIK")) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有查看移交日志的权限。", "WorkflowWorkTransferPlugin_5", "bos-wf-formplugin"));
			return;
		}
		List<QFilter> qFilters = new ArrayList<>();
        Long origAuditorId = this.getTransferId();
		// Without a person the log list opens with no filter. With one, it is limited to records
		// whose origauditorid equals that person.
		if (!WfUtils.isEmpty(origAuditorId)) {
			QFilter qFilter1 = new QFilter("origauditorid", QCP.equals, origAuditorId);
			qFilters.add(qFilter1);
		}
		this.showTransferLogList(qFilters);
	}

    private void showTransferLogList(List<QFilter> qFilters){
        IFormView parentView = this.getView().getParentView();
        ListShowParameter listShowParam = new ListShowParameter();
        listShowParam.setBillFormId("wf_workstransferlog");
        listShowParam.setParentPageId(this.getView().getPageId());
        // The log is opened as a new tab in the parent view's "_submaintab_" area rather than
        // inside this form.
        listShowParam.getOpenStyle().setTargetKey("_submaintab_");
        listShowParam.getOpenStyle().setShowType(ShowType.NewTabPage);
        listShowParam.setCaption(ResManager.loadKDString("工作移交日志", "WorkflowWorkTransferPlugin_6", "bos-wf-formplugin"));
        listShowParam.setCustomParam("isOpenNewTab", true);
        ListFilterParameter listFilterParam = new ListFilterParameter();
        listFilterParam.setQFilters(qFilters);
        listShowParam.setListFilterParameter(listFilterParam);
        parentView.showForm(listShowParam);
        // The form was queued on the parent view, so that view is passed to sendFormAction so its
        // queued action reaches the client with this response.
        this.getView().sendFormAction(parentView);
    }

    /**
     * 工作移交功能的数据处理是否成功了
     * @return boolean
     */
    private boolean isRenovatedSuccess(){
        // Preparation counts as done only when a wf_confcenter row has key
        // renovateWorkTransferRelatedData and value "true". The query runs on every call; nothing
        // is cached.
        QFilter qFilter1 = new QFilter("key", QCP.equals, "renovateWorkTransferRelatedData");
        QFilter qFilter2 = new QFilter("value", QCP.equals, "true");
        QFilter[] qFilters = {qFilter1, qFilter2};
        return QueryServiceHelper.exists("wf_confcenter", qFilters);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes answer to the preparation prompt starts the runtime service; No or any other
        // callback id is ignored here.
        if(RENOVATEWORKTRANSFER.equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			// 准备工作移交相关数据
			String resultInfo = this.getRuntimeService().renovateWorkTransferRelatedData();
            // An empty result string means preparation finished with nothing to report and shows a
            // three-second success notice. Otherwise the returned text fills the %s of the tip.
            if(WfUtils.isEmpty(resultInfo)){
                this.getView().showSuccessNotification(ResManager.loadKDString("工作移交数据准备完成。", "WorkflowWorkTransferPlugin_7", "bos-wf-formplugin"), 3000);
            } else {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("工作移交数据准备完成，其中：%s", "WorkflowWorkTransferPlugin_8", "bos-wf-formplugin"), resultInfo));
            }
		}
    }

	@Override
	public void tabSelected(final TabSelectEvent evt) {
	    String tabKey = evt.getTabKey();
        // Each switch builds a new list for the selected tab and overwrites that tab's cached page
        // id.
        this.showTabListFormInContainer(tabKey);
	}

    /**
     * 在 in-container 中显示不同的移交 list 列表信息。
     * @param tabKey String
     */
    private void showTabListFormInContainer(String tabKey){
        String formId = "";
        List<QFilter> qFilters = new ArrayList<>();
        Long transferId = this.getTransferId();
        // 被动态打开的对象的额外数据
        Map<String, Object> customParams = null;
        // The task tab lists the person's own tasks with delegateid 0, leaving out handlestate
        // unConverted and converting. The process tab lists approval-flow definitions whose value
        // text contains the id and whose version is not "testing". The role tab lists roles that
        // have the person in roleentry.user.
        switch (tabKey){
            case TABPAGE_TASK:
                formId = "wf_taskintransits";
                qFilters.add(new QFilter("userid", QCP.equals, transferId));
                qFilters.add(new QFilter("delegateid", QCP.equals, 0L));
                qFilters.add(new QFilter("handlestate", QCP.not_equals, "unConverted"));
                qFilters.add(new QFilter("handlestate", QCP.not_equals, "converting"));
                break;
            case TABPAGE_PROCESS:
                formId = "wf_participativeprocdef";
                // The id is matched as a substring, so for id 42 the pattern is "%42%".
                qFilters.add(new QFilter("value", QCP.like, "%" + transferId + "%"));
                qFilters.add(new QFilter("proctype", QCP.equals, ProcessType.AuditFlow.name()));
                qFilters.add(new QFilter("version", QCP.not_equals, "testing"));
                break;
            case TABPAGE_ROLE:
                formId = "wf_participativerole";
                qFilters.add(new QFilter("roleentry.user", QCP.equals, transferId));
                customParams = new HashMap<>(1);
                // The only custom parameter sent to an embedded list; the task and process tabs
                // pass null.
                customParams.put("openFromNonRoleList", true);
                break;
            default:break;
        }
        // With no person, every tab also requires id = 0, which narrows the list instead of
        // leaving it filtered only by an empty id.
        if (WfUtils.isEmpty(transferId)) {
            qFilters.add(new QFilter("id", QCP.equals, 0L));
        }
        // An unknown tab key leaves formId empty, so nothing is shown and nothing is cached.
        if(!WfUtils.isEmpty(tabKey) && !WfUtils.isEmpty(formId)){
            this.showListFormInContainer(formId, tabKey, qFilters, customParams);
        }
    }

    private void showListFormInContainer(String formId, String tabKey, List<QFilter> qFilters, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setShowTitle(false);
        parameter.setBillFormId(formId);
        parameter.setFormId("wf_worktransferlist");
        // Multi-select lets batchTransfer gather several primary keys from one list.
        parameter.setMultiSelect(true);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(tabKey);
        if(qFilters != null && !qFilters.isEmpty()) {
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listFilterParameter.setQFilters(qFilters);
            parameter.setListFilterParameter(listFilterParameter);
        }
        if(customParams != null && !customParams.isEmpty()) {
            parameter.setCustomParams(customParams);
        }
        this.getView().showForm(parameter);
        // The page id is cached after showForm so getTargetBillList can later locate this embedded
        // view by tab key.
        this.getPageCache().put(tabKey + PAGEID, parameter.getPageId());
    }

	@Override
	public void closedCallBack(final ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// Closing without returned data, for example by cancelling, triggers no message or
		// refresh.
		if(returnData == null) {
			return;
		}
		if (BATCHTRANSFER.equals(actionId) && returnData instanceof Map<?, ?>) {
			// The cast assumes the batch transfer form returns string values under "title" and
			// optional "details".
			Map<String, String> message = (Map<String, String>)returnData;
			if(message.isEmpty()){
				return;
			}
			String title = message.get("title");
			String details = message.get("details");
			if(!WfUtils.isEmpty(details)){
				// When details are present they are shown together with the title; otherwise only
				// the title is shown.
				this.getView().showMessage(title, details, null);
			} else {
				this.getView().showMessage(title);
			}
			// The current tab is reloaded so rows that were just transferred disappear from the
			// person's list.
			this.getWorkTransferList();
        }
	}

	/**
	 * 获取当前被选中的 tab 的 key 值
	 * @return String
	 */
	private String getCurrentTab(){
        Tab tabap = this.getControl(TABAP);
		return tabap.getCurrentTab();
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		this.removeCache();
	}

    private void removeCache(){
        // All three tab entries are removed whether or not each tab was ever opened.
        this.getPageCache().remove(TABPAGE_TASK + PAGEID);
        this.getPageCache().remove(TABPAGE_PROCESS + PAGEID);
        this.getPageCache().remove(TABPAGE_ROLE + PAGEID);
    }

}
