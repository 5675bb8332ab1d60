/*
 * A designer form plugin for process properties that manages two kinds of start settings. The
 * first is the rows of the start-items entry grid: per-row condition, operations, batch number and
 * allow-start flag. The second is a single event start item, kept as element 0 of the
 * evtStartItems array in the cell properties. Button clicks in click() open child pages, each
 * tagged with an action id. closedCallBack() receives what those pages return under the same id
 * and writes it into the model or back into the cell properties. propertyChanged() reacts to
 * direct edits, and mostly handles blank values by clearing the stored counterpart.
 * afterCreateNewData() seeds both parts from the loaded data.
 */
package kd.bos.workflow.bpm.design.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.design.plugin.WorkflowProcessPropConfPlugin;
import kd.bos.workflow.design.util.BizFlowPluginUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;

public class BizFlowProcessPropConfPlugin extends WorkflowProcessPropConfPlugin {
	/**
	 * Entry key of the start-items grid; also used to fetch the grid control for its focused row.
	 */
	private static final String ENTITY_STARTITEMS = "startitems";
	
	//审批流程属性中的字段
	private static final String STARTITEMS_CONDITION = "startitems_condition";
	/**
	 * The sv_ keys are the clickable display columns, while the unprefixed keys hold the stored
	 * JSON that the callbacks write.
	 */
	private static final String SV_STARTITEMS_CONDITION = "sv_startitems_condition";
	private static final String STARTITEMS_OPERATION = "startitems_operation";
	private static final String SV_STARTITEMS_OPERATION = "sv_startitems_operation";
	private static final String STARTITEMS_ENTITYNUMBER = "startitems_entitynumber";
	private static final String STARTITEMS_BATCHNUMBER = "startitems_batchnumber";
	private static final String STARTITEMS_BATCHNUMNAME = "startitems_batchnumname";
	private static final String STARTITEMS_NODEID = "startitems_nodeid";
	private static final String STARTITEMS_ALLOWSTART = "startitems_allowstart";
	private static final String BIZEVENT = "bizevent";
	private static final String EVENTCONDITION = "eventcondition";
	
	//cellProperties中的字段
	private static final String PROPERTY_EVTSTARTITEMS = "evtStartItems";
	private static final String PROPERTY_EVTSTARTITEMS_CONDITION = "condition";	
	private static final String PROPERTY_EVTSTARTITEMS_EVENTNAME = "eventName";
	private static final String PROPERTY_EVTSTARTITEMS_EVENTNUMBER = "eventNumber";
	
    @Override
    public void initialize() {
        super.initialize();
        addExclusiveProperty(EVENTCONDITION, BIZEVENT);
    }
    
    @Override
    public void registerListener(EventObject e) {
        // Base listeners are registered first; each field below has a button whose click is routed
        // to click() by its key.
        super.registerListener(e);
        TextEdit operation = this.getControl(SV_STARTITEMS_OPERATION);
        operation.addButtonClickListener(this);
        TextEdit batchNumName = this.getControl(STARTITEMS_BATCHNUMNAME);
        batchNumName.addButtonClickListener(this);
        
        TextEdit bizEvent = this.getControl(BIZEVENT);
        bizEvent.addButtonClickListener(this);
        
        TextEdit eventCondition = this.getControl(EVENTCONDITION);
        eventCondition.addButtonClickListener(this);
    }
    
    @Override
    protected void addStartConditionListener() {
    	// Attaches the start-condition button to the grid's display column rather than to the
    	// stored condition column.
    	TextEdit startCondition = this.getControl(SV_STARTITEMS_CONDITION);
        startCondition.addButtonClickListener(this);
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        // Order matters: the base call loads the model first, then row enable state and the event
        // fields are derived from it. Any exception is shown as an error, and initComplete runs in
        // finally so completion is reported even on failure.
        try {
            super.afterCreateNewData(e);
            initStartItemsFieldState();
            initEventStartItems();
        } catch (Exception ex) {
            this.showErrorMessage(ResManager.loadKDString("流程属性配置界面初始化失败！", "WorkflowProcessPropConfPlugin_1",
                    "bos-wf-formplugin", new Object[0]), ex);
        }finally {
            this.initComplete(BizFlowProcessPropConfPlugin.class);
        }
    }
    
    /**
     * Disables the condition and batch-number cells of each row whose allow-start value is FALSE;
     * an empty grid returns early.
     */
    private void initStartItemsFieldState() {
        IDataModel model = this.getModel();
        int count = model.getEntryRowCount(ENTITY_STARTITEMS);
        if(count < 1) {
            return;
        }
        FieldEdit condition = this.getControl(SV_STARTITEMS_CONDITION);
        FieldEdit batchNumber = this.getControl(STARTITEMS_BATCHNUMNAME);
        for(int i = 0;i < count;i++) {
        	Object allowStart = model.getValue(STARTITEMS_ALLOWSTART, i);
        	// Uses Boolean.FALSE.equals, so a null allow-start value leaves the row enabled.
        	if( Boolean.FALSE.equals(allowStart)) {
        		BizFlowPluginUtil.setEntryFieldEnable(false, i, condition,batchNumber);
        	}
        }
    }
    
    /**
     * Fills the business-event field from eventName and, when present, the event-condition text
     * from the first event start item; a missing or empty array changes nothing.
     */
    private void initEventStartItems() {
    	JSONArray eventItems = getCellProperties().getJSONArray(PROPERTY_EVTSTARTITEMS);
    	if(eventItems ==null || eventItems.isEmpty()) {
    		return;
    	}
    	JSONObject eventItem = eventItems.getJSONObject(0);
    	this.getModel().setValue(BIZEVENT, eventItem.get(PROPERTY_EVTSTARTITEMS_EVENTNAME));
    	
    	JSONObject condition = eventItem.getJSONObject(PROPERTY_EVTSTARTITEMS_CONDITION);
        if (condition != null) {
        	setEventConditionText(condition);
        }
    	
    }
    
    private void setEventConditionText(Map<String, Object> condition) {
        // The showtext value is passed through getLocaleValue to obtain the string shown in the
        // event-condition field.
        Object value = condition.get("showtext");
        String showText = DesignerPluginUtil.getLocaleValue(value);
    	this.getModel().setValue(EVENTCONDITION, showText);
    }
    
    /**
     * Left empty, so the base start-condition initialization does not run here; conditions come
     * from the grid rows and from evtStartItems instead.
     */
    @Override
    protected void initStartUpCondition(JSONObject properties) {
    	
    }
    
    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control)evt.getSource();
        String key = ctrl.getKey();
        // Keys not handled here fall through to the base click handling.
        switch(key) {
	        case SV_STARTITEMS_OPERATION:
	        	openOperationPage();
	        	break;
	        case SV_STARTITEMS_CONDITION:
	        	openConditionalRule();
	        	break;
	        case STARTITEMS_BATCHNUMNAME:
	        	openBatchNumberPage();
	        	break;
	        case BIZEVENT:
	        	BizFlowPluginUtil.openBizEventListPage(this.getView(), this, BIZEVENT);
	        	break;
	        case EVENTCONDITION:
	        	openEventCondition();
	        	break;
	        	default:
	        		super.click(evt);
        }
    }
    
    /**
     * Opens the operation picker for the focused row, passing that row's entity number as
     * context.processProperties.entraBill. The existing selection is also passed so it shows as
     * preselected.
     */
    private void openOperationPage() {
    	EntryGrid grid = this.getControl(ENTITY_STARTITEMS);
    	int focusRow = grid .getEntryState().getFocusRow();
    	IDataModel model = this.getModel();
    	Object entityNumber = model.getValue(STARTITEMS_ENTITYNUMBER,focusRow);
    	
    	Map<String,Object> processProperties = new HashMap<>();
    	processProperties.put("entraBill", entityNumber);
    	Map<String,Object> context = new HashMap<>();
    	context.put("processProperties", processProperties);
    	
    	Map<String,Object> params = new HashMap<>();
    	params.put("context", context);
    	params.put("selchexkbox", true);
    	
    	String operationStr = (String)model.getValue(STARTITEMS_OPERATION,focusRow);
    	if(WfUtils.isNotEmpty(operationStr)) {
    		StringBuilder selectValues = new StringBuilder();
    		// The stored operations are a JSON list of maps; their number values are joined with
    		// commas. For example, [{"number":"save"},{"number":"submit"}] gives save,submit.
    		List<Map<String,Object>>operations = SerializationUtils.fromJsonStringToList(operationStr,Map.class);
    		int size = operations.size();
    		for(int i= 0;i < size;i++) {
    			Map<String, Object> operation = operations.get(i);
    			selectValues.append(operation.get("number"));
    			if(i < size-1) {
    				selectValues.append(",");
    			}
    		}
    		params.put("selectValues", selectValues);
    	}
    	
    	// The action id STARTITEMS_OPERATION is the key under which closedCallBack later receives
    	// the picked list.
    	FormShowParameter showParameter = getShowParameter(STARTITEMS_OPERATION, "wf_formoperation");
    	showParameter.setCustomParams(params);
    	
    	this.getView().showForm(showParameter);
    }
    
    /**
     * Passes the current event condition, serialized as a JSON string, or null when there is no
     * event item or no condition, to the rule editor. The result comes back under EVENTCONDITION.
     */
    private void openEventCondition() {
    	String conditionValue = null;
    	JSONObject cellProps = getCellProperties();
    	JSONArray eventItems = cellProps.getJSONArray(PROPERTY_EVTSTARTITEMS);
    	if(eventItems != null && !eventItems.isEmpty()) {
    		JSONObject eventItem = eventItems.getJSONObject(0);
    		JSONObject conditionRule = eventItem.getJSONObject(PROPERTY_EVTSTARTITEMS_CONDITION);
    		conditionValue = conditionRule != null ?conditionRule.toJSONString():null;
    	}
    	
    	DesignerPluginUtil.openConditionalRule(ConditionalRuleType.eventStartUp, 
                this.getView(), this,conditionValue, getModelJsonString(), itemId, "", EVENTCONDITION);
    }
    
    /**
     * Opens the rule editor with the focused row's stored condition and node id. The result
     * returns under SV_STARTITEMS_CONDITION and is saved into the stored condition column.
     */
    private String openConditionalRule() {
    	EntryGrid grid = this.getControl(ENTITY_STARTITEMS);
    	int focusRow = grid.getEntryState().getFocusRow();
    	IDataModel model = this.getModel();
    	Object value =  model.getValue(STARTITEMS_CONDITION,focusRow);
        String conditionValue = value != null ? value.toString() : null;
    	String nodeId = (String)model.getValue(STARTITEMS_NODEID, focusRow);
        return DesignerPluginUtil.openConditionalRule(ConditionalRuleType.bpmProcStartUp, this.getView(), this,
                conditionValue, getModelJsonString(), nodeId,"", SV_STARTITEMS_CONDITION);
    }
    
    private void openBatchNumberPage() {
    	// The selected batch is returned to closedCallBack under the STARTITEMS_BATCHNUMNAME
    	// action id.
    	BizFlowPluginUtil.showBatchNumberPage(this.getView(), this, ENTITY_STARTITEMS, STARTITEMS_BATCHNUMNAME,
    			STARTITEMS_ENTITYNUMBER,STARTITEMS_BATCHNUMBER);
    }
    
    @Override
    protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
        // The event fields do not reach the base handler, so their cell-property data changes only
        // here on clearing or in the callbacks.
        switch(propName) {
	        case EVENTCONDITION:
	        	eventConditionalRuleChanged(newValue);
	        	break;
	        case BIZEVENT:
	        	bizEventChanged(newValue);
	        	break;
	        case SV_STARTITEMS_CONDITION:
	        	startItemPropertyChanged(STARTITEMS_CONDITION,propName,newValue,oldValue,rowIndex);
	        	break;
	        case SV_STARTITEMS_OPERATION:
	        	startItemPropertyChanged(STARTITEMS_OPERATION,propName,newValue,oldValue,rowIndex);
	        	break;
	        case STARTITEMS_BATCHNUMNAME://显示值为批次号的名称
	        	startItemBatchNumberChanged(propName,newValue,oldValue,rowIndex);
	        	break;
	        case STARTITEMS_ALLOWSTART:
	        	startItemAllowStartChanged(propName,newValue,oldValue,rowIndex);
	        	break;
	        	default:
	        		super.propertyChanged(propName, newValue, oldValue, rowIndex);
        }
    }
    
    private void startItemAllowStartChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
    	// The base handler runs first so the flag itself is saved; then both dependent cells are
    	// enabled only when the new value is TRUE, so null disables them.
    	super.propertyChanged(propName, newValue, oldValue, rowIndex);
    	boolean enable = Boolean.TRUE.equals(newValue);
    	BizFlowPluginUtil.setEntryFieldEnable(enable, rowIndex, 
    			this.getControl(SV_STARTITEMS_CONDITION),this.getControl(STARTITEMS_BATCHNUMNAME));
    }
    
    private void startItemBatchNumberChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
    	// A blank or whitespace-only name clears both the shown batch name and the stored batch
    	// number of that row.
    	if(newValue == null || "".equals(newValue.toString().trim())) {
    		//批次号为空，需要把批次号的地址也清空
    		this.getModel().setValue(STARTITEMS_BATCHNUMNAME, null, rowIndex);
    		this.getModel().setValue(STARTITEMS_BATCHNUMBER, null, rowIndex);
    	}else {
    		//注意需要调用父类的方法属性正常保存
    		super.propertyChanged(propName, newValue, oldValue, rowIndex);
    	}
    }
    
    private void startItemPropertyChanged(String property,String propName, Object newValue, Object oldValue, int rowIndex) {
    	// A blank display value clears the stored value. A non-blank one is passed to the base
    	// handler under the display key so it is saved normally.
    	if(newValue == null || "".equals(newValue.toString().trim())) {
    		this.getModel().setValue(property, null);
    	}else {
    		super.propertyChanged(propName, newValue, oldValue, rowIndex);
    	}
    }
    
    private void bizEventChanged(Object newValue) {
    	// Only clearing is handled here: eventName and eventNumber are set to null in the event
    	// item, while setting a value happens in setBizEvent.
    	if(newValue == null || "".equals(newValue.toString().trim())) {
    		JSONArray eventItems = getCellProperties().getJSONArray(PROPERTY_EVTSTARTITEMS);
    		eventItems = updateEventStartItem(eventItems,PROPERTY_EVTSTARTITEMS_EVENTNAME, null,
    			PROPERTY_EVTSTARTITEMS_EVENTNUMBER,null);
    		setProperty(PROPERTY_EVTSTARTITEMS, eventItems);
    	}
    }
    
    private void eventConditionalRuleChanged(Object newValue) {
    	// A blank condition text sets the event item's condition to null and writes the array back
    	// into the cell properties.
    	if(newValue == null || "".equals(newValue.toString().trim())) {
    		JSONArray eventItems = getCellProperties().getJSONArray(PROPERTY_EVTSTARTITEMS);
    		eventItems = updateEventStartItem(eventItems,PROPERTY_EVTSTARTITEMS_CONDITION, null);
    		setProperty(PROPERTY_EVTSTARTITEMS, eventItems);
    	}
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A null result returns before the switch, so even unknown action ids do not reach the
        // base callback in that case.
        if (returnData == null) {
            return;
        }
        switch(actionId) {
	        case SV_STARTITEMS_CONDITION:
	        	setStartItemCondition(returnData);
	        	break;
	        case STARTITEMS_BATCHNUMNAME:
	        	setStartItemBatchNumber(returnData);
	        	break;
	        case STARTITEMS_OPERATION:
	        	setStartItemOperation(returnData);
	        	break;
	        case BIZEVENT:
	        	setBizEvent(returnData);
	        	break;
	        case EVENTCONDITION:
	        	setEventCondition(returnData);
	        	break;
	        	default:
	        		super.closedCallBack(evt);
        }
    }
    
    private void setStartItemOperation(Object returnData) {
    	// Operations that getNotOverlengthOperations drops under the limit of 300 are not saved.
    	// For example, 5 picked and 4 kept stores 4 and shows the overlength tip.
    	if(returnData instanceof List) {
    		@SuppressWarnings("unchecked")
			List<Map<String, Object>> datas = (List<Map<String, Object>>)returnData;
    		List<Map<String,Object>> operations = BizFlowPluginUtil.getNotOverlengthOperations(datas,300);
    		this.getModel().setValue(STARTITEMS_OPERATION, SerializationUtils.toJsonString(operations));
    		if(operations.size()<datas.size()) {
				this.getView().showTipNotification(WFMultiLangConstants.getOperationOverlengthTip());
			}
    	}
    }
    
    private void setEventCondition(Object returnData) {
    	// An empty map means the condition was removed, so both the shown text and the stored
    	// condition are nulled. Otherwise the text is shown and the whole map is stored. Either
    	// way the array is written back with setProperty.
    	if(returnData instanceof Map) {
    		@SuppressWarnings("unchecked")
			Map<String, Object> condition = (Map<String, Object>)returnData;
    		JSONArray eventItems = getCellProperties().getJSONArray(PROPERTY_EVTSTARTITEMS);
    		if(condition.isEmpty()) {
    			this.getModel().setValue(EVENTCONDITION,null);
    			eventItems = updateEventStartItem(eventItems, PROPERTY_EVTSTARTITEMS_CONDITION, null);
    		}else {
    			setEventConditionText(condition);
    			eventItems = updateEventStartItem(eventItems, PROPERTY_EVTSTARTITEMS_CONDITION, condition);
    		}
    		setProperty(PROPERTY_EVTSTARTITEMS, eventItems);
    	}
    }
    
    /**
     * Updates the first event item in place and returns the same array. When the array is null or
     * empty, a new array is built with one item carrying a generated id. For example, (null,
     * "eventName", "A", "eventNumber", "B") gives [{id:<generated>, eventName:"A",
     * eventNumber:"B"}].
     */
    private JSONArray updateEventStartItem(JSONArray eventItems,Object... datas) {
    	final String KEY_ID = "id";
    	JSONObject eventItem = null;
    	if(eventItems != null && !eventItems.isEmpty()) {
    		eventItem = eventItems.getJSONObject(0);
    	}else {
    		eventItems = new JSONArray();
    		eventItem = new JSONObject();
    		eventItems.add(eventItem);
    		if(eventItem.get(KEY_ID)==null) {
    			eventItem.put(KEY_ID, BpmnDiffUtil.getListElementId(PROPERTY_EVTSTARTITEMS));
    		}
    	}
    	
    	// datas is read as key/value pairs, with i advanced twice per pass, so callers must pass
    	// an even count; an odd count makes datas[++i] read past the end.
    	for(int i = 0; i < datas.length;i++) {
    		String key = String.valueOf(datas[i]);
    		Object value = datas[++i];
    		eventItem.put(key, value);
    	}
    	
    	return eventItems;
    }
    
    private void setBizEvent(Object returnData) {
    	if(returnData instanceof Map) {
    		@SuppressWarnings("unchecked")
			Map<String,Object> data = (Map<String,Object>)returnData;
    		// The picked name is shown in the field, while both name and number are kept in the
    		// event item for saving.
    		Object name = data.get("name");
    		Object number = data.get("number");
    		this.getModel().setValue(BIZEVENT, name);
    		JSONArray eventItems = getCellProperties().getJSONArray(PROPERTY_EVTSTARTITEMS);
    		eventItems = updateEventStartItem(eventItems,PROPERTY_EVTSTARTITEMS_EVENTNAME, name,
    			PROPERTY_EVTSTARTITEMS_EVENTNUMBER,number);
    		setProperty(PROPERTY_EVTSTARTITEMS,eventItems);
    	}
    }
    
    private void setStartItemBatchNumber(Object returnData) {
    	BizFlowPluginUtil.setStartItemBatchNumber(this.getView(), returnData, ENTITY_STARTITEMS, 
    			STARTITEMS_BATCHNUMBER,STARTITEMS_BATCHNUMNAME);
    	
    }
    
    private void setStartItemCondition(Object returnData) {
    	if(returnData instanceof Map) {
    		@SuppressWarnings("unchecked")
			Map<String,Object> data = (Map<String, Object>)returnData;
    		// The picked condition map is stored as a JSON string, the same form that
    		// getGridCellVal later parses back.
    		this.getModel().setValue(STARTITEMS_CONDITION,SerializationUtils.toJsonString(data));
    	}
    }
    
    @Override
    protected Object getEntryFieldShowValue(String property, Object value) {
    	// Condition cells show their showtext; non-empty operation strings are converted by
    	// getOperationShowValue; anything else goes to the base.
    	if("condition".equals(property)) {
    		return getConditionShowValue(value);
    	}else if("operation".equals(property) && value instanceof String && 
    			WfUtils.isNotEmpty(value.toString())) {
    		return DesignerPluginUtil.getOperationShowValue((String)value);
    	}else {
    		return super.getEntryFieldShowValue(property, value);
    	}
    }
    
    private Object getConditionShowValue(Object value) {
		// Accepts a map or a JSON string. Null, an empty string or another type leaves an empty
		// map, so getLocaleValue receives null.
		Map<String, Object> data = new HashMap<>();
		if(value instanceof Map) {
			data = (Map<String, Object>)value;
		}else if(value instanceof String && WfUtils.isNotEmpty(value.toString())){
			data = SerializationUtils.fromJsonString(value.toString(), Map.class);
		}
		return DesignerPluginUtil.getLocaleValue(data.get("showtext"));
    }
    
    @Override
    protected Object getGridCellVal(String name,DynamicObject dynObj) {
    	// A non-empty stored condition string is handed to the grid as a parsed JSON object; null
    	// or empty is returned unchanged.
    	if(STARTITEMS_CONDITION.equals(name)) {
    		String condition = (String)dynObj.get(STARTITEMS_CONDITION);
    		if(WfUtils.isNotEmpty(condition)) {
    			return JSON.parseObject(condition);
    		}else {
    			return condition;
    		}
    	}else {
    		return super.getGridCellVal(name, dynObj);
    	}
    	
    }
}
