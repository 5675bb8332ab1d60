/*
 * Manages the process-variable entry grid of a workflow designer configuration panel. Button
 * clicks on a row's default-value or name cell open an expression, grouping or built-in variable
 * form, and each form's closed callback writes its result back into the focused or selected row.
 * Property changes check a renamed variable against the condition rules in the model JSON and
 * revert the rename when a rule still uses it. Changes to an hr_scheme variable's default value,
 * or deleting that variable, make the designer IDE reload its stencil panel.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicModelPartial;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class WorkflowProcessVariablePlugin extends AbstractWorkflowConfigurePlugin{

    /**
	 * vars
	 */
	private static final String VARIABLES = "variables";
	/**
	 * Column keys of the variables entry grid. click() lowercases the control key before the
	 * switch, so these keys must stay lowercase to match.
	 */
	private static final String DEFAULT_VAR_VALUE = "variables_defaultvalue";
	private static final String VARIABLE_NAME = "variables_name";
	private static final String VARIABLES_DESCRIPTION = "variables_description";
	private static final String VARIABLE_ID = "variables_id";
	private static final String VAR_TYPE = "variables_type";
	private static final String VAR_VALUETYPE = "variables_valuetype";
	private static final String VARIABLE_GROUP_REALVALUE = "variables_grouprealvalue";

	/**
	 * Variable names with special handling: taskGroupBy opens a grouping form and keeps a separate
	 * real value, and bizApplier adds an F7 filter to the expression form.
	 */
	private static final String BIZAPPLIER = "bizApplier";
	private static final String GROUPBY = "taskGroupBy";
	private static final String BILLNAME = "billname";
	private static final String WF_PROCESS_INNERVARIABLE = "wf_process_innervariable";

	private static final String WF_TOHANDLE_GROUPBY = "wf_tohandle_groupby";

   
    /**
     * Registers the listeners that will respond to the actions performed by the user.
     * @param e
     */
    @Override  
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these listeners, button clicks on the two cells would never reach click().
        TextEdit varDefVal = (TextEdit)this.getControl(DEFAULT_VAR_VALUE);
        varDefVal.addButtonClickListener(this);
        TextEdit variableName = (TextEdit)getControl(VARIABLE_NAME);
        variableName.addButtonClickListener(this);
    }
    
    @Override
    public void click(EventObject evt) {
        Control ctl = (Control)evt.getSource();
        String key = ctl.getKey().toLowerCase();
        switch(key){
        	case DEFAULT_VAR_VALUE:
	            openValueExpression();
	            break;
        	case VARIABLE_NAME:
	            // VARIABLE_NAME is passed as the callback action id, so closedCallBack sends the
	            // picked result to updateVariableName.
	            showVariableName(WF_PROCESS_INNERVARIABLE,key);
	            break;
            default:
                super.click(evt);
                break;
        }
        
    }
    
    /**
     * The first argument to getShowParameter, "valueExpression" or taskGroupBy, matches a case
     * label in closedCallBack, which decides how the returned data is written back.
     */
    private void openValueExpression() {
        JSONObject properties = this.getCellProperties();
        String variableName = (String)getModel().getValue(VARIABLE_NAME);
        FormShowParameter parameter;
		if (GROUPBY.equals(variableName)) {
			parameter = this.getShowParameter(GROUPBY, WF_TOHANDLE_GROUPBY);
		} else {
			parameter = this.getShowParameter("valueExpression", "wf_valueexpression");
		}
		// The current default value is read from the grid's focus row and drives which custom
		// parameter is sent.
		Object defaultVal = getModel().getValue(DEFAULT_VAR_VALUE, ((EntryGrid) this.getControl(VARIABLES)).getEntryState().getFocusRow());
        parameter.setCustomParam("entityNumber", DesignerModelUtil.getProperty(properties, "entraBill"));
        parameter.setCustomParam(BILLNAME, DesignerModelUtil.getProperty(properties, "entraBillName"));
        parameter.setCustomParam("isVal", Boolean.TRUE);
		if (BIZAPPLIER.equals(variableName)) {
			parameter.setCustomParam("filter", "F7");
		}
        String expression = null;
		// An empty default value sends neither an expression nor a tip, so the form opens blank.
		if (WfUtils.isNotEmptyString(defaultVal)) {
			expression = defaultVal.toString();
			// An expression such as "${amount}" becomes "amount". The replaceAll removes every $,
			// { and }, so "${a.b}" becomes "a.b". This is the reverse of the wrapping done in
			// updateVariableDefaultVal.
			if (expression.startsWith("${") && expression.matches("\\$\\{.+\\}")) {
				expression = expression.replaceAll("\\$|\\{|\\}", "");
				parameter.setCustomParam("expression", expression);
			} else if (GROUPBY.equals(variableName)) {
				// For taskGroupBy, a non-expression default is display text, so the form receives
				// the JSON stored by updateGroupByDefValue instead.
				parameter.setCustomParam("expression", getModel().getValue(VARIABLE_GROUP_REALVALUE, ((EntryGrid) this.getControl(VARIABLES)).getEntryState().getFocusRow()));
			} else {
				parameter.setCustomParam("tip",
						ResManager.loadKDString("当前值不是表达式，表达式页面将显示默认值", "WorkflowProcessVariablePlugin_1", "bos-wf-formplugin", new Object[0]));
			}
		}

        this.getView().showForm(parameter);
    }   
    
    private void showVariableName(String formId, String controlName) {
       // modelType is inherited. Only "WorkflowModel" opens the built-in variable picker; any
       // other model type only shows a tip.
       if("WorkflowModel".equals(modelType)) {
       	   FormShowParameter parameter = new FormShowParameter();
       	   parameter.getOpenStyle().setShowType(ShowType.Modal);
       	   parameter.setFormId(formId);
           parameter.setCaption(ResManager.loadKDString("流程内置变量","WorkflowProcessVariablePlugin_2","bos-wf-formplugin", new Object[0]));
           String variableName = (String)getModel().getValue(VARIABLE_NAME);
           parameter.setCustomParam("params", variableName);
           parameter.setCustomParam("modelType", modelType);
           parameter.setCloseCallBack(new CloseCallBack(this, controlName));
           this.getView().showForm(parameter);
         } else {
        this.getView().showTipNotification(ResManager.loadKDString("业务流没有内置变量。", "WorkflowProcessVariablePlugin_5", "bos-wf-formplugin", new Object[0]));
       }
    }
    
    @Override
    protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex){
        String tip = null;
		if (VARIABLE_NAME.equals(propName) && (tip = validateVariable((String) oldValue)) != null) {
            this.getModel().setValue(propName, oldValue, rowIndex);
            this.getView().showTipNotification(tip, 6000);
		} else if (VARIABLE_NAME.equals(propName) && GROUPBY.equals(newValue)) {
			getModel().setValue(DEFAULT_VAR_VALUE, "", rowIndex);
			getModel().setValue(VARIABLE_GROUP_REALVALUE, "", rowIndex);
	           super.propertyChanged(propName, newValue, oldValue, rowIndex);
	    } else if (DEFAULT_VAR_VALUE.equals(propName)) {
			variableDefaultValueChanged(propName, newValue, oldValue, rowIndex);
        } else {
            super.propertyChanged(propName, newValue, oldValue, rowIndex);
        }
    }

	private void variableDefaultValueChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
		// super runs first, then the row's name is checked, so only an hr_scheme row triggers the
		// stencil reload.
		super.propertyChanged(propName, newValue, oldValue, rowIndex);

		String variableName = (String) this.getModel().getValue(VARIABLE_NAME, rowIndex);
		if ("hr_scheme".equals(variableName)) {
			this.hrSchemeVariableChanged();// 招聘变量需要重新加载模板
		}
	}

	/**
	 * Finds the IDE's WorkflowDesignerIDEPlugin through the form's plugin proxy. If it is not
	 * registered, nothing is refreshed. sendFormAction pushes the refreshed IDE view to the
	 * client.
	 */
	private void hrSchemeVariableChanged() {
		// 重新设置模板变量后，要触发更新IDE的待设计节点面板，重新加载“招聘模板节点”
		IFormView ideView = this.getIdeFormView();
		FormViewPluginProxy proxy = ideView.getService(FormViewPluginProxy.class);
		WorkflowDesignerIDEPlugin idePlugin = (WorkflowDesignerIDEPlugin) proxy.getPlugin(WorkflowDesignerIDEPlugin.class.getName());
		if (idePlugin != null) {
			idePlugin.refreshStencilsPanel();// 刷新业务流节点面板
			this.getView().sendFormAction(ideView);
		}
	}

    /**
     * Parses the current model JSON and walks every "condition" partial and each rule entry in it.
     * The first entry whose param number equals the variable yields a message with the element's
     * name, number and rule type, worded for a sequence flow or for a node. It returns null when
     * no rule references the variable, and also when any exception is logged, so in both cases the
     * change is allowed.
     */
    private String validateVariable(String variable) {
        
        // 变量已被条件规则引用时，返回提示信息
        String modelJson = getModelJsonString();
        try {
            BpmnModel bpmnModel = DesignerModelUtil.getBpmnModel(modelJson);
            Map<String, List<DynamicModelPartial>> partialMap = bpmnModel.getMainProcess().getDynamicModelPartial();
            List<DynamicModelPartial> partials = partialMap.get("condition");
            ConditionalRuleEntity condition = null;
            BaseElement elt = null;
            String seqTip = ResManager.loadKDString("修改失败！%1s[%2s]连线的 %3s 已引用此变量！","WorkflowProcessVariablePlugin_3","bos-wf-formplugin", new Object[0]);
            String nodeTip = ResManager.loadKDString("修改失败！%1s[%2s]节点的 %3s 已引用此变量！","WorkflowProcessVariablePlugin_4","bos-wf-formplugin", new Object[0]);
            for (DynamicModelPartial partial : partials) {
                elt = partial.getFlowElement();
                condition = (ConditionalRuleEntity)partial.getPartial();
                for (ConditionalEntity item : condition.getEntryentity()){
                    if (item.getParamnumber().equals(variable)) return String.format(elt instanceof SequenceFlow ? seqTip : nodeTip, elt.getName(), elt.getNumber(), ConditionalRuleType.getTypeName(condition.getType()));
                }
            }
            return null;
        } catch (Exception e) {
            log.error(String.format("变量校验出错--模型转换出错！ %s", e.getMessage()));
            return null;
        }
    }
    
    @Override  
    public void closedCallBack(ClosedCallBackEvent evt) {
        // A null result from the closed form is ignored entirely, including the super handling.
        if (evt.getReturnData() == null) return;
        String actionId = evt.getActionId();
        switch(actionId){
            case "valueExpression":
                this.updateVariableDefaultVal(evt.getReturnData());
                break;
            case VARIABLE_NAME:
                this.updateVariableName((Map)evt.getReturnData());
                break;
			case GROUPBY:
				this.updateGroupByDefValue(evt.getReturnData());
            default:
                super.closedCallBack(evt);
        }
    }

	/**
	 * The map returned by the grouping form is stored twice. Its "showinfo" text becomes the
	 * visible default value, and the whole map, serialized to JSON, goes into the real-value
	 * column for openValueExpression to send back later.
	 */
	private void updateGroupByDefValue(Object returnData) {
		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>) returnData;
		EntryGrid grid = (EntryGrid) this.getControl(VARIABLES);
		// Uses the first selected grid row, so at least one row must be selected when the form
		// closes.
		int rowIndex = grid.getSelectRows()[0];
		this.getModel().setValue(DEFAULT_VAR_VALUE, data.get("showinfo"));
		this.getModel().setValue(VARIABLE_GROUP_REALVALUE, SerializationUtils.toJsonString(data), rowIndex);
	}
    
    @SuppressWarnings("unchecked")
    private void updateVariableDefaultVal(Object returnData) {
        if (returnData instanceof Map) {        	
            Map<String, String> data = (Map<String, String>)returnData;
            if(WfUtils.isNotEmpty(data.get("prop"))){
                String expression = data.get("expression");
                EntryGrid grid = (EntryGrid) this.getControl(VARIABLES);
        		int rowIndex = grid.getSelectRows()[0];
                this.getModel().setValue(DEFAULT_VAR_VALUE, String.format("${%s}", expression), rowIndex);
            	Map<String, Object> propMap = (Map<String, Object>) SerializationUtils.fromJsonString(data.get("prop"), Map.class);
            	String valueType = propMap.get("valuetype").toString().toLowerCase();
            	// valueType string,date,number,boolean
            	if ("string,date,number,boolean".contains(valueType)){
        			this.getModel().setValue(VAR_TYPE,  valueType, rowIndex);
            	} else {
            	    if ((Boolean) propMap.get("hasquotes")) {
            		    this.getModel().setValue(VAR_TYPE,  "string", rowIndex);
            	    } else {
            		    this.getModel().setValue(VAR_TYPE,  "number", rowIndex);
            	    }
            	}
            }
        }
    }
    
    /**
     * A non-empty map sets the focus row's name to variablesId and its description to
     * variablesName. taskGroupBy forces the type to "string" and disables the type combo on that
     * row; any other id re-enables it. A null or empty map clears both cells.
     */
    private void updateVariableName(Map<String,String> variables){
        int focusRow = this.getEntryEntityFocusRow(VARIABLES);
        if (variables != null && variables.size() > 0){
            String variablesId = variables.get("variablesId");
            String variablesName = variables.get("variablesName");
            this.getModel().setValue(VARIABLE_NAME, variablesId,focusRow);
            this.getModel().setValue(VARIABLES_DESCRIPTION, variablesName,focusRow);
			ComboEdit edit = (ComboEdit) this.getView().getControl(VAR_TYPE);
			if (GROUPBY.equals(variablesId)) {
				edit.setEnable("", Boolean.FALSE, focusRow);
				this.getModel().setValue(VAR_TYPE, "string", focusRow);
			} else {
				edit.setEnable("", Boolean.TRUE, focusRow);
			}
        } else {
            this.getModel().setValue(VARIABLE_NAME, null,focusRow);
            this.getModel().setValue(VARIABLES_DESCRIPTION, null,focusRow); 
        }
    }



	@Override
    public void afterAddRow(AfterAddRowEventArgs e) {
    	String name = e.getEntryProp().getName();
    	if (VARIABLES.equals(name)) {
    		RowDataEntity data = e.getRowDataEntities()[0];
    		String id = data.getDataEntity().getString(VARIABLE_ID);
    		if(WfUtils.isEmpty(id)) {
    			id = BpmnDiffUtil.getListElementId(VARIABLES);
    		}
    		data.getDataEntity().set(VARIABLE_ID, id);
    	}
    	super.afterAddRow(e);
    }
    
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		int[] indexes = e.getRowIndexs();
		String name = e.getEntryProp().getName();
		boolean isHrScheme = false;
		if (VARIABLES.equals(name)) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> variables = (List<Map<String, Object>>) BpmnModelUtil
					.getProperty(getCellProperties(), String.format("%s.%s", "variableGroup", "variables"));
			if (variables != null && !variables.isEmpty() && indexes.length > 0) {
				Map<String, Object> variable = variables.get(indexes[0]);
				isHrScheme = "hr_scheme".equals(variable.get("name"));// 模板变量
			}
		}
		super.afterDeleteRow(e);
		if(isHrScheme) {
            this.hrSchemeVariableChanged();// 删除招聘变量，需要重新加载模板
		}
	}
    
}
