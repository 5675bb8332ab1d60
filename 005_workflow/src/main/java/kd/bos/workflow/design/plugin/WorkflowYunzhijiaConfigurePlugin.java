/*
 * Backs the property panel for a countersign node in the workflow designer. On creation it reads
 * the nested dountersign JSON from the cell properties, fills the business model and pass type
 * combo boxes, and loads the saved fraction, custom class and rule text into the form. User edits
 * arrive through propertyChanged, which checks the fraction parts and blocks some changes by
 * restoring the old value. A sign type switch is refused when the node has tasks in the scheme's
 * executions, and leaving one-vote-veto is refused while custom decision options remain. The
 * custom class field opens an external interface picker, and its result comes back through
 * closedCallBack.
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;

/**
 * 云之家-会签节点配置参数
 */
public class WorkflowYunzhijiaConfigurePlugin extends WorkflowAudittaskPropConfPlugin {

	/**
	 * Keys of form controls and model fields. Several of them match keys in the node JSON, but
	 * that JSON spells some keys in camel case (businessModel, signType, customClassName), so
	 * these constants can't always be used to read it.
	 */
	private final String VOTEPERCENTAGE = "votepercentage";//投票比例标签
	private final String PASSPERCENTAGE = "passpercentage";//通过比例标签
	private final String BUSINESSMODEL = "businessmodel";//业务模式
	private final String PASSTYPE = "passtype";//通过方式
	private final String PASSFRACTION = "passfraction";//通过分数
	private final String PASSFRACTION_PANEL = "passfraction_panel";//通过分数面板
	private final String PASSFRACTION_ONE = "passfraction_one";//通过分数分子
	private final String PASSFRACTION_TWO = "passfraction_two";//通过分数分母
	private final String SIGNTYPE = "signtype";//会签类型
	private final String CUSTOMCLASSNAME = "customclassname";//文本框-自定义类名称
	private final String RULESCONTENT = "rulescontent";//编辑框-规则内容
	//增加自定义通过规则字段
	private final String THROUGHRULESTYPE = "throughrulestype";//按钮-通过规则
	/**
	 * Key of the nested countersign object in the cell properties. setPassType and
	 * setBusinessModel read it without a null check, while setCustomClassName and setPassfraction
	 * skip their work when it is absent.
	 */
	private final String DOUNTERSIGN = "dountersign";//会签参数
	
	
    /**
     * 初始化
     */
    @Override
    public void initialize() {
    	
        super.initialize();
        
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the custom class text field is registered here, so a click on it reaches click()
        // below.
        this.addClickListeners(new String[]{"customclassname"});
    }

	@Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        JSONObject properties = getCellProperties();
        // The custom class field opens the interface picker; clicks on every other key go to the
        // superclass.
        if ("customclassname".equals(key)) {
            showPageForCustomClassName(properties);
        } else {
        	super.click(evt);
        }
    }
    
    /**
     * 打开自定义类配置界面
     * @param properties
     */
    protected void showPageForCustomClassName(JSONObject properties) {
    	try {
    		// Limits the picker's choices to class and script implementations.
    		String types = ExternalInterfaceUtil.getTypes(new String[] { "class", "script" });
            // 取出当前已配置的值用于返显
    		JSONObject dountersignJson = (JSONObject) DesignerModelUtil.getProperty(properties, DOUNTERSIGN);
            String value = (String) DesignerModelUtil.getProperty(dountersignJson, CUSTOMCLASSNAME);
            // The entity id is passed along with the current value; the chosen result is handled
            // in closedCallBack under the action id externalInterface.
            DesignerPluginUtil.openExternalInterface(this.getView(), this, types, properties.getString("entityId"), value);
		} catch (Exception e) {
			 // Failures are only logged, so the user sees no error and the field keeps its old
			 // value.
			 log.error(String.format("初始外部接口相关信息出错--模型转换出错！ %s %s", e.getMessage(), WfUtils.getExceptionStacktrace(e)));
		}
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // A callback with no return data stops here, so the superclass never receives it either.
        if (returnData == null) {
            return;
        }
        String actionId = evt.getActionId();
        if ("externalInterface".equals(actionId) && returnData != null) {
    		// The model field gets the formatted display text, while the raw returned string is
    		// stored in the node property, so the shown value and the stored value can differ.
    		getModel().setValue(CUSTOMCLASSNAME, ExternalInterfaceUtil.getFormattedShowValue((String) returnData));
    		this.setProperty(CUSTOMCLASSNAME, returnData);
        } else {
            super.closedCallBack(evt);
        }
    }

    /*
     * 初始化参数
     */
	@Override
	public void afterCreateNewData(EventObject e) {
		try {
			// The superclass sets up its fields first, because the setters below read from and
			// write into the same model.
			super.afterCreateNewData(e);//基类会签配置参数
			// Visibility is computed from the business model and pass type values already in the
			// model, before the combo item lists below are rebuilt.
			this.setIsVisible();
			this.setBusinessModel();//会签业务模式
			this.setPassType();//会签通过规则
			this.setPassfraction();//通过分数
			this.setCustomClassName();//自定义类
			this.setThroughRules();//通过规则
			// Caches the node's sign type at open time so that signTypeChanged can tell when the
			// user switches back to it.
			this.getPageCache().put(itemId + "Signtype", (String) getModel().getValue(SIGNTYPE));
		}
		catch (Exception ex) {
			// Any setup failure is shown to the user; the finally block still calls initComplete
			// for this class, even on error.
			showInitErrorMessage(ex);
			return;
		} finally {
			initComplete(WorkflowYunzhijiaConfigurePlugin.class);
		}
	}
	
	/**
	 * 设置通过方式
	 */
	private void setPassType() {
		JSONObject properties = getCellProperties();
		JSONObject dounterSign = (JSONObject) properties.get(DOUNTERSIGN);
		// The business model is read under camel case businessModel, but the pass type under
		// lowercase passtype.
		String businessModel = dounterSign.getString("businessModel");
		String passtype = dounterSign.getString(PASSTYPE);
		setPassTypeItem(businessModel, passtype);
	}

	/**
	 * 设置通过方式项
	 * @param businessModel
	 * @param passtype
	 */
	private void setPassTypeItem(String businessModel, String passtype) {
		ComboEdit passTypeCombo = (ComboEdit) getControl(PASSTYPE);
		List<ComboItem> items = new ArrayList<ComboItem>();
		//百分比
		ComboItem passByPercent = new ComboItem(new LocaleString(ResManager.loadKDString("百分比", "WorkflowYunzhijiaConfigurePlugin_21", "bos-wf-formplugin", new Object[0])),
				"passByPercent");
		items.add(passByPercent );
		//分数
		ComboItem passByFraction = new ComboItem(new LocaleString(ResManager.loadKDString("分数", "WorkflowYunzhijiaConfigurePlugin_22", "bos-wf-formplugin", new Object[0])),
				"passByFraction");
		items.add(passByFraction );
		
		// 按业务模式设置通过方式
		if ("allVote".equals(businessModel)) {//全部投票
			ComboItem passByAnyOne = new ComboItem(new LocaleString(ResManager.loadKDString("任意一人审批即通过", "WorkflowYunzhijiaConfigurePlugin_23", "bos-wf-formplugin", new Object[0])),
					"passByAnyOne");
			items.add(passByAnyOne );
		} 
		passTypeCombo.setComboItems(items);
		// An empty or null saved value defaults to passByPercent. businessModelChanged always
		// passes null, so a change of model resets the pass type this way.
		if (WfUtils.isEmpty(passtype)) {
			this.getView().getModel().setValue(PASSTYPE, "passByPercent");
		} else {
			this.getView().getModel().setValue(PASSTYPE, passtype);
		}
	}

	/**
	 * 设置自定义类名称
	 */
	private void setCustomClassName() {
		JSONObject properties = getCellProperties();
        JSONObject obj = (JSONObject) properties.get(DOUNTERSIGN);
        if (null != obj) {
            Object customClassName = obj.get("customClassName");
            // Only a non-empty customClassName is formatted into the display field; otherwise the
            // field keeps its initial value.
            if (WfUtils.isNotEmptyString(customClassName)) {
            	String classNameInfo = customClassName.toString();
    			getModel().setValue(CUSTOMCLASSNAME, ExternalInterfaceUtil.getFormattedShowValue(classNameInfo));
    		}
        }
	}

	/*
	 * 设置业务模式
	 */
	private void setBusinessModel() {
		JSONObject properties = getCellProperties();
		JSONObject dounterSign = (JSONObject) properties.get(DOUNTERSIGN);
		//会签方式
		String signType = dounterSign.getString("signType");
		// The sign type decides whether the proportion models are offered.
		setBusinessModelBySignType(signType);
	}

    /**
     * 按会签方式设置业务模式项
     * @param signType
     */
    protected void setBusinessModelBySignType(String signType) {
		ComboEdit businessModelCombo = (ComboEdit) getControl(BUSINESSMODEL);
		List<ComboItem> items = new ArrayList<ComboItem>();
		//一票通过
		ComboItem passByOneComboItem = new ComboItem(new LocaleString(ResManager.loadKDString("一票通过", "WorkflowYunzhijiaConfigurePlugin_9", "bos-wf-formplugin", new Object[0])), "passByOne");
		items.add(passByOneComboItem);
		//一票否决
		ComboItem oneVoteVetoComboItem = new ComboItem(new LocaleString(ResManager.loadKDString("一票否决", "WorkflowYunzhijiaConfigurePlugin_10", "bos-wf-formplugin", new Object[0])), "oneVoteVeto");
		items.add(oneVoteVetoComboItem);
		//全部投票
		ComboItem allVoteComboItem = new ComboItem(new LocaleString(ResManager.loadKDString("全部投票", "WorkflowYunzhijiaConfigurePlugin_11", "bos-wf-formplugin", new Object[0])), "allVote");
		items.add(allVoteComboItem);
		// Example: parallelAudit yields six items (passByOne, oneVoteVeto, allVote,
		// voteOnProportion, voteByPassProportion, custom); any other sign type yields four.
		if ("parallelAudit".equals(signType)) {//以下两个业务模式仅用于并行会签
			//按投票比例
			ComboItem voteOnProportionComboItem = new ComboItem(new LocaleString(ResManager.loadKDString("按投票比例", "WorkflowYunzhijiaConfigurePlugin_12", "bos-wf-formplugin", new Object[0])), "voteOnProportion");
			items.add(voteOnProportionComboItem);

			//按通过比例
			ComboItem voteByPassProportionComboItem = new ComboItem(new LocaleString(ResManager.loadKDString("按通过比例", "WorkflowYunzhijiaConfigurePlugin_13", "bos-wf-formplugin", new Object[0])), "voteByPassProportion");
			items.add(voteByPassProportionComboItem);
		}
		//自定义
		ComboItem customComboItem = new ComboItem(new LocaleString(ResManager.loadKDString("自定义业务模式", "WorkflowYunzhijiaConfigurePlugin_14", "bos-wf-formplugin", new Object[0])), "custom");
		items.add(customComboItem);
		// Only the item list is replaced; the selected value in the model is not touched here.
		businessModelCombo.setComboItems(items);
	}
	
	/**
	 * 设置通过规则，以json中的throughRulesType判断
	 */
	private void setThroughRules() {
		JSONObject properties = getCellProperties();
		// The rule type is read from the top-level cell properties, not from the countersign
		// object.
		String type = (String) properties.get("throughRulesType");
		if (type == null || "initialization".equals(type)) {// 规则初始化
			getView().setVisible(false, RULESCONTENT);//不可见
		} else if ("custom".equals(type)) {// 自定义
			String rulesContentObject = (String) properties.get("rulesContent");
			getModel().setValue(RULESCONTENT, rulesContentObject);
		}
	}
	
	/*
	 * 获取会签通过分数
	 */
	private void setPassfraction() {
		JSONObject properties = getCellProperties();
        JSONObject obj = (JSONObject) properties.get(DOUNTERSIGN);
        if (null != obj) {
            // The fraction is stored as a single string "numerator/denominator" under the
            // lowercase passfraction key.
            Object passfractionObj = obj.get("passfraction");
            if (WfUtils.isNotEmptyString(passfractionObj)) {
            	String passfraction = passfractionObj.toString();
            	// Example: "2/3" sets the numerator to 2 and the denominator to 3; a value without
            	// a slash leaves both fields unchanged.
            	if(passfraction.contains("/")){
            		String[] passfractionArr = passfraction.split("/");
            		getModel().setValue(PASSFRACTION_ONE, passfractionArr[0]);
            		getModel().setValue(PASSFRACTION_TWO, passfractionArr[1]);
            	}
            }
        }
	}
	
	
	@Override
	protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
		switch(propName){
			case SIGNTYPE:
				this.signTypeChanged(propName, newValue, oldValue);
				break;
			case BUSINESSMODEL:
				this.businessModelChanged(propName, newValue, oldValue, rowIndex);
				break;
			case PASSTYPE://通过方式
				super.propertyChanged(propName, newValue, oldValue, rowIndex);
				// passByPercent shows only the percentage field, passByFraction shows only the
				// fraction panel, and any other value hides both.
				getView().setVisible("passByPercent".equals(newValue), new String[]{PASSPERCENTAGE});//百分比-显示比例框（否则隐藏）
				getView().setVisible("passByFraction".equals(newValue), new String[]{PASSFRACTION_PANEL});//分数-显示比例框（否则隐藏）
				break;
			case PASSFRACTION_ONE://通过分数-分子
				// The casts expect Integer values in both fraction fields; zero or a negative
				// numerator is restored to the old value.
				if ((Integer) newValue <= 0) {
					// The old value is restored between beginInit and endInit, the pattern this
					// class uses for every refused edit.
					this.getModel().beginInit();
					this.getModel().setValue(PASSFRACTION_ONE, oldValue);
					this.getView().showTipNotification(ResManager.loadKDString("分数的分子不能为0，此次设置无效！", "WorkflowYunzhijiaConfigurePlugin_4", "bos-wf-formplugin", new Object[0]));
					this.getModel().endInit();
				} else if (Integer.compare((Integer) newValue, (Integer) this.getModel().getValue(PASSFRACTION_TWO)) > 0) {
					this.getModel().beginInit();
					this.getModel().setValue(PASSFRACTION_ONE, oldValue);
					this.getView().showTipNotification(ResManager.loadKDString("分数的分子不能大于分母，此次设置无效！", "WorkflowYunzhijiaConfigurePlugin_5", "bos-wf-formplugin", new Object[0]));
					this.getModel().endInit();
				} else {
					super.propertyChanged(propName, newValue, oldValue, rowIndex);
					// Example: numerator 2 with denominator 5 stores "2/5", the form
					// setPassfraction splits when the panel is reopened.
					this.setProperties(PASSFRACTION, newValue+"/"+this.getModel().getValue(PASSFRACTION_TWO));//为最终通过分数赋值
				}
				break;
			case PASSFRACTION_TWO://通过分数-分母
				if ((Integer) newValue <= 0) {
					this.getModel().beginInit();
					this.getModel().setValue(PASSFRACTION_TWO, oldValue);
					this.getView().showTipNotification(ResManager.loadKDString("分数的分母不能为0，此次设置无效！", "WorkflowYunzhijiaConfigurePlugin_6", "bos-wf-formplugin", new Object[0]));
					this.getModel().endInit();
				} else if (Integer.compare((Integer) this.getModel().getValue(PASSFRACTION_ONE), (Integer) newValue) > 0) {
					this.getModel().beginInit();
					this.getModel().setValue(PASSFRACTION_TWO, oldValue);
					this.getView().showTipNotification(ResManager.loadKDString("分数的分子不能大于分母，此次设置无效！", "WorkflowYunzhijiaConfigurePlugin_5", "bos-wf-formplugin", new Object[0]));
					this.getModel().endInit();
				} else {
					super.propertyChanged(propName, newValue, oldValue, rowIndex);
					this.setProperties(PASSFRACTION, this.getModel().getValue(PASSFRACTION_ONE)+"/"+newValue);//为最终通过分数赋值
				}
				break;
			case THROUGHRULESTYPE://通过规则改变
				// A rule type change only toggles the rule content field and is not passed on to
				// the superclass.
				setNewValueForRulesContent(newValue);
				break;
			default:
				super.propertyChanged(propName, newValue, oldValue, rowIndex);
		}
	}
	
	/**
	 * 会签方式修改，节点存在未处理任务时不允许切换
	 * @param propName
	 * @param newValue
	 * @param oldValue
	 **/
    protected void signTypeChanged(String propName, Object newValue, Object oldValue) {
        // When a switch is refused, the attempted value is cached as signTypeValue before the
        // field is reset. A change whose old value equals that cached value is the reset itself
        // and is skipped, so it is not checked again.
        String signTypeValue = getPageCache().get("signTypeValue");
        if (!((String) oldValue).equals(signTypeValue)) {
            boolean isPermitSwitch = this.isPermitSwitch();
            if (isPermitSwitch) {
                String signtype = getPageCache().get(itemId + "Signtype");
                // Switching back to the sign type cached at open clears the parent view's
                // ModifySignType marker; any other value sets the marker to this node's id.
                if(newValue != null && ((String)newValue).equals(signtype)){//切回初始会签方式时清除修改标记
                	getView().getParentView().getPageCache().put(itemId + "ModifySignType", null);
                }else{
                	getView().getParentView().getPageCache().put(itemId + "ModifySignType", itemId);
                }
                this.setBusinessModelBySignType((String)newValue);
                this.setProperty(propName, newValue);
                // Each permitted switch also resets compositeTasks to false.
                this.setProperty("compositeTasks", Boolean.FALSE);
                String pageId = getPageCache().get("node_control_pageId");
                IFormView pluginView= null;
                // If a node control page id was cached and that view still exists, the cached id
                // is removed, the page is closed, and the close is sent to the client.
                if(WfUtils.isNotEmpty(pageId)&&(pluginView = getView().getView(pageId))!=null) {//关闭配置界面
                	getPageCache().remove("node_control_pageId");
	        		pluginView.close();
	        		getView().sendFormAction(pluginView);
                }
            } else {
            	 // The attempted value is cached before the reset, so the change event the reset
            	 // may raise is skipped by the check at the top of this method.
            	 this.getModel().beginInit();
                getPageCache().put("signTypeValue", (String) newValue);
                this.getModel().setValue(propName, oldValue);
                this.getModel().endInit();
                this.getView().showErrorNotification(ResManager.loadKDString("当前节点存在未处理的任务，不允许切换会签模式。", "WorkflowYunzhijiaConfigurePlugin_15", "bos-wf-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 判断会签方式是否可以切换
     * 判断当前流程方案的执行中是否存在该节点的任务
     * 有为false 无为true
     * @return
     */
    private boolean isPermitSwitch() {
        boolean isPermitSwitch = true;
        String schemeIdStr = getIdeViewPageCacheData("schemeId");
        // A missing scheme id falls back to 0, which is then used as the filter value for the
        // execution query.
        long schemeId = WfUtils.isEmpty(schemeIdStr) ? 0L : Long.parseLong(schemeIdStr);
        QFilter executionFilter1 = new QFilter("schemeid", "=", schemeId);
        QFilter[] executionFilters = new QFilter[]{executionFilter1};
        DynamicObjectCollection executionIdDyColle = QueryServiceHelper.query("wf_execution", "id", executionFilters);
        // With no executions there can be no tasks, so the switch is allowed.
        if (executionIdDyColle != null && !executionIdDyColle.isEmpty()) {
            List<Long> executionIdList = new ArrayList<>(executionIdDyColle.size());
            for (DynamicObject executionIdDy : executionIdDyColle) {
                executionIdList.add(executionIdDy.getLong("id"));
            }
            // A task blocks the switch when its definition key is this node's id and it belongs to
            // any of the scheme's executions.
            QFilter taskFilter1 = new QFilter("taskdefinitionkey", "=", itemId);
            QFilter taskFilter2 = new QFilter("executionid", "in", executionIdList);
            QFilter[] taskFilters = new QFilter[]{taskFilter1, taskFilter2};
            isPermitSwitch = !QueryServiceHelper.exists("wf_task", taskFilters);
        }
        return isPermitSwitch;
    }
	
	/**
	 * 通过规则内容
	 */
	protected void setNewValueForRulesContent(Object newValue) {
		// Values other than initialization and custom leave the rule content field's visibility
		// unchanged.
		if ("initialization".equals(newValue)) {//规则初始化
			getView().setVisible(false, RULESCONTENT);//不可见
		} else if ("custom".equals(newValue)) {//自定义
			getView().setVisible(true, RULESCONTENT);//可见
		}
	}
	
	/**
	 * 业务模式改变的处理
	 */
	private void businessModelChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
		// Only a change away from oneVoteVeto is checked; every other change goes straight to the
		// handling below.
		if (BUSINESSMODEL.equals(propName) && "oneVoteVeto".equals(oldValue)) {
			JSONObject properties = getCellProperties();
			List decisionOptions = properties.getJSONArray("decisionOptions");
			// More than two decision options counts as customised: the old model is restored and a
			// tip is shown with a delay argument of 10000.
			if (decisionOptions != null && decisionOptions.size() > 2) {
				this.getModel().beginInit();
				this.getModel().setValue(propName, oldValue);
				this.getModel().endInit();
				this.getView().showTipNotification(
						ResManager.loadKDString("您有自定义的审批决策项，如果需要更改会审模式，请先删除自定义的审批决策项。",
								"WorkflowYunzhijiaConfigurePlugin_3", "bos-wf-formplugin", new Object[0]),
						10000);
				return;
			} else if (decisionOptions != null && !decisionOptions.isEmpty()) {
				JSONObject decisionOption = null;
				// Finds the first option whose auditType is reject; only that option's
				// rejectOptions are checked.
				for (int i = 0; i < decisionOptions.size(); i ++) {
					JSONObject decision = (JSONObject) decisionOptions.get(i);
					if ("reject".equals(decision.get("auditType"))) {
						decisionOption = decision;
						break;
					}
				}
				JSONArray rejectOptions = decisionOption == null ? null : decisionOption.getJSONArray("rejectOptions");
				// Two or more reject targets restore oneVoteVeto; zero or one lets the change
				// through.
				if (rejectOptions != null && rejectOptions.size() > 1) {
					this.getModel().beginInit();
					this.getModel().setValue(propName, oldValue);
					this.getModel().endInit();
					this.getView().showTipNotification(
							ResManager.loadKDString(
									"您的驳回类型有多个可驳回节点，如果需要更改会审模式，请保证只有一个可驳回节点。",
									"WorkflowYunzhijiaConfigurePlugin_7", "bos-wf-formplugin",
									new Object[0]),
							10000);
					return;
				}
			}
		}
		// Reached when the old model was not oneVoteVeto or when both checks passed.
		super.propertyChanged(propName, newValue, oldValue, rowIndex);
		// 按新的业务模式重置通过方式项
		this.setPassTypeItem((String)newValue, null);
		// 刷新标签可见性
		setIsVisible();
	}

	/**
	 * 设置标签可见性
	 */
	private void setIsVisible() {
		Object businessModel = getModel().getValue(BUSINESSMODEL);
		boolean isShowPassType = true;//通过方式标签是否显示
		// allVote hides the vote percentage but keeps the pass type shown.
		if ("allVote".equals(businessModel)) {// 全部投票
			getView().setVisible(false, VOTEPERCENTAGE);// 投票比例
		} else if ("voteOnProportion".equals(businessModel)) {// 按投票比例通过
			getView().setVisible(true, VOTEPERCENTAGE);// 投票比例
		} else if ("voteByPassProportion".equals(businessModel)) {// 按通过比例通过
			getView().setVisible(false, VOTEPERCENTAGE);// 投票比例
			// The pass percentage set visible here is decided again at the end of this method
			// against the pass type, so it stays visible only for passByPercent.
			getView().setVisible(true, PASSTYPE, PASSPERCENTAGE);// 通过方式、通过比例
		} else {
			// Any other model, such as passByOne, oneVoteVeto or custom, hides the pass type
			// together with its percentage and fraction fields.
			getView().setVisible(false, VOTEPERCENTAGE);// 投票比例
			isShowPassType = false;
		}
		getView().setVisible(isShowPassType, PASSTYPE);
		Object passType = getModel().getValue(PASSTYPE);
		// Example: voteOnProportion with passByFraction shows the fraction panel and hides the
		// pass percentage.
		getView().setVisible(isShowPassType && "passByPercent".equals(passType), PASSPERCENTAGE);// 通过比例
		getView().setVisible(isShowPassType && "passByFraction".equals(passType), PASSFRACTION_PANEL);// 通过分数
	}


	@Override
	protected Map<String, Object> getDecisionParamProperties(JSONObject properties) {
		Map<String, Object> nodeProperties = super.getDecisionParamProperties(properties);
		// The countersign business model is read by the dotted path dountersign.businessModel and
		// added under yzjBusinessModel to the map built by the superclass.
		nodeProperties.put("yzjBusinessModel", DesignerModelUtil.getProperty(properties, DOUNTERSIGN + ".businessModel"));
		return nodeProperties;
	}

	//设置默认的不同意操作名称
	@Override
	protected String getDefaultRejectDecisionName() {
		// The localized text for "disagree" is used as the default name of the reject decision.
		return ResManager.loadKDString("不同意", "WorkflowYunzhijiaConfigurePlugin_2", "bos-wf-formplugin", new Object[0]);
	}

	@Override
	protected void showOperationOrDecisionPage() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// The business model currently in the form model is passed to the decision page, not the
		// value read from the JSON.
		Object businessModel = getModel().getValue(BUSINESSMODEL);
		//打开会签决策项配置表单弹框
		showDecisionPage(parameter, getCellProperties(), (String)businessModel);
	}

}
