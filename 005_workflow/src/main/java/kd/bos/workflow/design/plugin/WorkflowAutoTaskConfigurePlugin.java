/*
 * Drives the automatic-task node panel of the workflow designer, where each node keeps a grid of
 * service extensions and an optional service executor. The Add and Modify toolbar buttons open the
 * wf_autotask_extitf dialog, passing the focused row as a JSON string. On return, the dialog's
 * ServiceInfo is written into the row index held in the page cache, or into a new row when no
 * index is held. When the grid is saved, each row becomes a JSON string in the node properties;
 * when it is loaded, each string is parsed back into a row. Choosing a new node entity deletes
 * operation-type extensions. The message and node-control tabs load their embedded forms on first
 * selection, and their page ids are cached until the panel closes.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.design.plugin.model.StencilProperty;
import kd.bos.workflow.design.util.BizFlowPluginUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.model.ServiceInfo;
import kd.bos.workflow.engine.impl.util.AutoTaskUtil;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.management.plugin.WfCustomReportRelationUtil;
import kd.bos.workflow.management.plugin.basedatafiltertools.FilterDimemsionParam;

/**
 * 自动任务节点扩展
 */

public class WorkflowAutoTaskConfigurePlugin extends AbstractWorkflowConfigurePlugin implements TabSelectListener {

    /** 页面控件 */
    private final static String SERVICEPANELTOOLBAR = "advcontoolbarap1";
    /**
     * Toolbar item keys that itemClick maps to addOrUpdateExternalInterface with update false
     * (add) or true (modify).
     */
    private final static String ADDBTN = "advbtnadd";
    private final static String MODIFYBTN = "advbtnmodify";

    private static final String TAB_NODECONTROL = "tab_nodecontrol";
    /** 实体引用 */
    private final static String PLUGINENTRY = "extitf";
    private final static String ENTRYBILLNAME = "entityname";
    private final static String ENTRYBILLID = "entityId";
    private final static String EXECUTOR = "serviceexecutor";
    private final static String EXTITF_ENTITYID = "extitf_entityid";
    private final static String EXTITF_ENTITYNAME = "extitf_entityname";
    private final static String EXTITF_ENTITYNUMBER = "extitf_entitynumber";
    private final static String EXTITF_IMPLEMENTATIONTYPE = "extitf_implementationtype";
    private final static String EXTITF_IMPLEMENTATION = "extitf_implementation";

    /**
     * Grid column holding the display text made from the implementation string by
     * ExternalInterfaceUtil.getFormattedShowValue.
     */
    private final static String EXTITF_IMPLEMENTATION_SHOWVALUE = "sv_extitf_implementation";

    private static final String TAB_MESSAGE = "msgtab";
    private static final String MESSAGE_PANEL = "task_msg_panel";

    /** 表格页面缓存字段 */
    private final static String FOCUS_ROWINDEX = "rowIndex";

    /**
     * Container that receives the node-control form opened by loadControlPage.
     */
    private static final String CONTROL_PANEL = "task_control_panel";
    /** pagecache key */
    private static final String KEY_MESSAGE_PAGEID = "message_pageId";
    /**
     * Page-cache keys holding the page ids of the embedded message and node-control forms, so each
     * form is opened at most once per panel session.
     */
    private static final String KEY_CONTROL_PAGEID = "node_control_pageId";
    /** 主实体id，名称，编码 */
    private final static String KEY_ENTITYID = "entityId";
    /**
     * Keys matching the entityId, entityName and entityNumber fields that getServiceInfoString
     * merges into each extension's JSON.
     */
    private final static String KEY_ENTITYNAME = "entityName";
    private final static String KEY_ENTITYNUMBER = "entityNumber";

    /** 基础资料过滤 */
    private final static String REFERFILTER = "referfilter";

    @Override
    public void initialize() {
        super.initialize();
        // Registers the entityId property together with the entity-name field through the base
        // class. setCloseDataForEntryBill later writes both values in one setProperties call.
        addExclusiveProperty(KEY_ENTITYID, ENTRYBILLNAME);
    }

    @Override
    public void registerListener(EventObject e) {
        // Hooks toolbar item clicks, clicks on the entity-name and executor fields, and tab
        // changes on tabap, which drive lazy loading of the tab pages.
        super.registerListener(e);

        addItemClickListeners(new String[] {SERVICEPANELTOOLBAR});

        addClickListeners(new String[] {ENTRYBILLNAME, EXECUTOR});

        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Inside the wf_nodeconfigview parent, the flexpanelap panel is hidden before the field
        // values are initialised.
        IFormView parentView = getView().getParentView();
        if (parentView != null && parentView.getFormShowParameter() != null
            && "wf_nodeconfigview".equals(parentView.getFormShowParameter().getFormId())) {
            getView().setVisible(Boolean.FALSE, "flexpanelap");
        }

        // beginInit comes before the base initialisation, and initComplete sits in finally, so the
        // init phase is closed even when loading throws. The error is shown to the user instead of
        // being propagated.
        try {
            beginInit();
            super.afterCreateNewData(e);

            initControlFieldValue();
            initControlVisibility();
        } catch (Exception ex) {
            showInitErrorMessage(ex);
        } finally {
            initComplete(WorkflowAutoTaskConfigurePlugin.class);
        }
    }

    private void initControlVisibility() {

        // Only bizflow models keep a per-extension entity column. The extension dialog likewise
        // shows its entity panel only for bizflow.
        if (!BizFlowPluginUtil.isBizFlow(getModelType())) {
            EntryGrid entry = this.getControl(PLUGINENTRY);
            entry.setColumnProperty(EXTITF_ENTITYNAME, "visible", false);
        }
    }

    @Override
    protected Object getDefaultValue(JSONObject properties, StencilProperty property,
        Map<String, Object> isvPropsConfig) {
        // The entityId default is the process-level entraBillId. If reading the process properties
        // throws, the error is logged and the base default is used.
        if (KEY_ENTITYID.equals(property.getPropertyName())) {
            try {
                JSONObject processProps = getProcessProperties();
                return processProps.getString("entraBillId");
            } catch (Exception e) {
                log.error(String.format("自动节点获取entityId出错 %s %s", e.getMessage(), e.getStackTrace()));
            }

        }
        return super.getDefaultValue(properties, property, isvPropsConfig);
    }

    @Override
    protected Object getInitPropValue(JSONObject properties, String propName) {
        Object value = null;
        // The assignment inside the condition reads service.extItf once. A plain string such as
        // "x" is rewrapped as ["x"] and written back through setProperty, so later readers always
        // see the array form.
        if ("service.extItf".equalsIgnoreCase(propName) && (value =
            // 兼容插件数据结构：字符串值包装为数组
            DesignerModelUtil.getProperty(properties, propName)) instanceof String) {
            JSONArray arr = new JSONArray();
            arr.add(value);
            setProperty("extItf", arr);
            return arr;
        }
        return super.getInitPropValue(properties, propName);
    }

    @Override
    public void click(EventObject evt) {
        // Clicks on the entity-name field open the entity selector, and clicks on the executor
        // field open the user-filter picker. Other keys go to the base class.
        Control ctrl = (Control)evt.getSource();
        String key = ctrl.getKey();
        switch (key) {
            case ENTRYBILLNAME:
                showPageForEntryBill();
                break;
            case EXECUTOR:
                showSelectExecutorWindow();
                break;
            default:
                super.click(evt);
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case ADDBTN:
                addOrUpdateExternalInterface(false);
                break;
            case MODIFYBTN:
                addOrUpdateExternalInterface(true);
                break;
            default:
                super.itemClick(evt);
                break;
        }
    }

    /**
     * 打开外部接口扩展对话框
     * 
     * @param update 是否为编辑操作
     */
    private void addOrUpdateExternalInterface(boolean update) {
        // In modify mode a selected row and a focus row of at least 0 are required. The row's
        // serialized info is sent to the dialog, and the row index is cached so the callback
        // overwrites that row. In add mode the cached index is removed so the callback creates a
        // new row.
        Integer focusRow = null;
        String value = null;
        if (update) {
            EntryGrid grid = this.getControl(PLUGINENTRY);
            focusRow = grid.getEntryState().getFocusRow();
            if (grid.getSelectRows().length <= 0 || focusRow.intValue() <= -1) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "WorkflowAutoTaskConfigurePlugin_2", "bos-wf-formplugin"), 2000);
                return;
            }
            DynamicObject row = this.getModel().getEntryRowEntity(PLUGINENTRY, focusRow);
            value = getServiceInfoString(row);
            getPageCache().put(FOCUS_ROWINDEX, String.valueOf(focusRow));
        } else {
            getPageCache().remove(FOCUS_ROWINDEX);
        }
        JSONObject properties = getCellProperties();
        // The node's own service.entityId takes precedence. An empty value falls back to the
        // process's entraBillId.
        String entityId = (String)BpmnModelUtil.getProperty(properties, "service.entityId");
        if (WfUtils.isEmpty(entityId)) {
            JSONObject processProps = getProcessProperties();
            entityId = (String)processProps.get("entraBillId");
        }
        // WorkflowAutoTaskExtItfPlugin reads these custom parameters; info_value is null when
        // adding.
        Map<String, Object> params = new HashMap<>();
        params.put("entityId", entityId);
        params.put("info_value", value);
        params.put("modelJson", getModelJsonString());
        params.put("model_type", getModelType());

        // The action id externalInterface is what closedCallBack matches to route the returned
        // ServiceInfo to setPluginEntryValue.
        showForm("externalInterface", "wf_autotask_extitf", params);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {

        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A null return, as when a dialog closes without data, ends the method here, so not even
        // the base class sees such callbacks.
        if (returnData == null) {
            return;
        }
        switch (actionId) {
            case "externalInterface":
                setPluginEntryValue(returnData);
                break;
            case ENTRYBILLNAME:
                setCloseDataForEntryBill(returnData);
                break;
            case REFERFILTER:
                setCloseDataForExecutor(returnData);
                break;
            default:
                super.closedCallBack(evt);
                break;
        }
    }

    /**
     * 关闭实体选择窗口，更新相关字段
     */

    private void setCloseDataForEntryBill(Object returnData) {
        // A non-Map return is ignored. Otherwise the entity's display name, the entityId node
        // property and the entityId field are all updated before the grid is filtered.
        if (returnData instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>)returnData;

            getModel().setValue(ENTRYBILLNAME, data.get("name"));

            String entityId = (String)data.get("id");
            setProperties(KEY_ENTITYID, entityId, ENTRYBILLNAME, data.get("name"));
            getModel().setValue(ENTRYBILLID, entityId);

            // Indexes of rows whose implementation type is operation are collected first and then
            // deleted in one call, so no index shifts while deleting. Example: with four rows
            // where rows 1 and 3 are operations, deleteEntryRows receives [1, 3].
            int count = getModel().getEntryRowCount(PLUGINENTRY);
            if (count > 0) {
                List<Integer> rows = new ArrayList<>(16);
                String key = getEntryFieldKey(PLUGINENTRY, "implementation");
                for (int i = 0; i < count; i++) {
                    String val = (String)getModel().getValue(key, i);
                    String type = ExternalInterfaceUtil.getExtItfType(val);
                    if ("operation".equals(type)) {
                        rows.add(i);// 单据变更后移除操作类型的扩展
                    }
                }

                if (!rows.isEmpty()) {
                    int[] indexes = new int[rows.size()];
                    for (int i = 0; i < rows.size(); i++) {
                        indexes[i] = rows.get(i);
                    }
                    getModel().deleteEntryRows(PLUGINENTRY, indexes);
                }

            }
        }
    }

    /**
     * 关闭查询对话框
     *
     * @param returnData 返回值
     */
    private void setCloseDataForExecutor(Object returnData) {
        // The picker returns a JSON string. Its showName fills the visible executor field, and the
        // whole string is kept as the node property so putSelectExecutorParams can restore the
        // selection later.
        String selectInfoStr = (String)returnData;
        if (selectInfoStr != null) {
            JSONObject selectInfoObject = JSONObject.parseObject(selectInfoStr);
            String showName = selectInfoObject.getString("showName");
            getModel().setValue(EXECUTOR, showName);

            // 以JSON字符串保存执行人配置
            setProperty(EXECUTOR, selectInfoStr);
        }
    }

    /**
     * 返回实体表格的值
     *
     * @param grid 列表
     * @return 控件值数组
     */
    @Override
    protected JSONArray getEntryGridValue(EntryGrid grid) {
        // The extension grid is serialized row by row as JSON strings; every other grid uses the
        // base conversion.
        String gridKey = grid.getKey();
        if (PLUGINENTRY.equals(gridKey)) {
            return getServiceInfoEntryValue(gridKey);
        }
        return super.getEntryGridValue(grid);
    }

    /**
     * 返回服务信息表格中的所有扩展字符串（字符串化）
     *
     * @param gridKey 实体表格
     * @return 字符串化数组
     */
    private JSONArray getServiceInfoEntryValue(String gridKey) {
        // Rows whose serialized info is null are left out of the array, so the stored array may
        // hold fewer entries than the grid has rows.
        int rowCount = getModel().getEntryRowCount(gridKey);// 行数
        DynamicObject[] collection = getModel().getEntryEntity(gridKey, 0, rowCount);
        JSONArray arr = new JSONArray();
        for (DynamicObject row : collection) {
            String serviceInfo = getServiceInfoString(row);
            if (serviceInfo != null) {
                arr.add(serviceInfo);
            }
        }
        return arr;
    }

    /**
     * 返回表格行DynomicObject的ServiceInfo字符串化
     *
     * @param row 表格行（动态类型）
     * @return Json字符串
     */
    private String getServiceInfoString(DynamicObject row) {
        // When the implementation is valid and the row has an entity id, the row's entityId,
        // entityName and entityNumber are added to the parsed JSON. Example: a row with entity id
        // E1 yields the implementation object plus entityId E1 and its name and number. Otherwise
        // the raw implementation string is returned, which may be null.
        String extItf = row.getString(EXTITF_IMPLEMENTATION);
        if (ExternalInterfaceUtil.isValidValue(extItf)) {
            String entityId = row.getString(EXTITF_ENTITYID);
            if (WfUtils.isNotEmpty(entityId)) {
                JSONObject val = JSON.parseObject(extItf);
                val.put("entityId", entityId);
                val.put("entityName", row.getString(EXTITF_ENTITYNAME));
                val.put("entityNumber", row.getString(EXTITF_ENTITYNUMBER));
                return val.toJSONString();
            } else {
                return extItf;
            }
        }
        return extItf;
    }

    /**
     * 打开实体选择对话框
     */
    private void showPageForEntryBill() {
        DesignerModelUtil.openSelectEntitiesPage(getView(), this, ENTRYBILLNAME);
    }

    /**
     * 服务信息对话框返回值设置
     */
    private void setPluginEntryValue(Object returnData) {
        // The row index comes from the cached focus row in modify mode. When no index is cached, a
        // new grid row is created and its index used.
        if (returnData instanceof ServiceInfo) {
            ServiceInfo info = (ServiceInfo)returnData;
            IDataModel model = getModel();
            String row = getPageCache().get(FOCUS_ROWINDEX);
            int rowIndex = WfUtils.isNotEmpty(row) ? Integer.parseInt(row) : model.createNewEntryRow(PLUGINENTRY);
            setServiceInfoEntryRowValue(model, info, rowIndex);
        } else {
            log.error("type error! " + (returnData != null ? returnData.getClass().getName() : "null"));
        }
    }

    /**
     * 设置动态模型表格行的值
     */
    private void setServiceInfoEntryRowValue(IDataModel model, ServiceInfo info, int rowIndex) {
        // All six columns are rewritten from the ServiceInfo, so a modified row keeps nothing from
        // its previous values. The type name and the display text are both derived from the extItf
        // string.
        String extItf = info.getExtItf();

        model.setValue(EXTITF_ENTITYID, info.getEntityId(), rowIndex);
        model.setValue(EXTITF_ENTITYNAME, info.getEntityName(), rowIndex);
        model.setValue(EXTITF_ENTITYNUMBER, info.getEntityNumber(), rowIndex);
        model.setValue(EXTITF_IMPLEMENTATIONTYPE, ExternalInterfaceUtil.getExtItfTypeName(extItf), rowIndex);
        model.setValue(EXTITF_IMPLEMENTATION, extItf, rowIndex);
        model.setValue(EXTITF_IMPLEMENTATION_SHOWVALUE, ExternalInterfaceUtil.getFormattedShowValue(extItf), rowIndex);
    }

    /**
     * 设置实体控件显示值
     *
     * @param property 实体字段
     * @param value 实体控件对应值
     * @return 显示值
     */
    @Override
    protected Object getEntryFieldShowValue(String property, Object value) {
        // Implementation cells are displayed in formatted form, not as raw JSON.
        if ("implementation".equals(property)) {
            return ExternalInterfaceUtil.getFormattedShowValue((String)value);
        }
        return super.getEntryFieldShowValue(property, value);
    }

    @Override
    protected void initEntryGridValue(EntryGrid grid, JSONArray array) {
        // The extension grid is filled from its stored JSON strings; every other grid uses the
        // base loading.
        if (PLUGINENTRY.equals(grid.getKey())) {
            initServiceInfoGridValue(grid, array);
        } else {
            super.initEntryGridValue(grid, array);
        }
    }

    /**
     * 初始化服务信息表格
     */
    private void initServiceInfoGridValue(EntryGrid grid, JSONArray array) {
        // An empty array adds no rows. Otherwise all rows are created in one batch and filled by
        // position, so a non-string element still leaves an empty row at its index.
        int size = array.size();
        if (size < 1) {
            return;
        }
        IDataModel model = getModel();
        String obj = null;
        model.batchCreateNewEntryRow(grid.getKey(), size);
        for (int i = 0; i < size; i++) {
            if (array.get(i) instanceof String) {
                obj = (String)array.get(i);
                ServiceInfo info = AutoTaskUtil.getServiceInfoFromString(obj);
                setServiceInfoEntryRowValue(model, info, i);
            }
        }
    }

    /**
     * 处理页签切换事件，首次选中时装载对应页面
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Only the message and node-control tabs have embedded pages; other tab keys do nothing.
        String key = evt.getTabKey();

        if (TAB_MESSAGE.equals(key)) {
            loadMessagePage();
        } else if (TAB_NODECONTROL.equals(key)) {
            loadControlPage();
        }
    }

    /**
     * 装载消息通知配置页面
     */
    protected void loadMessagePage() {

        // The embedded form is opened only when no page id is cached, so reselecting the tab
        // reuses the form already shown.
        String pageId = getPageCache().get(KEY_MESSAGE_PAGEID);
        if (pageId == null) {
            pageId = showFormInTabContainer("wf_msgnotify_configure", MESSAGE_PANEL);
            getPageCache().put(KEY_MESSAGE_PAGEID, pageId);
        }
    }

    /**
     * 装载节点管控
     */
    protected void loadControlPage() {
        // Same first-selection rule as loadMessagePage, for the node-control form.
        String pageId = getPageCache().get(KEY_CONTROL_PAGEID);
        if (pageId == null) {
            pageId = showFormInTabContainer("wf_notifytask_nodecontr", CONTROL_PANEL);
            getPageCache().put(KEY_CONTROL_PAGEID, pageId);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 清除行选择索引
        getPageCache().remove(FOCUS_ROWINDEX);
        // The embedded page ids are dropped too, so a reopened panel loads its tab forms again.
        getPageCache().remove(KEY_MESSAGE_PAGEID);
        getPageCache().remove(KEY_CONTROL_PAGEID);
    }

    /**
     * 弹出指定执行人选择界面
     */
    private void showSelectExecutorWindow() {
        // The executor picker filters on the bos_user dimension and runs against the node's
        // entity, whose number is looked up from its id. closedCallBack routes the REFERFILTER
        // result to setCloseDataForExecutor.
        String name = ResManager.loadKDString("服务执行人", "WorkflowAutoTaskConfigurePlugin_3", "bos-wf-formplugin");
        String modelJson = getModelJsonString();
        JSONObject properties = getCellProperties();
        String entityId = (String)BpmnModelUtil.getProperty(properties, "service.entityId");
        if (WfUtils.isEmpty(entityId)) {
            JSONObject processProps = getProcessProperties();
            entityId = (String)processProps.get("entraBillId");
        }
        String entityNumber = MetadataDao.getEntityNumberById(entityId);
        FilterDimemsionParam params = new FilterDimemsionParam();
        // 按用户维度过滤
        params.setFilterDimension("bos_user");
        params.setControlName(name);
        params.setModelJson(modelJson);
        params.setEntityNumber(entityNumber);

        // The stored executor JSON is passed on so the picker can preselect the current choice.
        String executorJson =
            (String)DesignerModelUtil.getProperty(properties, "serviceExecutor");
        putSelectExecutorParams(params, executorJson);

        WfCustomReportRelationUtil.openWindow(this, params);
    }

    private void putSelectExecutorParams(FilterDimemsionParam params, String executorJson) {
        // A preselection is set only when the stored JSON has both showName and parseInfo.
        // selectType is passed on even when absent.
        if (WfUtils.isEmpty(executorJson)) {
            return;
        }
        JSONObject exeObject = JSONObject.parseObject(executorJson);
        String radioOption = exeObject.getString("selectType");
        String field = exeObject.getString("showName");
        String info = exeObject.getString("parseInfo");

        if (WfUtils.isEmpty(field) || WfUtils.isEmpty(info)) {
            return;
        }
        params.setSelectInfo(radioOption, field, info);
    }

    /**
     * 初始化控件值
     * 
     */
    private void initControlFieldValue() {
        // Only the executor's display name is restored into the field. An empty or
        // unparsable-to-object JSON leaves the field blank.
        JSONObject properties = getCellProperties();
        String executorStr = (String)getInitPropValue(properties, EXECUTOR);
        if (WfUtils.isNotEmpty(executorStr)) {
            JSONObject executor = JSONObject.parseObject(executorStr);
            if (executor == null || executor.isEmpty()) {// 空处理
                return;
            }
            getModel().setValue(EXECUTOR, executor.get("showName"));
        }
    }

}
