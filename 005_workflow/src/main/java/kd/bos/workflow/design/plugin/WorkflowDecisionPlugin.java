/*
 * Backs the form that edits the decision items of a workflow approval node: it loads existing or
 * default decision rows into the "entryentity" grid, lets the user add, delete and mark a default
 * row and pick reject-target nodes, then validates the rows and returns them to the opening
 * designer form. Setup runs in afterCreateNewData, which parses the BPMN model passed in the
 * "context" parameter and fills the page cache with the candidate reject nodes, the Yunzhijia
 * flags and the entity id. Button and toolbar events route to the row helpers, and the node
 * picker's result comes back through closedCallBack. The exit button runs getDecisonData, which
 * checks the rows, builds the returned map and closes the form; beforeClosed clears the remaining
 * cache keys.
 */
package kd.bos.workflow.design.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.alias.IPropertyConverter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.design.proctpl.plugin.ProcTemplatePluginUtil;
import kd.bos.workflow.design.property.alias.AliasConverterFactory;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class WorkflowDecisionPlugin extends AbstractFormPlugin implements ClickListener{
    /**
     * Key of the node's property map inside the "context" custom parameter; afterCreateNewData
     * reads it and getDecisonData uses it to update variables.
     */
    private static final String NODE_PROPERTIES = "nodeProperties"; //任务属性
    private static final String DECISIONNAME = "decisionname";
    private static final String AUDIT_TYPE = "auditType";
    private static final String DEFAULT_DECISION = "defaultDecision";
    private static final String ENTITY_ID = "entityId";
	private static final String DOCUMENTATION = "documentation";
    private static final String APPROVE = "approve";

    private static final String COLUMN_WORKFLOWNUM = "workflownum";
    private static final String ITEM_ID = "itemId";
    private static final String NUMBER = "number";
    /**
     * Page-cache key holding the JSON list of nodes a reject decision may return to;
     * afterCreateNewData writes it and showNodes and propertyChanged read it.
     */
    private static final String PREVIOUS_NODES = "previousNodes";
    private static final String REJECT = "reject";
    private static final String IS_YZJ = "isYzj";
    private static final String DEFAULTOPERATION = "defaultoperation";
    private static final String SELECTNODE = "selectnode";
    private static final String BTNTODEFAULT = "btntodefault";
    private static final String BTNADDROW = "btnaddrow";
    private static final String BTNDELETEROW = "btndeleterow";
    /**
     * Page-cache key for the JSON set of row positions, stored as strings, whose reject nodes were
     * picked through the node dialog; getDecisonData marks these rows as independent when the form
     * was opened from a scheme.
     */
    private static final String CHANGED_INDEXES = "indexes";

    private Log logger = LogFactory.getLog(WorkflowDecisionPlugin.class);
    
    private static final String ENTRYKEY = "entryentity";
    
    private static final String WFSELECTNODES = "wf_selectnodes";
    
    private static final String APPROVALTYPE = "approvaltype";
    
    /**
     * Page-cache flag set to "true" only for a Yunzhijia task whose business model is
     * "oneVoteVeto"; it changes the type of new rows and which rows may be deleted.
     */
    private static final String IS_YZJ_ONEVOTEVETO = "isYzjOneVoteVeto";

    /**
     * Decision numbers that checkKeywordResult rejects; the check matches them exactly and is
     * case-sensitive.
     */
    String[] decisionNumberBlackList = new String[]{"start", "end"};

	@Override
	public void initialize() {
		// The same three keys are registered both as click controls and, through itemClick, as
		// toolbar items, so either event source reaches the same helpers.
		this.addClickListeners(new String[]{BTNADDROW,BTNDELETEROW,BTNTODEFAULT});
		this.addItemClickListeners(new String[]{"advcontoolbarap"});
		// The exit button runs the save path (getDecisonData) rather than simply closing the form.
		Button btn = this.getView().getControl("btnexit");
		btn.addClickListener(this);
		TextEdit edit = this.getView().getControl(SELECTNODE);
		// The select-node field is a button edit; its button click arrives in click() with key
		// "selectnode" and opens the node picker.
		edit.addButtonClickListener(this);
	}
	
	@Override
	public void itemClick(final ItemClickEvent evt) {
		final String key = evt.getItemKey();
		// Add and default use case-insensitive matching, but delete needs the exact lower-case
		// key.
		if (BTNADDROW.equalsIgnoreCase(key)) {
			addDecisionItem();
		}else if (BTNDELETEROW.equals(key)) {
			deleteDecisionItem();
		}else if (BTNTODEFAULT.equalsIgnoreCase(key)) {
			toBeDefault();
		}
	}

	@Override
	public void click(final EventObject evt) {
		// The control key is lower-cased so that the switch labels below match whatever case the
		// control key has.
		final String key = ((Control)evt.getSource()).getKey().toLowerCase();
		switch (key) {
		case "btnexit": {  //退出 
			getDecisonData();
			break;
		}
		case "selectnode": {  // 选择可选节点 
			showNodes(WFSELECTNODES,SELECTNODE,evt);
			break;
		}
		case "defaultoperation": {  //默认
			toBeDefault();
			break;
		}

		}
	}
	
	// 显示类型为驳回的可选节点
	private void showNodes(String formId,String controlName,EventObject evt ) {
		// The Yunzhijia picker form is used only for a Yunzhijia task that is not in one-vote-veto
		// mode; every other case keeps the formId passed in.
		String isYzj = getPageCache().get(IS_YZJ);
        String business_model = (String)getView().getFormShowParameter().getCustomParam("business_model");
		if (StringUtils.isNotBlank(isYzj) && "true".equals(isYzj)
				&& !"oneVoteVeto".equals(business_model)) {
	    	formId = "wf_yzjselectnodes";
	    }
		EntryGrid grid= this.getView().getControl(ENTRYKEY);
		int rowKey = grid.getEntryState().getFocusRow();
		// Only rows whose approval type is "reject" may choose target nodes; for any other row a
		// message is shown instead of the dialog.
		String approvaltype = (String) this.getModel().getValue(APPROVALTYPE,grid.getEntryState().getFocusRow());
		if (REJECT.equals(approvaltype)) {
			final FormShowParameter parameter = new FormShowParameter();
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setFormId(formId);
			// The candidate nodes cached by afterCreateNewData are sent to the picker together
			// with the row's current selection, which is the JSON stored in the hidden
			// "<controlName>data" column.
			List<Map> nodes = (List<Map>) SerializationUtils.fromJsonString(getPageCache().get(PREVIOUS_NODES),List.class); 
			parameter.setCustomParam(PREVIOUS_NODES, nodes);
			parameter.setCustomParam("value", getModel().getValue(controlName+"data",rowKey));	
			// The control name becomes the callback action id, which closedCallBack uses to decide
			// how to read the returned data and which columns to write.
			parameter.setCloseCallBack(new CloseCallBack(this,controlName));
			this.getView().showForm(parameter);
		} else {
			getView().showMessage(ResManager.loadKDString("驳回才能选择可选节点", "WorkflowDecisionPlugin_1", "bos-wf-formplugin", new Object[]{}));
		}
	}
	
	@Override
	public void closedCallBack(final ClosedCallBackEvent evt) {
		// A closed dialog without return data, for example when it is cancelled, leaves the row
		// unchanged.
		if (evt.getReturnData() == null) {
			return;
		}
		String actionId = evt.getActionId();
		AbstractGrid grid = this.getView().getControl(ENTRYKEY);
		int rowKey = grid.getEntryState().getFocusRow();
		// For any other picker the result is a single map: the row shows its name, or its number
		// when the name is empty, and the number goes into the hidden data column.
		if (!SELECTNODE.equalsIgnoreCase(actionId)) {
			final Map<String, Object> iData = (Map<String, Object>)evt.getReturnData();
			getModel().setValue(actionId, WfUtils.isNotEmptyString(iData.get("name")) ? iData.get("name") : iData.get(NUMBER) ,rowKey);
			getModel().setValue(actionId+"data", iData.get(NUMBER) ,rowKey);
		}else{
			// The node picker returns a list of node maps; their names are joined into "{A,B}",
			// and the full list is kept as JSON in "selectnodedata".
			final List<Map<String, String>> nodes = (List<Map<String, String>>)evt.getReturnData();
			StringBuilder sb = new StringBuilder("{");
			for(Map<String, String> map : nodes) {
				sb.append(map.get("name")).append(',');
			}
			// Removing the last character drops the trailing comma; for an empty list it drops the
			// "{" instead, leaving "}", which the next line turns into an empty string.
			String resultNodes = sb.substring(0, sb.length()-1) + "}";
			resultNodes = "}".equals(resultNodes) ? "" :resultNodes;
			getModel().setValue(actionId, resultNodes  ,rowKey);
			getModel().setValue(actionId+"data", SerializationUtils.toJsonString(nodes) ,rowKey);
			getModel().getValue(actionId+"data" ,rowKey);
			// The focused row's position is added to the changed-indexes set and saved back to the
			// cache, so getDecisonData can tell which rows were changed by the picker.
			Set<String> indexes = getIndex();
			indexes.add(String.valueOf(rowKey));
			this.getPageCache().put(CHANGED_INDEXES, SerializationUtils.toJsonString(indexes));
		}
	}
	
	/**
	 * Checks run in a fixed order, and each failure shows a message and returns without closing:
	 * Yunzhijia approve count, reserved keywords, number format, duplicates, then child-scheme
	 * conflicts. Only when all pass are the rows turned into the return map sent to the parent.
	 */
	private void getDecisonData() {
		// 校验处理
		List<DynamicObject> entityList = getModel().getEntryEntity(ENTRYKEY);
		//会审模式下 最多只允许设置一个同意，这里做一个校验
		if(Boolean.parseBoolean(getPageCache().get(IS_YZJ))) {
			// In Yunzhijia mode at most one row may have the "approve" type; the message names the
			// row at which the second approve row is found.
			int approvalTypeNum = 0;
			for (int i = 0; i < entityList.size(); i++) {
				if(APPROVE.equalsIgnoreCase(entityList.get(i).getString(APPROVALTYPE))) {
					approvalTypeNum++;
				}
				if(approvalTypeNum > 1) {
					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("会审模式下不允许设置多个同意类型的决策项，请修改第%s行的决策类型。",
									"WorkflowDecisionPlugin_14", "bos-wf-formplugin", new Object[0]), i+1));
					return;
				}
			}
		}
		// A true result means stop. It is also true for an empty grid, which makes the exit button
		// do nothing when there are no rows.
		boolean checkKeywordResult = checkKeywordResult(entityList);
		if(checkKeywordResult) {
			return;
		}
		List<String> workflownumList = new ArrayList<String>(entityList.size());
		List<String> showMessageList = new ArrayList<>();
		//默认方案需校验子方案中的决策项编码
		String isDefaultScheme = (String) getView().getFormShowParameter().getCustomParam("isDefaultScheme");
		String schemeId = (String) getView().getFormShowParameter().getCustomParam("schemeId");
		String itemId = (String) this.getView().getFormShowParameter().getCustomParam(ITEM_ID);
		Map<String, List<String>> childNumbersMap = new HashMap<>();
		if ("true".equals(isDefaultScheme)) {
			WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
			childNumbersMap = wfService.getRepositoryService().getChildrenSchemesDecisions(Long.valueOf(schemeId), itemId);
		} 
		for (int i = 0; i < entityList.size(); i++) {
			// 校验编号格式
			String workflownum = entityList.get(i).getString(COLUMN_WORKFLOWNUM).toLowerCase();
			if (!workflownum.matches("^[A-Za-z0-9_]+$")) {
				getView().showErrorNotification(String.format(
						ResManager.loadKDString("第%s行编码格式错误，编码请使用字母、数字、下划线的组合方式。",
								"WorkflowDecisionPlugin_2", "bos-wf-formplugin", new Object[0]), i+1));
				return;
			}
			// 校验编号是否重复
			if(workflownumList.contains(workflownum)) {
				getView().showErrorNotification(String.format(
						ResManager.loadKDString("第%1s行编码和第%2s行编码重复！", "WorkflowDecisionPlugin_3",
								"bos-wf-formplugin", new Object[0]),
						workflownumList.indexOf(workflownum)+1,(i+1)));
				return;
			}
			//校验与子方案编码冲突
			if (!childNumbersMap.isEmpty()) {
				for (Map.Entry<String, List<String>> set : childNumbersMap.entrySet()) {
					if (set.getValue().contains(workflownum)) {
						String showMessage = String.format(ResManager.loadKDString("第%1s行编码和子方案%2s中的编码重复，请修改！", "WorkflowDecisionPlugin_10", "bos-wf-formplugin", new Object[0]),i + 1,set.getKey());
						showMessageList.add(showMessage);
					}
				}
			}
			if (!showMessageList.isEmpty()) {
				DesignerModelUtil.showValidateResult(this, showMessageList, ResManager.loadKDString("子方案决策项编码校验结果", "WorkflowDecisionPlugin_11", "bos-wf-formplugin", new Object[0]),ResManager.loadKDString("错误信息", "WorkflowDecisionPlugin_12", "bos-wf-formplugin", new Object[0]), null);
				return;
			}
			workflownumList.add(workflownum);
		}
		IDataModel model = this.getModel();
		DynamicObjectCollection rowKeyobjs = this.getModel().getEntryEntity(ENTRYKEY);
		int rowIndex = 0;
		List<Map<String,Object>> decData = new ArrayList<>();
		Map<String,Object> defaultValMap = new HashMap<>();
		Set<String> indexes = getIndex();
		FormShowParameter params = this.getView().getFormShowParameter();
		// 向上查找祖先页面，判断是否由流程方案配置页面打开
		boolean openedByScheme = false;
		IFormView grandParentView = this.getView().getParentView();
		while (grandParentView != null) {
			grandParentView = grandParentView.getParentView();
			if (grandParentView == null) {
				break;
			}
			if("pc_main_console".equals(grandParentView.getFormShowParameter().getFormId())) {
				break;
			}
			if("wf_processconfig_scheme".equals(grandParentView.getFormShowParameter().getFormId())) {
				openedByScheme = true;
				break;
			}
		}
		// rowIndex tracks the position of rowKeyobjs so that values can be read through the model
		// by row number.
		for (DynamicObject rowKeyObj : rowKeyobjs) {
			Map<String,Object> itemsData = new HashMap<>();
			Map<String,Object> data = new HashMap<>();
			String id = (String)model.getValue("id", rowIndex);
			// Rows without an id, such as rows added in this dialog, get a newly generated element
			// id for "decisionOptions".
			data.put("id", WfUtils.isNotEmpty(id) ? id : BpmnDiffUtil.getListElementId("decisionOptions"));
			data.put("number", model.getValue(COLUMN_WORKFLOWNUM, rowIndex));
			data.put("name",  model.getValue(DECISIONNAME, rowIndex));
			data.put(AUDIT_TYPE,  model.getValue(APPROVALTYPE, rowIndex));
			String sdata = (String)model.getValue(SELECTNODE+"data", rowIndex);
			// The picker's stored nodes use "id", while the returned rejectOptions use "itemId";
			// only id and name are carried over.
			if (!WfUtils.isEmpty(sdata)) {
				List<Map<String,Object>> nodes = (List<Map<String,Object>>)SerializationUtils.fromJsonString(sdata,List.class);
				List<Map<String, Object>> result = new ArrayList<>(nodes.size());
				Map<String,Object> snm = null;
				for(Map<String,Object> map : nodes) {
					snm = new HashMap<String,Object>();
					snm.put(ITEM_ID, (String)map.get("id"));
					snm.put("name", (String)map.get("name"));
					result.add(snm);
				}
				data.put("rejectOptions", result);
			}
			data.put(DEFAULT_DECISION,model.getValue(DEFAULTOPERATION,rowIndex));
			itemsData.put("id", model.getValue(COLUMN_WORKFLOWNUM, rowIndex));
			itemsData.put("name",  model.getValue(DECISIONNAME, rowIndex));
			// If more than one row is marked default, the last one wins; if none is, defaultValMap
			// stays empty and the auto-decision values below are null.
			if((Boolean)model.getValue(DEFAULTOPERATION,rowIndex)) {
				defaultValMap = data;
			}
			// Rows changed by the node picker are marked independent only when an ancestor is the
			// scheme-configuration form.
			if (indexes.contains(String.valueOf(rowIndex)) && openedByScheme) {
				BpmnDiffUtil.markAsIndependent(data);
			}
			rowIndex++;
			decData.add(data);
			itemsData = null;
			data = null;
		}
		Map<String, Object> returnData = new HashMap<String, Object>();
		returnData.put("decisionOptions", decData);
		// The default row's number becomes both the automatic decision and the automatic decision
		// used when a match is found.
		returnData.put("autoDecision", defaultValMap.get(NUMBER));
		returnData.put("autoDecisionWhenMatch", defaultValMap.get(NUMBER));

		Map<String, Object> extendData= (Map<String, Object>)params.getCustomParam("context");
		if (extendData != null) {
			//设置要更新的变量
			Map<String, Object> properties = (Map<String, Object>)extendData.get(NODE_PROPERTIES);
	    	if (properties != null) {
	    		// The node's variable list is updated in place so that the default "auditNumber"
	    		// variable takes the default decision's number.
	    		List<Map<String, Object>> variableVal = getUpdatedVariables(defaultValMap.get(NUMBER), properties.get("variableGroup.variables"));
	    		returnData.put("variables", variableVal);
	    	}
		}
		this.getView().returnDataToParent(returnData);
		// The cached node list and extend data are removed before closing; beforeClosed removes
		// the remaining keys.
		this.getPageCache().remove(PREVIOUS_NODES);
		this.getPageCache().remove("extendData");
		this.getView().close();
	}

	/**
	 * Returns true when saving must stop: the list is null or empty (with no message), or a row's
	 * number as entered equals "start" or "end", in which case an error naming that row is shown.
	 */
	private boolean checkKeywordResult(List<DynamicObject> entityList) {
		boolean result = false;
		if (entityList == null || entityList.isEmpty()) {
			return true;
		}
		for (int i = 0; i < entityList.size(); i++) {
			DynamicObject rowDynamicObject = entityList.get(i);
			String number = rowDynamicObject.getString(COLUMN_WORKFLOWNUM);
			if (Arrays.asList(decisionNumberBlackList).contains(number)) {
				getView().showErrorNotification(String.format(
						ResManager.loadKDString("“start”或“end”为关键字，不允许设置为决策项编码，请修改%s行的决策项编码",
								"WorkflowDecisionPlugin_15", "bos-wf-formplugin", new Object[0]), i+1));
				return true;
			}
		}

		return result;
	}

	/**
	 * Reads the changed-row set from the page cache; when the key is missing or empty it returns a
	 * new empty set, so callers can always add to the result and save it back.
	 */
	protected Set<String> getIndex(){
		String value = this.getPageCache().get(CHANGED_INDEXES);
		Set<String> indexes = new HashSet<>();
		if(WfUtils.isNotEmpty(value)) {
			indexes = (Set<String>) SerializationUtils.fromJsonString(value, Set.class);
		}
		return indexes;
	}
	
	/**
	 * Changes only the first variable named "auditNumber" whose isDefault is "1"; appending to ""
	 * lets both the string "1" and the number 1 match. The list is changed and returned as is, and
	 * anything that is not a List gives null.
	 */
	private List<Map<String, Object>> getUpdatedVariables(Object defDecision, Object variables) {
		if (variables instanceof List) {
			List<Map<String, Object>> vars = (List<Map<String, Object>>)variables;
			// 查找名为auditNumber的变量，是默认的变量，将默认值更新为默认决策项的key
			for (Map<String, Object> variable : vars) {
				if ("auditNumber".equals(variable.get("name")) && "1".equals(variable.get("isDefault")+""))  {
					variable.put("defaultValue", defDecision);
					break;
				}
			}
			return vars;
		}
		return null;
	}
	
	/**
	 * Keeps a single default row: it clears the first row found with the flag set and then sets
	 * the flag on the focused row.
	 */
	private void toBeDefault () {
		AbstractGrid grid = this.getView().getControl(ENTRYKEY);
		int rowCount = this.getModel().getEntryRowCount(ENTRYKEY);
		if  (rowCount > 0) {  //先选择行
			int rowIndex = grid.getEntryState().getFocusRow();
			if (rowIndex > -1) {
				 int count = this.getModel().getEntryRowCount(ENTRYKEY);
				 for (int j = 0; j < count; j++) {
					 // The default column is cast to Boolean for each row; the loop stops at the
					 // first row found with the flag set.
					 if ((Boolean)this.getModel().getValue(DEFAULTOPERATION,j)){
						 this.getModel().setValue(DEFAULTOPERATION,Boolean.FALSE,j);
						 break;
					 }
				 }
				 this.getModel().setValue(DEFAULTOPERATION,Boolean.TRUE,rowIndex);
			}else {
				this.getView().showMessage(ResManager.loadKDString("请先选择一行数据！", "WorkflowDecisionPlugin_4", "bos-wf-formplugin", new Object[]{}));
			}
		}else {
			this.getView().showMessage(ResManager.loadKDString("对不起，现在没有数据", "WorkflowDecisionPlugin_5", "bos-wf-formplugin", new Object[]{}));
		}
	}
	
	/**
	 * Deletion is refused when no row is focused, when it is one of the protected Yunzhijia rows,
	 * or when it is the default row, since getDecisonData reads the automatic decision from the
	 * default row.
	 */
	private void deleteDecisionItem() {
		AbstractGrid grid = this.getView().getControl(ENTRYKEY);
		int rowCount = this.getModel().getEntryRowCount(ENTRYKEY);
		if  (rowCount > 0) {  //先选择行
			int rowIndex = grid.getEntryState().getFocusRow();
			if (rowIndex < 0) {
				this.getView().showMessage(ResManager.loadKDString("请先选择一行数据！", "WorkflowDecisionPlugin_4", "bos-wf-formplugin", new Object[]{}));
				return;
			}
			if("true".equals(getPageCache().get(IS_YZJ))){
				/**
				 * 云之家前两个决策项不允许删除；
				 * 一票否决模式下只对同意类型的决策项做该校验
				 */
				if(!"true".equals(getPageCache().get(IS_YZJ_ONEVOTEVETO)) || APPROVE.equalsIgnoreCase((String)this.getModel().getValue(APPROVALTYPE,rowIndex)) ) {
					String yzjValidationTip = getYzjValidationTip(grid, rowIndex);
					if(null != yzjValidationTip) {
						getView().showMessage(yzjValidationTip);
						return;
					}
				}
			}
			Object isDefault = this.getModel().getValue(DEFAULTOPERATION,rowIndex);
			if (Boolean.TRUE.equals(isDefault)) {
				this.getView().showMessage(ResManager.loadKDString("默认决策不能删除，请更改默认决策后删除", "WorkflowDecisionPlugin_6", "bos-wf-formplugin", new Object[]{}));
				return;
			}
			this.getModel().deleteEntryRow(ENTRYKEY, rowIndex);
		}else {
			this.getView().showMessage(ResManager.loadKDString("对不起，现在没有数据", "WorkflowDecisionPlugin_5", "bos-wf-formplugin", new Object[]{}));
		}
	}

	/**
	 * Returns a message only for the first two rows whose number is exactly "Consent" or "Reject",
	 * which are the numbers getDefaultVal creates; it returns null when deletion is allowed.
	 */
	private String getYzjValidationTip(AbstractGrid grid, int rowIndex) {
		Object number = this.getModel().getValue(COLUMN_WORKFLOWNUM,rowIndex);
		if(("Consent".equals(number) || "Reject".equals(number)) && rowIndex < 2) {
			return ResManager.loadKDString("该决策项不允许删除！", "WorkflowDecisionPlugin_13",
					"bos-wf-formplugin", new Object[0]);
		}
		return null;
	}
	private void addDecisionItem() {
		AbstractGrid grid = this.getView().getControl(ENTRYKEY);
		// The entry state is cleared first so that, after the row is created, only the new row is
		// selected when selectRows runs.
		grid.clearEntryState();
		IDataModel model = this.getModel();
		int index = model.createNewEntryRow(ENTRYKEY);
		
		String isYzjOneVoteVeto = getPageCache().get(IS_YZJ_ONEVOTEVETO);
		//一票否决类型，新行默认为驳回
		if("true".equals(isYzjOneVoteVeto)) {
			model.setValue(APPROVALTYPE, REJECT, index);
		}

		// Rows that are not of reject type start with the node picker cleared and disabled, the
		// same rule that propertyChanged applies when the type changes.
		if (!REJECT.equalsIgnoreCase((String) this.getModel().getValue(APPROVALTYPE,index))) {
			this.getModel().setValue(SELECTNODE, null, index);
			FieldEdit fieldEdit  = this.getControl(SELECTNODE);
			fieldEdit.setEnable(SELECTNODE, false, index);
		}
		Collection<String> optionalNumbers = (Collection<String>)this.getView().getFormShowParameter().getCustomParam("optionalActions");
		// When the allowed actions are given and do not include "approve", the new row takes the
		// first allowed action as its type.
		if(null != optionalNumbers && !optionalNumbers.isEmpty() && !optionalNumbers.contains(APPROVE)) {
			String approvalType = optionalNumbers.iterator().next();
			model.setValue(APPROVALTYPE, approvalType, index);
		}
		
		grid.selectRows(index);
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		FormShowParameter params = this.getView().getFormShowParameter();
		List<FlowElement> nodes = null;
    	BpmnModel bpmnModel = null;
    	boolean yzjTask = false;
    	// "context" must carry "model" and "nodeProperties"; otherwise these lines throw before
    	// the try block starts.
    	Map<String, Object> extendData= (Map<String, Object>)params.getCustomParam("context");
    	String modelStr = extendData.get("model").toString();
    	Map<String, Object> nodeProperties = (Map<String, Object>) extendData.get(NODE_PROPERTIES);
    	Object yzjBusinessModel = nodeProperties.get("yzjBusinessModel");
    	try {
    		bpmnModel = DesignerModelUtil.getBpmnModel(modelStr);
    		String itemId = (String)nodeProperties.get(ITEM_ID);
	    	String entityId = (String)nodeProperties.get(ENTITY_ID);
	    	this.getPageCache().put(ENTITY_ID, entityId);
	    	// The node being edited is looked up by its itemId in the parsed model; a Yunzhijia
	    	// task turns on the Yunzhijia rules.
	    	FlowElement element = bpmnModel.getFlowElement(itemId);
	    	if (element instanceof YunzhijiaTask) {
	    		getPageCache().put(IS_YZJ, "true");
	    	    yzjTask = true;
	    	    if("oneVoteVeto".equals(yzjBusinessModel)) {
	    	    	getPageCache().put(IS_YZJ_ONEVOTEVETO, "true");
	    	    }else {
	    	    	// In a Yunzhijia task outside one-vote-veto mode the row set is fixed: the add
	    	    	// and delete buttons are disabled.
	    	    	this.getView().setEnable(Boolean.FALSE, BTNADDROW,BTNDELETEROW);
	    	    }
	    	}
	    	Map<String, Object> operatMap = new HashMap<String, Object>();
	    	operatMap.put(NODE_PROPERTIES, nodeProperties);
	    	getPageCache().put("extendData", SerializationUtils.toJsonString(operatMap));
	    	
	    	// Candidate reject targets come from the model for this node, minus start, end and
	    	// notify nodes, and are cached as JSON for the picker and for propertyChanged.
	    	nodes = DesignerModelUtil.getRejectNodes(bpmnModel, itemId);
	    	nodes = filterOptionalNodes(nodes);
	    	getPageCache().put(PREVIOUS_NODES, SerializationUtils.toJsonString(nodes));
    	}catch (Exception ex) {
    		logger.error(WfUtils.getExceptionStacktrace(ex));
    		this.getView().showMessage(ex.getMessage());
    	}
		Object value = (Object)this.getView().getFormShowParameter().getCustomParams().get("value");
		// Any value that is not a List is treated as empty, and empty input falls back to the two
		// default rows; isDefaultVal records this for the prefill step below.
		List<Map<String, Object>> items =  (List<Map<String, Object>>)(value instanceof List ? value : new ArrayList<Map<String, Object>>());
		boolean isDefaultVal = false;
		if (items == null || items.size() < 1) {
			items = getDefaultVal(yzjTask);
			isDefaultVal = true;
		}

		
		/*
		 * 根据所选操作,过滤表格数据
		 */
		Collection<String> optionalNumbers = (Collection<String>)params.getCustomParam("optionalActions");
		// The rows and the approval-type drop-down are both limited to the allowed actions before
		// the grid is filled.
		ProcTemplatePluginUtil.filterOptionalDatas(items, optionalNumbers);
		
		/**
    	 * 过滤ComboEdit下拉框的选项，只显示可选的选项
    	 */
		ComboEdit approvalType = this.getControl(APPROVALTYPE);
		approvalType.setComboItems(ProcTemplatePluginUtil.getDecisionTypes(optionalNumbers));
		
		if (items.isEmpty()) {
			return;
		}
		IDataModel model = this.getModel();
		// All rows are created in one call, and rowIndexs[i] gives the grid position of the i-th
		// item.
		int[] rowIndexs = model.batchCreateNewEntryRow(ENTRYKEY, items.size());
		int i  = 0;
		final FieldEdit fieldEdit  = this.getControl(SELECTNODE);
		fieldEdit.setEntryKey(ENTRYKEY);
		for(final Map<String, Object> item : items) {
			model.setValue("id", item.get("id"), rowIndexs[i]);
			model.setValue(COLUMN_WORKFLOWNUM, item.get("number"), rowIndexs[i]);
			model.setValue(DECISIONNAME, item.get("name"), rowIndexs[i]);
			model.setValue(APPROVALTYPE, item.get(AUDIT_TYPE), rowIndexs[i]);
			if(!REJECT.equals(item.get(AUDIT_TYPE))) {
				fieldEdit.setEnable(SELECTNODE, false, rowIndexs[i]);
			}
			// Reject options are first given the current node names from the model by itemId, then
			// written as display text and JSON through complexSetValue.
			complexSetValue(SELECTNODE, this.getRejectOptions(item.get("rejectOptions"), bpmnModel), rowIndexs[i]);
			model.setValue(DEFAULTOPERATION, item.get(DEFAULT_DECISION), rowIndexs[i]);
			i++;
		}
		//默认
		if (isDefaultVal && nodes != null && nodes.size() > 1) {
			fieldEdit.setEnable(SELECTNODE, true, 0);
			FlowElement elem = nodes.get(0);
			StringBuilder sb = new StringBuilder("{");
			sb.append(elem.getName()).append('}');
			this.getModel().setValue(SELECTNODE, sb.toString(),1);
			Map<String, String> saveMap = new HashMap<String, String>();
			saveMap.put("id", elem.getId());
			saveMap.put("name", elem.getName());
			saveMap.put(DOCUMENTATION, elem.getDocumentation());
			List<Map> result = new ArrayList<Map>();
			result.add(saveMap);
			this.getModel().setValue(SELECTNODE+"data", SerializationUtils.toJsonString(result),1);
		}
		//如果是云之家审批
		if(yzjTask) {
			//不允许修改编号
			FieldEdit fe = this.getControl(COLUMN_WORKFLOWNUM);
			//设置前两行不允许修改
			fe.setEnable("", false, 0);
			fe.setEnable("", false, 1);
			//不允许修改类型
			fe = this.getControl(APPROVALTYPE);
			//会审模式前两行（同意、不同意）类型不可编辑，一票否决只限制第一行
			int controlCount = 2;
			if("oneVoteVeto".equals(yzjBusinessModel)) {//一票否决
				controlCount = 1;
			}
			for (int index = 0; index < controlCount; index++) {
				fe.setEnable("", false, index);
			}
		}

	}
	
	/**
	 * Renames each option in place to the name of the matching element in the current model, so
	 * renamed nodes show their current names; options whose itemId is not found keep their stored
	 * name.
	 */
	private Object getRejectOptions(Object rejectOptions, BpmnModel bpmnModel) {

		if (bpmnModel == null) {
			logger.info("bpmnModel is null, maybe the previous code is wrong!");
			return rejectOptions;
		}

		if (rejectOptions instanceof List) {
			List<Map<String, Object>> options = (List<Map<String, Object>> )rejectOptions;
			for (Map<String, Object> option : options) {
				String itemId = String.valueOf(option.get(ITEM_ID));
				FlowElement element = bpmnModel.getFlowElement(itemId);
				if (element != null) {
					option.put("name", element.getName());
				}
			}
		}
		return rejectOptions;
	}

	/**
	 * Returns "Consent" (approve, marked default) and "Reject" (reject), in that order; the reject
	 * row's name is loaded from a different text resource for a Yunzhijia task.
	 */
	public List<Map<String, Object>> getDefaultVal(boolean yzjTask) {
		
		String rejectOption = ResManager.loadKDString("驳回", "WorkflowDecisionPlugin_7", "bos-wf-formplugin", new Object[]{});
		if(yzjTask) {
			rejectOption = ResManager.loadKDString("不同意", "WorkflowDecisionPlugin_8", "bos-wf-formplugin", new Object[]{});
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> subMap = new HashMap<String, Object>();
		subMap.put(NUMBER, "Consent");
		subMap.put("name", ResManager.loadKDString("同意", "WorkflowDecisionPlugin_9", "bos-wf-formplugin", new Object[]{}));
		subMap.put(AUDIT_TYPE, "approve");
		subMap.put(DEFAULT_DECISION, Boolean.TRUE);
		list.add(subMap);
		
		Map<String, Object> rejMap = new HashMap<String, Object>();
		rejMap.put(NUMBER, "Reject");
		rejMap.put("name", rejectOption);
		rejMap.put(AUDIT_TYPE, "reject");
		list.add(rejMap);
		return list;
	}
	
	/**
	 * Writes a display value to the column and the raw value to the "<column>data" twin; blank
	 * input writes nothing.
	 */
	private void complexSetValue(final String cloumnName, final Object obj, int index) {
		IDataModel model  = this.getModel();
		if (!StringUtils.isBlank(obj)) {
			if (SELECTNODE.equals(cloumnName)) {
				final List<Map<String, Object>> list = (List<Map<String, Object>>)obj;
				List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(list.size());
				Map<String, Object> item = null;
				StringBuilder sb = new StringBuilder("{");
				// Each option's "itemId" becomes "id" in the stored JSON, which is the form
				// closedCallBack and getDecisonData expect.
				for(final Map<String, Object> snm : list) {
					item = new HashMap<String, Object>();
					item.put("id", snm.get(ITEM_ID));
					item.put("name",  snm.get("name"));
					item.put("documentation",  snm.get("documentation"));
					result.add(item);
					sb.append(snm.get("name")).append(',');
				}
				// For names A and B this gives "{A,B}"; for an empty list the substring is "" plus
				// "}", giving "}", so the display column is set to null while the data column gets
				// an empty JSON list.
				String nodeNames = sb.substring(0, sb.length()-1) + "}";
				nodeNames = "{".equals(nodeNames) ? null : nodeNames;
				if ("}".equalsIgnoreCase(nodeNames)) {
					model.setValue(cloumnName, null, index);
				}else {
					model.setValue(cloumnName,nodeNames,index);
				}
				model.setValue(cloumnName + "data", SerializationUtils.toJsonString(result),index);
			}else {
				// Columns other than the node picker are shown through the "wf_formoperation"
				// alias converter, using the entity id cached by afterCreateNewData.
				final IPropertyConverter converter = AliasConverterFactory.create("wf_formoperation");
				Map<String, Object> context = new HashMap<String, Object>();
				context.put(ENTITY_ID, this.getPageCache().get(ENTITY_ID));
				converter.setContext(context,null);
				model.setValue(cloumnName, converter.convert(obj),index);
				model.setValue(cloumnName + "data",obj,index);
			}
		}
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		// Every property change first trims the focused row's number; setting the trimmed value
		// fires this method again, but by then the value is unchanged, so it does not repeat.
		int focusRow = this.getEntryEntityFocusRow(ENTRYKEY);
		if (focusRow > -1) {
			String number = (String)this.getModel().getValue(COLUMN_WORKFLOWNUM,focusRow);
			String workflownum = WfUtils.isNotEmpty(number) ? number.trim() : "";
			if (number != null && !number.equals(workflownum)) {
				this.getModel().setValue(COLUMN_WORKFLOWNUM, workflownum, focusRow);
			}
		}
		
		AbstractGrid grid = this.getView().getControl(ENTRYKEY);
		int rowKey = grid.getEntryState().getFocusRow();
		final FieldEdit fieldEdit  = this.getControl(SELECTNODE);
		fieldEdit.setEntryKey(ENTRYKEY);
		final String propertyName = e.getProperty().getName();
		// Changing the type to reject enables the picker and prefills the first cached node when
		// there is more than one candidate; any other type clears both picker columns and disables
		// it.
		if (APPROVALTYPE.equalsIgnoreCase(propertyName)) {
			if (REJECT.equalsIgnoreCase((String) this.getModel().getValue(APPROVALTYPE))) {
				fieldEdit.setEnable(SELECTNODE, true, rowKey);
				List<Map> nodes = (List<Map>) SerializationUtils.fromJsonString(getPageCache().get(PREVIOUS_NODES),List.class); 
				if (nodes.size() > 1) {
					Map<String, String> dataMap = nodes.get(0);
					
					StringBuilder sb = new StringBuilder("{");
					sb.append(dataMap.get("name")).append('}');
					this.getModel().setValue(SELECTNODE, sb.toString(),rowKey);
					Map<String, String> saveMap = new HashMap<String, String>();
					saveMap.put("id", dataMap.get("id"));
					saveMap.put("name", dataMap.get("name"));
					saveMap.put(DOCUMENTATION, dataMap.get(DOCUMENTATION));
					List<Map> result = new ArrayList<Map>();
					result.add(saveMap);
					this.getModel().setValue(SELECTNODE+"data", SerializationUtils.toJsonString(result),rowKey);
				}
			}else {
				this.getModel().setValue(SELECTNODE, null,rowKey);
				this.getModel().setValue(SELECTNODE+"data", null,rowKey);
				fieldEdit.setEnable(SELECTNODE, false, rowKey);
			}
		}
		
	}
	
	private int getEntryEntityFocusRow(String entryEntityName) {
		EntryGrid grid = (EntryGrid)this.getControl(entryEntityName);
		return grid.getEntryState().getFocusRow();
	}
	
	/**
	 * Keeps the nodes in their original order, leaving out start events, end events and notify
	 * tasks, which are not offered as reject targets.
	 */
	public List<FlowElement> filterOptionalNodes(final List<FlowElement> nodesWithoutFilter) {
		List<FlowElement> filterNodes = new ArrayList<>(nodesWithoutFilter.size());
		for (FlowElement node : nodesWithoutFilter) {
			if (node instanceof StartEvent || node instanceof EndEvent || node instanceof NotifyTask) {
				continue;
			}
			filterNodes.add(node);
	    }
		return filterNodes;
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// These keys are removed on every close, including a cancel, so the next use of the cache
		// starts without old Yunzhijia or changed-row state.
		getPageCache().remove(IS_YZJ_ONEVOTEVETO);
		getPageCache().remove(CHANGED_INDEXES);
	}
}
