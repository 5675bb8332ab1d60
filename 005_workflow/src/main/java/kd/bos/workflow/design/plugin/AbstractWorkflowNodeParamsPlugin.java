/*
 * Backs a modal form for editing a list of named parameters. On new data it fills the entry grid
 * from the JSONArray passed as the "value" custom parameter. A value cell's button opens an
 * expression picker, and the picked expression is written back into the focused row. Confirm
 * collects the rows into a JSONArray and validates their codes and names. If they pass, it returns
 * the array to the parent and closes; otherwise it shows the first error. New rows get an id from
 * BpmnDiffUtil, keyed by the field name each subclass supplies through getParamsField.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * 节点参数获取公用插件
 * 
 *
 */
public abstract class  AbstractWorkflowNodeParamsPlugin extends AbstractWorkflowPlugin{

	protected static final String BTN_CONFIRM = "confirm";// 确定
	protected static final String ENTRY_PARAMS = "entryentity";// 参数列表
	protected static final String FIELD_ID = "id";// 业务标识
	protected static final String FIELD_NAME = "name";// 名称
	protected static final String FIELD_NUMBER = "number";// 参数编码
	protected static final String FIELD_VALUE = "value";// 参数值
	
	/**
	 * A letter first, then letters, digits or underscores. For example, "a1_b" passes, while "1a"
	 * and "a-b" fail.
	 */
	protected static final String NUMBER_REGULAR_EXPRESSION = "^[A-Za-z][A-Za-z0-9_]*$"; //编号：数字、大小写字母、下划线，并且第一位是字母
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTN_CONFIRM);
		// The button on the value cell raises click with key "value", which opens the expression
		// picker.
		TextEdit value = this.getControl(FIELD_VALUE);
		value.addButtonClickListener(this);
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		initParamsList();
	}
	
	protected void initParamsList(){
		FormShowParameter fshowParameter = this.getView().getFormShowParameter();
		
		// A missing or empty array leaves the grid without rows.
		JSONArray params = (JSONArray)fshowParameter.getCustomParam(FIELD_VALUE);
		
		if(params == null || params.isEmpty()){
			return;
		}
		
		int size = params.size();
		IDataModel model = this.getModel();
		// All rows are created first, so loop index i addresses the row for element i.
		// initParamRow then sets the id from the JSON, replacing any id the row already holds.
		model.batchCreateNewEntryRow(ENTRY_PARAMS, size);
		for (int i = 0; i < size; i++) {
			JSONObject param = params.getJSONObject(i);
			initParamRow(model,param,i);
		}
	}
	
	protected void initParamRow(IDataModel model,JSONObject param,int index){
		// A key missing from the JSON sets that cell to null.
		model.setValue(FIELD_ID, param.get(FIELD_ID),index);
		model.setValue(FIELD_NUMBER, param.get(FIELD_NUMBER),index);
		model.setValue(FIELD_VALUE, param.get(FIELD_VALUE),index);
		model.setValue(FIELD_NAME, param.get(FIELD_NAME),index);
	}
	
	@Override
	public void click(EventObject evt) {
		Control ctrl = (Control)evt.getSource();
		String key = ctrl.getKey();
		// Only these two keys are handled, and super.click is not called.
		if(BTN_CONFIRM.equals(key)){
			confirm();
		} else if(FIELD_VALUE.equals(key)){//值按钮
			openExpressionPage();
		}
	}
	
	protected void confirm() {
		JSONArray params = this.getEventParams();
		
		// validate returns the first error message, or null when all rows pass.
		String tip = validate(params);
		
		if(tip != null){
			this.getView().showTipNotification(tip);// 存在错误提示
			return;
		}
		// The parent receives the array in its closedCallBack.
		this.getView().returnDataToParent(params);
		//关闭当前窗体
		this.getView().close();
	}
	
	/**
	 * The field name used to generate ids for new parameter rows in afterAddRow.
	 */
	protected abstract String getParamsField();
	
	protected void openExpressionPage(){
		// Reads the value of the focused row, which is the same row the picker's callback writes
		// to.
		String value = (String)this.getModel().getValue(FIELD_VALUE,this.getFocusRowIndex());
		DesignerPluginUtil.openExpressionPage(this.getView(), this, value);
	}
	
	/**
	 * Checks rows in order and stops at the first failure, using 1-based row numbers. A null or
	 * empty array passes. For each row it checks code format, then duplicates, then name. Example:
	 * codes a, b, a give "rows 1 and 3 repeat" at i=2, because indexOf finds "a" at position 0.
	 */
	protected String validate(JSONArray params){
		if(params != null){
			int size = params.size();
			List<String> numbers = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				JSONObject param = params.getJSONObject(i);
				
				//检查编码，编码存在是否是正确
				
				//获取编码字符串
				String number = param.getString(FIELD_NUMBER);
				
				int row = i+1;
				
				//判断是否为空或不符合规范
				if(WfUtils.isEmpty(number) || !number.matches(NUMBER_REGULAR_EXPRESSION)){
					return String.format(ResManager.loadKDString("第%s行参数编码不符合规范，编码不能为空，只能包含字母、数字、下划线且必须以字母开头。","AbstractWorkflowNodeParamsPlugin_1","bos-wf-formplugin",new Object[0]),row);
				}
				// 判断编码是否重复
				int index = numbers.indexOf(number);
				
				// Uses String equality, so "A" and "a" count as different codes.
				if(index > -1){
					return String.format(ResManager.loadKDString("第%1s行与第%2s行参数编码重复。","AbstractWorkflowNodeParamsPlugin_2","bos-wf-formplugin",new Object[0]),index+1,row);
				}
				// Any earlier failure returns at once, so list position p always holds row p+1's
				// code, which makes index+1 a row number.
				numbers.add(number);
				
				//判断参数名称是否为空
				String name = param.getString(FIELD_NAME);
				
				if(WfUtils.isEmpty(name)){
					return String.format(ResManager.loadKDString("第%s行名称不能为空。","AbstractWorkflowNodeParamsPlugin_3","bos-wf-formplugin",new Object[0]),row);
				}
			}
		}
		return null;
	}
	
	protected JSONArray getEventParams() {
		JSONArray params = new JSONArray();
		DynamicObjectCollection datas = this.getModel().getEntryEntity(ENTRY_PARAMS);
		
		// With no rows the result is an empty array, which validate accepts, so confirm returns an
		// empty list.
		if(datas.isEmpty()){
			return params;
		}
		
		for (DynamicObject data : datas) {
			JSONObject param = new JSONObject();
			// Uses the same four keys that initParamRow reads, so returned arrays can be loaded
			// back into this form.
			param.put(FIELD_ID, data.getString(FIELD_ID));
			param.put(FIELD_NUMBER, data.getString(FIELD_NUMBER));
			param.put(FIELD_VALUE, data.getString(FIELD_VALUE));
			param.put(FIELD_NAME, data.getString(FIELD_NAME));
			params.add(param);
		}
		
		return params;
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		
		Object returnData = evt.getReturnData();
		String actionId = evt.getActionId();
		
		// Only the expression picker's callback is handled. An expression "a+b" is stored as
		// "${a+b}" in the row that has focus when the picker closes.
		if("valueExpression".equals(actionId) && returnData instanceof Map){
			Map<String,String> data = (Map<String,String>)returnData;
			String expression = data.get("expression");
			//设置表单参数值 
			this.getModel().setValue(FIELD_VALUE, String.format("${%s}",expression), this.getFocusRowIndex());
		}
	}
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		String name = e.getEntryProp().getName();
		if(ENTRY_PARAMS.equals(name)){
			// Only the first of the added rows is handled.
			RowDataEntity data = e.getRowDataEntities()[0];
			//获取ID
			String id = data.getDataEntity().getString(FIELD_ID);
			//为空则获取辅助ID
			if(WfUtils.isEmpty(id)){
				// An id already on the row is kept; only empty ids get a generated one.
				id = BpmnDiffUtil.getListElementId(this.getParamsField());
			}
			//放入ID到当前行
			data.getDataEntity().set(FIELD_ID, id);
		}
		super.afterAddRow(e);
	}
	
	/**
	 * 获取焦点所在行索引
	 * @return
	 */
	protected int getFocusRowIndex(){
		// Focused row index taken from the grid's entry state.
		return ((EntryGrid)this.getControl(ENTRY_PARAMS)).getEntryState().getFocusRow();
	}
}
