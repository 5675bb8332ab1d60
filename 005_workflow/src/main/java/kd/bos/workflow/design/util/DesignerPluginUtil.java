/*
 * Static helpers for workflow designer form plugins, mostly building FormShowParameter objects
 * that open editors and pickers (condition rules, external interfaces, value expressions, custom
 * forms, lists) modally, in a container or in a tab. The private getFormShowParameter factory
 * attaches a CloseCallBack that pairs the calling plugin with an action id, so a closed dialog's
 * result reaches that plugin's callback under that id. Several openers copy custom params such as
 * hideParameterConfig or schemeId from the calling view's own show parameter, so they depend on
 * how that view was opened. The rest supplies execution-time combo items, turns locale values and
 * JSON arrays into display text, finds plugins on a view, walks client form metadata for a
 * flexpanel, and loads task transfer records. The only static state is the logger; getUserName
 * uses a caller-owned map as its cache.
 */
package kd.bos.workflow.design.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.workflow.design.plugin.AbstractWorkflowConfigurePlugin;
import kd.bos.workflow.design.plugin.ISupportDesignerModelChange;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.flowchart.TaskHandleRecordsHelper;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.rule.util.ExpressionPropUtils;
import kd.bos.workflow.service.WorkflowService;

/**
 * 流程设计器插件工具类
 */
public class DesignerPluginUtil {

	/**
	 * Private constructor so the class cannot be instantiated; every member is static.
	 */
	private DesignerPluginUtil() {}

    /**
     * Shared logger used by getOperationShowValue, getUserName and getTransferRecordsData.
     */
    private static final Log log = LogFactory.getLog(DesignerPluginUtil.class);

	/**
	 * 获取AbstractWorkflowConfigurePlugin的插件实例
	 * @param configureView
	 * @return
	 */
    public static AbstractWorkflowConfigurePlugin getConfigureViewPlugin(IFormView configureView) {
    	// Walks the plugins registered on the view's plugin proxy in order and returns the first
    	// that extends AbstractWorkflowConfigurePlugin, or null when none does.
    	FormViewPluginProxy proxy = configureView.getService(FormViewPluginProxy.class);
    	List<IFormPlugin> plugins = proxy.getPlugIns();
    	for(IFormPlugin plugin:plugins) {
    		if(plugin instanceof AbstractWorkflowConfigurePlugin) {
    			return (AbstractWorkflowConfigurePlugin)plugin;
    		}
    	}
    	return null;
    }
    
    /**
     * 打开条件设计器规则输入框
     * @param view  容器所在视图
     * @param plugin 表单插件
     * @param properties 属性参数
     * @param modelJson  模型JSON
     * @param itemId  条件节点ID
     * @param type  条件类型
     * @param property  属性名称
     * @param actionId  动作ID
     * @return  返回条件规则窗口的ID
     */
    public static String openConditionalRule(IFormView view, IFormPlugin plugin,
                                             JSONObject properties, String modelJson, String itemId,
                                             ConditionalRuleType type, String property, String actionId) {
        // The stored rule under the given property is cast to JSONObject; when it is absent, null
        // is passed on and the rule editor opens with no value.
        JSONObject conditionRule = (JSONObject) DesignerModelUtil.getProperty(properties, property);
        String conditionValue = conditionRule != null ? conditionRule.toJSONString() : null;
        return openConditionalRule(type, view, plugin, conditionValue, modelJson, itemId, property, actionId);
    }
 
    /**
     * 打开条件设计器规则输入框
     * @param type 条件类型
     * @param view 容器所在视图
     * @param plugin 表单插件
     * @param conditionValue 条件值JSON对象
     * @param modelJson 模型JSON
     * @param itemId 条件节点ID
     * @param property 属性名称
     * @param actionId 动作ID
     * @return 条件规则窗口的ID
     */
    public static String openConditionalRule(ConditionalRuleType type, IFormView view,
                                             IFormPlugin plugin, String conditionValue,
                                             String modelJson, String itemId,
                                             String property, String actionId) {
        // The parameter is shown from the calling view, and the returned page id lets the caller
        // identify the rule window later.
        FormShowParameter parameter = getConditionalRuleParameter(type, view, plugin,
                conditionValue, modelJson, itemId, property, actionId);
        view.showForm(parameter);
        return parameter.getPageId();
    }

    
    /**
     * 获取条件设计器参数配置对象
     * @param type 条件类型
     * @param view 当前视图
     * @param plugin 表单插件
     * @param conditionValue 条件值JSON对象
     * @param modelJson 模型JSON
     * @param itemId 条件节点ID
     * @param property 属性参数
     * @param actionId 动作ID
     * @return 表单参数对象
     */
    public static FormShowParameter getConditionalRuleParameter(ConditionalRuleType type,
                                                                IFormView view,
                                                                IFormPlugin plugin,
                                                                String conditionValue,
                                                                String modelJson,
                                                                String itemId,
                                                                String property,
                                                                String actionId) {
        // The context map bundles the rule type string, model JSON, property name and a nested
        // nodeProperties map holding the itemId.
        String typeStr = type.toString();
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("type", typeStr);
        context.put("model", modelJson);
        // For processStartUp the property is always sent as an empty string, whatever property the
        // caller passed.
        context.put("property", ConditionalRuleType.processStartUp == type ? "" : property);
        Map<String, Object> nodeProperties = new HashMap<String, Object>();
        nodeProperties.put("itemId", itemId);
        context.put("nodeProperties", nodeProperties);
        
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("context", context);
        // value carries the serialized rule JSON, or null when there is no existing rule.
        params.put("value", conditionValue);
        
        // The caption comes from the type-name lookup, since the window's title bar is hidden
        // below.
        String typeName = ConditionalRuleType.getTypeName(typeStr);
        // Opens wf_conditionrule_update modally, with the close callback routed to plugin under
        // actionId.
        FormShowParameter parameter = getFormShowParameter(plugin, "wf_conditionrule_update", actionId);
        parameter.setShowTitle(false);
        parameter.setCaption(typeName);
        parameter.setCustomParams(params);
        // isDefaultScheme and schemeId are forwarded from the calling view's show parameter; if
        // that view lacks them, null is set.
        parameter.setCustomParam("isDefaultScheme", view.getFormShowParameter().getCustomParam("isDefaultScheme"));
        parameter.setCustomParam("schemeId", view.getFormShowParameter().getCustomParam("schemeId"));
        if ("skipcondition".equals(actionId)) {
            parameter.setCustomParam("needSourceElement", true); // 分支跳出条件需要判断是否存在当前节点的流程元素
        }
        parameter.setHasRight(true);
        return parameter;
    }
    
     
    /**
     * 在容器中打开外部接口窗口
     * 
     * @param view
     *            [in] 表单插件所在视图
     * @param plugin
     *            [in] 表单插件
     * @param types
     *            [in] 解决方案过滤
     * @param entityId
     *            [in] 单据Id
     * @param value
     *            [in] 属性值
     * @param targetKey
     *            [in] 容器标识
     */
    public static String openExtItfInContainer(IFormView view, IFormPlugin plugin, String types, String entityId,
                                               String value, String targetKey) {
        // The property value is wrapped in a map under "value" and sent as the data custom param,
        // the same shape openExternalInterface uses.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("value", value);
        // The action id is fixed to "externalInterface", and the modal default from the factory is
        // replaced by InContainer, rendering inside the control named by targetKey.
        FormShowParameter parameter = getFormShowParameter(plugin, "wf_external_interface", "externalInterface");
        parameter.setShowTitle(false);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(targetKey);
        parameter.setCustomParam("entityId", entityId);
        parameter.setCustomParam("data", data);
        parameter.setCustomParam("types", types);
        // hideParameterConfig and optionalActions are copied from the calling view so the embedded
        // picker inherits its restrictions.
        parameter.setCustomParam("hideParameterConfig",
        		view.getFormShowParameter().getCustomParam("hideParameterConfig"));
        parameter.setCustomParam("optionalActions",
        		view.getFormShowParameter().getCustomParam("optionalActions"));
        view.showForm(parameter);
        return parameter.getPageId();
    }
	
    /**
     * 打开外部接口窗口
     * @param view
     *            [in] 表单插件所在视图
     * @param plugin
     *            [in] 表单插件
     * @param types
     *            [in] 解决方案过滤
     * @param entityId
     *            [in] 单据Id
     * @param value
     *            [in] 属性值
     */
    public static String openExternalInterface(IFormView view, IFormPlugin plugin, String types, String entityId,
			String value) {
		// Defaults singleOperation to false.
		return openExternalInterface(view, plugin, types, entityId, value, false);
	}

	/**
	 * 打开外部接口窗口
	 * 
	 * @param view
	 *            [in] 表单插件所在视图
	 * @param plugin
	 *            [in] 表单插件
	 * @param types
	 *            [in] 解决方案过滤
	 * @param entityId
	 *            [in] 单据Id
	 * @param value
	 *            [in] 属性值
	 * @param singleOperation
	 *            [true:单据头只用选择一个操作,false:单据头必须选择多个操作]
	 */
	public static String openExternalInterface(IFormView view, IFormPlugin plugin, String types, String entityId,
			String value, boolean singleOperation) {
		// Defaults the callback action id to "externalInterface".
		return openExternalInterface(view, plugin, types, entityId, value, singleOperation, "externalInterface");
	}

	/**
	 * 打开外部接口窗口
	 * 
	 * @param view
	 *            [in] 表单插件所在视图
	 * @param plugin
	 *            [in] 表单插件
	 * @param types
	 *            [in] 解决方案过滤
	 * @param entityId
	 *            [in] 单据Id
	 * @param value
	 *            [in] 属性值
	 * @param singleOperation
	 *            [true:单据头只用选择一个操作,false:单据头必须选择多个操作]
	 * @param actionId
	 *            [in] 提交动作Id，处理插件根据该参数进行处理
	 */
	public static String openExternalInterface(IFormView view, IFormPlugin plugin, String types, String entityId,
			String value, boolean singleOperation, String actionId) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("value", value);
		// A caller-chosen actionId lets one plugin tell several external interface dialogs apart
		// when their close callbacks arrive.
		FormShowParameter parameter = getFormShowParameter(plugin, "wf_external_interface", actionId);
        // The modal dialog gets a fixed 460 by 360 inline size.
        StyleCss style = new StyleCss();
        style.setWidth("460");
        style.setHeight("360");
		parameter.getOpenStyle().setInlineStyleCss(style);
		parameter.setCustomParam("showButtonPanel", Boolean.TRUE);
		parameter.setCustomParam("entityId", entityId);
		parameter.setCustomParam("data", data);
		parameter.setCustomParam("types", types);
		parameter.setCustomParam("hideParameterConfig",
				view.getFormShowParameter().getCustomParam("hideParameterConfig"));
		// operationSingle is only set when true; otherwise the parameter is absent rather than
		// false.
		if (singleOperation) {
			parameter.setCustomParam("operationSingle", true);
		}
		view.showForm(parameter);
		return parameter.getPageId();
	}

    /**
     * 打开字段赋值表达式
     * 
     * @param view
     *            容器所在视图
     * @param plugin
     *            表单插件
     * @param value
     *            参数值
     */
    public static String openExpressionPage(IFormView view, IFormPlugin plugin, String value) {
    	// entityId and modelJson are read from the calling view's show parameter; entityId must
    	// resolve in EntityMetadataCache because getName is called on the result directly.
    	FormShowParameter formShowParameter = view.getFormShowParameter();
        String entityId = (String)formShowParameter.getCustomParam("entityId");
        String entityNumber = EntityMetadataCache.getDataEntityTypeById(entityId).getName();
        String modelJson = (String)formShowParameter.getCustomParam("modelJson");

        FormShowParameter parameter = getFormShowParameter(plugin, "wf_valueexpression", "valueExpression");
        parameter.setCustomParam("bpmnModel", modelJson);
        parameter.setCustomParam("entityNumber", entityNumber);
        parameter.setCustomParam("ruleType", ConditionalRuleType.skip);
        // An empty value sends neither expression nor tip, so the editor opens blank.
        if (WfUtils.isNotEmpty(value)) {
            if (ExpressionPropUtils.isExpressionValue(value)) {
                // Every "$", "{" and "}" is removed, so "${a.b}" becomes "a.b" before it is handed
                // to the editor.
                value = value.replaceAll("\\$|\\{|\\}", ""); // 去除表达式分隔符
                parameter.setCustomParam("expression", value);
            } else {
                // A non-empty value that is not an expression is not passed on; the editor shows a
                // tip instead.
                parameter.setCustomParam("tip", WFMultiLangConstants.getValueIsNotExpressionTip());
            }
        }
        view.showForm(parameter);
        return parameter.getPageId();
    }

    /**
     * Common factory for modal dialogs: form id, Modal show type and a CloseCallBack pairing
     * plugin with actionId; callers change the open style afterwards when they need another
     * placement.
     */
    private static FormShowParameter getFormShowParameter(IFormPlugin plugin, String formId, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
    
    /**
     * 获取默认下拉框选项:节点离开时
     * @return
     */
    public static ComboItem getDefaultPluginComboItem() {
    	// Single "end" item, used as the default execution-time option.
    	return new ComboItem(new LocaleString(WFMultiLangConstants.getTextWhenNodeLeaves()),"end");
    }
    
    /**
     * 获取任务或参与人下拉框选项.节点运行时,生成任务后,转办后,加签后,加签答复后,加签取消后
     * @return
     */
    public static List<ComboItem> getRunPluginComboItems() {
        // Six items in fixed order; the second argument of each ComboItem is the key value, the
        // LocaleString its display text.
        List<ComboItem> combos = new ArrayList<ComboItem>();
        combos.add(new ComboItem(new LocaleString(WFMultiLangConstants.getTextWhenNodeRun()),"approverModify"));
        combos.add(new ComboItem(new LocaleString(WFMultiLangConstants.getTextAfterCreateTask()),"afterCreate"));
        combos.add(new ComboItem(new LocaleString(WFMultiLangConstants.getTextAfterTransferTask()),"afterTransfer"));
        combos.add(new ComboItem(new LocaleString(WFMultiLangConstants.getTextAfterCoordinateReq()), "afterCoordReq"));
        combos.add(new ComboItem(new LocaleString(WFMultiLangConstants.getTextAfterCoordinateReply()),"afterCoordReply"));
        combos.add(new ComboItem(new LocaleString(WFMultiLangConstants.getTextAfterCoordinateCancel()), "afterCoordCancel"));
        return combos;
    }

	/**
     * 获取任务或参与人下拉框选项(针对单据类别定制的)
     * @return
     */
    public static List<ComboItem> getRunPluginForBillTaskComboItems() {
        // Same as the first three items of getRunPluginComboItems, leaving out the three
        // coordinate events.
        List<ComboItem> combos = new ArrayList<ComboItem>();
        combos.add(new ComboItem(new LocaleString(WFMultiLangConstants.getTextWhenNodeRun()),"approverModify"));
        combos.add(new ComboItem(new LocaleString(WFMultiLangConstants.getTextAfterCreateTask()),"afterCreate"));
        combos.add(new ComboItem(new LocaleString(WFMultiLangConstants.getTextAfterTransferTask()),"afterTransfer"));
        return combos;
    }
    /**
     * 获取到达该节点事件集合
     * @return
     */
    public static List<ComboItem> getEntryPluginExecutionTime(Object modelType,String stencilType){
    	// "normal" is always first; reject and jump follow only when modelType equals
    	// "WorkflowModel", so a null or other model type skips them. Example: WorkflowModel with a
    	// user task stencil gives four items.
    	List<ComboItem> items = new ArrayList<ComboItem>();
    	items.add(new ComboItem(new LocaleString(ResManager.loadKDString("正常进入时","DesignerPluginUtil_1","bos-wf-formplugin",new Object[0])),"normal"));
    	if("WorkflowModel".equals(modelType)){//审批流增加 驳回进入、跳转进入选项。
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("驳回进入时","DesignerPluginUtil_2","bos-wf-formplugin",new Object[0])),"reject"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("跳转进入时","DesignerPluginUtil_3","bos-wf-formplugin",new Object[0])),"jump"));
    	}
		// 只有在任务节点排除了审批中心节点才有用
    	if (BpmnModelUtil.instanceofUserTaskExcludeSSCApprove(stencilType)) {
    		// calculate_participant is added only when the stencil is a user task other than the
    		// shared-service-centre approval node.
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("计算任务参与人时","DesignerPluginUtil_10","bos-wf-formplugin",new Object[0])),"calculate_participant"));
    	}
    	return items;
    }
    
    /**
	 * 获取节点运行时事件集合
	 * 
	 */
	public static List<ComboItem> getRunPluginExecutionTime() {
		// Single approverModify item, the same key as the first entry of the run combo lists.
		List<ComboItem> items = new ArrayList<ComboItem>();
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("参与人改变时","DesignerPluginUtil_4","bos-wf-formplugin",new Object[0])),"approverModify"));
		return items;
	}

	/**
	 * 从对象中,获取当前语言字段
	 * @param value
	 * @return
	 */
	public static String getLocaleValue(Object value) {
		// Null gives an empty string, an ILocaleString gives its current-locale value, and a Map
		// is read by the current request language; a map lacking that language yields the text
		// "null" through String.valueOf.
		if (value == null) {
			return "";
		}
		String localeValue = null;
		if (value instanceof ILocaleString) {
			localeValue = String.valueOf(((ILocaleString) value).getLocaleValue());
		} else if (value instanceof Map) {
			localeValue = String.valueOf(((Map) value).get(RequestContext.get().getLang().toString()));
		} else {
			localeValue = String.valueOf(value);
		}
		return localeValue;
	}

	/**
	 * 获取可操作名称
	 * @param operation
	 * @return
	 */
	public static String getOperationShowValue(String operation) {
		try {
			// Parses operation as a JSON array of maps and joins their "name" entries, e.g.
			// [{"name":"Save"},{"name":"Submit"}] gives "Save,Submit"; any exception is logged and
			// an empty string returned.
			List<Map<String, String>> operations = SerializationUtils.fromJsonStringToList(operation, Map.class);
			int size = operations.size();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < size; i++) {
				Map<String, String> oper = operations.get(i);
				sb.append(oper.get("name"));
				// The comma is written only between entries, never after the last one.
				if (i < size - 1) {
					sb.append(",");
				}
			}
			return sb.toString();
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
			return "";
		}
	}

	/**
	 * 获取节点的参数转换的显示内容
	 * @param params
	 * @return
	 */
	public static String getNodeParamsShowText(JSONArray params) {
		// Null or empty arrays give an empty string; otherwise each element must be a JSONObject,
		// and its "number" values are joined with commas.
		if (params == null || params.isEmpty() ) {
			return "";
		}
		int size = params.size();
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < size; i++) {
			JSONObject param = (JSONObject)params.get(i);
			sb.append(param.getString("number"));
			if (i < size - 1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}

	/**
	 * 获取form表单定义
	 * @param formId
	 * @return
	 */
	public static Map<String, Object> getPageMetadata(String formId) {
		// Loads the client-side form metadata JSON through MetadataService and parses it into a
		// map, the structure getContainerControl searches.
		MetadataService metaService = ServiceFactory.getService(MetadataService.class);
		String metadata = metaService.loadClientFormMeta(formId);
		return (Map<String, Object>) SerializationUtils.fromJsonString(metadata, Map.class);
	}

	/**
	 * 获取提供设计器模型改变接口的插件
	 * @param view
	 * @return
	 */
	public static ISupportDesignerModelChange getSupportModelChangePlugin(IFormView view) {
		// Same search as getConfigureViewPlugin but by the ISupportDesignerModelChange interface,
		// and a null plugin list also returns null.
		FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
    	List<IFormPlugin> plugins = pluginProxy.getPlugIns();
    	if(plugins!=null) {
    		for(IFormPlugin plugin:plugins) {
    			if(plugin instanceof ISupportDesignerModelChange) {
    				return (ISupportDesignerModelChange)plugin;
    			}
    		}
    	}
    	return null;
	}

	/**
	 * 递归获取页面内容
	 * @param obj
	 * @param id
	 * @return
	 */
	public static Map<String, Object> getContainerControl(Map<String, Object> obj, String id) {
		// Depth-first, pre-order search through nested "items" lists; a node matches only when
		// both its id equals id and its type is "flexpanel", so a same-id node of another type is
		// skipped while its children are still searched. id must be non-null.
		List<Map<String, Object>> items = (List<Map<String, Object>>) obj.get("items");
		if (items == null) {
			return null;
		}
		for (Map<String, Object> item : items) {
			if (id.equals(item.get("id")) && "flexpanel".equals(item.get("type"))) {
				return item;
			}
			// Reassigning the loop variable only holds the recursive result for this iteration;
			// the list itself is untouched.
			item = getContainerControl(item, id);
			if (item != null) {
				return item;
			}
		}
		return null;
	}
	
	/*
	 * 单据体配置显示自定义表单
	 */
	public static void showCustomizedForm(IFormView view, Map<String, String> params) {
		// A non-empty url wins: it is opened and no form is shown.
		String url = params.get("url");
		if (WfUtils.isNotEmpty(url)) {
			view.openUrl(url);
			return;
		}
		// Without a url, formId is required; an empty one only shows a tip.
		String formId = params.get("formId");
		if (WfUtils.isEmpty(formId)) {
			view.showTipNotification(ResManager.loadKDString("链接FormId为空！","DesignerPluginUtil_5","bos-wf-formplugin",new Object[0]));
			return;
		}
		String width = params.get("width");
		String height = params.get("height");
		String taskId = params.get("taskId");
		String userId = params.get("userId");
		// taskId must be a numeric string, since Long.parseLong is applied to it.
		WorkflowService service = kd.bos.workflow.service.impl.ServiceFactory
				.getService(WorkflowService.class);
		// The task is read from the historic task table; a missing task ends with an error notice.
		HistoricTaskInstanceEntity task = service.getRepositoryService()
				.findEntityById(Long.parseLong(taskId), "wf_hitaskinst");
		if (task == null) {
			view.showErrorNotification(ResManager.loadKDString("找不到节点对应的任务！","DesignerPluginUtil_6","bos-wf-formplugin",new Object[0]));
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		// 传递用户ID、任务ID等参数
		parameter.setCustomParam("taskId", taskId);
		parameter.setCustomParam("userId", userId);
		parameter.setCustomParam("businessKey", task.getBusinessKey());
		parameter.setCustomParam("entityNumber", task.getEntityNumber());
		parameter.setCustomParam("activityId", task.getTaskDefinitionKey());
		OpenStyle style = new OpenStyle();
		StyleCss cssStyle = new StyleCss();
		// Only non-empty width and height are applied; otherwise the modal keeps its default size.
		if (WfUtils.isNotEmpty(height)) {
			cssStyle.setHeight(height);
		}
		if (WfUtils.isNotEmpty(width)) {
			cssStyle.setWidth(width);
		}
		style.setInlineStyleCss(cssStyle);
		style.setShowType(ShowType.Modal);
		parameter.setOpenStyle(style);
		view.showForm(parameter);
	}

	/**
	 * 在容器中打开form
	 * @param view
	 * @param formId
	 * @param targetKey
	 * @return
	 */
    public static String openFormInContainer(IFormView view, String formId, String targetKey) {
    	// Opens with no custom params.
    	return openFormInContainer(view, formId, targetKey, null);
    }
    
	/**
	 * 在容器中打开form
	 * @param view
	 * @param formId
	 * @param targetKey
	 * @return
	 */
    public static String openFormInContainer(IFormView view, String formId, String targetKey, Object[] params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(targetKey);
        //参数设置
        if(params!=null && params.length>1) {
        	Map<String, Object> customParams = parameter.getCustomParams();
        	for(int i=0;i<params.length;i+=2) {
        		customParams.put((String)params[i], params[i+1]);
        	}
        }
        view.showForm(parameter);
        return parameter.getPageId();
    }
    
	/**
	 * 打开列表
	 * @param view
	 * @param formId
	 * @param params
	 * @return
	 */
	public static String openFormListPage(IFormView view, String formId,Object... params) {
		// Lists open through the generic bos_list form, with formId as the bill form it lists.
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_list");
		parameter.setBillFormId(formId);
		return openForm(view,parameter,params);
	}
    
	/**
	 * 打开表单
	 * @param view
	 * @param formId
	 * @param params
	 * @return
	 */
    public static String openFormPage(IFormView view, String formId,Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return openForm(view,parameter,params);
    }

    /**
     * Takes the same flat key/value params; a String "caption" value also becomes the window
     * caption. fromPageId always records the calling view.
     */
    public static String openForm(IFormView view, FormShowParameter parameter,Object... params) {
        if(params!=null && params.length>1) {
        	Map<String, Object> customParams = parameter.getCustomParams();
        	for(int i=0;i<params.length;i+=2) {
        		String key = (String) params[i];
        		Object value = params[i + 1];
				if ("caption".equals(key) && value instanceof String) {
					parameter.setCaption((String) value);
				}
				customParams.put(key, value);
        	}
        }
        parameter.setCustomParam("fromPageId", view.getPageId());
        // Placement order: a tab control view found by DesignerModelUtil gets a new tab in
        // "_submaintab_"; otherwise a non-modal window opens from the parent view if there is one,
        // else from the view itself.
        IFormView tabView = null;
        if ((tabView = DesignerModelUtil.getTabControlView(view)) != null) {
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            tabView.showForm(parameter);
            // The form is shown on another view, so view.sendFormAction passes that view's actions
            // along with the current view.
            view.sendFormAction(tabView);
        } else {
            parameter.getOpenStyle().setShowType(ShowType.NonModal);
            if (view.getParentView() != null) {
                view.getParentView().showForm(parameter);
                // Same forwarding as the tab case, here for the parent view.
                view.sendFormAction(view.getParentView());
            } else {
                view.showForm(parameter);
            }
        }
        return parameter.getPageId();
    }
    
    /**
     * 检查工作流服务(是否使用工作流部署)
     * @param view
     * @return
     */
    public static boolean checkWorkflowInService(IFormView view) {
    	// Probes the workflow service by fetching it and its repository service; any exception
    	// shows its message on the view and returns false.
    	try {
			WorkflowService service = kd.bos.workflow.service.impl.ServiceFactory
					.getService(WorkflowService.class);
			service.getRepositoryService();
    	}catch(Exception e) {
    		view.showMessage(e.getMessage());
    		return false;
    	}
    	return true;
    }

	/**
	 * 获取用户姓名
	 * @param userId
	 * @param nameMap
	 * @return
	 */
	public static String getUserName(Long userId, Map<Long, String> nameMap) {
		// An empty id gives an empty string. nameMap is a caller-owned, mutable cache: hits return
		// directly, and misses are looked up and stored, including an empty name for unknown users
		// so they are not queried again.
		if(WfUtils.isEmpty(userId)) {
			return "";
		}
        String name = nameMap.get(userId);
        if (name == null) {
            ILocaleString username = WfUtils.findUserName(userId);
            if (WfUtils.isNotEmpty(username)) {
                name = username.getLocaleValue();
            } else {
            	log.info(String.format("user: %s name is null!",userId));
                name = "";
            }
            nameMap.put(userId, name);
        }
        return name;
	}

	/**
	 * 获取任务转办记录
	 * @param taskId
	 * @param userId
	 * @param coordinate
	 * @param getTaskService
	 * @return
	 */
	public static List<TaskHandleLogEntity> getTransferRecordsData(String taskId, String userId, boolean coordinate,
			TaskService getTaskService) {
		List<TaskHandleLogEntity> taskHandleLogs = null;
        // taskId must be numeric; a null userId is treated as user 0.
        Long tid = Long.valueOf(taskId);
        Long uid = Long.valueOf(userId != null ? userId : "0");
        // Coordinate mode reads coordinate transfer records through TaskHandleRecordsHelper;
        // otherwise TaskService supplies the user's task transfer logs.
        if (coordinate) {
            taskHandleLogs = new TaskHandleRecordsHelper(tid).getUserCoordinateTransferRecord(uid);
        } else {
            taskHandleLogs = getTaskService.getUserTaskTransferLogs(tid, uid);
        }
        // A null or empty result is logged and returned as is, so callers may receive null.
        if (taskHandleLogs == null || taskHandleLogs.isEmpty()) {
        	log.info(String.format("task handleLogs is empty! %s  %s",taskId,userId));
        	return taskHandleLogs;
        }

        if (coordinate) {
            // Coordinate records are reversed in place, giving the opposite order to what the
            // helper returned.
            Collections.reverse(taskHandleLogs);
        }
        return taskHandleLogs;
	}

}
