/*
 * Drives a form for picking a workflow expression through a chain of cascading combo fields, and
 * returns the chosen expression and its property to the calling form. Each combo level lists
 * ExpressionProperty choices. The page cache holds that list under the combo's own name and holds
 * the selected property as JSON under currentProp, which the subject and expression fields mirror.
 * On open, an incoming expression string is split into function wrappers and a field path, then
 * replayed level by level to restore the selections. A modal function-configuration form can wrap
 * the selected field in functions, and the stack of function numbers is cached until the field
 * selection changes or the functions are cleared. On confirm, the selection is validated, an .id
 * suffix is added for entity fields, and both values go back to the parent.
 */
package kd.bos.workflow.taskcenter.plugin.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;
import kd.bos.workflow.engine.rule.expression.property.IExpressionProperty;
import kd.bos.workflow.engine.rule.expression.property.ProcessMarcoExpressionProp;
import kd.bos.workflow.engine.rule.util.ExpressionPropUtils;
import kd.bos.workflow.engine.rule.util.WfFunctionConfigUtils;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 表达式选择器
 */
public class WfValExpressionPlugin extends AbstractWorkflowPlugin {

	private static final String WF_VAL_EXPRESSION_PLUGIN_4 = "WfValExpressionPlugin_4";
	//当前基准表达式属性
	public static final String CURRENTPROPLIST = "currentPropList";
	/**
	 * Page-cache key for the JSON of the currently selected property.
	 * setViewWindowValAndCacheCurrentProp writes it; confirm, function configuration and function
	 * clearing read it.
	 */
	public static final String CURRENTPROP = "currentProp";

	//表单属性
	public static final String SUBJECT = "subject";//视图上属性的名字
	public static final String SHOW_EXPRESSION = "expression";//视图上属性表达式内容

	//视图体逻辑字段数据模板
	public static final String COMBOFIELD = "combofield";
	/**
	 * Combo controls are named COMBOFIELD plus a level index starting at 0. The same name is the
	 * page-cache key for that level's property list, so a level counts as shown exactly when this
	 * cache entry exists.
	 */
	public static final String COMBOFIELD_0 = "combofield0";

	//视图体逻辑字段数据模板之间的加号按钮
	public static final String ICONAP = "iconap";

	public static final String CONFIRM = "confirm";
	public static final String CANCEL = "cancel";
	/**
	 * Custom parameter whose text, when present, is shown as a three-second tip once the form has
	 * loaded.
	 */
	public static final String TIP = "tip";
	//允许的类型
	public static final String CONFIRMTYPE = "confirmType";
	//允许的类型提示
	public static final String CONFIRMTYPE_TIPS = "confirmType_tips";
	public static final String CONFIRMTYPE_ORG = "bos_org";
	
	//函数调用编码缓存栈
	public static final String CACHE_STACK_FUNCNUMBERS = "cache_funcNumsStack";
	//缓存所有函数属性 [ExpressionProperty]
	public static final String CACHE_ALL_FUNCTIONPROPS = "allFunctions";
	//函数配置
	public static final String BTN_SETFUNCTION = "set_function";
	/**
	 * BTN_SETFUNCTION above is also the action id of the function form's close callback. This
	 * button instead drops the cached function stack and restores the plain field expression.
	 */
	public static final String BTN_CANCELFUNCTION = "cancel_function";
	
	//扩展字段前缀
	public static final String PREFIX_EXPEXT_MC = "mc_";
	//实体字段表达式默认选择id字段
	public static final String SUFFIX_EXP_ID = ".id";
	
	private Log log =  LogFactory.getLog(this.getClass());

	/**
	 * Only the four buttons need click listeners. Combo selections arrive through propertyChanged.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(CONFIRM);
		this.addClickListeners(CANCEL);
		this.addClickListeners(BTN_SETFUNCTION);
		this.addClickListeners(BTN_CANCELFUNCTION);
	}

	@Override
	public void click(EventObject evt) {
		// All button constants are lowercase, so lowering the key makes the comparison
		// case-insensitive.
		String key = ((Control) evt.getSource()).getKey().toLowerCase();
		String propStr = "";
		if (CONFIRM.equals(key)) {
			//函数属性信息缓存
			String cacheFunctions = this.getPageCache().get(CACHE_STACK_FUNCNUMBERS);
			// A missing cache entry becomes an empty stack, which means no function wraps the
			// selected field.
			Stack<String> functions = WfUtils.isNotEmpty(cacheFunctions) ? SerializationUtils.fromJsonString(cacheFunctions, Stack.class) : new Stack<>();
			if (functions.isEmpty()) {
				propStr = this.getPageCache().get(CURRENTPROP);
			}else{
				// When the top function number is not found, an empty string comes back and the
				// flow ends in the "no data" tip below.
				propStr = getFunctionPropStr(functions);
			}
			
			if (WfUtils.isNotEmpty(propStr)) {
				ExpressionProperty prop = SerializationUtils.fromJsonString(propStr, ExpressionProperty.class);
				String expression = (String) this.getModel().getValue(SHOW_EXPRESSION);
				// These values are root nodes, not leaves. For example "proc.xEventParams" matches
				// the pattern, while "proc.x" does not.
				if(WfUtils.isEmpty(expression) || "model".equals(expression)||
						"proc".equals(expression) || "event".equals(expression)
						|| expression.matches("^proc\\.\\w+?EventParams$")){
					// Whether the selected node still has children decides which tip is shown:
					// select further down, or choose another expression.
					List<ExpressionProperty> props = ExpressionPropUtils.getNextProps(prop, this, null);
					if (props != null && props.size() > 0) {
						this.getView().showTipNotification(
								ResManager.loadKDString("属性表达式需要选到叶子节点，请往下选择。", "WfValExpressionPlugin_1", "bos-wf-formplugin"),
								3000);
					} else {
						this.getView().showTipNotification(
								ResManager.loadKDString("当前表达式没有数据，请选择其他表达式。", "WfValExpressionPlugin_2", "bos-wf-formplugin"),
								3000);
					}
					return;
				}
				FormShowParameter parameter = getView().getFormShowParameter();
				// Missing parameters become empty strings, so the F7 check below runs only when
				// both a filter type and an entity number were passed.
				String filterType = parameter.getCustomParam("filter") == null ? "":parameter.getCustomParam("filter").toString();
				String filterEntity = parameter.getCustomParam("F7number") == null ? "":parameter.getCustomParam("F7number").toString();
				Object confirmType = parameter.getCustomParam(CONFIRMTYPE);
				//限定可选字段的实体类型
				if (WfUtils.isNotEmptyString(confirmType) && null != prop && !confirmType.equals(prop.getEntityNumber())){
					this.getView().showTipNotification(String.format(ResManager.loadKDString("只能选择类型是%s的字段信息。", "WfValExpressionPlugin_9", "bos-wf-formplugin"),(Object[])parameter.getCustomParam(CONFIRMTYPE_TIPS)));
					return;
				}
				//验证字段选择
				if (WfUtils.isNotEmpty(filterEntity) && null != prop && "F7".equals(filterType) && !filterEntity.equals(prop.getEntityNumber())) {
					DynamicObject dym = BusinessDataServiceHelper.loadSingle("bos_formmeta", "name",
							new QFilter[] { new QFilter("number", "=", filterEntity) });
					String tipMsg = filterEntity;
					if(dym != null){
						tipMsg = dym.getString("name");
					}
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("只能选择类型是%s的字段信息。", "WfValExpressionPlugin_9", "bos-wf-formplugin"),
									tipMsg));
					return;
				}
				
				// Entity fields are returned with their id sub-field selected. afterCreateNewData
				// strips this suffix again when the form reopens.
				expression = addIDSuffix(prop, expression);
			
				//修改最后一级的表达式
				if(prop != null && WfUtils.isEmpty(prop.getExpression())){
					prop.setExpression(expression);
					prop.setName((String)this.getModel().getValue("subject"));
					// 设定全名称，用于前端显示
					prop.setFullName((String)this.getModel().getValue("subject"));
					propStr = SerializationUtils.toJsonString(prop);
				}
				

				// The parent receives two strings: the expression text under "expression" and the
				// property JSON under "prop".
				Map<String, String> data = new HashMap<String, String>();
				data.put("expression", expression);
				data.put("prop", propStr);

				this.getView().returnDataToParent(data);
				this.getView().close();
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("表达式没有数据哦！请选择数据.", "WfValExpressionPlugin_3", "bos-wf-formplugin"), 3000);
			}
		} else if (CANCEL.equals(key)) {
			this.getView().close();
		}else if(BTN_SETFUNCTION.equals(key)){
			//进入函数配置页面
			openFunctionConfigPage();
		}else if(BTN_CANCELFUNCTION.equals(key)){
			//清除函数配置
			cancelAllFunctionConfig();
		}
	}
	
	/**
	 * 获取栈顶函数对应的函数属性JSON，未找到时返回空串
	 * @param functions
	 * @return
	 */
	private String getFunctionPropStr(Stack<String> functions) {
		String funcPropStr = "";
		String topFunction = functions.peek();
		List<ExpressionProperty> allfuncProps = this.initFunctionProps();
		if (StringUtils.isNotEmpty(topFunction) && WfUtils.isNotEmptyForCollection(allfuncProps)) {
			for (ExpressionProperty func : allfuncProps) {
				if(topFunction.equalsIgnoreCase(func.getNumber())){
					ExpressionProperty funcProp = WfFunctionConfigUtils.buildFuncExpressionProp(func);
					//设置上下文有关联的属性值
					ExpressionProperty currProp = SerializationUtils.fromJsonString(this.getPageCache().get(CURRENTPROP),ExpressionProperty.class);
					WfFunctionConfigUtils.setFuncPropValues(funcProp, currProp);
					funcPropStr = SerializationUtils.toJsonString(funcProp);
					break;
				}
			}
		}
		return funcPropStr;
	}

	/**
	 * 表达式ID字段后缀， 不包括流程自带字段和扩展字段
	 * @param prop
	 * @param expression
	 * @return
	 */
	private String addIDSuffix(ExpressionProperty prop, String expression) {
		ExpressionProperty curProp = null;
		String newExpression = expression;
		if (prop != null) {
			if("function".equals(prop.getType()) && StringUtils.isNotEmpty(this.getPageCache().get(CURRENTPROP))){
				curProp = SerializationUtils.fromJsonString(this.getPageCache().get(CURRENTPROP),ExpressionProperty.class);
			}else{
				curProp = prop;
			}
			
			if (!"proc".equalsIgnoreCase(curProp.getPrefix()) && WfUtils.isNotEmpty(curProp.getEntityNumber()) && !curProp.getPath().startsWith(PREFIX_EXPEXT_MC)) {
				newExpression = expression.replace(curProp.getExpression(),curProp.getExpression() + SUFFIX_EXP_ID);
			}
		}
		return newExpression;
	}
	
	/**
	 * 打开函数配置表单页面
	 */
	private void openFunctionConfigPage(){
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("wf_function_configure");
		parameter.setCloseCallBack(new CloseCallBack(this, BTN_SETFUNCTION));
		
		String curPropStr = this.getPageCache().get(CURRENTPROP);
		//传递当前级别的表达式参数
		parameter.setCustomParam(CURRENTPROP, curPropStr);
		//函数属性缓存
		parameter.setCustomParam(CACHE_STACK_FUNCNUMBERS, this.getPageCache().get(CACHE_STACK_FUNCNUMBERS));
		//字段过滤条件
		parameter.setCustomParam("filter",this.getPageCache().get("filter"));
		
		this.getView().showForm(parameter);
	}
	
	/**
	 * 取消所有函数配置
	 */
	private void cancelAllFunctionConfig(){
		//清除函数返回值缓存
		removeFuncNumsCache();
		String curPropStr = this.getPageCache().get(CURRENTPROP);
		if(StringUtils.isNotEmpty(curPropStr)){
			ExpressionProperty currentProp = SerializationUtils.fromJsonString(curPropStr,ExpressionProperty.class);
			this.getModel().setValue(SHOW_EXPRESSION,currentProp.getExpression(),0);
			this.getModel().setValue(SUBJECT,WfUtils.isEmpty(currentProp.getFullName()) ? currentProp.getName() : currentProp.getFullName(),0);
		}
	}
	
	/**
	 * 移除函数返回值缓存
	 */
	private void removeFuncNumsCache(){
		this.getPageCache().remove(CACHE_STACK_FUNCNUMBERS);
	}
	
	/**
	 * 更新视图上表达式窗口显示属性值
	 * @param funcNumStack
	 */
	private void updateExpViewWin(Stack<String> funcNumStack){
		String curPropStr = this.getPageCache().get(CURRENTPROP);
		if(StringUtils.isNotEmpty(curPropStr)){
			ExpressionProperty currentProp = SerializationUtils.fromJsonString(curPropStr,ExpressionProperty.class);
			String showExpression = currentProp.getExpression();
			String showSubject = WfUtils.isEmpty(currentProp.getFullName()) ? currentProp.getName() : currentProp.getFullName();
			if(funcNumStack != null && !funcNumStack.isEmpty()){
				for(String funcNumber : funcNumStack){
					showExpression = String.format("%s(%s)", funcNumber,showExpression);
					showSubject = String.format("%s%s",showSubject,WfFunctionConfigUtils.getSubjectSuffixByFuncNumber(funcNumber));
				}
			}
			this.getModel().setValue(SHOW_EXPRESSION,showExpression);
			this.getModel().setValue(SUBJECT,showSubject);
		}else{
			this.getView().showTipNotification(ResManager.loadKDString("表达式没有数据哦！请选择数据.", "WfValExpressionPlugin_3", "bos-wf-formplugin"), 3000);
		}
	}

	/**
	 * Any exception here, including the parse errors thrown by recoverPropertys, is caught at the
	 * end and shown as an error. Levels restored before the failure stay as they were.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {

		try {
			// 从form参数获取当前的表达式
			FormShowParameter parameter = this.getView().getFormShowParameter();
			this.getPageCache().put("filter",(String) parameter.getCustomParam("filter"));
			this.getPageCache().put("F7number",(String) parameter.getCustomParam("F7number"));
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("entityNumber", parameter.getCustomParam("entityNumber"));
			params.put("bpmnModel", parameter.getCustomParam("bpmnModel"));
			params.put("ruleType", parameter.getCustomParam("ruleType"));
			params.put("eventnumber", parameter.getCustomParam("eventnumber"));
			/* 是否来自主题模型与应用设计器 */
			this.getPageCache().put("fromSubjectModelAndApp", (String) parameter.getCustomParam("fromSubjectModelAndApp"));
			/* 是否隐藏最后处理人和审批意见 */
			this.getPageCache().put("hideLastAssigneeAndCommentFlag", (String) parameter.getCustomParam("hideLastAssigneeAndCommentFlag"));
			
			/** 设置字段过滤条件 **/
			if(WfUtils.isNotEmptyString(parameter.getCustomParam("leftEntryPath")))
				this.getPageCache().put("leftEntryPath", (String) parameter.getCustomParam("leftEntryPath"));
			/** 设置字段过滤条件 END **/
			String expressionStr = (String) parameter.getCustomParam(SHOW_EXPRESSION);

			// Level 0 is always filled from the default properties, and its list is cached so that
			// the restore code can look up level-0 selections.
			ComboEdit combofield0 = this.getControl(COMBOFIELD_0);
			// 加载props,直接配置两个combofield，一个要选择的property, 一个property的二级property
			List<ExpressionProperty> defaultProps = ExpressionPropUtils.getDefaultProps(params, this);
			this.getPageCache().put(COMBOFIELD_0,SerializationUtils.toJsonString(defaultProps,true));
			List<ComboItem> items = this.getItems(defaultProps);
			combofield0.setComboItems(items);
			
			if (WfUtils.isNotEmptyString(parameter.getCustomParam(TIP))) {
				this.getView().showTipNotification((String) parameter.getCustomParam(TIP), 3000);
			}
			//加载函数props
			this.initFunctionProps();
			//处理表达式
			if (WfUtils.isNotEmpty(expressionStr)) {
				Stack<String> usedFunctions = new Stack<>();
				// Function wrappers are peeled off first, and the suffix added on confirm is
				// removed next. For example, f(model.a.id) yields the stack [f] and the field path
				// model.a.
				expressionStr = this.splitFunction(expressionStr,usedFunctions);
				if (expressionStr.endsWith(SUFFIX_EXP_ID) && !expressionStr.startsWith("event")) {
					expressionStr = expressionStr.substring(0, expressionStr.length() - SUFFIX_EXP_ID.length());
				}
				int si = 0;
				// Model and event paths are matched level by level from level 0. Any other path is
				// cut back one dot segment at a time until a process property matches: a.b.c is
				// tried, then a.b, then a. If nothing matches, no level is restored.
				if (expressionStr.startsWith("model") || expressionStr.startsWith("event")) {// 解析主单、单据体字段
					this.recoverPropertys(expressionStr, si);
				} else {// 解析引擎、扩展字段
					ProcessMarcoExpressionProp prop = ExpressionPropUtils.getPropByExpression(expressionStr, this);
					String s = expressionStr;
					while (prop == null && s.contains(".")) {
						s = s.substring(0, s.lastIndexOf("."));
						prop = ExpressionPropUtils.getPropByExpression(s, this);
					}
					if (prop != null) {
						String structurenumber = prop.getStructurenumber();
						int index = this.recoverExpression(structurenumber);
						// recoverExpression returns the level after the last restored one. The
						// part of the path beyond the matched prefix, without its dot, is matched
						// from that level.
						if (!s.equals(expressionStr)) {
							String ts = expressionStr.substring(s.length() + 1);
							this.recoverPropertys(ts, index);
						}
					}
				}
				
				//得到函数调用栈，更新视图表达式
				if(!usedFunctions.isEmpty()) updateExpViewWin(usedFunctions);
				
			} else {
				// With no incoming expression, the first default property is selected, and then
				// the first property of its children. A third-level list is shown when it has
				// entries, but nothing in it is selected.
				if (defaultProps.size() > 0) {
					ExpressionProperty ep = defaultProps.get(0);
					if(WfUtils.isNotEmpty(ep.getNumber()))
						this.getModel().setValue(COMBOFIELD_0, ep.getNumber());
					//级联下一级属性
					List<ExpressionProperty> secondLevelProps = ExpressionPropUtils.getNextProps(ep, this, null);
					if (secondLevelProps.size() > 0) {
						this.getView().setVisible(Boolean.TRUE, new String[] { ICONAP + "0" });
						this.showNextCombo(COMBOFIELD + 1,secondLevelProps);
						//配置第二级的
						ep = secondLevelProps.get(0);
						this.getModel().setValue(COMBOFIELD + 1, ep.getNumber());
						this.setViewWindowValAndCacheCurrentProp(ep);
						//继续更新下一级
						List<ExpressionProperty> threeLevelProps = ExpressionPropUtils.getNextProps(ep, this, null);
						if(threeLevelProps.size() > 0){
							this.getView().setVisible(Boolean.TRUE, new String[] { ICONAP + "1" });
							this.showNextCombo(COMBOFIELD + 2,threeLevelProps);
						}
					}else{
						//更新表达式框subexpression字段
						this.setViewWindowValAndCacheCurrentProp(ep);
					}
				} else {
					this.getView().showTipNotification(
							ResManager.loadKDString("传参（）为空，请检查", "WfValExpressionPlugin_8", "bos-wf-formplugin"), 3000);
				}
			}

		} catch (Exception ex) {
			this.getView().showErrorNotification(String.format(
					ResManager.loadKDString("表达式初始化错误。原因：%s", "WfValExpressionPlugin_14", "bos-wf-formplugin"), ex.getMessage()));
			this.log.error("表达式初始化错误！原因：" + WfUtils.getExceptionStacktrace(ex));
		}
	}

	/**
	 * 恢复明细字段的表达式
	 * 
	 * @param expressionStr
	 * @param si
	 */
	private void recoverPropertys(String expressionStr, int si) {
		String s = expressionStr;
		while (s.length() > 0) {
			String currentpropListJson = this.getPageCache().get(COMBOFIELD + si);
			if (WfUtils.isEmpty(currentpropListJson)) {
				s = "";
				throw new KDException(WFErrorCode.conditionParseError(),
						String.format(ResManager.loadKDString("第%s级props解析为空。", "WfValExpressionPlugin_5", "bos-wf-formplugin"), si));
			}
			List<ExpressionProperty> props = SerializationUtils.fromJsonStringToList(currentpropListJson, ExpressionProperty.class);
			if(props == null)
				props = new ArrayList<>();
			if (props.isEmpty()) {
				s = "";
			}
			// 重要：一定要重新排序，否则就变成 一个表达式不恰当的 A.A可以满足A.AA的表达式，所以A.AA就被截成 A + .A了。
			Collections.sort(props, new Comparator<ExpressionProperty>() {
				@Override
				public int compare(ExpressionProperty p1, ExpressionProperty p2) {
					if (p1.getNumber().length() == p2.getNumber().length()) {
						return 0;
					} else if (p1.getNumber().length() < p2.getNumber().length()) {
						return 1;
					} else
						return -1;
				}
			});

			boolean propsHasNotCurrentExpress = true;
			for (ExpressionProperty p : props) {
				String path = p.getPath();
				if (WfUtils.isEmpty(path)) {
					throw new KDException(WFErrorCode.conditionParseError(), String.format(
							ResManager.loadKDString("第%s级表达式属性获取错误，某个属性的路径为空", "WfValExpressionPlugin_6", "bos-wf-formplugin"), si));
				}
				
				if (s.startsWith(path)) {
					this.getModel().setValue(COMBOFIELD + si, path);
					this.setViewWindowValAndCacheCurrentProp(p);
					si++;
					List<ExpressionProperty> nextProps = ExpressionPropUtils.getNextProps(p, this, null);
					if (nextProps.size() > 0 && si < 8) {
						this.showNextCombo(COMBOFIELD + si,nextProps);
						int iconShow = si - 1;
						this.getView().setVisible(Boolean.TRUE, new String[] { ICONAP + iconShow });
					}
					s = s.substring(path.length());
					// The dot is removed only when the matched property has children. Otherwise
					// the leftover text keeps its leading dot for the next pass.
					if (s.length() > 0 && nextProps.size() > 0 && s.startsWith(".")) {// nextProps.size() > 0：
																						// 如果没有孩子props,保存当前的parent
																						// props即可
						s = s.substring(1);
					}
					propsHasNotCurrentExpress = false;
					break;
				}
			}
			if (propsHasNotCurrentExpress) {
				throw new KDException(WFErrorCode.conditionParseError(), String.format(
						ResManager.loadKDString("第%s级表达式属性获取错误，没有找到与当前表达式对应的路径", "WfValExpressionPlugin_7", "bos-wf-formplugin"),
						si));
			}
		}
	}

	/**
	 * Writes to row 0 and caches the property. Every later read of currentProp depends on this
	 * method having run for the latest selection.
	 */
	private void setViewWindowValAndCacheCurrentProp(ExpressionProperty currentProp) {
		this.getModel().setValue(SUBJECT, WfUtils.isEmpty(currentProp.getFullName()) ? currentProp.getName() : currentProp.getFullName(), 0);//指定到表格的第一行
		this.getModel().setValue(SHOW_EXPRESSION, currentProp.getExpression(),0);//指定到所在表格的第一行，从0开始
		this.getPageCache().put(CURRENTPROP,SerializationUtils.toJsonString(currentProp,true));
	}

	/**
	 * Only the leading name followed by "(" is peeled off, together with the final ")". For
	 * f(g(x)) the split gives f, g and x)), so f and g are pushed and x remains. Reversing puts
	 * the innermost function at index 0 and the outermost at the top. The stack is cached only
	 * when the text contains "(" and ends with ")".
	 */
	private String splitFunction(String expressionStr, Stack<String> usedFunctions) {
		if(expressionStr.contains("(") && expressionStr.endsWith(")")){
			String[] functions = expressionStr.split("\\(");
			for(int i = 0; i < functions.length; i++){
				String function = functions[i];
				if(expressionStr.startsWith(function + "(") && expressionStr.endsWith(")")){
					usedFunctions.add(function);
					expressionStr = expressionStr.substring(function.length()+1,expressionStr.length()-1);
				}
			}
			Collections.reverse(usedFunctions);//颠倒其顺序，最内层函数编码在栈顶
			this.getPageCache().put(CACHE_STACK_FUNCNUMBERS,SerializationUtils.toJsonString(usedFunctions));
		}
		return expressionStr;
	}

	/**
	 * 初始化函数属性
	 */
	private List<ExpressionProperty> initFunctionProps(){
		List<ExpressionProperty> functionProps = new ArrayList<ExpressionProperty>();
		String cacheFuncProps = this.getPageCache().get(CACHE_ALL_FUNCTIONPROPS);
		if(WfUtils.isNotEmpty(cacheFuncProps)){
			functionProps = SerializationUtils.fromJsonStringToList(cacheFuncProps, ExpressionProperty.class);
		}
		if(functionProps.size() < 1){
			functionProps = ExpressionPropUtils.getFunctionProps();
			this.getPageCache().put(CACHE_ALL_FUNCTIONPROPS,SerializationUtils.toJsonString(functionProps,true));
		}
		return functionProps;
	}

	/**
	 * 回显引擎、扩展字段
	 * 
	 * @param structurenumber
	 * @return
	 */
	private int recoverExpression(String structurenumber) {
		String[] expArr = structurenumber.split("\\.");
		String nodeId = null;
		if(structurenumber.contains(".forkResult.") && expArr.length > 2 && expArr[2].contains("$")){
			nodeId = expArr[2].split("\\$")[0];
		}
		int i = 0;
		while (i < expArr.length) {
			String expression = expArr[i];
			this.getModel().setValue(COMBOFIELD + i, expression);
			ExpressionProperty currentProp = this.getCurrentPropFromCacheByNumber(expression,COMBOFIELD + i);
			if(currentProp == null){
				break;
			}
			this.setViewWindowValAndCacheCurrentProp(currentProp);
			List<ExpressionProperty> props = ExpressionPropUtils.getNextProps(currentProp, this, nodeId);
			if(props == null || props.isEmpty()){
				i++;
				continue;
			}else{
				this.getView().setVisible(Boolean.TRUE, new String[] { ICONAP + i });
				i++;
				if(i < 8){
					this.showNextCombo(COMBOFIELD + i ,props);
				}
			}
		}
		return i;
	}

	/**
	 * ExpressionProperty 转化为ComboItem
	 * 
	 * @param props
	 * @return
	 */
	private List<ComboItem> getItems(List<ExpressionProperty> props) {
		List<ComboItem> items = new ArrayList<ComboItem>(props.size());
		for (IExpressionProperty prop : props) {
			ComboItem i = new ComboItem();
			i.setValue(prop.getNumber());
			i.setCaption(new LocaleString(prop.getName()));
			items.add(i);
		}
		return items;
	}

	/**
	 * Reacts only to combo fields, and takes the level from the name: combofield3 splits into ""
	 * and "3". Clearing level L hides its plus icon, empties all deeper levels, and makes the
	 * selection at level L-1 current again. Clearing level 0 wipes the current property and both
	 * display fields. Choosing a value at level L makes it current, empties the deeper levels, and
	 * shows combo L+1 with its children when there are any and L+1 is below 8. The cleared level
	 * keeps its own list, so it can be chosen again.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		String propertyName = e.getProperty().getName();
		// 表单属性
		if (propertyName.contains(COMBOFIELD)) {
			String value = this.getModel().getValue(propertyName).toString();
			ExpressionProperty currentProp = null;
			if(WfUtils.isEmpty(value)){
				int level = Integer.parseInt(propertyName.split(COMBOFIELD)[1]);
				this.getView().setVisible(Boolean.FALSE, new String[] { ICONAP + level });
				// 将当前层级以下的清空、隐藏
				level = level + 1;
				this.removePropsInCacheAndHideCtl(level);
				level = level - 2;
				if(level > -1){
					value = this.getModel().getValue(COMBOFIELD + level).toString();
					currentProp = this.getCurrentPropFromCacheByNumber(value,COMBOFIELD + level);
					if(currentProp != null){
						//还原当前级别的表达式和中文全局描述
						this.setViewWindowValAndCacheCurrentProp(currentProp);
					}
				}else{
					//最后一级去掉后，清除所有值
					this.getPageCache().remove(CURRENTPROP);
					this.getModel().setValue(SUBJECT, "",0);
					this.getModel().setValue(SHOW_EXPRESSION, "",0);
				}
			}else{
				String nodeId = (String)this.getView().getFormShowParameter().getCustomParam("nodeId");
				currentProp = this.getCurrentPropFromCacheByNumber(value,propertyName);
				if(currentProp != null){
					this.setViewWindowValAndCacheCurrentProp(currentProp);
				}
				//正常更新子节点
				List<ExpressionProperty> props = new ArrayList<ExpressionProperty>();
				// If the child lookup fails, the error is shown and props stays an empty list, so
				// no deeper combo is opened.
				try{
					props = ExpressionPropUtils.getNextProps(currentProp, this, nodeId);
				}catch(Exception exce){
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("根据事件参数获取expression表达式属性异常。%s", "WfValExpressionPlugin_15", "bos-wf-formplugin"),exce.getLocalizedMessage()));
				}
				int level = Integer.parseInt(propertyName.split(COMBOFIELD)[1]);
				this.getView().setVisible(Boolean.FALSE, new String[] { ICONAP + level });
				level = level + 1;
				this.removePropsInCacheAndHideCtl(level);
				if(props != null && !props.isEmpty()){
					if(level < 8){
						level = level - 1;
						this.getView().setVisible(Boolean.TRUE, new String[] { ICONAP + level });
						this.showNextCombo(COMBOFIELD + (level + 1),props);
					}
				}
			}
			//清除函数缓存
			this.removeFuncNumsCache();
		}
	}

	/**
	 * Caching the list under the combo's name is required, because lookups, the restore code and
	 * the removal loop all use it.
	 */
	private void showNextCombo(String comnoName, List<ExpressionProperty> props) {
		ComboEdit nextComboEdit = this.getControl(comnoName);
		nextComboEdit.setComboItems(this.getItems(props));
		this.getPageCache().put(comnoName, SerializationUtils.toJsonString(props,false));
		this.getView().setVisible(Boolean.TRUE, new String[] { comnoName });
	}

	/**
	 * Runs through level 8. Only levels that have a cached list are emptied, hidden along with
	 * their plus icon, and removed from the cache.
	 */
	private void removePropsInCacheAndHideCtl(int level) {
		IPageCache pageCache = this.getPageCache();
		for (int i = level; i < 9; i++) {
			if (WfUtils.isNotEmpty(pageCache.get(COMBOFIELD + i))) {
				this.getModel().setValue(COMBOFIELD + i, "");
				this.getView().setVisible(Boolean.FALSE, new String[] { COMBOFIELD + i });
				this.getView().setVisible(Boolean.FALSE, new String[] { ICONAP + i });
				pageCache.remove(COMBOFIELD + i);
			}
		}
	}

	/**
	 * 从缓存中获取props对应的当前选中的property
	 * 
	 * @param number
	 * @param controlName
	 *            缓存props的下拉控件名
	 * @return
	 */
	private ExpressionProperty getCurrentPropFromCacheByNumber(String number, String controlName) {
		String currentpropListJson = this.getPageCache().get(controlName);
		if (WfUtils.isNotEmpty(currentpropListJson)) {
			List<ExpressionProperty> props = SerializationUtils.fromJsonStringToList(currentpropListJson, ExpressionProperty.class);
			for(ExpressionProperty p : props){
				if(number.equalsIgnoreCase(p.getNumber())){
					return p;
				}
			}
		}
		return null;
	}

	/**
	 * Return data is null when the child form closes without sending a result, and that case is
	 * ignored.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		Object returnData = closedCallBackEvent.getReturnData();
		if (returnData == null) { return; }
		String actionId = closedCallBackEvent.getActionId();
		if(BTN_SETFUNCTION.equals(actionId)){
			this.funcConfigCallBack(returnData);
		}
	}

	/**
	 * The return value must be the JSON text of the function-number stack. It replaces the cached
	 * stack even when empty, and an empty value leaves the display showing the plain field.
	 */
	private void funcConfigCallBack(Object returnData) {
		String funcNumStackStr = (String)returnData;
		Stack<String> funcNumStack = StringUtils.isNotEmpty(funcNumStackStr) ? SerializationUtils.fromJsonString(funcNumStackStr, Stack.class) : new Stack<>();
		this.getPageCache().put(CACHE_STACK_FUNCNUMBERS, funcNumStackStr);//更改缓存配置
		//更新视图上表达式窗口
		updateExpViewWin(funcNumStack);
	}
	
}
