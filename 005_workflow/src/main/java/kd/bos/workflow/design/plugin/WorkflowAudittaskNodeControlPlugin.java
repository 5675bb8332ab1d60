/*
 * Drives the property panel of an approval node in the workflow designer. When the panel opens,
 * afterCreateNewData reads the node's cell properties JSON and fills combo lists, condition
 * display text and panel visibility for auto-approval, repeat approvers, custom buttons, composite
 * tasks and batch approve/reject. User edits arrive in propertyChanged, which toggles dependent
 * panels and usually forwards the value to the parent plugin. Clicks on condition, operation and
 * image fields open dialogs whose results come back through closedCallBack and are written both to
 * the form model and, via setProperty, to the node properties. The custom-button entry grid is
 * mapped to its JSON form through renamed keys, generated row ids and per-row display and enable
 * rules.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.design.util.ConditionalRuleUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;

/**
 * 审批节点设计器插件类
 */
public class WorkflowAudittaskNodeControlPlugin extends WorkflowNodeControlPlugin {

    /**
     * Field that is switched off and disabled whenever the node's "join" property is true, both on
     * load and when join is edited.
     */
    private static final String ALLOWREJECTANDGOBACK = "allowrejectandgoback";

    // 依靠规则自动审批单
    private static final String FLEXPANEL_AUDOAUDIT = "fp_autoaudit";

    /**
     * Text field showing only the display text of the auto-approval rule; the rule JSON itself
     * lives under autoAudit.autoAuditCondition in the node properties.
     */
    private static final String AUTOAUDITCONDITION = "autoauditcondition";

    /**
     * Combo for the decision applied by auto-approval; its items are rebuilt from decisionOptions
     * every time the panel loads.
     */
    private static final String AUTODECISIONWHENMATCH = "autodecisionwhenmatch";

    /**
     * Checkbox whose value shows or hides the fp_autoaudit panel.
     */
    private static final String AUTOAUDITWHENMATCH = "autoauditwhenmatch";

    /**
     * Only the value "custom" makes the customauditmsg field visible; every other value hides it.
     */
    private static final String USESAMEAUDITMSG = "usesameauditmsg";

    /**
     * Field hidden while participantasautoauditor is true and shown while it is false.
     */
    private static final String PROCESSHANDLER = "processhandler";

    private static final String PARTICIPANTASAUTOAUDITOR = "participantasautoauditor";

    // repeater 相关属性
    private static final String REPEATERBTN = "repeaterbtn";
    /**
     * Reset to "manual" in propertyChanged whenever repeaterbtn is switched off.
     */
    private static final String REPEATERMODEL = "repeatermodel";
    private static final String PANEL_REPEATAPPROVER = "repeatapprover_panel";

    // 自定义按钮相关属性
    private static final String FP_EXTENDBTNS = "fp_extendbtns";

    /**
     * When true the fp_extendbtns panel is shown; anything other than Boolean TRUE, including
     * null, is treated as false.
     */
    private static final String EXTENDBTNSWHENMATCH = "extendbtnswhenmatch";

    /**
     * Entry grid of custom buttons; new rows get a generated id in afterAddRow, and its control
     * keys differ from the JSON keys, see getEntryFieldJSONKey.
     */
    private static final String EXTENDBTNSENTITY = "extendbtns";

    private static final String EXTENDBTN_ID = "extendbtns_id";

    private static final String EXTENDBTN_NAME = "extendbtns_btnname";

    private static final String EXTENDBTN_NUMBER = "extendbtns_btnnumber";

    private static final String EXTENDBTN_IMGURL = "extendbtns_btnimgurl";

    /**
     * Clicking this cell opens the operation picker; the picked operation fills name, number,
     * operation name and operation number of the focused row.
     */
    private static final String EXTENDBTN_OPER_NAME = "extendbtns_operationname";

    private static final String EXTENDBTN_OPER_NUMBER = "extendbtns_opernumber";

    /**
     * A value of "pc" clears and disables the image URL cell of the same row.
     */
    private static final String EXTENDBTNS_DISPLAYTYPE = "extendbtns_displaytype";

    /**
     * Delete button of the extendbtns grid; its click is handed to setGridPropertyValue with the
     * grid key.
     */
    private static final String EXTENDBTNSENTITY_DELETE = "btn_del";

    /*
     * 组合任务相关属性
     */
    private static final String COMPOSITETASKS = "compositetasks";

    /**
     * Has its own propertyChanged case but is handled only by the parent.
     */
    private static final String ALLOWNEXTPERSONBTN = "allownextperson";

    // 批量操作相关
    private static final String FP_BATCHAPPROVE = "fp_batchapprove";
    private static final String FP_BATCHREJECT = "fp_batchreject";

    private static final String BATCHAPPROVE = "batchapprove";
    private static final String BATCHAPPROVECOND = "batchapprovecond";
    private static final String BATCHAPPROVEDEC = "batchapprovedec";
    private static final String BATCHREJECT = "batchreject";
    private static final String BATCHREJECTCOND = "batchrejectcond";
    private static final String BATCHREJECTDEC = "batchrejectdec";
    /**
     * Combo of nodes a batch rejection returns to, filled from the rejectOptions of the chosen
     * batch reject decision.
     */
    private static final String BATCHREJECTNODE = "batchrejectnode";

    private static final String AUTOCOORDINATE = "autocoordinate";

    /**
     * The condition fields and the extendbtns grid registered here are written to node properties
     * by this class's own dialog callbacks and grid handling; autocoordinate is registered with
     * them after the parent's initialization.
     */
    @Override
    public void initialize() {
        super.initialize();
        addExclusiveProperty(AUTOAUDITCONDITION, BATCHAPPROVECOND, BATCHREJECTCOND, EXTENDBTNSENTITY, AUTOCOORDINATE);
    }

    @Override
    public void registerListener(EventObject e) {
        // The three condition fields are TextEdits whose button clicks, like the clicks on the
        // operation-name, image-URL and delete keys, all end up in click().
        super.registerListener(e);
        // 依靠规则自动审批单
        TextEdit autoaudit = getControl(AUTOAUDITCONDITION);
        this.addButtonClickListener(autoaudit);

        // 批量操作 : 批量同意条件
        TextEdit batchApprove = getControl(BATCHAPPROVECOND);
        this.addButtonClickListener(batchApprove);

        // 批量操作 : 批量拒绝条件
        TextEdit batchReject = getControl(BATCHREJECTCOND);
        this.addButtonClickListener(batchReject);

        this.addClickListeners(EXTENDBTN_OPER_NAME, EXTENDBTN_IMGURL, EXTENDBTNSENTITY_DELETE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Order matters: compositeTasksButtonControl sets COMPOSITETASKS's enabled state from the
        // sign type, and initBatchPanel runs after it so that data signing can still disable it.
        JSONObject properties = getCellProperties();
        this.initAllowRejectAndGoBack(properties);
        this.initAutoApprove(properties);
        this.initRepeaterModel(properties);
        this.initExtendBtns(properties);
        compositeTasksButtonControl(properties);
        this.initBatchPanel(properties);
    }

    /**
     * 如果当前会签类型为串签，则将组合任务选项关闭并禁用
     * 
     * @param properties
     */
    private void compositeTasksButtonControl(JSONObject properties) {
        // The sign type is read from the nested path dountersign.signType; only the value
        // serialAudit forces composite tasks off, any other value or null leaves it enabled.
        String signType = (String)DesignerModelUtil.getProperty(properties, "dountersign.signType");
        if ("serialAudit".equals(signType)) {
            getModel().setValue(COMPOSITETASKS, "false");
            getView().setEnable(Boolean.FALSE, new String[] {COMPOSITETASKS});

        } else {
            getView().setEnable(Boolean.TRUE, new String[] {COMPOSITETASKS});
        }
    }

    private void initAllowRejectAndGoBack(JSONObject properties) {
        // Null or false join leaves the field as it is here; its enabled state is restored only in
        // the "join" case of propertyChanged.
        Object enableInSet = DesignerModelUtil.getProperty(properties, "join");
        if (enableInSet != null && (boolean)enableInSet) {
            getView().setEnable(Boolean.FALSE, new String[]{ALLOWREJECTANDGOBACK});
            getModel().setValue(ALLOWREJECTANDGOBACK, Boolean.FALSE);
        }
    }

    private void initExtendBtns(JSONObject properties) {
        // The flag is read through getProperty by key, normalised so null becomes false, written
        // back to the model and used for the panel's visibility.
        Object extendbtnsWhenMatch = this.getProperty(EXTENDBTNSWHENMATCH);
        Boolean isShowExtenBtns = Boolean.TRUE.equals(extendbtnsWhenMatch);
        getModel().setValue(EXTENDBTNSWHENMATCH, isShowExtenBtns);
        getView().setVisible(isShowExtenBtns, new String[] {FP_EXTENDBTNS});
    }

    /**
     * For approve and reject alike, a missing flag becomes false and hides its panel, the stored
     * rule JSON is turned into display text, the decision combo is rebuilt, and finally the reject
     * node combo is filled for the stored reject decision.
     */
    private void initBatchPanel(JSONObject properties) {
        // 批量同意
        Object batchApprove = DesignerModelUtil.getProperty(properties, "batchApprove.batchApprove");
        Boolean isBatchApprove = Boolean.TRUE.equals(batchApprove);
        getModel().setValue(BATCHAPPROVE, isBatchApprove);
        getView().setVisible(isBatchApprove, new String[] {FP_BATCHAPPROVE});

        // 批量拒绝
        Object batchReject = DesignerModelUtil.getProperty(properties, "batchReject.batchReject");
        Boolean isBatchReject = Boolean.TRUE.equals(batchReject);
        getModel().setValue(BATCHREJECT, isBatchReject);
        getView().setVisible(isBatchReject, new String[] {FP_BATCHREJECT});

        // 批量同意条件
        JSONObject batchApproveCond = (JSONObject)DesignerModelUtil.getProperty(properties,
            "batchApprove.batchApproveCond");
        getModel().setValue(BATCHAPPROVECOND, ConditionalRuleUtil.getShowText(batchApproveCond));
        // 设置批量拒绝条件
        JSONObject batchRejectCond = (JSONObject)DesignerModelUtil.getProperty(properties,
            "batchReject.batchRejectCond");
        getModel().setValue(BATCHREJECTCOND, ConditionalRuleUtil.getShowText(batchRejectCond));

        // batch approvedec
        this.initBatchDecisionByType(properties, BATCHAPPROVEDEC, "approve");
        this.initBatchDecisionByType(properties, BATCHREJECTDEC, "reject");

        // 批量拒绝节点
        String rejectDecisionNum = (String)DesignerModelUtil.getProperty(properties, "batchReject.batchRejectDec");
        this.initRejectNode(properties, rejectDecisionNum);

        // 数字签名配置控制批量按钮和组合任务
        if (WfConfigurationUtil.needDataSigned()) {
            Object dataSignedVerify = DesignerModelUtil.getProperty(properties, "billSetting.dataSignedVerify");
            Object dataSignedAdd = DesignerModelUtil.getProperty(properties, "billSetting.dataSignedAdd");
            // 开启了节点的验签或数字签名配置，禁用批量同意/拒绝及组合任务选项
            if (Boolean.TRUE.equals(dataSignedVerify) || Boolean.TRUE.equals(dataSignedAdd)) {
                getView().setEnable(false, new String[] {BATCHAPPROVE});
                getView().setEnable(false, new String[] {BATCHREJECT});
                getView().setEnable(false, new String[] {COMPOSITETASKS});
            }
        }
    }

    /**
     * Condition text and panel first, then the decision combo and default, then the visibility of
     * the process handler field.
     */
    private void initAutoApprove(JSONObject properties) {
        this.initAutoCondition(properties);
        this.initAutoDecision(properties);
        this.initAutoAuditor(properties);
    }

    private void initAutoAuditor(JSONObject properties) {
        Boolean participantAsAutoAuditor =
            (Boolean)DesignerModelUtil.getProperty(properties, "autoAudit.participantasautoauditor");
        // A missing flag leaves processhandler visibility untouched; true hides it and false shows
        // it.
        if (participantAsAutoAuditor != null) {
            getView().setVisible(!participantAsAutoAuditor, new String[] {PROCESSHANDLER});
        }
    }

    private void initRepeaterModel(JSONObject properties) {
        // A missing repeaterbtn counts as false, which hides the repeat approver panel.
        boolean repeaterbtn = DesignerModelUtil.getProperty(properties, REPEATERBTN) == null ? false
            : (Boolean)DesignerModelUtil.getProperty(properties, REPEATERBTN);
        if (repeaterbtn) {
            getView().setVisible(Boolean.TRUE, new String[] {PANEL_REPEATAPPROVER});
        } else {
            getView().setVisible(Boolean.FALSE, new String[] {PANEL_REPEATAPPROVER});
        }
        // 自定义审批消息
        String useSameAuditMsg = (String)DesignerModelUtil.getProperty(properties, USESAMEAUDITMSG);
        getView().setVisible("custom".equals(useSameAuditMsg), new String[] {"customauditmsg"});

        // For a mandatory node the repeater switch is disabled while its current value and panel
        // visibility stay as computed above.
        if (isMandatory(properties)) {
            this.getView().setEnable(Boolean.FALSE, new String[] {REPEATERBTN});
        }
    }

    private void initAutoCondition(JSONObject properties) {
        JSONObject autoAuditCondition =
            (JSONObject)DesignerModelUtil.getProperty(properties, "autoAudit.autoAuditCondition");
        getModel().setValue(AUTOAUDITCONDITION, ConditionalRuleUtil.getShowText(autoAuditCondition));

        Boolean autoAuditWhenMatch =
            (Boolean)DesignerModelUtil.getProperty(properties, "autoAudit.autoAuditWhenMatch");
        // A missing autoAuditWhenMatch hides the auto-approval panel.
        getView().setVisible(autoAuditWhenMatch == null ? Boolean.FALSE : autoAuditWhenMatch,
            new String[] {FLEXPANEL_AUDOAUDIT});
    }

    /**
     * Lists every entry of decisionOptions in order, label from "name" and value from "number",
     * and takes the first entry flagged defaultDecision as default. Example: options A,
     * B(default), C(default) give items A, B, C and default B. With no flagged entry the default
     * is null.
     */
    protected void initAutoDecision(JSONObject properties) {
        Object value = DesignerModelUtil.getProperty(properties, "decisionOptions");
        // Without a decisionOptions array the combo keeps its previous items and no default is
        // written.
        if (!(value instanceof JSONArray)) {
            return;
        }

        JSONArray opers = (JSONArray)value;
        int size = opers.size();
        List<ComboItem> items = new ArrayList<>(size);
        JSONObject oper = null;
        String defaultDecision = null;
        String number = null;
        for (int i = 0; i < size; i++) {
            oper = opers.getJSONObject(i);
            number = oper.getString("number");
            if (defaultDecision == null && Boolean.TRUE.equals(oper.getBoolean("defaultDecision"))) {
                defaultDecision = number;
            }
            items.add(new ComboItem(new LocaleString(oper.getString("name")), number));
        }

        ComboEdit select = getControl(AUTODECISIONWHENMATCH);
        select.setComboItems(items);

        // 未设置自动决策时，使用默认决策
        Object autoDecision = DesignerModelUtil.getProperty(properties, "autoAudit.autoDecisionWhenMatch");
        // A stored auto decision is kept as is, even if it no longer appears among the items; only
        // an empty one is replaced by the default.
        if (WfUtils.isEmptyString(autoDecision)) {
            getModel().setValue(AUTODECISIONWHENMATCH, defaultDecision);
            this.setProperty(properties, AUTODECISIONWHENMATCH, defaultDecision);
        }
    }

    /**
     * 
     * 初始化批量操作的按钮
     * 
     * @param properties
     */
    private void initBatchDecisionByType(JSONObject properties, String property, String auditType) {
        Object value = DesignerModelUtil.getProperty(properties, "decisionOptions");
        if (!(value instanceof JSONArray)) {
            return;
        }

        JSONArray opers = (JSONArray)value;
        int size = opers.size();
        List<ComboItem> items = new ArrayList<>(size);
        Set<String> sameTypeAuditNumber = new HashSet<>();
        JSONObject oper = null;
        String defaultDecision = null;
        String firstDecision = null;
        String number = null;
        for (int i = 0; i < size; i++) {
            oper = opers.getJSONObject(i);
            number = oper.getString("number");

            if (auditType.equals(oper.getString("auditType"))) {
                // 设置默认值
                if (defaultDecision == null && Boolean.TRUE.equals(oper.getBoolean("defaultDecision"))) {
                    defaultDecision = number;
                }
                items.add(new ComboItem(new LocaleString(oper.getString("name")), number));
                // Collects the numbers of this type so a stored decision of another type can be
                // detected and replaced below.
                sameTypeAuditNumber.add(number);
                if (firstDecision == null) {
                    firstDecision = number;
                }
            }
        }
        // 如果没有默认的，选取第一个操作
        if (defaultDecision == null) {
            defaultDecision = firstDecision;
        }

        ComboEdit select = getControl(property);
        select.setComboItems(items);

        // 当前决策为空或不属于同类型操作时，使用默认决策
        String pathProperty = "";
        if ("approve".equals(auditType)) {
            pathProperty = "batchApprove.batchApproveDec";
        } else {
            pathProperty = "batchReject.batchRejectDec";
        }
        Object batchDecision = DesignerModelUtil.getProperty(properties, pathProperty);
        // Example: a stored batch approve decision "back" of type reject is not in the set, so
        // "pass" is written to the model and to the properties. If no option has the type, items
        // are empty and null is written.
        if (WfUtils.isEmptyString(batchDecision) || !sameTypeAuditNumber.contains(batchDecision)) {
            getModel().setValue(property, defaultDecision);
            this.setProperty(properties, property, defaultDecision);
        }
    }

    /**
     * 
     * 初始化操作控件(批量拒绝节点)
     * 
     * @param properties
     */
    private void initRejectNode(JSONObject properties, String rejectDecisionNum) {
        JSONObject oper = null;

        String itemId = null;
        String defaultNodeId = null;
        List<ComboItem> items = new ArrayList<>(0);
        Map<String, String> rejectNodeIdMap = new HashMap<>();

        // 获取操作选项
        Object value = DesignerModelUtil.getProperty(properties, "decisionOptions");
        if (value instanceof JSONArray && !WfUtils.isEmpty(rejectDecisionNum)) {
            JSONArray opers = (JSONArray)value;
            int size = opers.size();
            for (int i = 0; i < size; i++) {
                oper = opers.getJSONObject(i);
                if (rejectDecisionNum.equals(oper.getString("number"))) {
                    JSONArray rejectOptions = oper.getJSONArray("rejectOptions");
                    // 获取驳回节点的名称
                    if (null != rejectOptions) {
                        for (int j = 0; j < rejectOptions.size(); j++) {
                            JSONObject nodeInfos = rejectOptions.getJSONObject(j);
                            itemId = nodeInfos.getString("itemId");
                            items.add(new ComboItem(new LocaleString(nodeInfos.getString("name")), itemId));
                            // Keyed and valued by the same itemId, so it serves only as a lookup
                            // of valid node ids.
                            rejectNodeIdMap.put(itemId, itemId);
                            if (defaultNodeId == null) {
                                defaultNodeId = itemId;
                            }

                        }
                    }
                }
            }

            ComboEdit select = getControl(BATCHREJECTNODE);
            select.setComboItems(items);

            Object rejectNodeId = DesignerModelUtil.getProperty(properties, "batchReject.batchRejectNode");
            // A stored node is kept only while it is one of the current items; with no matching
            // decision the combo becomes empty and null is written.
            if (WfUtils.isEmptyString(rejectNodeId) || !rejectNodeIdMap.containsKey(rejectNodeId.toString())) {
                getModel().setValue(BATCHREJECTNODE, defaultNodeId);
                this.setProperty(properties, BATCHREJECTNODE, defaultNodeId);
            }

            return;
        }
    }

    /**
     * 
     * 驳回节点选择(拒绝批量操作)
     * 
     * @param newValue
     */
    private void reInitRejectNode(Object newValue) {
        this.initRejectNode(this.getCellProperties(), (String)newValue);
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control)evt.getSource();
        String key = ctrl.getKey();
        switch (key) {
            case AUTOAUDITCONDITION:
                // isDefaultScheme and schemeId are copied from the IDE page cache into this view's
                // custom params before the rule editor opens; the last key passed matches the
                // AUTOAUDITCONDITION case in closedCallBack.
                this.getView().getFormShowParameter().setCustomParam("isDefaultScheme",
                    this.getIdeViewPageCacheData("isDefaultScheme"));
                this.getView().getFormShowParameter().setCustomParam("schemeId",
                    this.getIdeViewPageCacheData("schemeId"));
                DesignerPluginUtil.openConditionalRule(this.getView(), this, this.getCellProperties(),
                    this.getModelJsonString(), itemId, ConditionalRuleType.autoApproval,
                    "autoAudit.autoAuditCondition", "autoauditcondition");
                break;
            case BATCHAPPROVECOND:
                String approveCondProperty = "batchApprove.batchApproveCond";
                String approveCondTitle = ResManager.loadKDString("批量同意条件", "WorkflowAudittaskNodeControlPlugin_4",
                    "bos-wf-formplugin", new Object[0]);
                this.operCondWinForBatchOp(approveCondProperty, approveCondTitle, BATCHAPPROVECOND);
                break;
            case BATCHREJECTCOND:
                String rejectCondProperty = "batchReject.batchRejectCond";
                String rejectCondTitle = ResManager.loadKDString("批量驳回条件", "WorkflowAudittaskNodeControlPlugin_5",
                    "bos-wf-formplugin", new Object[0]);
                this.operCondWinForBatchOp(rejectCondProperty, rejectCondTitle, BATCHREJECTCOND);
                break;
            case EXTENDBTN_OPER_NAME:
                // The operation picker's result is routed by EXTENDBTN_OPER_NAME to
                // setCloseDataForExtendBtn.
                super.showOperationPage(getCellProperties(), getView().getFormShowParameter(), Boolean.FALSE,
                    this.getPageCache().get("operationKey"), EXTENDBTN_OPER_NAME);
                break;
            case EXTENDBTN_IMGURL:
                // The picture selector's result is routed by EXTENDBTN_IMGURL to
                // setCloseDataForExtendBtnImgurl.
                super.showForm(getShowParameter(EXTENDBTN_IMGURL, "ide_pictureselector"));
                break;
            case EXTENDBTNSENTITY_DELETE:
                this.setGridPropertyValue(EXTENDBTNSENTITY);
                break;

            default:
                super.click(evt);
                break;
        }
    }

    /**
     * Opens the batch operation rule editor with the same scheme params as the auto-approval rule;
     * the stored rule is passed as a JSON string, or null when none is set, and actionId routes
     * the dialog result back to setCloseDataForBatchCond.
     */
    private void operCondWinForBatchOp(String property, String title, String actionId) {
        this.getView().getFormShowParameter().setCustomParam("isDefaultScheme",
            this.getIdeViewPageCacheData("isDefaultScheme"));
        this.getView().getFormShowParameter().setCustomParam("schemeId", this.getIdeViewPageCacheData("schemeId"));
        JSONObject conditionRule = (JSONObject)DesignerModelUtil.getProperty(this.getCellProperties(), property);
        String conditionValue = conditionRule != null ? conditionRule.toJSONString() : null;
        FormShowParameter fsp = DesignerPluginUtil.getConditionalRuleParameter(
            ConditionalRuleType.batchOpRule, this.getView(), this, conditionValue,
            this.getModelJsonString(), this.itemId, property, actionId);
        fsp.setCaption(title);
        this.getView().showForm(fsp);
    }

    @Override
    protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
        // The condition cases do not call the parent: they only clear the stored rule when the
        // text is blanked, because non-empty rules are written by the dialog callbacks. Most other
        // cases update visibility or enabled state and then forward the value to the parent.
        switch (propName) {
            case AUTOAUDITCONDITION:
                autoAuditConditionChanged(newValue);
                break;
            case BATCHAPPROVECOND:
            case BATCHREJECTCOND:
                this.batchOpCondChange(propName, newValue);
                break;
            case AUTOAUDITWHENMATCH:
                switchAutoConditionPanel(propName, newValue, oldValue, rowIndex);
                break;
            case USESAMEAUDITMSG:
                switchCustomAuditMsgDisplayOrHide(propName, newValue, oldValue, rowIndex);
                break;
            case BATCHAPPROVE:
                switchBatchApprovePanel(propName, newValue, oldValue, rowIndex);
                break;
            case BATCHREJECT:
                switchBatchRejectPanel(propName, newValue, oldValue, rowIndex);
                break;
            case BATCHREJECTDEC:
                // The combo is rebuilt from the new decision passed explicitly, so it does not
                // depend on the parent having stored that decision yet.
                this.reInitRejectNode(newValue);
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
            case PARTICIPANTASAUTOAUDITOR:
                getView().setVisible(!(Boolean)newValue, new String[] {PROCESSHANDLER});
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
            case REPEATERBTN:
                getView().setVisible((Boolean)newValue, new String[] {PANEL_REPEATAPPROVER});
                // Switching the repeater off resets the repeater model to "manual" before
                // repeaterbtn itself is forwarded.
                if (!(Boolean)newValue) {
                    this.setProperty(REPEATERMODEL, "manual");
                }
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
            case EXTENDBTNSWHENMATCH:
                getView().setVisible((Boolean)newValue, new String[] {FP_EXTENDBTNS});
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
            case ALLOWNEXTPERSONBTN:
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
            case EXTENDBTNS_DISPLAYTYPE:
                setExtendBtnForDisplayType(newValue, rowIndex);
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
            case EXTENDBTN_OPER_NAME:
                // An emptied operation name also empties the row's operation number and is not
                // forwarded to the parent; a non-empty name is forwarded.
                if (WfUtils.isEmptyString(newValue)) {
                    getModel().setValue(EXTENDBTN_OPER_NUMBER, newValue, rowIndex);
                }else {
                    super.propertyChanged(propName, newValue, oldValue, rowIndex);
                }
                break;
            case "join":
                // Reads join back from the model instead of newValue; true disables and clears the
                // reject-and-go-back option, anything else enables it again.
                Boolean joinEnable = (Boolean) getModel().getValue("join");
                if(null != joinEnable && joinEnable) {
                	getView().setEnable(Boolean.FALSE, new String[] {ALLOWREJECTANDGOBACK});
                	getModel().setValue(ALLOWREJECTANDGOBACK, Boolean.FALSE);
                }else {
                	getView().setEnable(Boolean.TRUE, new String[] {ALLOWREJECTANDGOBACK});
                }
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
            default:
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
        }
    }

    /**
     * 
     * 自定义审批消息显示与隐藏
     * 
     * @param propName
     * @param newValue
     * @param oldValue
     * @param rowIndex
     */
    private void switchCustomAuditMsgDisplayOrHide(String propName, Object newValue, Object oldValue, int rowIndex) {
        // The parent stores the value before the customauditmsg field is shown for "custom" and
        // hidden otherwise.
        super.propertyChanged(propName, newValue, oldValue, rowIndex);
        getView().setVisible("custom".equals(newValue), new String[] {"customauditmsg"});
    }

    /**
     * Example: a value of "  " trims to empty and clears the stored rule; a non-blank value is
     * left alone here because the full rule arrives through setCloseDataForAutoCondition.
     */
    private void autoAuditConditionChanged(Object newValue) {
        if (newValue == null || "".equals(newValue.toString().trim())) {
            setProperty(AUTOAUDITCONDITION, null);
        }
    }

    /**
     * Same rule as autoAuditConditionChanged, applied to whichever batch condition key changed.
     */
    private void batchOpCondChange(String property, Object newValue) {
        if (newValue == null || "".equals(newValue.toString().trim())) {
            setProperty(property, null);
        }
    }

    /**
     * Forwards the value first, then shows fp_autoaudit only when the new value is true.
     */
    private void switchAutoConditionPanel(String propName, Object newValue, Object oldValue, int rowIndex) {
        super.propertyChanged(propName, newValue, oldValue, rowIndex);
        getView().setVisible((Boolean)newValue, new String[] {FLEXPANEL_AUDOAUDIT});
    }

    /**
     * 
     * 切换批量同意条件面板
     * 
     * @param propName
     * @param newValue
     * @param oldValue
     * @param rowIndex
     */
    private void switchBatchApprovePanel(String propName, Object newValue, Object oldValue, int rowIndex) {
        // Forwards the value first, then shows the batch approve condition panel only when the new
        // value is true.
        super.propertyChanged(propName, newValue, oldValue, rowIndex);
        getView().setVisible((Boolean)newValue, new String[] {FP_BATCHAPPROVE});

    }

    /**
     * 
     * 切换批量拒绝条件面板
     * 
     * @param propName
     * @param newValue
     * @param oldValue
     * @param rowIndex
     */
    private void switchBatchRejectPanel(String propName, Object newValue, Object oldValue, int rowIndex) {
        // Forwards the value first, then shows the batch reject condition panel only when the new
        // value is true.
        super.propertyChanged(propName, newValue, oldValue, rowIndex);
        getView().setVisible((Boolean)newValue, new String[] {FP_BATCHREJECT});
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A null result stops here for every action id, including those the parent would handle in
        // the default case.
        if (returnData == null) {
            return;
        }

        switch (actionId) {
            case AUTOAUDITCONDITION:
                this.setCloseDataForAutoCondition((Map<String, Object>)returnData);
                break;
            case BATCHAPPROVECOND:
            case BATCHREJECTCOND:
                this.setCloseDataForBatchCond(actionId, (Map<String, Object>)returnData);
                break;
            case EXTENDBTN_OPER_NAME:
                this.setCloseDataForExtendBtn((Map<String, Object>)returnData);
                break;
            case EXTENDBTN_IMGURL:
                this.setCloseDataForExtendBtnImgurl(returnData);
                break;
            default:
                super.closedCallBack(evt);
                break;
        }
    }

    /**
     * Refuses an operation whose number is already used by any row and shows a tip; otherwise
     * writes to the focused row, with the button number and name defaulting to the operation's
     * number and name.
     */
    private void setCloseDataForExtendBtn(Map<String, Object> data) {
        String operationName = BillPagePluginUtil.getOperationInfosFromReturnValues(data, "name");
        String operationNumber = BillPagePluginUtil.getOperationInfosFromReturnValues(data, "number");
        // The check includes the focused row, so choosing the same operation again for that row
        // also shows the tip.
        if(!isExistOperation(operationNumber)) {
        	IDataModel model = this.getModel();
            int focusRow = this.getEntryEntityFocusRow(EXTENDBTNSENTITY);
            model.setValue(EXTENDBTN_NUMBER, operationNumber, focusRow);
            model.setValue(EXTENDBTN_NAME, operationName, focusRow);
            model.setValue(EXTENDBTN_OPER_NUMBER, operationNumber, focusRow);
            model.setValue(EXTENDBTN_OPER_NAME, operationName, focusRow);
        }else {
        	getView().showTipNotification(ResManager.loadKDString("该操作已经存在，请重新选择！", "WorkflowAudittaskNodeControlPlugin_3",
                    "bos-wf-formplugin", new Object[0]));
        }
        
    }
    
    /**
     * Linear scan of the operation number column of extendbtns; an empty grid returns false.
     */
    private boolean isExistOperation(String operNumber) {
    	int count = this.getModel().getEntryRowCount(EXTENDBTNSENTITY);
    	if(count > 0) {
    		for (int i = 0; i < count; i++) {
    			if(operNumber.equals(this.getModel().getValue(EXTENDBTN_OPER_NUMBER, i))) {
    				return true;
    			}
			}
    	}
    	return false;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void setCloseDataForExtendBtnImgurl(Object returnData) {
        if (Map.class.isInstance(returnData)) {
            Map returnMap = (Map)returnData;
            Object imageUrl = returnMap.get("value");
            if (imageUrl != null) {
                int focusRow = this.getEntryEntityFocusRow(EXTENDBTNSENTITY);
                this.getModel().setValue(EXTENDBTN_IMGURL, imageUrl, focusRow);
            }
        }
    }

    /**
     * An empty result clears both the display text and the stored rule; otherwise the display
     * shows the localized showtext and the whole returned map is stored as the rule.
     */
    private void setCloseDataForAutoCondition(Map<String, Object> evtData) {
        if (evtData.isEmpty()) {
            this.getModel().setValue(AUTOAUDITCONDITION, null);
            this.setProperty(AUTOAUDITCONDITION, null);
            return;
        }
        this.getModel().setValue(AUTOAUDITCONDITION, DesignerPluginUtil.getLocaleValue(evtData.get("showtext")));
        this.setProperty(AUTOAUDITCONDITION, evtData);
    }

    /**
     * Same handling as setCloseDataForAutoCondition, keyed by the batch condition whose dialog
     * closed.
     */
    private void setCloseDataForBatchCond(String property, Map<String, Object> evtData) {
        if (evtData.isEmpty()) {
            this.getModel().setValue(property, null);
            this.setProperty(property, null);
            return;
        }
        this.getModel().setValue(property, DesignerPluginUtil.getLocaleValue(evtData.get("showtext")));
        this.setProperty(property, evtData);
    }

    @Override
    protected Object getGridCellVal(String name, DynamicObject dynObj) {
        // For the two auditpoints rule columns the stored JSON string is parsed into a Map; a null
        // or empty cell yields null instead of the parent's value.
        if ("auditpoints_bizrule".equals(name) || "auditpoints_rule".equals(name)) {
            if (dynObj.get(name) != null && WfUtils.isNotEmpty(dynObj.get(name).toString())) {
                return SerializationUtils.fromJsonString(dynObj.get(name).toString(), Map.class);
            }
            return null;
        }
        return super.getGridCellVal(name, dynObj);
    }

    /**
     * 添加行产生ID
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String key = e.getEntryProp().getName();
        RowDataEntity data = e.getRowDataEntities()[0];
        switch (key) {
            case EXTENDBTNSENTITY:
                data.getDataEntity().set(EXTENDBTN_ID, BpmnDiffUtil.getListElementId("extendBtns"));
                break;
            case "auditpoints":
                data.getDataEntity().set("auditpoints_id", BpmnDiffUtil.getListElementId("auditPoints"));
                break;
            default:
                break;
        }
        super.afterAddRow(e);
    }

    @Override
    protected Object getEntryFieldShowValue(String property, Object value) {
        // For bizrule and rule values the display text is the showtext entry of the current
        // request language. Example: a rule whose showtext holds zh_CN text returns that text when
        // the request language is zh_CN.
        if (!WfUtils.isEmptyString(value) && ("bizrule".equals(property) || "rule".equals(property))) {
            String lang = RequestContext.get().getLang().toString();
            if (value instanceof String) {
                JSONObject josn = JSONObject.parseObject((String)value);
                // A String value is parsed and, when non-empty, its showtext is read without a
                // presence check; an empty JSON object yields null.
                if (!josn.isEmpty()) {
                    return josn.getJSONObject("showtext").get(lang);
                }
                return null;
            } else if (value instanceof JSONObject) {
                JSONObject data = (JSONObject)value;
                JSONObject showText = null;
                // A JSONObject value without a showtext object yields null.
                if (data.containsKey("showtext")
                    && (showText = data.getJSONObject("showtext")) != null) {
                    return showText.get(lang);
                }
                return null;
            }
        }
        return super.getEntryFieldShowValue(property, value);
    }

    /**
     * extendbtns表的json中key与控件key不一致
     */
    @Override
    protected String getEntryFieldJSONKey(String gridKey, String ctrlKey, boolean isShowValue) {
        // Maps grid control keys to their JSON keys, e.g. extendbtns_btnname becomes btnName; keys
        // starting with "ext" but not listed, such as the id and display type, fall back to the
        // parent.
        if (ctrlKey.startsWith("ext")) {
            String ret = null;
            switch (ctrlKey) {
                case EXTENDBTN_NAME:
                    ret = "btnName";
                    break;
                case EXTENDBTN_NUMBER:
                    ret = "btnNumber";
                    break;
                case EXTENDBTN_IMGURL:
                    ret = "btnImgUrl";
                    break;
                case EXTENDBTN_OPER_NAME:
                    ret = "operationName";
                    break;
                case EXTENDBTN_OPER_NUMBER:
                    ret = "operationNumber";
                    break;
                default:
                    ret = super.getEntryFieldJSONKey(gridKey, ctrlKey, isShowValue);
                    break;
            }
            return ret;
        }
        return super.getEntryFieldJSONKey(gridKey, ctrlKey, isShowValue);
    }

    /**
     * 设置用户自定义按钮图片URL是否可用
     * 
     * @param newValue
     * @param rowIndex
     */
    private void setExtendBtnForDisplayType(Object newValue, int rowIndex) {
        // "pc" clears the row's image URL to an empty string and disables it; any other value
        // enables it again.
        boolean isEnableForImgUrl = true;
        if ("pc".equals(newValue)) {
            isEnableForImgUrl = false;
            getModel().setValue(EXTENDBTN_IMGURL, "", rowIndex);
        }
        getView().setEnable(isEnableForImgUrl, rowIndex, new String[] {EXTENDBTN_IMGURL});
    }

    /**
     * 重写父类设置字段是否可用/是否可见，针对用户自定义按钮展示类型。 规则：json中displaytype为pc时，禁用该行的图片URL字段
     */
    @Override
    protected void setEntryFieldEnableOrVisiable(String key, String ctrlKey, JSONObject obj, int i) {
        // Applies only to the extendbtns display type cell of a row whose JSON displaytype is
        // "pc"; that case disables the row's image URL instead of running the parent logic.
        if (null != obj && "pc".equals(obj.get("displaytype"))
            && EXTENDBTNSENTITY.equals(key) && EXTENDBTNS_DISPLAYTYPE.equals(ctrlKey)) {
            getView().setEnable(Boolean.FALSE, i, new String[] {EXTENDBTN_IMGURL});
        } else {
            super.setEntryFieldEnableOrVisiable(key, ctrlKey, obj, i);
        }
    }

    @Override
    protected Object getEntryFieldValue(EntryGrid grid, JSONObject obj, String ctrlKey) {
        // Rows that have an operationName but no display type show "all" in the display type
        // column.
        Object fieldValue = super.getEntryFieldValue(grid, obj, ctrlKey);
        // 有操作名称但无展示类型时，默认为所有平台
        if (null != obj && WfUtils.isNotEmptyString(obj.get("operationName")) && WfUtils.isEmptyString(fieldValue)
            && EXTENDBTNS_DISPLAYTYPE.equals(ctrlKey)) {
            fieldValue = "all";
        }
        return fieldValue;
    }

    @Override
    protected void initEntryGridValue(EntryGrid grid, JSONArray array) {
        // 忽略审批意见分录的初始化
        if (!"auditcomments".equals(grid.getKey())) {
            super.initEntryGridValue(grid, array);
        }
    }

    // 排除开始、结束、抄送节点后返回
    private List<FlowElement> filterOptionalNodes(List<FlowElement> nodesWithoutFilter) {
        List<FlowElement> filterNodes = new ArrayList<>(nodesWithoutFilter.size());
        for (FlowElement node : nodesWithoutFilter) {
            if (node instanceof StartEvent || node instanceof EndEvent || node instanceof NotifyTask) {
                continue;
            }
            filterNodes.add(node);
        }
        return filterNodes;
    }
}
