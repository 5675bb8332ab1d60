/*
 * Drives the designer property panel of a call-activity (subprocess) node. Inside
 * beginInit/initComplete, afterCreateNewData copies the node's JSON cell properties into form
 * fields. Clicks on picker fields open child forms through getShowParameter, keyed by the same
 * field constants that closedCallBack switches on. Each returned value is written both to the form
 * model and, through setProperty, to the node properties, and propertyChanged clears those
 * properties when the shown field is blanked. The message, plugin and control tabs load their
 * sub-forms lazily, caching page ids in the page cache. For the "BizFlowModel" model type, extra
 * fields and start-item synchronisation through BizFlowPluginUtil come into play.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.design.util.BizFlowPluginUtil;
import kd.bos.workflow.design.util.ConditionalRuleUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;

public class WfCallActivityConfigPlugin extends AbstractWorkflowConfigurePlugin implements TabSelectListener {

    public static final String TAB_BASE = "tabpageap";
    public static final String TAB_MSG = "msgtab";
    public static final String TAB_CONTROL = "controltag";
    public static final String TAB_PLUGIN = "plugintab";

    /**
     * The camelCase constants are keys in the node's JSON properties. The lowercase ones further
     * down are form field keys. For example, "entityName" is read from the properties while
     * "entityname" is the field that shows it.
     */
    public static final String ENTITYNAMEBIG = "entityName";
    public static final String ENTITYNUMBER = "entityNumber";
    public static final String ENTITYID = "entityId";
    public static final String ADDRESSKEYNAMEBIG = "addressKeyName";
    public static final String CALLPROCESSNAMEBIG = "callProcessName";
    public static final String CALLPROCESSNUMBERBIG = "callProcessNumber";
    public static final String CALLPROCESSIDBIG = "callProcessId";
    public static final String NUMBER = "number";

    public static final String CALLPROCESSNAME = "callprocessname";
    public static final String ENTITYNAME = "entityname";
    public static final String CALLEDWAY = "calledway";
    public static final String ADDRESSKEYNAME = "addresskeyname";
    public static final String ADDRESSKEY = "addresskey";
    public static final String PLUGINS_PANEL = "task_plugins_panel";
    public static final String MESSAGE_PANEL = "task_msg_panel";
    public static final String CONTROL_PANEL = "task_control_panel";
    public static final String SKIPCONDITION = "skipcondition";
    public static final String SHOWTEXT = "showtext";

    public static final String INPARAMETERS_PARAMVALUE = "inparameters_paramvalue";
    public static final String INPARAMETERS = "inparameters";
    public static final String INPARAMETERS_ID = "inparameters_id";
    public static final String INPARAMETERS_INDEX = "inparameters_selected_rowIndex";

    public static final String ADDRESSPROPSPANEL = "addresspropspanel";

    public static final String KEY_PLUGINS_PAGEID = "plugins_pageId";
    public static final String KEY_MESSAGE_PAGEID = "message_pageId";
    public static final String KEY_CONTROL_PAGEID = "control_pageId";
    public static final String KEY_TASKINFOFORBILLSUMMARY = "taskinfoforbillsummary";

    @Override
    public void initialize() {
        super.initialize();
        this.addExclusiveProperty(ADDRESSKEYNAME, SKIPCONDITION);
    }

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);

        // These fields are picked rather than typed. A click opens a child form, and click()
        // dispatches on the same keys.
        this.addClickListeners(ADDRESSKEYNAME, CALLPROCESSNAME, ENTITYNAME, SKIPCONDITION, INPARAMETERS_PARAMVALUE);

        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // With no stencil type the method returns before anything is loaded, and that includes the
        // base class's afterCreateNewData.
        if (stencilType == null) {
            return;
        }

        IFormView parentView = this.getView().getParentView();
        // Inside the wf_nodeconfigview preview the flexpanelap container is hidden, but loading
        // still goes on below.
        if (parentView != null && parentView.getFormShowParameter() != null
            && "wf_nodeconfigview".equals(parentView.getFormShowParameter().getFormId())) {
            // 新开节点配置预览的子流程节点 不展示子流程配置
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap"});
        }

        try {
            // initComplete sits in finally, so the init phase always ends even when loading
            // throws. Exceptions are shown through showInitErrorMessage instead of being
            // propagated.
            beginInit();
            super.afterCreateNewData(e);
            JSONObject properties = getCellProperties();
            Object entityName = properties.get(ENTITYNAMEBIG);

            // 业务流程模型属性初始化
            this.initBizFlowProperties(properties);

            this.getModel().setValue(ENTITYNAME, entityName);
            this.initSkipCondition(properties);
            this.repairTimerControlId(properties);
            this.visibleCalledWay();
            this.getModel().setValue(ADDRESSKEYNAME, properties.get("addressKeyName"));
            // A missing name or number becomes "", and the field is filled only when a name
            // exists. For example, name "Approve" with number "P01" shows "Approve(P01)", and a
            // missing number gives "Approve()". This is the same format that
            // setCloseDataForSubProcess writes.
            Object callProcessName =
                properties.get("callProcessName") == null ? "" : properties.get("callProcessName");
            Object callProcessNumber =
                properties.get("callProcessNumber") == null ? "" : properties.get("callProcessNumber");
            if (WfUtils.isNotEmptyString(callProcessName)) {
                this.getModel().setValue(CALLPROCESSNAME, String.format("%s(%s)", callProcessName, callProcessNumber));
            }
            // The node-control tab is visible only in business flow models.
            this.getView().setVisible(("BizFlowModel".equals(modelType)), new String[]{TAB_CONTROL});
            // This call is made for every model type; the model type itself is passed in. For
            // business flows with an entity number it also runs once before this, inside
            // initBizFlowProperties.
            BizFlowPluginUtil.addOrUpdateStartItemEntity(this.getModelType(), this.getIdeFormView(), properties);
        } catch (Exception ex) {
            showInitErrorMessage(ex);
        } finally {
            initComplete(WfCallActivityConfigPlugin.class);
        }
    }

    /**
     * 业务流程模型属性初始化
     * 
     * @param properties
     */
    private void initBizFlowProperties(JSONObject properties) {
        // The start-item entity field and the bill-summary field are shown only for business
        // flows. The start item is synced only when the node already has an entity number.
        boolean isBizFlowModel = "BizFlowModel".equals(modelType);

        getView().setVisible(isBizFlowModel, new String[] {ENTITYNAME});
        getView().setVisible(isBizFlowModel,new String[] {KEY_TASKINFOFORBILLSUMMARY});
        if (isBizFlowModel) {
            String entityNumber = (String) DesignerModelUtil.getProperty(properties, ENTITYNUMBER);
            if (WfUtils.isNotEmpty(entityNumber)) {
                // 启动项单据
                initBizFlowProperties(entityNumber, properties);
            }
        }
    }

    /**
     * 启动项单据: the node's bill (entityNumber, as kept in its properties) gets a start item of the
     * business flow that lists this node.
     */
    private void initBizFlowProperties(String entityNumber, JSONObject properties) {
        BizFlowPluginUtil.addOrUpdateStartItemEntity(this.getModelType(), this.getIdeFormView(), properties);
    }

    private void repairTimerControlId(JSONObject properties) {
        // 修复业务流程子流程输入参数全部没有ID的情况
        JSONArray inParams = (JSONArray) DesignerModelUtil.getProperty(properties, INPARAMETERS);

        if (inParams != null) {
            for (int i = 0; i < inParams.size(); i++) {
                JSONObject item = inParams.getJSONObject(i);
                if (WfUtils.isEmpty(item.getString("id"))) {
                    String id = BpmnDiffUtil.getListElementId("inParameters");
                    this.getModel().setValue(INPARAMETERS_ID, id, i);
                    this.setGridProperty(INPARAMETERS_ID, id, i);
                }
            }
        }
    }

    private void initSkipCondition(JSONObject properties) {

        // A null or empty skip condition leaves the field unset. Otherwise the field shows the
        // text that ConditionalRuleUtil builds from the rule.
        JSONObject skipCondition = (JSONObject) DesignerModelUtil.getProperty(properties, "skipCondition");
        if (skipCondition != null && !skipCondition.isEmpty()) {
            this.getModel().setValue(SKIPCONDITION, ConditionalRuleUtil.getShowText(skipCondition));
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();

        switch (key) {
            case CALLPROCESSNAME:
                showCallProcess();
                break;
            case SKIPCONDITION:
                this.getView().getFormShowParameter().setCustomParam("isDefaultScheme", this.getIdeViewPageCacheData("isDefaultScheme"));
                this.getView().getFormShowParameter().setCustomParam("schemeId", this.getIdeViewPageCacheData("schemeId"));
                // The edited rule comes back through closedCallBack under SKIPCONDITION and is
                // handled by setCloseSkipCondition.
                DesignerPluginUtil.openConditionalRule(this.getView(), this, this.getCellProperties(),
                    this.getModelJsonString(), itemId, ConditionalRuleType.skip, "skipCondition", SKIPCONDITION);
                break;
            case ADDRESSKEYNAME:
                this.showOperation();
                break;
            case ENTITYNAME:
                // 点击启动项单据
                DesignerModelUtil.openSelectEntitiesPage(this.getView(), this, ENTITYNAME);
                break;
            case INPARAMETERS_PARAMVALUE:
                this.openExpressionProps();
                break;
            default:
                super.click(evt);
                break;
        }
    }

    /**
     * 打开表达式编辑器
     */
    private void openExpressionProps() {
        // 获取当前行索引
        AbstractGrid grid = this.getView().getControl(INPARAMETERS);
        // The focused row is stored in the page cache because the expression form returns later,
        // through closedCallBack. There setInParametersValue reads the index back to know which
        // row to fill.
        int rowIndex = grid.getEntryState().getFocusRow();
        getPageCache().put(INPARAMETERS_INDEX, String.valueOf(rowIndex));

        // 打开表达式设计器。
        // 属性面板上打开的是任务节点所属流程的实体
        JSONObject properties = this.getCellProperties();
        FormShowParameter parameter = this.getShowParameter(INPARAMETERS_PARAMVALUE, "wf_valueexpression");
        Object defaultVal = this.getModel().getValue("inparameters_paramvalue", rowIndex);
        parameter.setCustomParam("entityNumber", DesignerModelUtil.getProperty(properties, "entitynumber"));
        parameter.setCustomParam("bpmnModel", this.getModelJsonString());
        parameter.setCustomParam("isVal", true);
        parameter.setCustomParam("ruleType", ConditionalRuleType.sequenceFlow);
        String expression = null;
        if (WfUtils.isNotEmptyString(defaultVal)) {
            // Only a value shaped like "${...}" with at least one character inside is passed on
            // for editing. The replaceAll removes every '$', '{' and '}' anywhere, so "${amount}"
            // becomes "amount" and "${a{b}}" becomes "ab". Values such as "abc" or "${}" send a
            // tip instead.
            if ((expression = defaultVal.toString()).startsWith("${") && expression.matches("\\$\\{.+\\}")) {
                expression = expression.replaceAll("\\$|\\{|\\}", "");
                parameter.setCustomParam("expression", expression);
            } else {
                parameter.setCustomParam("tip", WFMultiLangConstants.getValueIsNotExpressionTip());
            }
        }
        this.getView().showForm(parameter);
    }

    private void showCallProcess() {
        try {
            JSONObject processProps = this.getProcessProperties();
            Map<String, Object> processProperties = new HashMap<String, Object>();
            processProperties.put("process_id", processProps.getString("process_id"));
            String entraBillId = processProps.getString("entraBillId");

            // 处理老数据不一致问题,通过承载实体编码反查承载实体Id
            if (WfUtils.isEmpty(entraBillId)) {
                // The fallback reads the parent view's entityId custom parameter as an entity
                // number. It then looks that number up in bos_entityobject to get its dentityid.
                String entraBillNum =
                    (String) this.getView().getParentView().getFormShowParameter().getCustomParam(ENTITYID);

                if (WfUtils.isNotEmpty(entraBillNum)) {
                    QFilter[] entityFilters = new QFilter[] {new QFilter("number", "=", entraBillNum)};
                    DynamicObject entity = QueryServiceHelper.queryOne("bos_entityobject", "dentityid", entityFilters);

                    if (entity != null) {
                        entraBillId = (String) entity.get("dentityid");
                    }
                }
            }

            // With no bill id from either source, a tip shows for 3000 ms and the selector is not
            // opened.
            if (WfUtils.isEmpty(entraBillId)) {
                this.getView().showTipNotification(ResManager.loadKDString("没有配置单据，暂时不能选择。",
                    "WfCallActivityConfigPlugin_0", "bos-wf-formplugin", new Object[0]), 3000);
                return;
            }

            processProperties.put("entraBillId", entraBillId);
            // The node's current callProcessId is passed as "selected".
            processProperties.put("selected", this.getCellProperties().get(CALLPROCESSIDBIG));
            
            // 业务流程模型任务引用子流程时 传递节点上的承载实体Id过去
            if ("BizFlowModel".equals(modelType)) {
                // For business flows, entraBillId is replaced by the node's own entityId. This
                // happens after the emptiness check above, so a process-level or fallback bill id
                // is still needed to get this far.
                processProperties.put("entraBillId", getCellProperties().get(ENTITYID));
            }

            Map<String, Object> context = new HashMap<String, Object>();
            context.put("processProperties", processProperties);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("context", context);
            FormShowParameter showParameter = this.getShowParameter(CALLPROCESSNAME, "wf_selectsubprocess");
            showParameter.setCustomParams(params);
            this.getView().showForm(showParameter);
        } catch (Exception e) {
            log.error(String.format("初始化子流程相关信息出错--模型转换出错！ %s %s", e.getMessage(), e.getStackTrace()));
        }

    }

    private void showOperation() {
        try {
            JSONObject properties = this.getCellProperties();
            Map<String, Object> processProperties = new HashMap<String, Object>();
            // The node's entityNumber is sent as "entraBill", so the operation list comes from the
            // node's own bill.
            processProperties.put("entraBill", properties.getString(ENTITYNUMBER));
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("processProperties", processProperties);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("context", context);
            params.put("selchexkbox", false);
            FormShowParameter showParameter = this.getShowParameter(ADDRESSKEYNAME, "wf_formoperation");
            showParameter.setCustomParams(params);
            this.getView().showForm(showParameter);
        } catch (Exception e) {
            log.error(String.format("初始化操作相关信息出错--模型转换出错！ %s %s", e.getMessage(), e.getStackTrace()));
        }
    }

    @SuppressWarnings({"rawtypes"})
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // Null return data leaves everything unchanged. It also returns before the default branch,
        // so the base closedCallBack is not reached either.
        if (returnData == null) {
            return;
        }
        switch (actionId) {
            case SKIPCONDITION:
                this.setCloseSkipCondition((Map)returnData);
                break;
            case CALLPROCESSNAME:
                this.setCloseDataForSubProcess(returnData);
                break;
            case ENTITYNAME:
                this.setCloseDataForEntryBill(returnData);
                break;
            case ADDRESSKEYNAME:
                this.setCloseDataForOperation(returnData);
                break;
            case INPARAMETERS_PARAMVALUE:
                // 处理子流程输入参数值表达式
                this.setInParametersValue(returnData);
                break;
            default:
                super.closedCallBack(evt);
                break;
        }
    }

    private void setInParametersValue(Object returnData) {
        if (returnData instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>)returnData;
            // This reads the row index that openExpressionProps saved. Integer.parseInt throws if
            // that cache entry is absent.
            int focus = Integer.parseInt(this.getPageCache().get(INPARAMETERS_INDEX));
            String expression = (String) m.get("expression");
            // A non-empty result is wrapped back into expression syntax, so "amount" becomes
            // "${amount}". A null or empty result is written as it is, which clears the row's
            // value.
            if (WfUtils.isNotEmpty(expression)) {
                expression = String.format("${%s}", expression);
            }
            this.getModel().setValue(INPARAMETERS_PARAMVALUE, expression, focus);
        }
        // The saved row index is removed even when the return data is not a Map, so it cannot leak
        // into a later callback.
        this.getPageCache().remove(INPARAMETERS_INDEX);
    }

    @SuppressWarnings({"unchecked"})
    public void setCloseDataForSubProcess(Object returnData) {
        // The return map must carry "id", "name" and "number". The field shows "name(number)", and
        // the three values are stored as callProcessId, callProcessName and callProcessNumber.
        Map<String, String> evtData = ((Map<String, String>)returnData);
        this.getModel().setValue(CALLPROCESSNAME, String.format("%s(%s)", evtData.get("name"), evtData.get("number")));
        this.setProperty(CALLPROCESSIDBIG, evtData.get("id"));
        this.setProperty(CALLPROCESSNAMEBIG, evtData.get("name"));
        this.setProperty(CALLPROCESSNUMBERBIG, evtData.get("number"));
    }

    // 选择启动项单据后，处理属性和生成数据包映射
    @SuppressWarnings("unchecked")
    protected void setCloseDataForEntryBill(Object returnData) {
        if (returnData instanceof Map) {
            // The old entity number is read before setProperties overwrites it, so the start-item
            // update below can compare old and new.
            String oriEntityNumber = (String) this.getProperty(ENTITYNUMBER);
            Map<String, Object> data = (Map<String, Object>)returnData;
            this.getModel().setValue(ENTITYNAME, data.get("name"));
            String entityId = (String)data.get("id");
            String entityName = (String)data.get("name");
            String entityNumber = (String)data.get("number");
            // The arguments are key/value pairs: the id, number and name of the chosen entity,
            // stored under the camelCase property keys.
            this.setProperties(ENTITYID, entityId, ENTITYNUMBER, entityNumber, ENTITYNAMEBIG, entityName);
            // 业务流程模型属性初始化
            if ("BizFlowModel".equals(this.getModelType())) {
                JSONObject props = this.getCellProperties();
                this.initBizFlowProperties(entityNumber, props);
                // 修改启动项数据
                String procEntityNumber = BizFlowPluginUtil.getProcessEntityNumber(this.getProcessProperties());
                BizFlowPluginUtil.updateStartItemWhenEntityNumberChanged(this.getIdeFormView(), props,
                    oriEntityNumber, procEntityNumber);
            }
        }
    }

    // 保存操作返回结果
    @SuppressWarnings("unchecked")
    public void setCloseDataForOperation(Object returnData) {
        if (returnData instanceof Map) {
            Map<String, Object> data = (Map<String, Object>)returnData;
            Object name = data.get("name");
            Object number = data.get("number");
            // The operation's name and number are stored as addressKeyName and addressKey, and the
            // field shows the name. The start-item update below is called for any model type, with
            // that type passed in.
            this.setProperty(ADDRESSKEYNAMEBIG, name);
            this.setProperty("addressKey", number);
            this.getModel().setValue(ADDRESSKEYNAME, name);
            String entityNumber = (String) this.getCellProperties().get(ENTITYNUMBER);
            // 更新启动数据对应的操作
            BizFlowPluginUtil.updateStartItemOperation(this.getModelType(), entityNumber, this.getIdeFormView(), data);
        }
    }

    @SuppressWarnings("unchecked")
    private void setCloseSkipCondition(Map<String,Object> evtData) {
        // 跳出条件
        if (evtData.isEmpty()) {
            this.getModel().setValue(SKIPCONDITION, null);
            this.setProperty(SKIPCONDITION, null);
            return;
        }
        this.getModel().setValue(SKIPCONDITION, DesignerPluginUtil.getLocaleValue(evtData.get(SHOWTEXT)));
        this.setProperty(SKIPCONDITION, evtData);
    }

    /**
     * 属性发生更改时，做如下处理：
     */
    @Override
    protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
        // After the base handling, blanking a display field clears the node properties behind it.
        // Whitespace-only counts as blank, so "  " in callprocessname clears callProcessId,
        // callProcessName and callProcessNumber.
        super.propertyChanged(propName, newValue, oldValue, rowIndex);

        if (CALLEDWAY.equals(propName)) {
            this.visibleCalledWay();
        } else if (SKIPCONDITION.equals(propName)) {
            if (newValue == null || "".equals(newValue.toString().trim())) {
                this.setProperty(SKIPCONDITION, null);
            }
        } else if (ADDRESSKEYNAME.equals(propName)) {
            if (newValue == null || "".equals(newValue.toString().trim())) {
                this.setProperty(ADDRESSKEYNAMEBIG, null);
                this.setProperty("addressKey", null);
            }
        } else if (CALLPROCESSNAME.equals(propName)) {
            if (newValue == null || "".equals(newValue.toString().trim())) {
                this.setProperty(CALLPROCESSIDBIG, null);
                this.setProperty(CALLPROCESSNAMEBIG, null);
                this.setProperty(CALLPROCESSNUMBERBIG, null);
            }
        }
    }

    @SuppressWarnings("rawtypes")
    public void visibleCalledWay() {
        // Only "bindByProdefId" shows the subprocess picker. Any other value, null included, shows
        // the operation field instead, so exactly one of the two is visible.
        String value = (String) this.getModel().getValue(CALLEDWAY);
        if ("bindByProdefId".equals(value)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {CALLPROCESSNAME});
            this.getView().setVisible(Boolean.FALSE, new String[] {ADDRESSKEYNAME});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {CALLPROCESSNAME});
            this.getView().setVisible(Boolean.TRUE, new String[] {ADDRESSKEYNAME});
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        // The base tab and any other key load nothing.
        String key = evt.getTabKey();
        switch (key) {
            case TAB_MSG:
                this.loadMessagePage();
                break;
            case TAB_PLUGIN:
                this.loadTaskPluginsPage();
                break;
            case TAB_CONTROL:
                this.loadNodeControlPage();
                break;
            default:
                break;
        }
    }

    /**
     * 显示消息通知页面
     */
    protected void loadMessagePage() {
        // The first time the tab is selected, the sub-form is created inside its panel and its
        // page id is cached. Later selections find the id and do nothing. The two loaders below
        // follow the same pattern.
        String pageId = this.getPageCache().get(KEY_MESSAGE_PAGEID);
        if (pageId == null) {
            pageId = (String)this.showFormInTabContainer("wf_msgnotify_configure", MESSAGE_PANEL);
            this.getPageCache().put(KEY_MESSAGE_PAGEID, pageId);
        }
    }

    /**
     * 显示任务插件页
     */
    protected void loadTaskPluginsPage() {
        String pageId = this.getPageCache().get(KEY_PLUGINS_PAGEID);
        if (pageId == null) {
            pageId = (String)this.showFormInTabContainer("wf_task_plugins", PLUGINS_PANEL);
            this.getPageCache().put(KEY_PLUGINS_PAGEID, pageId);
        }
    }

    /**
     * 节点界面控制
     */
    protected void loadNodeControlPage() {
        String pageId = this.getPageCache().get(KEY_CONTROL_PAGEID);
        if (pageId == null) {
            pageId = (String)this.showFormInTabContainer("wf_callactivity_control", CONTROL_PANEL);
            this.getPageCache().put(KEY_CONTROL_PAGEID, pageId);
        }
    }

    // 输入参数新增行时生成行ID
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Each new input-parameter row gets its id when it is created. Only the first row entity
        // in the event is given one.
        if (INPARAMETERS.equals(e.getEntryProp().getName())) {
            RowDataEntity data = e.getRowDataEntities()[0];
            data.getDataEntity().set(INPARAMETERS_ID, BpmnDiffUtil.getListElementId("inParameters"));
        }
        super.afterAddRow(e);
    }

}
