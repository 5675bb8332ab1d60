/*
 * Edits the properties of a user-task node in the workflow designer's property panel. When new
 * data is created, it fills in the business entity from the process defaults and resolves the PC
 * and mobile form keys. It then shows the developer operations in a display field, removes legacy
 * properties and opens a configured default tab. Selecting a tab builds that tab's child form on
 * first use and keeps its page id in the page cache; beforeClosed clears these cache keys.
 * Clicking the operation field opens a picker; its close callback writes the decisionOptions list,
 * the display text and the cached operation numbers from one list.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.design.plugin.model.StencilProperty;
import kd.bos.workflow.design.plugin.model.StencilUIConfig;
import kd.bos.workflow.design.util.BizFlowPluginUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * Besides the shared configure behaviour, listens to the "tabap" tab control so each tab's
 * embedded form is built the first time the tab is selected.
 */
public class WorkflowUsertaskPropConfPlugin extends AbstractWorkflowConfigurePlugin implements TabSelectListener {

    /**
     * Map key for an operation's number inside each decisionOptions entry; the customEvent handler
     * also reads numbers back with it.
     */
    protected final static String NUMBER = "number";
    private final String ENTITY_NUMBER = "entityNumber";
    private final String ENTITY_NAME = "entityName";
    private final String ENTITY_ID = "entityId";
    private final String FORMKEY = "formkey";
    private final String MOBILFORMKEY = "mobilformkey";
    /**
     * Key of the field that shows operation names. It is a click target that opens the picker, and
     * propertyChanged routes it to operationOrDecisionChanged.
     */
    protected final String PARTICIPANT_OPERATION = "participant_operation";
    /**
     * Page-cache key holding the selected operation numbers, handed to the operation picker as its
     * current selection.
     */
    protected final String OPERATIONKEY = "operationKey";
    /**
     * Cell property holding the chosen operations as a list of maps with number, name and id.
     */
    private final String DECISION_OPTIONS = "decisionOptions";
    protected final String OPERATION = "operation";
    private final String TAB_PLUGIN = "tab_plugin";
    private final String TAB_MESSAGE = "tab_msg";
    private final String TAB_NODE_CONTROL = "tab_nodecontrol";

    private final String TAB_BASIC_INFO = "tabpageap";
    private final String PLUGINS_PANEL = "task_plugins_panel";
    private final String MESSAGE_PANEL = "task_msg_panel";
    private final String NODE_CONTROL_PANEL = "task_nodecontrol_panel";
    private final String BASIC_INFO_PANEL = "task_basicinfo_panel";
    /**
     * Page-cache keys for embedded page ids; a present value means that tab's form has already
     * been shown and must not be created again.
     */
    private final String KEY_PLUGINS_PAGEID = "plugins_pageId";
    private final String KEY_MESSAGE_PAGEID = "message_pageId";
    private final String KEY_NODE_CONTROL_PAGEID = "node_control_pageId";
    private final String KEY_BASIC_INFO_PAGEID = "basic_info_pageId";

    /**
     * Page-cache key for the field text as it was before the picker opened, compared after it
     * closes.
     */
    private final String OPERATION_DECISION_VALUE = "operation_decision_value";

    @Override
    public void initialize() {
        // The names excluded below are the same ones initPropertyValue skips, so the two lists
        // must be changed together.
        super.initialize();

        // 排除属性，这些属性不在本插件中初始化
        addExclusiveProperty("participant_entryentity", "entryentity_condition",
            "radiogroup_participant", "participant_logicsignal",
            "participant_condition", "participant_picture",
            "participant_showvalue", "participant_showvaluepre",
            "displayinfo");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {PARTICIPANT_OPERATION});
        // The form must contain a control keyed "tabap", or this lookup fails during listener
        // registration.
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        if (stencilType == null) { // 没有节点类型时不做初始化
            return;
        }
        // Inside the wf_nodeconfigview host the "flexpanelap" panel is hidden.
        IFormView parentView = getView().getParentView();
        if (parentView != null && parentView.getFormShowParameter() != null && "wf_nodeconfigview".equals(parentView.getFormShowParameter().getFormId())) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap"});
        }

        try {
            // beginInit is paired with initComplete in the finally block, so initialization is
            // closed even when a step throws or returns early.
            beginInit();
            super.afterCreateNewData(e);
            // Entity info is resolved first because the form-key lookup and the operation lookup
            // both read entityId from these properties.
            JSONObject properties = getCellProperties();
            initEntityInfo(properties); // 判断流程实体是否为空
            initFormKeyAndMobileFormKey(properties);
            initOperationOrDecisionInfo(properties);
            processingCompatibility(properties); // 节点属性兼容性处理

            FormShowParameter parameter = this.getView().getFormShowParameter();
            // Only the scheme and node-config-view designers restrict the operation field through
            // initControlInScheme.
            if ("wf_processconfig_scheme".equals(parameter.getCustomParam("designer_formId"))
                || "wf_nodeconfigview".equals(parameter.getCustomParam("designer_formId"))) {
                initControlInScheme(parameter);
            }
            // The default tab is opened after the properties are settled, because loading a tab
            // requires cell properties.
            initDefaultTab();

            // 同步起始节点的单据实体配置
            BizFlowPluginUtil.addOrUpdateStartItemEntity(getModelType(), getIdeFormView(), properties);
        } catch (Exception ex) {
            // Any failure in the steps above is reported to the user instead of being rethrown.
            this.showInitErrorMessage(ex);
            return;
        } finally {
            initComplete(WorkflowUsertaskPropConfPlugin.class);
        }
    }

    protected void initDefaultTab() {
        // Reads the optional "defaultTab" option of the stencil's UI config; with no config or an
        // empty value the current tab stays.
        StencilUIConfig uiConfig = DesignerModelUtil.getStencilUIConfig(stencilType);
        String tabKey = null;
        if (uiConfig != null && WfUtils.isNotEmpty(tabKey = (String) uiConfig.getOption("defaultTab"))) {
            Tab tab = getControl("tabap");
            tab.activeTab(tabKey);
            // 后续切换到指定tab上
            tabSelected(new TabSelectEvent(tab, tabKey));
        }
    }

    @Override
    protected void initPropertyValue(StencilProperty property, Control control, JSONObject properties, String propName,
            List<Object> updateProperties, Map<String, Object> isvPropsConfig) {
        // The property name is lower-cased before matching, so any capitalisation of the excluded
        // names is skipped; every other property gets the base initialization.
        String key = property.getPropertyName().toLowerCase(Locale.getDefault());
        switch (key) {
            case "participant_entryentity":
            case "entryentity_condition":
            case "radiogroup_participant":
            case "participant_logicsignal":
            case "participant_condition":
            case "participant_picture":
            case "participant_showvalue":
            case "participant_showvaluepre":
            case "displayinfo":
                break;
            default:
                super.initPropertyValue(property, control, properties, propName, updateProperties, isvPropsConfig);
                break;
        }
    }

    /**
     * 初始化PC端单据和移动端单据
     * 
     * @param properties
     */
    private void initFormKeyAndMobileFormKey(JSONObject properties) {
        // Form keys are looked up in two places. billSetting.formKey is preferred, and the old
        // top-level formKey is only a fallback; the old entry is deleted from the cell once it has
        // been read.
        String entityId = properties.getString(ENTITY_ID);

        // 获取 PC端业务单据
        String formKey = (String) DesignerModelUtil.getProperty(properties, "billSetting.formKey");
        if (WfUtils.isEmpty(formKey)) {
            formKey = (String) DesignerModelUtil.getProperty(properties, "formKey");
            if (formKey != null) {
                this.deleteProperty("formKey");
            }
        }

        // 获取 移动端业务单据
        String mobilFormKey =
            (String) DesignerModelUtil.getProperty(properties, "billSetting.mobilFormKey");
        if (WfUtils.isEmpty(mobilFormKey)) {
            mobilFormKey = (String) DesignerModelUtil.getProperty(properties, "mobilFormKey");
            if (mobilFormKey != null) {
                this.deleteProperty("mobilFormKey");
            }
        }

        // 单据标识为空，初始化PC页面控件
        Map<String, Object> billPages = null;
        // With no stored PC form key, the PC bill page list for the entity is fetched and its
        // "selectedvalue" becomes the form key.
        if (WfUtils.isEmpty(formKey)) {
            billPages = BillPagePluginUtil.getBillPagesForPC(null, entityId);
            formKey = (String)billPages.get("selectedvalue");
        }

        // 移动端单据标识为空，初始化移动端页面控件
        if (WfUtils.isEmpty(mobilFormKey)) {
            String entityName = properties.getString(ENTITY_NAME);
            String entityNumber = properties.getString(ENTITY_NUMBER);
            // The PC result is reused if it was already fetched; the mobile lookup needs its
            // "dataitems" list together with the resolved PC form key.
            if (billPages == null) {
                billPages = BillPagePluginUtil.getBillPagesForPC(null, entityId);
            }
            billPages = BillPagePluginUtil.getBillPagesForMob(stencilType, formKey, null, entityId, entityNumber,
                entityName, (List<Map<String, Object>>)billPages.get("dataitems"));
            mobilFormKey = (String)billPages.get("selectedvalue");
        }

        // setProperties takes alternating key/value entries: formkey then mobilformkey.
        setProperties(properties, new Object[] {FORMKEY, formKey, MOBILFORMKEY, mobilFormKey});
    }

    @SuppressWarnings("unchecked")
    protected void initControlInScheme(FormShowParameter parameter) {
        // Conversion errors are logged and shown as an error notification, so the panel still
        // opens.
        try {
            String modelJson = this.getModelJsonString();

            // For a UserTask the operation field is disabled only when this node is the first user
            // task of the main process; any other user task keeps it enabled.
            if ("UserTask".equals(stencilType)) {
                BpmnModel bpmnModel = DesignerModelUtil.getBpmnModel(modelJson);
                UserTask firstUser = BpmnModelUtil.getFirstUserTask(bpmnModel.getMainProcess());
                if (firstUser != null) {
                    this.getView().setEnable(!itemId.equals(firstUser.getId()), new String[] {PARTICIPANT_OPERATION});
                }
            }
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
            this.getView().showErrorNotification(
                String.format(ResManager.loadKDString("初始化控件状态出错--模型转换出错！ %s",
                    "WorkflowUsertaskPropConfPlugin_2", "bos-wf-formplugin", new Object[0]), e.getMessage()));
        }
    }

    private void initOperationOrDecisionInfo(JSONObject properties) {
        String operationOrDecisionName = getOperationOrDecision(properties);
        // Puts the derived operation names into the display field; with no entity the value is
        // null.
        getModel().setValue(PARTICIPANT_OPERATION, operationOrDecisionName);
    }

    @SuppressWarnings({"unchecked"})
    protected String getOperationOrDecision(JSONObject properties) {
        String operationName = null;

        // Nothing is resolved unless entityId is set; the "operation" value is preferred and
        // decisionOptions is the fallback.
        Object entityId = DesignerModelUtil.getProperty(properties, ENTITY_ID);
        Object value = DesignerModelUtil.getProperty(properties, OPERATION);
        Object decisionOptions = DesignerModelUtil.getProperty(properties, DECISION_OPTIONS);

        if (null != entityId) {
            if (null == value) {
                value = decisionOptions;
            }
            String operationKey = null;
            try {
                // A legacy single operation number stored as a String fails this cast and goes to
                // the catch block.
                List<Map<String, Object>> valueList = (List<Map<String, Object>>)value;
                operationName = BillPagePluginUtil.getOperationInfosFromReturnValues(valueList, "name");
                operationKey = BillPagePluginUtil.getOperationInfosFromReturnValues(valueList, "number");
            } catch (Exception e) {
                // Legacy conversion: a String value such as "audit" becomes a one-entry
                // decisionOptions array holding that number and its name for the entity, and the
                // old "operation" property is deleted.
                operationName = WfUtils
                    .getOperationName((String)DesignerModelUtil.getProperty(properties, ENTITY_NUMBER), (String)value);
                operationKey = value.toString();

                JSONArray array = new JSONArray();
                JSONObject decision = new JSONObject();
                decision.put(NUMBER, operationKey);
                decision.put("name", operationName);
                array.add(decision);
                this.setProperty(DECISION_OPTIONS, array);
                this.deleteProperty(OPERATION);
            }
            // Cached so the picker can preselect the current operations and
            // customEvent/closedCallBack can overwrite it consistently.
            this.getPageCache().put(OPERATIONKEY, operationKey);
        }
        return operationName;
    }

    protected void processingCompatibility(JSONObject properties) {
        // 去除用户任务中的模型属性control
        Object control = DesignerModelUtil.getProperty(properties, "control");
        // stencilType is not null here because afterCreateNewData returns early without it; only
        // UserTask nodes lose the "control" property.
        if (control != null && stencilType.equals("UserTask")) {
            this.deleteProperty("control");
        }

    }

    protected void initEntityInfo(JSONObject properties) {
        Object entityId = DesignerModelUtil.getProperty(properties, ENTITY_ID);
        // An entityId that is present and does not start with "$" is kept. A missing or
        // "$"-prefixed one, for example "$x", is replaced with the process's default entity.
        if (entityId != null && !entityId.toString().startsWith("$")) {
            return;
        }

        // 设置为模型属性中的默认业务实体
        JSONObject processProps = getProcessProperties();
        entityId = processProps.get("entraBillId");
        // When the process has no default entity either, the cell is left unchanged and only a log
        // line is written.
        if (entityId == null) {
            log.info("NodeTemplate,There is't entityId");
            return;
        }

        String entityName = processProps.getString("entraBillName");
        String entityNumber = processProps.getString("entraBill");

        // entraBillId, entraBillName and entraBill map to entityId, entityName and entityNumber.
        this.setProperties(properties, new Object[] {ENTITY_ID, entityId, ENTITY_NAME, entityName, ENTITY_NUMBER,
            entityNumber});
    }

    protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
        // The operation field is handled here so that clearing it empties decisionOptions instead
        // of going through the generic path.
        if (PARTICIPANT_OPERATION.equals(propName)) {
            operationOrDecisionChanged(propName, newValue, oldValue, rowIndex);
        } else {
            super.propertyChanged(propName, newValue, oldValue, rowIndex);
        }
    }

    protected void operationOrDecisionChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
        // A null, empty or whitespace-only value such as "  " clears decisionOptions; any other
        // value is passed to the base handler.
        if (newValue == null || "".equals(newValue.toString().trim())) {
            // 清空开发者操作
            setProperty(DECISION_OPTIONS, null);
        } else {
            super.propertyChanged(propName, newValue, oldValue, rowIndex);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control)evt.getSource();
        String key = ctrl.getKey();
        switch (key) {
            case PARTICIPANT_OPERATION:
                // The current text is cached before the picker opens, so
                // closePluginViewIfNecessary can tell whether the selection changed.
                cacheOperOrDecisionValue();
                showOperationOrDecisionPage();
                break;
            default:
                super.click(evt);
                break;
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String key = evt.getTabKey();
        // Without cell properties no tab form is loaded and an init error is shown; tab keys not
        // listed below are ignored.
        if (getCellProperties() == null) {
            showInitErrorMessage(null);
            return;
        }
        switch (key) {
            case TAB_PLUGIN:
                loadTaskPluginsPage(); // 任务插件
                break;
            case TAB_MESSAGE:
                loadMessagePage();
                break;
            case TAB_NODE_CONTROL:
                loadNodeControlPage();
                break;
            case TAB_BASIC_INFO:
                loadBasicInfoPage();
                break;
            default:
                break;
        }
    }

    /**
     * 操作
     */
    protected void showOperationOrDecisionPage() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The action id OPERATION is what closedCallBack matches to route the picker's result to
        // setCloseDataForOperation.
        super.showOperationPage(getCellProperties(), parameter, Boolean.TRUE, this.getPageCache().get(OPERATIONKEY),
            OPERATION);
    }


    protected void loadBasicInfoPage() {
        // Lazy load: the first selection embeds the form in its panel and caches the page id, and
        // later selections do nothing until the cache key is removed.
        String pageId = this.getPageCache().get(KEY_BASIC_INFO_PAGEID);
        if (pageId == null) {
            pageId = this.showFormInTabContainer(getBasicInfoFormId(), BASIC_INFO_PANEL);
            this.getPageCache().put(KEY_BASIC_INFO_PAGEID, pageId);
        }
    }

    /**
     * Overridable so a subclass can embed a different basic-info form.
     */
    protected String getBasicInfoFormId() {
        return "wf_basicinfo_configure";
    }

    protected void loadNodeControlPage() {
        String pageId = this.getPageCache().get(KEY_NODE_CONTROL_PAGEID);
        if (pageId == null) {
            pageId = this.showFormInTabContainer(getNodeControlFormId(), NODE_CONTROL_PANEL);
            this.getPageCache().put(KEY_NODE_CONTROL_PAGEID, pageId);
        }
    }

    /**
     * Overridable so a subclass can embed a different node-control form.
     */
    protected String getNodeControlFormId() {
        return "wf_nodecontrol_configure";
    }

    protected void loadTaskPluginsPage() {
        // The plugin page's cached id is also removed by closePluginViewIfNecessary, which makes
        // the next selection rebuild it.
        String pageId = this.getPageCache().get(KEY_PLUGINS_PAGEID);
        if (pageId == null) {
            pageId = this.showFormInTabContainer("wf_task_plugins", PLUGINS_PANEL);
            this.getPageCache().put(KEY_PLUGINS_PAGEID, pageId);
        }
    }

    protected void loadMessagePage() {
        // Same lazy loading as the other tabs, keyed by the message page id.
        String pageId = this.getPageCache().get(KEY_MESSAGE_PAGEID);
        if (pageId == null) {
            pageId = this.showFormInTabContainer("wf_msgnotify_configure", MESSAGE_PANEL);
            this.getPageCache().put(KEY_MESSAGE_PAGEID, pageId);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();

        // 如果关闭时没有返回值则直接返回
        if (returnData == null) {
            return;
        }

        if (OPERATION.equals(actionId)) {
            setCloseDataForOperation(returnData);
        } else {
            super.closedCallBack(evt);
        }
    }

    /**
     * 为操作设置值
     * 
     * @param returnData
     */
    @SuppressWarnings("unchecked")
    private void setCloseDataForOperation(Object returnData) {
        // Return data that is not a List is ignored.
        if (returnData instanceof List) {
            // 如果操作太多，返回值的长度就会超过远程调用框架的长度限制，导致最终的displayinfo被截取，最终流程图中节点的开发者操作显示不对。
            // 为了避免这种情况，在这里做操作键最大长度的验证。
            // 最大长度为300（操作键加逗号）
            final int maxSize = 300;
            boolean overlength = false;

            List<Map<String, Object>> operations = (List<Map<String, Object>>)returnData;
            List<Map<String, Object>> data = new ArrayList<>(operations.size());

            if (!operations.isEmpty()) {

                StringBuilder sb = new StringBuilder();
                // Each number is appended and the length checked before its trailing comma. The
                // entry that pushes the text past 300 is dropped with all later ones. Example:
                // with 298 characters so far, a 5-character number gives 303, so it and all later
                // entries are discarded.
                for (Map<String, Object> tmp : operations) {
                    sb.append(tmp.get("number"));

                    if (sb.length() > maxSize) {
                        // 超长了，后面的操作丢弃，但也要保存
                        overlength = true;
                        break;
                    }
                    // Each kept entry gets a fresh list element id under decisionOptions.
                    tmp.put("id", BpmnDiffUtil.getListElementId(DECISION_OPTIONS));
                    data.add(tmp);

                    sb.append(",");
                }
            }

            // 插件操作选择
            this.getModel().setValue(PARTICIPANT_OPERATION,
                BillPagePluginUtil.getOperationInfosFromReturnValues(data, "name"));
            setProperty(DECISION_OPTIONS, data);
            this.getPageCache().put(OPERATIONKEY,
                BillPagePluginUtil.getOperationInfosFromReturnValues(data, "number"));
            // Runs after the field is updated so it compares the new text with the text cached
            // before the picker opened.
            closePluginViewIfNecessary();

            // 判断如果 起到节点是当前单据，需要及时更新起始节点配置--更新分配字段的操作下拉框
            String entityNumber = ((String)this.getCellProperties().get(ENTITY_NUMBER));
            // Passes the kept operations to the start-item configuration for this node's entity
            // number.
            BizFlowPluginUtil.updateStartItemOperation(getModelType(), entityNumber, getIdeFormView(), data);

            // 判断是否长度超长，发布提示
            if (overlength) {
                // The tip appears only after the shortened list has been saved.
                this.getView().showTipNotification(WFMultiLangConstants.getOperationOverlengthTip());
            }
        }
    }

    protected void cacheOperOrDecisionValue() {
        // The field value is stored as a String and can be null when nothing was chosen.
        String value = (String)this.getModel().getValue(PARTICIPANT_OPERATION);
        this.getPageCache().put(OPERATION_DECISION_VALUE, value);
    }

    /**
     * 是否需要关闭 任务插件 界面
     */
    protected void closePluginViewIfNecessary() {
        String value = this.getPageCache().get(OPERATION_DECISION_VALUE);
        // The plugin page stays open only when the earlier text was non-empty and equals the
        // current field value; a change, or no earlier text, closes it.
        if (WfUtils.isNotEmpty(value)) {
            // 当前操作没变，不需要关闭 任务插件 界面
            if (value.equals(this.getModel().getValue(PARTICIPANT_OPERATION))) {
                return;
            }
        }

        String pageId = this.getPageCache().get(KEY_PLUGINS_PAGEID);
        IFormView pluginView = null;
        // The page is closed only if its cached id still resolves to a view. Its cache key is
        // removed so the next tab selection builds it again, and sendFormAction sends the close to
        // the client.
        if (WfUtils.isNotEmpty(pageId) && (pluginView = this.getView().getView(pageId)) != null) {
            this.getPageCache().remove(KEY_PLUGINS_PAGEID);
            pluginView.close();
            this.getView().sendFormAction(pluginView);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // The event arguments are used as the entity to look up. If it has a "submit" operation,
        // the selection becomes that single operation; otherwise value stays "" and data stays
        // null, which clears the selection.
        if ("updateOperation".equals(e.getEventName())) {
            String value = "";
            final String SUBMIT = "submit";
            List<Map<String, Object>> data = null;
            try {
                Map<String, Object> operation = EntityMetadataCache.getDataEntityOperate(e.getEventArgs(), SUBMIT);
                if (operation != null && !operation.isEmpty()) {
                    value = ResManager.loadKDString("提交", "WorkflowUsertaskPropConfPlugin_3",
                        "bos-wf-formplugin", new Object[0]);
                    data = new ArrayList<>();
                    Map<String, Object> map = new HashMap<>();
                    map.put("name", value);
                    map.put("number", SUBMIT);
                    map.put("id", BpmnDiffUtil.getListElementId(DECISION_OPTIONS));
                    data.add(map);
                }
            } catch (Exception ex) {
                // A lookup failure is logged only, and the code below still clears the selection.
                log.error(ex.getMessage());
            }

            this.getModel().setValue(PARTICIPANT_OPERATION, value);
            setProperty(DECISION_OPTIONS, data);
            this.getPageCache()
                .put(OPERATIONKEY, BillPagePluginUtil.getOperationInfosFromReturnValues(data, NUMBER));
            ((IFormView)e.getSource()).sendFormAction(this.getView());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Removing every cache key means a reopened panel recomputes operations and rebuilds each
        // embedded tab form.
        super.beforeClosed(e);
        this.getPageCache().remove(DECISION_OPTIONS);
        this.getPageCache().remove(OPERATIONKEY);
        this.getPageCache().remove(KEY_PLUGINS_PAGEID);
        this.getPageCache().remove(KEY_MESSAGE_PAGEID);
        this.getPageCache().remove(KEY_NODE_CONTROL_PAGEID);
        this.getPageCache().remove(KEY_BASIC_INFO_PAGEID);
        this.getPageCache().remove(OPERATION_DECISION_VALUE);
    }

}
