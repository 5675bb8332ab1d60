/*
 * Edits the event settings of a workflow designer cell: an entity, an event type (model event or
 * custom event), the event itself and its parameters, plus embedded message and plugin pages.
 * Clicking a field opens a modal picker whose close-callback key is that field's key, so
 * closedCallBack can route the returned data by actionId. Each callback writes the display text
 * into a form field and the underlying data into cell properties. Property changes keep dependent
 * values consistent: a new entity empties the parameters, and a new event type clears the chosen
 * event. The message and plugin tab pages are embedded once each, on first selection, and their
 * page ids are kept in the page cache.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * 流程事件配置表单插件基类。
 * 
 *
 */
public abstract class AbstractWorkflowEventConfigurePlugin extends AbstractWorkflowConfigurePlugin implements TabSelectListener {

	/**
	 * Keys read from the Map returned by the entity and event pickers.
	 */
	protected static final String KEY_ID = "id";// 业务标识
	protected static final String KEY_NAME = "name";// 名称
	protected static final String KEY_NUMBER = "number";// 编码
	
	/**
	 * Cell property keys written through setProperty and setProperties. EVENT has the same string
	 * as FIELD_EVENTNUMBER, so eventCallBack's setProperty(FIELD_EVENTNUMBER, ...) and
	 * eventChanged's clearing of EVENT touch the same property.
	 */
	protected static final String EVENT = "event";
	protected static final String EVENT_TYPE = "eventType";
	protected static final String EVENTNAME = "eventName";
	protected static final String ENTITYID = "entityId";
	protected static final String ENTITYNAME = "entityName";
	protected static final String ENTITYNUMBER = "entityNumber";
	/**
	 * The values of the eventtype field that initEventControlVisible tests.
	 */
	protected static final String EVTTYPE_BECEVENT = "becevent";
	protected static final String EVTTYPE_CUSEVENT = "cusevent";
	protected static final String PROPERTY_EVENTPARAMS = "eventParams";// 配置事件参数
	
	// 界面组件----------------------------
	protected static final String FIELD_EVENTNAME = "eventname";
	/**
	 * Form control keys; the click and callback switches also use them as action ids.
	 */
	protected static final String FIELD_ENTITYNAME = "entityname";
	protected static final String FIELD_EVENTTYPE = "eventtype";
	protected static final String FIELD_EVENTNUMBER = "event";
	protected static final String FIELD_EVENTPARAMS = "evtparams";// 配置事件参数
	protected static final String TAB = "tabap";// 选项卡（消息、插件）
	protected static final String TAB_MESSAGE = "msgtab";// 消息标签
	protected static final String PANEL_MSG = "msg_panel";// 消息容器
	protected static final String TAB_PLUGIN = "plugintab";// 插件标签、自定义插件标签
	protected static final String PANEL_PLUGIN = "plugin_panel";// 插件、自定义插件容器
	// -------------------------------------

	protected static final String KEY_MESSAGE_PAGEID = "message_pageId";// 消息配置页面标识pageId
	/**
	 * Page cache keys that hold the page id of each embedded tab page, so each page is created
	 * only once.
	 */
	protected static final String KEY_PLUGIN_PAGEID = "plugin_pageId";// 插件配置页面标识pageId
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These three fields open pickers instead of being typed into; the tab listener makes
		// tabSelected fire.
		this.addClickListeners(FIELD_EVENTNAME, FIELD_ENTITYNAME,FIELD_EVENTPARAMS);
		Tab tab = this.getControl(TAB);
		tab.addTabSelectListener(this);
	}
	
	@Override
	public void click(EventObject evt) {
		Control ctrl = (Control)evt.getSource();
		String key = ctrl.getKey();
		switch(key){
		case FIELD_ENTITYNAME:
			// FIELD_ENTITYNAME is the callback key, so the picker's result returns through
			// entityCallBack.
			DesignerModelUtil.openSelectEntitiesPage(this.getView(), this, FIELD_ENTITYNAME);
			break;
		case FIELD_EVENTNAME:
			openSelectEventPage();
			break;
		case FIELD_EVENTPARAMS:// 配置事件参数
			openEventParamsPage();
			break;
		default:
			super.click(evt);
		}
	}
	
	/**
	 * 打开节点参数页面
	 */
	private void openEventParamsPage() {
		FormShowParameter parameter = new FormShowParameter();
		// 设置回调
		parameter.setCloseCallBack(new CloseCallBack(this, FIELD_EVENTPARAMS));
		//设置标识
		parameter.setFormId("wf_nodeeventparams");
		//设置打开模式
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		//设置自定义参数
		parameter.getCustomParams().putAll(this.getOpenEvtParamsCustomParams());
		// The result comes back in closedCallBack under actionId FIELD_EVENTPARAMS as a JSONArray.
		this.getView().showForm(parameter);
	}
	
	/**
	 * Passes the stored parameter array under "value", the same key that
	 * AbstractWorkflowNodeParamsPlugin.initParamsList reads and casts to JSONArray. It also passes
	 * the entity id and the whole model JSON.
	 */
	protected Map<String,Object> getOpenEvtParamsCustomParams(){
		Map<String,Object> params = new HashMap<>();
		
		JSONObject props = this.getCellProperties();
		
		Object evtParams = DesignerModelUtil.getProperty(props, PROPERTY_EVENTPARAMS);
		String entityId = (String)DesignerModelUtil.getProperty(props, ENTITYID);
		params.put("value", evtParams);// 节点参数
		params.put("entityId", entityId);
		params.put("modelJson", this.getModelJsonString());
		return params;
	}
	
	/**
	 * 模型事件/自定义事件
	 */
	private void openSelectEventPage() {
		
		// Shared list picker, pointed at the event list through billFormId; eventCallBack reads
		// the name and number from the Map it returns.
		FormShowParameter param = new FormShowParameter();
		//设置标识
		param.setFormId("wf_common_f7list");
		//设置自定义参数
		param.setCustomParam("billFormId", "wf_evt_eventlist");
		
		param.setShowTitle(false);
		//设置打开模式
		param.getOpenStyle().setShowType(ShowType.Modal);
		
		//设置回调
		param.setCloseCallBack(new CloseCallBack(this, FIELD_EVENTNAME));
		this.getView().showForm(param);
	}
	
	@Override
	protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
		switch(propName){
		case FIELD_EVENTNAME:
			eventChanged(propName, newValue, oldValue, rowIndex);
			break;
		case FIELD_ENTITYNAME:
			entityChanged(propName, newValue, oldValue, rowIndex);
			break;
		case FIELD_EVENTTYPE:
			eventTypeChanged(propName, newValue, oldValue, rowIndex);
			break;
			// 配置事件参数
		case FIELD_EVENTPARAMS:
			eventParamsChanged(newValue);
			break;
		default:
			super.propertyChanged(propName, newValue, oldValue, rowIndex);
			break;
		}
	}
	
	/**
	 * 事件参数改变
	 * @param newValue
	 */
	private void eventParamsChanged(Object newValue) {
		// Blank text, for example after entityChanged resets the field, drops the stored array.
		// Non-blank text is only the display text from eventParamsCallBack, which has already
		// stored the array.
		if(newValue == null || "".equals(newValue.toString().trim())){
			this.setProperty(PROPERTY_EVENTPARAMS, null);
		}
	}
	
	private void entityChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
		// Clearing the entity removes both its id and name properties. Any other value gets the
		// default handling.
		if(WfUtils.isEmptyString(newValue) == true){
			this.setProperties(ENTITYID, null, ENTITYNAME, null);
		} else {
			super.propertyChanged(propName, newValue, oldValue, rowIndex);
		}
		
		// Runs in both branches, so every entity change, including clearing it, empties the
		// parameter text.
		this.getModel().setValue(FIELD_EVENTPARAMS, null);
	}
	
	/**
	 * 事件类型修改
	 * @param fldName
	 * @param newValue
	 * @param oldValue
	 * @param rowIndex
	 */
	private void eventTypeChanged(String fldName, Object newValue, Object oldValue, int rowIndex) {
		
		// Stores the new type first, then switches the visible controls. It then clears the event
		// name and number, because they were picked under the previous type.
		super.propertyChanged(fldName, newValue, oldValue, rowIndex);
		
		this.initEventControlVisible(newValue);
		
		this.getModel().setValue(FIELD_EVENTNAME, null);
		this.getModel().setValue(FIELD_EVENTNUMBER, null);
	}
	
	/**
	 * 根据事件类型切换显示界面元素
	 * @param eventType
	 */
	protected void initEventControlVisible(Object eventType){
		// Values other than these two, such as null, leave visibility as it was.
		if(EVTTYPE_BECEVENT.equals(eventType)){// 模型事件
			this.getView().setVisible(false,FIELD_EVENTNUMBER,FIELD_EVENTPARAMS);
			this.getView().setVisible(true,FIELD_EVENTNAME);
		} else if(EVTTYPE_CUSEVENT.equals(eventType)){// 自定义事件
			this.getView().setVisible(false,FIELD_EVENTNAME);
			this.getView().setVisible(true,FIELD_EVENTNUMBER,FIELD_EVENTPARAMS);
		}
	}
	
	/**
	 * 模型事件、自定义事件改变
	 * @param fldName
	 * @param newValue
	 * @param oldValue
	 * @param rowIndex
	 */
	private void eventChanged(String fldName, Object newValue, Object oldValue, int rowIndex) {
		// An empty event clears the EVENT and EVENTNAME properties, so the number stored under
		// "event" by eventCallBack is removed as well.
		if(WfUtils.isEmptyString(newValue)){
			this.setProperties(EVENT, null, EVENTNAME, null);
		} else {
			super.propertyChanged(fldName, newValue, oldValue, rowIndex);
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		Object returnData  = evt.getReturnData();
		// A picker closed without returning data changes nothing.
		if(returnData == null){
			return;
		}
		switch(actionId){
		case FIELD_ENTITYNAME:
			entityCallBack(returnData);
			break;
		case FIELD_EVENTNAME:
			eventCallBack(returnData);
			break;
		case FIELD_EVENTPARAMS:// 配置事件参数
			eventParamsCallBack(returnData);
			break;
		default:
			super.closedCallBack(evt);;
		}
	}
	
	/**
	 * 实体回调
	 * @param returnData
	 */
	protected void entityCallBack(Object returnData){
		// Only the name goes into the visible field. The id and number are stored only as
		// properties. Data that is not a Map is ignored.
		if(returnData instanceof Map){
			Map<String, Object> data = (Map<String,Object>)returnData;
			Object id = data.get(KEY_ID);
			Object name = data.get(KEY_NAME);
			this.getModel().setValue(FIELD_ENTITYNAME, name);
			this.setProperty(ENTITYID, id);
			this.setProperty(ENTITYNUMBER,data.get(KEY_NUMBER));
		}
	}
	
	/**
	 * 事件名称回调
	 * @param returnData
	 */
	protected void eventCallBack(Object returnData){
		// The name is shown in the field, and the number is kept as the "event" property.
		if(returnData instanceof Map){
			Map<String, Object> data = (Map<String,Object>)returnData;
			Object name = data.get(KEY_NAME);// 事件名称
			//事件编码
			Object number = data.get(KEY_NUMBER);
			this.getModel().setValue(FIELD_EVENTNAME, name);
			//保存事件编码到属性
			this.setProperty(FIELD_EVENTNUMBER,number);
		}
	}
	
	/**
	 * 配置事件参数
	 * @param returnData
	 */
	protected void eventParamsCallBack(Object returnData){
		// The display text is built from the array, and the array itself is stored as eventParams.
		// A non-array return is ignored.
		if(returnData instanceof JSONArray){
			JSONArray params = (JSONArray)returnData;
			this.getModel().setValue(FIELD_EVENTPARAMS, DesignerPluginUtil.getNodeParamsShowText(params));
			setProperty(PROPERTY_EVENTPARAMS, params);
		}
	}
	
	/**
	 * 初始化节点参数文本
	 */
	protected void initEventParamsText() {
		// Rebuilds the display text from the stored array. A missing or non-array property leaves
		// the field untouched.
		Object value = DesignerModelUtil.getProperty(this.getCellProperties(), PROPERTY_EVENTPARAMS);
		if(value instanceof JSONArray){
			JSONArray params = (JSONArray)value;
			this.getModel().setValue(FIELD_EVENTPARAMS, DesignerPluginUtil.getNodeParamsShowText(params));
		}
	}
	
	@Override
	public void tabSelected(TabSelectEvent evt) {
		String key = evt.getTabKey();
		// Other tab keys do nothing.
		if(TAB_MESSAGE.equals(key)){
			this.loadMessagePage();
		} else if(TAB_PLUGIN.equals(key)){
			this.loadPluginPage();
		}
	}
	
	/**
	 * 加载消息标签页面
	 */
	protected void loadMessagePage(){
		// 尝试获取消息配置页面标识，已加载过则不再重复创建
		String pageId = this.getPageCache().get(KEY_MESSAGE_PAGEID);
		// Because the id is in the page cache, selecting the tab again reuses the embedded page
		// instead of creating a new one.
		if(pageId == null){// 没有打开过页面，重新创建新页面
			pageId = this.showFormInTabContainer("wf_msgnotify_configure", PANEL_MSG);
			this.getPageCache().put(KEY_MESSAGE_PAGEID, pageId);
		}
	}
	
	/**
	 * 加载插件标签页面
	 */
	protected void loadPluginPage(){
		// 尝试获取插件配置页面标识，已加载过则不再重复创建
		String pageId = this.getPageCache().get(KEY_PLUGIN_PAGEID);
		if(pageId == null){// 没有打开过页面，重新创建新页面
			pageId = this.showFormInTabContainer("wf_task_plugins", PANEL_PLUGIN);
			this.getPageCache().put(KEY_PLUGIN_PAGEID, pageId);
		}
	}
	
}
