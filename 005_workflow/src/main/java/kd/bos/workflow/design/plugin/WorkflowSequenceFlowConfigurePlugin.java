/*
 * Backs the configuration form for a sequence-flow cell in the process designer. It reads the
 * selected cell's JSON properties to fill the condition rule, relation type, bill-conversion,
 * plugin and aggregation fields. It shows or hides panels according to the target node's stencil
 * and the chosen relation type. Clicks open child forms (rule editor, expression, external
 * interface, draw parameter), and closedCallBack writes their results back to both the form model
 * and the cell properties. propertyChanged keeps the two in step when a field is edited by hand,
 * and afterCreateNewData must run between beginInit and initComplete.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.bpmn.graph.model.GraphItem;
import kd.bos.workflow.design.util.ConditionalRuleUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.billconv.BillConvertHelper;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;

/**
 * 流程连线配置页面
 */
public class WorkflowSequenceFlowConfigurePlugin extends AbstractWorkflowConfigurePlugin {
    /**
     * 条件规则
     */
    private final static String CTRL_CONDITIONALRULE = "conditionalrule";
    /**
     * 条件规则
     */
    private final static String CONDITIONALRULE = "conditionalrule";
    /**
     * 默认流程控件
     */
    private final static String DEFAULTFLOW = "defaultflow";
    //单据转换相关控件
    /**
     * 单据转换控件
     */
    private final static String BILLCONV_PANEL = "flexbotp";
    /**
     * 单据转换模式
     */
    private final static String BILLCONV_MODE = "conversionmode";
    /**
     * 单据转换类型
     */
    private final static String BILLCONV_TYPE = "conversiontype";
    /**
     * 转换方式
     */
    private final static String BILLCONV_METHOD = "conversionmethod";

    /**
     * Form field for the conversion time, filled from the conversionTime key of the saved relation
     * JSON in initBillConverter.
     */
    private final static String BILLCONV_TIME = "conversiontime";

    /**
     * Used as a control key, a model field, the closedCallBack action id and the cell property
     * name for the task close rule.
     */
    private final static String TASKCLOSERULE = "taskcloserule";
    private final static String SHOWTEXT = "showtext";
    private final static String AFTEROPERATION = "afteroperation";
    /**
     * The Java literal holds a backslash followed by n, and String.format does not turn it into a
     * line break. The label therefore carries those two characters between the name and the mode
     * text.
     */
    private final static String FORMATSHOWVALUE = "%s\\n%s";
    private final static String ENABLE = "enable";
    private final static String RELATIONTYPE = "relationtype";
    private final static String TARGETBILLRAGE = "targetbillrage";
    /**
     * Cell property holding the relation JSON object, read for relationType, plugin, expression,
     * targetbillrage, the conversion keys, taskCloseRule and drawParameter.
     */
    private final static String BILLRELATIONSHIPMODEL = "billRelationshipModel";
    //-------------------查找插件
    private final static String FLEXPLUGIN = "flexplugin";
    private final static String PLUGIN = "plugin";
    //----------------------表达式
    private final static String BILLRELARELATIONPANEL = "billrelarelationpanel";
    private final static String EXPRESSIONPLAN = "expressionplan";
    // 其他
    private final static String OTHERPLAN = "otherplan";
    private final static String EXPRESSION = "expression";
    // 手工绘制参数
    private final static String PARAMETER = "parameter";
    /**
     * Serves as the child form's callback action id and as the key of the draw parameter inside
     * the relation JSON.
     */
    public final static String DRAWPARAMETER = "drawParameter";
    //数据聚合控件
    public static final String DATAAGGREGATIONCTRPANEL = "dataaggregationctr";
    public static final String ENABLEAGGREGATION = "enableaggregation";
    public static final String AGGREGATIONPLUGINFLEX = "aggregationpluginflex";
    public static final String AGGREGATIONTYPE = "aggregationtype";
    public static final String EXECUTIONAGGREGATE = "executionAggregate";
    /**
     * The aggregationType value for which the aggregation plugin field is shown, both at load time
     * and on change.
     */
    public static final String PLUGINAGGREGATE = "pluginAggregate";
    /**
     * 表单UI-关联关系
     */
    public static final String RADIO_BOTPTARGETBILLS = "botptargetbills";
    public static final String RADIO_QUERYBOTPTARGETBILLS = "querybotptargetbills";
    public static final String RADIO_FINDBYEXPRESSION = "findbyexpression";
    public static final String RADIO_FINDBYPLUGIN = "findbyplugin";
    public static final String AGGREGATIONPLUGIN = "aggregationplugin";

    /* (non-Javadoc)
     * @see kd.bos.workflow.design.plugin.AbstractWorkflowConfigurePlugin#initialize()
     */
    @Override
    public void initialize() {
        super.initialize();
        addExclusiveProperty(CONDITIONALRULE);
    }

    /* (non-Javadoc)
     * @see kd.bos.workflow.design.plugin.AbstractWorkflowConfigurePlugin#registerListener(java.util.EventObject)
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Only these keys reach click. ENABLEAGGREGATION has no branch there, so its clicks fall
        // through to super.click.
        this.addClickListeners(new String[]{CONDITIONALRULE, TASKCLOSERULE, PLUGIN, EXPRESSION, PARAMETER, ENABLEAGGREGATION, AGGREGATIONPLUGIN});
    }

    /* (non-Javadoc)
     * @see kd.bos.workflow.design.plugin.AbstractWorkflowConfigurePlugin#click(java.util.EventObject)
     */
    @Override
    public void click(final EventObject evt) {
        final Control ctl = (Control) evt.getSource();
        final String key = ctl.getKey();
        // A default flow carries no condition, so a click on the rule field skips this branch. It
        // then matches no other key and ends in super.click.
        if (CONDITIONALRULE.equals(key) && !(boolean) this.getModel().getValue(DEFAULTFLOW)) {
            final JSONObject properties = this.getCellProperties();
            final String modelJson = this.getModelJsonString();
            // The scheme flags are copied from the page cache onto this view's show parameter
            // before the rule editor is opened.
            this.getView().getFormShowParameter()
                    .setCustomParam("isDefaultScheme", getIdeViewPageCacheData("isDefaultScheme"));
            this.getView().getFormShowParameter()
                    .setCustomParam("schemeId", getIdeViewPageCacheData("schemeId"));
            // The edited rule comes back to closedCallBack under action id "condition" and is
            // applied by updateConditionalRule.
            DesignerPluginUtil.openConditionalRule(this.getView(), this, properties, modelJson, this.itemId,
                    ConditionalRuleType.sequenceFlow, CONDITIONALRULE, "condition");
        } else if (TASKCLOSERULE.equals(key)) {
            // The task close rule lives under the taskCloseRule key inside billRelationshipModel.
            // Its result returns under action id TASKCLOSERULE.
            DesignerPluginUtil.openConditionalRule(this.getView(), this, this.getCellProperties(),
                    this.getModelJsonString(), this.itemId, ConditionalRuleType.taskCloseRule,
                    BILLRELATIONSHIPMODEL + ".taskCloseRule", TASKCLOSERULE);
        } else if (PLUGIN.equals(key)) {
            // An empty ui selects relation-plugin mode. closedCallBack handles that result in its
            // externalInterface branch.
            openPluginPage("");
        } else if (EXPRESSION.equals(key)) {
            openExpression();
        } else if (PARAMETER.equals(key)) {
            openParameter();
        } else if (AGGREGATIONPLUGIN.equals(key)) {
            // In aggregation mode, ui doubles as the callback id, so closedCallBack's
            // AGGREGATIONPLUGIN branch receives the result.
            openPluginPage(AGGREGATIONPLUGIN);
        } else {
            super.click(evt);
        }
    }

    /**
     * 打开手动绘制参数界面
     */
    private void openParameter() {
        // Only one entry is needed: the saved draw parameter as the child form's starting value.
        // The result returns under drawParameter and goes through updateDrawParameter.
        Map<String, Object> params = new HashMap<>(1);
        JSONObject properties = this.getCellProperties();
        JSONObject billRelationInfo = (JSONObject) DesignerModelUtil.getProperty(properties, BILLRELATIONSHIPMODEL);
        params.put(DRAWPARAMETER, billRelationInfo.get(DRAWPARAMETER));
        this.showForm(DRAWPARAMETER, "bpm_drawparameter", params);
    }

    /**
     * 打开表达式界面
     */
    protected void openExpression() {
        final String modelJson = this.getModelJsonString();
        // Sized for the three entries below. The expression passed in is the current form value,
        // and the edited one returns under action id openExpression.
        final Map<String, Object> content = new HashMap<>(3);
        content.put("bpmnModel", modelJson);
        content.put("ruleType", ConditionalRuleType.sequenceFlow);
        content.put("expression", this.getModel().getValue(EXPRESSION));
        this.showForm("openExpression", "wf_valueexpression", content);
    }

    /**
     * 打开外部接口配置页面
     * @param ui 回调标识，为空时配置关联关系插件
     */
    private void openPluginPage(String ui) {
        try {
            // 获取类型：class(外部类),script(脚本配置)
            String types = ExternalInterfaceUtil.getTypes(new String[]{"class", "script"});
            final JSONObject properties = this.getCellProperties();
            String value = null;
            // The two modes read different places. The aggregation plugin is a top-level
            // aggregationPlugin property, while the relation plugin is the plugin key inside
            // billRelationshipModel. Both are JSON strings, as closedCallBack stores them.
            if (AGGREGATIONPLUGIN.equals(ui)) {
                value = (String) DesignerModelUtil.getProperty(properties, "aggregationPlugin");
            } else {
                //获取关联关系插件
                JSONObject relation = (JSONObject) DesignerModelUtil.getProperty(properties, BILLRELATIONSHIPMODEL);
                if (relation != null) {
                    value = relation.getString(PLUGIN);
                }
            }
            String entityId = null;
            // The entity id comes from the node this line points to. A missing target, an unknown
            // target cell or an empty entityId ends with a tip and no child form.
            GraphItem target = this.getGraphCell().getTarget();
            if (target != null) {
                GraphCell targetCell = getGraphCell(target.getResourceId());
                if (targetCell != null) {
                    Map<String, Object> targetProperties = targetCell.getProperties();
                    entityId = (String) targetProperties.get("entityId");
                }
            }

            if (WfUtils.isEmpty(entityId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先配置出现线-单据节点-目标单据", "WorkflowSequenceFlowConfigurePlugin_4", "bos-wf-formplugin", new Object[0]));
                return;
            }

            // With a callback id, the longer overload is used with false and that id. Without one,
            // the short overload is used.
            if (WfUtils.isNotEmpty(ui)) {
                DesignerPluginUtil.openExternalInterface(this.getView(), this, types, entityId, value, false, ui);
            } else {
                DesignerPluginUtil.openExternalInterface(this.getView(), this, types, entityId, value);
            }
        } catch (Exception e) {
            log.error(String.format("初始外部接口相关信息出错--模型转换出错！ %s %s", e.getMessage(), e.getStackTrace()));
        }

    }

    /* (non-Javadoc)
     * @see kd.bos.workflow.design.plugin.AbstractWorkflowConfigurePlugin#afterCreateNewData(java.util.EventObject)
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        try {
            // beginInit is called first, and the finally block guarantees the matching
            // initComplete even when the catch returns early.
            beginInit();
            super.afterCreateNewData(e);
            final JSONObject properties = this.getCellProperties();
            // Only a BizFlowModel shows the relation and aggregation panels. Other model types
            // initialise just the condition rule below.
            if("BizFlowModel".equals((modelType))){
                this.getView().setVisible(Boolean.TRUE, BILLRELARELATIONPANEL);
                this.getView().setVisible(Boolean.TRUE, DATAAGGREGATIONCTRPANEL);
                boolean enableAggregation = (boolean) DesignerModelUtil.getProperty(properties, "enableAggregation");
                //程序化聚合下拉框及聚合方式初始化
                String aggregationPlugin = (String)DesignerModelUtil.getProperty(properties, "aggregationPlugin");
                if(WfUtils.isNotEmpty(aggregationPlugin)){
                    // The saved plugin is a JSON string. Its "value" entry is what the field
                    // displays.
                    JSONObject aggregationPluginData = (JSONObject) JSONObject.parse(aggregationPlugin);
                    this.getModel().setValue(AGGREGATIONPLUGIN, aggregationPluginData.get("value"));
                }
                String aggregationType = (String) DesignerModelUtil.getProperty(properties, "aggregationType");
                // The plugin field shows only when aggregationType is pluginAggregate. The plugin
                // flex follows the enable flag.
                this.getView().setVisible(PLUGINAGGREGATE.equals(aggregationType), AGGREGATIONPLUGIN);
                this.getView().setVisible(enableAggregation, AGGREGATIONPLUGINFLEX);
                // Runs after the panels were made visible above, because it can hide them again,
                // for example the aggregation panel for sameWithPreNode.
                initBillRelationType(properties);
            }

            //初始化条件规则
            final JSONObject conditionRule = (JSONObject) DesignerModelUtil.getProperty(properties, CONDITIONALRULE);
            // Shows the stored rule's display text rather than the raw JSON.
            this.getModel().setValue(CONDITIONALRULE, ConditionalRuleUtil.getShowText(conditionRule));
            final Boolean isDefaultFlow = (Boolean) this.getModel().getValue(DEFAULTFLOW);
            // The rule field is disabled only when the default-flow flag is TRUE. A null flag
            // counts as not default.
            this.getView().setEnable(Boolean.valueOf(!Boolean.TRUE.equals(isDefaultFlow)), CONDITIONALRULE);
        } catch (final Exception ex) {
            // Initialisation errors are shown to the user, and the finally block still completes
            // initialisation.
            showInitErrorMessage(ex);
            return;
        } finally {
            initComplete(WorkflowSequenceFlowConfigurePlugin.class);
        }

    }

    /**
     * 初始化关联关系类型
     * @param properties
     */
    private void initBillRelationType(JSONObject properties) {
        //关联关系类型
        JSONObject billRelationInfo = (JSONObject) DesignerModelUtil.getProperty(properties, BILLRELATIONSHIPMODEL);
        // enableBillRelationAdv also hides panels as a side effect, so it must run before the
        // branches below set their own visibility.
        if (enableBillRelationAdv()) {
            if (billRelationInfo != null) {
                // Each relation type shows at most one of the plugin flex, the conversion panel
                // and the expression panel. Its saved detail is loaded into the matching field.
                String relationType = billRelationInfo.getString("relationType");
                this.getModel().setValue(RELATIONTYPE, relationType);
                if ("findByPlugin".equals(relationType)) {
                    String plugin = billRelationInfo.getString(PLUGIN);
                    if (WfUtils.isNotEmpty(plugin)){
                        JSONObject data = (JSONObject) JSONObject.parse(plugin);
                        this.getModel().setValue(PLUGIN, data.getString("value"));
                    }
                    this.getView().setVisible(Boolean.TRUE, FLEXPLUGIN);
                    this.getView().setVisible(Boolean.FALSE, BILLCONV_PANEL);
                    this.getView().setVisible(Boolean.FALSE, EXPRESSIONPLAN);
                } else if ("queryBotpTargetBills".equals(relationType)) {
                    // targetbillrage is stored as a comma-separated id string. For example,
                    // "101,102" becomes the array ["101","102"] for the multi-select field, the
                    // same format propertyChanged writes back.
                    String rage = billRelationInfo.getString(TARGETBILLRAGE);
                    if (WfUtils.isNotEmpty(rage)) {
                        this.getModel().setValue(TARGETBILLRAGE, rage.split("\\,"));
                    }
                    this.getView().setVisible(Boolean.FALSE, FLEXPLUGIN);
                    this.getView().setVisible(Boolean.FALSE, BILLCONV_PANEL);
                    this.getView().setVisible(Boolean.FALSE, EXPRESSIONPLAN);
                } else if ("botpTargetBills".equals(relationType)) {
                    this.getView().setVisible(Boolean.FALSE, FLEXPLUGIN);
                    this.getView().setVisible(Boolean.TRUE, BILLCONV_PANEL);
                    this.getView().setVisible(Boolean.FALSE, EXPRESSIONPLAN);
                    //初始化面板值
                    initBillConverter(billRelationInfo);
                } else if ("findByExpression".equals(relationType)) {
                    this.getModel().setValue(EXPRESSION, billRelationInfo.getString(EXPRESSION));
                    this.getView().setVisible(Boolean.FALSE, FLEXPLUGIN);
                    this.getView().setVisible(Boolean.TRUE, EXPRESSIONPLAN);
                    this.getView().setVisible(Boolean.FALSE, BILLCONV_PANEL);
                } else {
                    // An unknown or missing type is normalised to sameWithPreNode, and the
                    // aggregation panel is hidden as well.
                    this.getModel().setValue(RELATIONTYPE, "sameWithPreNode");
                    this.getView().setVisible(Boolean.FALSE, FLEXPLUGIN);
                    this.getView().setVisible(Boolean.FALSE, BILLCONV_PANEL);
                    this.getView().setVisible(Boolean.FALSE, EXPRESSIONPLAN);
                    this.getView().setVisible(Boolean.FALSE, DATAAGGREGATIONCTRPANEL);
                }
            } else {
                // With no saved relation JSON the default is sameWithPreNode. The expression
                // panel's visibility is not touched in this branch.
                this.getModel().setValue(RELATIONTYPE, "sameWithPreNode");
                this.getView().setVisible(Boolean.FALSE, DATAAGGREGATIONCTRPANEL);
                this.getView().setVisible(Boolean.FALSE, FLEXPLUGIN);
                this.getView().setVisible(Boolean.FALSE, BILLCONV_PANEL);
            }
        } else {
            // 静态关联关系条件下，之前设置的关联关系功能不受影响
            if (billRelationInfo != null) {
                // In the basic mode, a saved relation still shows its type and expression. The
                // plugin and conversion panels are always hidden below.
                String relationType = billRelationInfo.getString("relationType");
                this.getModel().setValue(RELATIONTYPE, relationType);
                if ("findByExpression".equals(relationType)) {
                    this.getModel().setValue(EXPRESSION, billRelationInfo.getString(EXPRESSION));
                    this.getView().setVisible(Boolean.TRUE, EXPRESSIONPLAN);
                }else{
                    this.getView().setVisible(Boolean.FALSE, EXPRESSIONPLAN);
                }
                // The aggregation panel shows for any relation type except sameWithPreNode.
                this.getView().setVisible(!"sameWithPreNode".equals(relationType),DATAAGGREGATIONCTRPANEL);
            } else {
                this.getModel().setValue(RELATIONTYPE, "sameWithPreNode");
            }
            this.getView().setVisible(Boolean.FALSE, FLEXPLUGIN);
            this.getView().setVisible(Boolean.FALSE, BILLCONV_PANEL);
        }
    }

    /**
     * 关联关系条件判断
     * @return 是否启用高级关联关系
     */
    private boolean enableBillRelationAdv() {
        // Returns false for a missing target or target cell, for the AutoTask, UserTask,
        // BroadcastTask, WaitTask and CallActivity stencils, and for RPATask. Any other stencil
        // returns true. Visibility changes are made along the way.
        GraphItem target = this.getGraphCell().getTarget();
        if (target==null) {
            this.getView().setVisible(Boolean.FALSE, OTHERPLAN);
            return false;
        }
        GraphCell targetCell = getGraphCell(target.getResourceId());
        if (targetCell == null) {
            this.getView().setVisible(Boolean.FALSE, OTHERPLAN);
            return false;
        }
        String stencilId = targetCell.getStencil().getId();
        switch (stencilId){
            case "AutoTask":
            case "UserTask":
            case "BroadcastTask":
            case "WaitTask":
            case "CallActivity":
                this.getView().setVisible(Boolean.FALSE, OTHERPLAN);
                return false;
            case "RPATask":
                // RPATask keeps OTHERPLAN visible and hides only the four relation radio options.
                this.getView().setVisible(Boolean.FALSE, RADIO_BOTPTARGETBILLS,RADIO_QUERYBOTPTARGETBILLS,RADIO_FINDBYEXPRESSION,RADIO_FINDBYPLUGIN);
                return false;
        }

        // A stencil outside the switch that is not BillTask still returns true, but the relation
        // panel is hidden.
        if(!"BillTask".equals(targetCell.getStencil().getId())){
            this.getView().setVisible(Boolean.FALSE, BILLRELARELATIONPANEL);
        }
        return true;
    }

    /**
     * 初始化单据转换控件
     *
     * @param billConvInfo
     */
    private void initBillConverter(JSONObject billConvInfo) {
        // A null argument does nothing, which happens when updateRelationTypeChange finds no saved
        // relation JSON.
        if (billConvInfo == null) {
            return;
        }
        this.getView().setVisible(true, BILLCONV_PANEL);
        String convType = billConvInfo.getString("conversionType");
        // The combo items are rebuilt before the saved method is set, so the stored value can
        // match one of the items.
        ComboEdit billConvMethod = this.getView().getControl(BILLCONV_METHOD);
        List<ComboItem> modleItems = initConversionMethod();
        billConvMethod.setComboItems(modleItems);

        this.getModel().setValue(AFTEROPERATION, billConvInfo.get(AFTEROPERATION));
        String conversionMode = (String) billConvInfo.get("conversionMode");
        // Only auto mode shows the conversion method, the after-operation field and the
        // aggregation panel.
        boolean isView = "auto".equals(conversionMode);
        this.getView().setVisible(isView, BILLCONV_METHOD);
        this.getView().setVisible(isView, AFTEROPERATION);
        this.getView().setVisible(isView, DATAAGGREGATIONCTRPANEL);
        // The parameter field is filled from the drawParameter key, and setVisiableParameter shows
        // it only for manualdraw.
        this.getModel().setValue(PARAMETER, billConvInfo.get(DRAWPARAMETER));
        setVisiableParameter(conversionMode);
        this.getModel().setValue(BILLCONV_MODE, conversionMode);
        this.getModel().setValue(BILLCONV_TYPE, convType);
        this.getModel().setValue(BILLCONV_METHOD, billConvInfo.get("conversionMethod"));
        this.getModel().setValue(BILLCONV_TIME, billConvInfo.get("conversionTime"));
        // The saved close rule is displayed only when it is a JSONObject. Any other value leaves
        // the field unchanged.
        Object taskCloseRule = DesignerModelUtil.getProperty(billConvInfo, "taskCloseRule");
        if (taskCloseRule instanceof JSONObject) {
            this.getModel().setValue(TASKCLOSERULE,
                    ConditionalRuleUtil.getShowText((JSONObject) taskCloseRule));
        }
    }

    /**
     * 设置手动绘制参数显示
     * @param conversionMode
     */
    private void setVisiableParameter(String conversionMode) {
        // Only the manualdraw mode shows the parameter field. Every other mode, including null,
        // hides it.
        if("manualdraw".equals(conversionMode)){
            this.getView().setVisible(Boolean.TRUE, PARAMETER);
        }else{
            this.getView().setVisible(Boolean.FALSE, PARAMETER);
        }
    }

    /**
     * 初始化转换方式
     *
     * @return
     */
    private List<ComboItem> initConversionMethod() {

        // The list always starts with automatch, followed by the conversion rules found for the
        // source and target entities, keyed by rule id with localized names.
        final List<ComboItem> modleItems = new ArrayList<>();

        GraphItem targetItem;
        String sourceEntityNumber = "";
        String targetEntityNumber = "";
        targetItem = this.getGraphCell().getTarget();
        if (targetItem != null) {
            GraphCell targetCell = getGraphCell(targetItem.getResourceId());
            // Both entity numbers are read from the target node's properties; none are read from
            // this line's own cell.
            targetEntityNumber = (String) targetCell.getProperties().get("entityNumber");
            sourceEntityNumber = (String) targetCell.getProperties().get("sourceEntityNumber");
        }

        modleItems.add(
                new ComboItem(new LocaleString(ResManager.loadKDString("自动匹配", "WorkflowSequenceFlowConfigurePlugin_3", "bos-wf-formplugin", new Object[0])), "automatch"));

        // Rules are loaded only when both numbers are non-empty. Otherwise the combo offers just
        // automatch.
        if (WfUtils.isNotEmpty(sourceEntityNumber) && WfUtils.isNotEmpty(targetEntityNumber)) {
            Map<String, LocaleString> rules = BillConvertHelper.loadRules(sourceEntityNumber, targetEntityNumber);
            for (Map.Entry<String, LocaleString> entry : rules.entrySet()) {
                modleItems.add(new ComboItem(entry.getValue(), entry.getKey()));
            }
        }
        return modleItems;
    }

    /**
     * 这个方法将实现第三方窗口的回调
     *
     * @param evt
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        final String actionId = evt.getActionId();
        final Object returnData = evt.getReturnData();
        // Dispatches on the action id given when each child form was opened: condition,
        // TASKCLOSERULE, openExpression, externalInterface, drawParameter and AGGREGATIONPLUGIN.
        if ("condition".equals(actionId)) {
            this.updateConditionalRule(returnData);
        } else if (TASKCLOSERULE.equals(actionId)) {
            this.updateTaskCloseRule(returnData);
        } else if ("openExpression".equals(actionId)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) returnData;
            // A null return, such as a form closed without a result, leaves the expression
            // unchanged.
            if (m != null) {
                this.getModel().setValue(EXPRESSION, m.get(EXPRESSION));
            }
        } else if ("externalInterface".equals(actionId)) {
            this.updatePlugin(returnData);
        } else if ("drawParameter".equals(actionId)) {
            this.updateDrawParameter(returnData);
        } else if (AGGREGATIONPLUGIN.equals(actionId)) {
            if (returnData == null) {
                return;
            }
            // The raw JSON string is stored in the property first. The field then shows its
            // "value" entry: a string as is, another object converted by castObjectToJSON, and a
            // null value leaves the field alone.
            setProperty("aggregationPlugin",returnData);
            JSONObject data = (JSONObject) JSONObject.parse((String) returnData);
            if (data != null) {
                Object val = data.get("value");
                if (val instanceof String) {
                    this.getModel().setValue(AGGREGATIONPLUGIN, val);
                } else {
                    if (val != null) {
                        this.getModel().setValue(AGGREGATIONPLUGIN, ExternalInterfaceUtil.castObjectToJSON(val));
                    }
                }
            }
        }
    }

    /**
     * A null result does nothing. An empty string clears the setting, so "" stores null in the
     * property and empties the field.
     */
    private void updateDrawParameter(Object returnData) {
        if (returnData != null) {
            if("".equals(returnData)){
                returnData = null;
            }
            setProperties(DRAWPARAMETER, returnData);
            this.getModel().setValue(PARAMETER, returnData);
        }
    }

    /**
     * Mirrors the aggregation branch of closedCallBack, but stores the JSON string under the
     * plugin key and updates the plugin field.
     */
    private void updatePlugin(Object returnData) {
        if (returnData!= null) {
            setProperty(PLUGIN, returnData);
            JSONObject data = (JSONObject) JSONObject.parse((String) returnData);
            Object val = data.get("value");
            if (val instanceof String) {
                this.getModel().setValue(PLUGIN, val);
            } else {
                if (val!= null) {
                    this.getModel().setValue(PLUGIN, ExternalInterfaceUtil.castObjectToJSON(val));
                }
            }
        }

    }

    /**
     * 设置关闭任务规则
     *
     * @param returnData
     */
    @SuppressWarnings("unchecked")
    private void updateTaskCloseRule(Object returnData) {
        // Non-map results are ignored. An empty map clears both the displayed text and the stored
        // rule.
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, Object> data = (Map<String, Object>) returnData;
        if (data.isEmpty()) {
            this.getModel().setValue(TASKCLOSERULE, null);
            this.setProperty(TASKCLOSERULE, null);
            return;
        }
        Object value = data.get(SHOWTEXT);
        String showText = DesignerPluginUtil.getLocaleValue(value);
        this.getModel().setValue(TASKCLOSERULE, showText);
        this.setProperty(TASKCLOSERULE, data);
    }

    /**
     * 更新条件规则
     *
     * @param returnData
     */
    @SuppressWarnings("unchecked")
    private void updateConditionalRule(final Object returnData) {
        if (!(returnData instanceof Map)) {
            return;
        }
        // Same protocol as updateTaskCloseRule: an empty map clears the field and the property,
        // otherwise the map's showtext is displayed and the whole map is stored.
        Map<String, Object> data = (Map<String, Object>) returnData;
        if (data.isEmpty()) {
            this.getModel().setValue(CONDITIONALRULE, null);
            this.setProperty(CONDITIONALRULE, null);
            return;
        }
        final Object value = data.get(SHOWTEXT);
        final String showText = DesignerPluginUtil.getLocaleValue(value);
        this.getModel().setValue(CONDITIONALRULE, showText);
        this.setProperty(CONDITIONALRULE, data);
        // An empty line name is filled with the rule text. For example, a blank name and the rule
        // text "amount > 100" set both the property and the field to "amount > 100".
        if (WfUtils.isEmptyString(this.getModel().getValue("name"))) {
            this.setProperty("name", showText);
            this.getModel().setValue("name", showText);
        }
    }

    /**
     * Cases that skip super.propertyChanged persist their value themselves through setProperty or
     * not at all, so moving a key into the default branch changes what is stored.
     */
    @Override
    protected void propertyChanged(final String propName, final Object newValue, final Object oldValue,
        int rowIndex) {
        switch (propName) {
            case DEFAULTFLOW:
                defaultFlowChanged(propName, newValue, oldValue, rowIndex);
                break;
            case BILLCONV_MODE:
                changeConversionMode(propName, newValue);
                break;
            case CONDITIONALRULE:
                conditionalRuleChanged(newValue);
                break;
            case TARGETBILLRAGE:
                // Each row's fbasedataid primary key is joined with commas and the trailing comma
                // is cut. For example, keys 101 and 102 give "101,102". An empty collection or a
                // non-collection value stores "".
                if (newValue instanceof DynamicObjectCollection) {
                    DynamicObjectCollection tmp = (DynamicObjectCollection) newValue;
                    StringBuilder sb = new StringBuilder();
                    DynamicObject obj;
                    for (Object o : tmp) {
                        obj = (DynamicObject) o;
                        obj = (DynamicObject) obj.get("fbasedataid");
                        sb.append(obj.getPkValue()).append(',');
                    }
                    if (sb.length() > 0) {
                        this.setProperty(TARGETBILLRAGE, sb.substring(0, sb.length() - 1));
                    } else {
                        this.setProperty(TARGETBILLRAGE, "");
                    }
                } else {
                    this.setProperty(TARGETBILLRAGE, "");
                }
                break;
            case RELATIONTYPE:
                updateRelationTypeChange(propName, newValue);
                break;
            case TASKCLOSERULE:
                // Non-blank text is only the display of a rule that updateTaskCloseRule already
                // stored, so it is not written. Clearing the field removes the stored rule.
                if (newValue != null && !"".equals(newValue.toString().trim())) {
                    return;
                }
                this.setProperty(TASKCLOSERULE, null);
                break;
            case ENABLEAGGREGATION:
                // The plugin flex is toggled with the checkbox before the flag itself is stored by
                // the base class.
                this.getView().setVisible((boolean) newValue, AGGREGATIONPLUGINFLEX);
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
            case PLUGIN:
            case AGGREGATIONPLUGIN:
                // Only a cleared value goes to the base class. Non-blank values are the display of
                // plugin JSON that closedCallBack already stored.
                if (WfUtils.isEmptyString(newValue)) {
                    super.propertyChanged(propName, newValue, oldValue, rowIndex);
                }
                break;
            case AGGREGATIONTYPE:
                this.getView().setVisible(PLUGINAGGREGATE.equals(newValue), AGGREGATIONPLUGIN);
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
            case PARAMETER:
                // There is no break here, so after updating the draw parameter the code falls
                // through and the default branch also calls super.propertyChanged.
                updateDrawParameter(newValue);
            default:
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
        }
    }

    /**
     * 关联关系类型相关组件联动控制
     * @param propName
     * @param newValue
     */
    private void updateRelationTypeChange(String propName, Object newValue) {
        // The aggregation panel is first set by type, and the botpTargetBills branch then
        // overrides it by whether the conversion mode is auto.
        this.getView().setVisible(!"sameWithPreNode".equals(newValue), DATAAGGREGATIONCTRPANEL);
        if ("botpTargetBills".equals(newValue)) {
            this.getView().setVisible(Boolean.TRUE, BILLCONV_PANEL);
            this.getView().setVisible(Boolean.FALSE, FLEXPLUGIN);
            this.getView().setVisible(Boolean.FALSE, EXPRESSIONPLAN);
            boolean isauto = "auto".equals(this.getModel().getValue(BILLCONV_MODE));
            this.getView().setVisible(isauto, DATAAGGREGATIONCTRPANEL);
            this.getView().setVisible(isauto, BILLCONV_METHOD);
            this.getView().setVisible(isauto, AFTEROPERATION);
            // A method value of "0" is replaced by automatch, the first item of the method combo.
            if ("0".equals(this.getModel().getValue(BILLCONV_METHOD))) {
                this.getModel().setValue(BILLCONV_METHOD, "automatch");
            }
            // 回显处理
            JSONObject properties = this.getCellProperties();
            JSONObject billRelationInfo = (JSONObject) DesignerModelUtil.getProperty(properties,
                    BILLRELATIONSHIPMODEL);
            // Reloads the saved conversion settings from the cell so switching back to this type
            // shows them again.
            initBillConverter(billRelationInfo);
            this.getView().setVisible("manualdraw".equals(this.getModel().getValue(BILLCONV_MODE)), PARAMETER);
            // The enable property is TRUE only for findByPlugin and queryBotpTargetBills, and
            // FALSE for every other type.
            this.setProperty(ENABLE, Boolean.FALSE);
        } else if ("findByPlugin".equals(newValue)) {
            this.getView().setVisible(Boolean.FALSE, BILLCONV_PANEL);
            this.getView().setVisible(Boolean.FALSE, EXPRESSIONPLAN);
            this.getView().setVisible(Boolean.TRUE, FLEXPLUGIN);
            this.setProperty(ENABLE, Boolean.TRUE);
        } else if ("queryBotpTargetBills".equals(newValue)) {
            this.setProperty(ENABLE, Boolean.TRUE);
            this.getView().setVisible(Boolean.FALSE, BILLCONV_PANEL);
            this.getView().setVisible(Boolean.FALSE, FLEXPLUGIN);
            this.getView().setVisible(Boolean.FALSE, EXPRESSIONPLAN);
        } else if ("findByExpression".equals(newValue)) {
            this.setProperty(ENABLE, Boolean.FALSE);
            this.getView().setVisible(Boolean.FALSE, BILLCONV_PANEL);
            this.getView().setVisible(Boolean.FALSE, FLEXPLUGIN);
            this.getView().setVisible(Boolean.TRUE, EXPRESSIONPLAN);
        } else {
            this.setProperty(ENABLE, Boolean.FALSE);
            this.getView().setVisible(Boolean.FALSE, BILLCONV_PANEL);
            this.getView().setVisible(Boolean.FALSE, EXPRESSIONPLAN);
            this.getView().setVisible(Boolean.FALSE, FLEXPLUGIN);
        }
        // The relation type itself is stored last, after the panels and the enable flag are
        // updated.
        this.setProperty(propName, newValue);
    }

    /**
     * 切换转换方式时，界面联动效果
     *
     * @param propName
     * @param newValue
     */
    private void changeConversionMode(final String propName, final Object newValue) {
        // Applies the same visibility rule as initBillConverter: only auto shows the method, the
        // after-operation field and the aggregation panel.
        final boolean isView = "auto".equals(newValue);
        this.getView().setVisible(isView, BILLCONV_METHOD);
        this.getView().setVisible(isView, AFTEROPERATION);
        this.getView().setVisible(isView, DATAAGGREGATIONCTRPANEL);
        if ("0".equals(this.getModel().getValue(BILLCONV_METHOD))) {
            this.getModel().setValue(BILLCONV_METHOD, "automatch");
        }
        this.setVisiableParameter(newValue.toString());
        this.setProperty(propName, newValue);
    }

    private void conditionalRuleChanged(final Object newValue) {
        // Only clearing is handled here. A non-blank value is display text, and the rule behind it
        // is stored by updateConditionalRule.
        if (newValue == null || "".equals(newValue.toString().trim())) {
            this.setProperty(CONDITIONALRULE, null);
        }
    }

    private void defaultFlowChanged(final String propName, final Object newValue, final Object oldValue,
        int rowIndex) {
        // Turning the flag on clears and disables the rule and deletes the stored rule and name.
        // If the name field is empty, a localized default name is written to both the property and
        // the field.
        if ((Boolean) newValue) {
            this.getModel().setValue(CONDITIONALRULE, null);
            this.getView().setEnable(Boolean.FALSE, CONDITIONALRULE);
            this.deleteProperties(CONDITIONALRULE, "name");
            if (WfUtils.isEmptyString(this.getModel().getValue("name"))) {
                this.setProperty("name", ResManager.loadKDString("其他", "WorkflowSequenceFlowConfigurePlugin_2", "bos-wf-formplugin", new Object[0]));
                this.getModel().setValue("name", ResManager.loadKDString("其他", "WorkflowSequenceFlowConfigurePlugin_2", "bos-wf-formplugin", new Object[0]));
            }
        } else {
            this.getView().setEnable(Boolean.TRUE, CONDITIONALRULE);
        }
        super.propertyChanged(propName, newValue, oldValue, rowIndex);
    }

    /**
     * 名称、转换模式、转换方式或关联关系改变时，更新连线名称
     *
     * @param name
     * @param value
     */
    @Override
    protected void updateCellNameForPage(String name, Object value) {
        // Only the name, conversion mode, conversion method and relation type rebuild the label.
        // For the three non-name fields, the current name is used as the base text.
        if (BILLCONV_MODE.equals(name) || "name".equals(name) || BILLCONV_METHOD.equals(name) ||
                RELATIONTYPE.equals(name)) {
            if (!"name".equals(name)) {
                value = this.getModel().getValue("name");
            }
            String showValue = getFormatShowValue((String) value);
            super.updateCellNameForPage("name", showValue);
        }
    }

    /**
     * 根据转换方式格式化连线显示文字
     *
     * @param value 当前编辑的文字
     * @return
     */
    private String getFormatShowValue(String value) {
        // The mode suffix is added only when the saved relationType is botpTargetBills. For
        // example, the name "Approve" in auto mode becomes "Approve", the backslash-n pair, then
        // the auto-convert text. An empty name gives just that text, and other modes return the
        // name unchanged.
        JSONObject properties = this.getCellProperties();
        JSONObject billConvInfo = (JSONObject) DesignerModelUtil.getProperty(properties, BILLRELATIONSHIPMODEL);
        if (billConvInfo != null && "botpTargetBills".equals(billConvInfo.getString("relationType"))) {
            String conversionMode = (String) this.getModel().getValue(BILLCONV_MODE);
            if ("manualpush".equals(conversionMode)) {
                if (WfUtils.isNotEmpty(value)) {
                    value = String.format(FORMATSHOWVALUE, value, WFMultiLangConstants.getManualPush());
                } else {
                    value = WFMultiLangConstants.getManualPush();
                }
            } else if ("manualdraw".equals(conversionMode)) {
                if (WfUtils.isNotEmpty(value)) {
                    value = String.format(FORMATSHOWVALUE, value, WFMultiLangConstants.getManualDraw());
                } else {
                    value = WFMultiLangConstants.getManualDraw();
                }
            } else if ("auto".equals(conversionMode)) {
                if (WfUtils.isNotEmpty(value)) {
                    value = String.format(FORMATSHOWVALUE, value, WFMultiLangConstants.getAutoConvert());
                } else {
                    value = WFMultiLangConstants.getAutoConvert();
                }
            }
        }
        return value;
    }
}
