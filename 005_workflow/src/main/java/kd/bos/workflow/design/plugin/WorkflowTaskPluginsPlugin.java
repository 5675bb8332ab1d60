/*
 * Runs the plugin configuration card of a workflow task node in the designer. On new data it loads
 * the node's executionListeners and taskListeners into three grids: entry (event start), leave
 * (any other execution event) and run (task events or complete). Add and edit buttons open the
 * wf_taskplugin modal, and closedCallBack writes the returned row back into the matching grid.
 * When a grid's value is saved, setListenersValue rebuilds the listener arrays from the grids and
 * stores them as node properties. Legacy decision options that carry operation keys become
 * complete task listeners on load, and the flow record formatter is kept as a raw property with a
 * formatted display value.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.property.alias.IPropertyConverter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.design.proctpl.plugin.ProcTemplatePluginUtil;
import kd.bos.workflow.design.property.alias.AliasConverterFactory;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.BaseTaskListener;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;

/**
 * 任务节点-插件配置卡片实现
 */
public class WorkflowTaskPluginsPlugin extends AbstractWorkflowConfigurePlugin {
    /**
     * 基于当前单据属性值
     */
    private final static String PROPERTY_ENTITY_ID = "entityId";

    /**
     * 类型-节点进入时
     */
    private final static String TYPE_ENTRY = "start";
    /**
     * 类型-节点离开时
     */
    private static final String TYPE_LEAVE = "end";

    /**
     * BOS插件-配置时标识
     */
    private static final String KEY_PLUGIN = "plugin";

    /**
     * 单据Class-进入时FORM标识
     */
    private final static String GRID_ENTRY = "entry";

    /**
     * 单据Class-离开时FORM标识
     */
    private final static String GRID_LEAVE = "leave";

    /**
     * 节点执行时插件标识
     */
    private static final String GRID_RUN = "run";

    /**
     * 节点进入时Title标识Key
     */
    private final static String TITLE_ENTERNODE = "enternode_title";

    /**
     * 节点离开时Title标识Key
     */
    private final static String TITLE_LEAVENODE = "leavenode_title";

    /**
     * 离开时下拉框
     */
    private static final String OPERATION_DECISION = "leave_operation";

    /**
     * 进入时下拉框
     */
    private static final String ENTRY_EXECUTION_TIME = "entry_operation";

    /**
     * 扩展监听器类型
     */
    private static final String LISTENER_IMPLEMENTATIONTYPE = "implementationType";


    /**
     * 按钮标识-新增进入时插件
     */
    private static final String BTN_ADDENTRYPLUGIN = "addentryplugin";

    /**
     * 按钮标识-编辑进入插件
     */
    private static final String BTN_MODIFYENTRYPLUGIN = "modifyentryplugin";

    /**
     * 按钮标识-新增离开时插件
     */
    private static final String BTN_ADDLEAVEPLUGIN = "addleaveplugin";

    /**
     * 按钮标识-新增执行时插件
     */
    private static final String BTN_ADDRUNPLUGIN = "addrunplugin";

    /**
     * 按钮标识-编辑离开插件
     */
    private static final String BTN_MODIFYLEAVEPLUGIN = "modifyleaveplugin";

    /**
     * 按钮标识-编辑执行时插件
     */
    private static final String BTN_MODIFYRUNPLUGIN = "modifyrunplugin";

    /**
     * 流程执行记录格式化插件（Comboedit）
     */
    private static final String FLOWRECORDFORMATTER = "flowrecordformatter";

    /**
     * Property key whose boolean new value sets whether THROW_PANEL is visible; the change is
     * still passed on to the base class so the value is stored.
     */
    private static final String TRIGGERCOMPENSATION = "triggercompensation";
    private static final String THROW_PANEL = "throw_panel";

    @Override
    public void initialize() {
        super.initialize();
        // 流程执行记录格式化插件（特殊处理；与常用属性是关联的，需要从属性中获取值而非面板上获取）
        addExclusiveProperty("flowrecordformatter");
    }

    /**
     * Only keys registered here reach the cases in click; FLOWRECORDFORMATTER is the formatter
     * field, and clicking it opens the external interface picker.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_ADDENTRYPLUGIN, BTN_MODIFYENTRYPLUGIN, BTN_ADDLEAVEPLUGIN, BTN_MODIFYLEAVEPLUGIN,
                FLOWRECORDFORMATTER, BTN_ADDRUNPLUGIN, BTN_MODIFYRUNPLUGIN);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // One properties object feeds both initializers; initPluginEntry may change its decision
        // options in place and write taskListeners back through setProperties.
        JSONObject properties = getCellProperties();
        // 初始化执行插件 & 流程执行记录格式化插件
        this.initPluginEntry(properties);
        this.initFlowRecordFormatter(properties);
        // Hides the panel on every new data load; after that, a triggercompensation change decides
        // whether THROW_PANEL is shown.
        this.getView().setVisible(false, "throwpanel");
    }

    /**
     * 初始化流程记录格式化插件
     */
    private void initFlowRecordFormatter(JSONObject properties) {
        // The raw value stays in the cell properties and only its formatted display text goes to
        // the panel; a null or empty value clears the panel field.
        String flowRecordFormatter = (String) DesignerModelUtil.getProperty(properties, "flowrecordformatter");
        // 若设置了流程执行记录格式化插件，则显示其格式化后的值
        if (WfUtils.isNotEmpty(flowRecordFormatter)) {
            String flowRecordFormatterValue = ExternalInterfaceUtil.getFormattedShowValue(flowRecordFormatter);
            this.getModel().setValue("flowrecordformatter", flowRecordFormatterValue);
        } else {
            this.getModel().setValue("flowrecordformatter", null);
        }
    }

    @Override
    public void click(EventObject evt) {
        // The third flag (needSourceElement) is true only for the entry buttons, so only entry
        // plugins on a BillTask node require sourceEntityNumber. Leave plugins read entityId
        // directly. The entry flag passed for run plugins is not read by
        // runAddOrUpdateExternalInterface.
        Control ctrl = (Control) evt.getSource();
        JSONObject properties = this.getCellProperties();
        switch (ctrl.getKey()) {
            // 行为按钮-进入时插件-新增
            case BTN_ADDENTRYPLUGIN:
                addOrUpdateExternalInterface(properties, true, false, true);
                break;
            // 行为按钮-进入时插件-编辑
            case BTN_MODIFYENTRYPLUGIN:
                addOrUpdateExternalInterface(properties, true, true, true);
                break;
            // 行为按钮-离开时插件-新增
            case BTN_ADDLEAVEPLUGIN:
                addOrUpdateExternalInterface(properties, false, false, false);
                break;
            // 行为按钮-离开时插件-编辑
            case BTN_MODIFYLEAVEPLUGIN:
                addOrUpdateExternalInterface(properties, false, true, false);
                break;
            // 行为按钮-流程执行记录格式化插件-编辑
            case FLOWRECORDFORMATTER:
                showPageForFlowRecordFormatter(properties, getModelJsonString());
                break;
            // 行为按钮-新增执行时插件
            case BTN_ADDRUNPLUGIN:
                runAddOrUpdateExternalInterface(properties, false, false);
                break;
            // 行为按钮-编辑执行时插件
            case BTN_MODIFYRUNPLUGIN:
                runAddOrUpdateExternalInterface(properties, false, true);
                break;
            default:
                super.click(evt);
                break;
        }
    }

    /**
     * 属性-流程执行记录格式化插件发生改变，改变属性值
     */
    @Override
    protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
        // The formatter case skips the base handler, so typed display text is never stored; a
        // blank value clears the property, and non-blank values are stored only by
        // setCloseDataForFlowRecord.
        switch (propName) {
            case FLOWRECORDFORMATTER:
                flowRecordFmtChanged(newValue);
                break;
            case TRIGGERCOMPENSATION:
                getView().setVisible((Boolean)newValue,THROW_PANEL);
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
            default:
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
        }
    }

    /**
     * 流程执行记录格式化插件发生更改时，若为null，则清空属性配置项
     */
    private void flowRecordFmtChanged(Object newValue) {
        // Whitespace counts as blank: "  " trims to "" and sets the property to null.
        if (newValue == null || "".equals(newValue.toString().trim()))
            setProperty(FLOWRECORDFORMATTER, null);
    }

    /**
     * 流程执行记录格式化插件。支持Class与脚本类型插件
     */
    private void showPageForFlowRecordFormatter(JSONObject properties, String modelJson) {
        try {
            // Only class and script interfaces are offered. hideParameterConfig is set on the
            // current view's show parameter before the picker opens, and closedCallBack routes an
            // externalInterface result to setCloseDataForFlowRecord.
            String types = ExternalInterfaceUtil.getTypes(new String[]{"class", "script"});
            String value = (String) DesignerModelUtil.getProperty(properties, "flowRecordFormatter");
            IFormView view = getView();
            view.getFormShowParameter().setCustomParam("hideParameterConfig", Boolean.TRUE);
            DesignerPluginUtil.openExternalInterface(view, this, types, properties.getString(PROPERTY_ENTITY_ID), value);
        } catch (Exception e) {
            // Any failure is only logged, and no picker opens.
            log.error(String.format("初始外部接口相关信息出错--模型转换出错！ %s %s", e.getMessage(), e.getStackTrace()));
        }
    }

    /**
     * 进入时插件 & 离开时插件添加行为
     */
    private void addOrUpdateExternalInterface(JSONObject properties, boolean entry, boolean update, boolean needSourceElement) {
        // On add, value and focusRow stay null, which tells setPluginEntryValue to append a new
        // row. On edit, value maps each column to the focused row's value with the grid-key prefix
        // removed, so column entry_operation becomes operation.
        Map<String, Object> value = null;
        // 是否编辑现有插件
        Integer focusRow = null;
        if (update) {
            EntryGrid grid = getControl(entry ? GRID_ENTRY : GRID_LEAVE);
            focusRow = grid.getEntryState().getFocusRow();
            // A negative focus row means no row is selected; a tip is shown for 2000 ms and
            // nothing opens.
            if (focusRow < 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选中一行再进行操作", "WorkflowTaskPluginsPlugin_1", "bos-wf-formplugin"),
                        2000);
                return;
            }
            IDataModel model = this.getModel();
            value = new HashMap<>(grid.getItems().size());
            for (Control field : grid.getItems()) {
                value.put(field.getKey().replace(grid.getKey() + "_", ""),
                        model.getValue(field.getKey(), focusRow));
            }

        }

        String entityId = null;
        // For a BillTask entry plugin, entityId is the form metadata id resolved from
        // sourceEntityNumber; if that number is missing, a tip is shown and the dialog does not
        // open. Every other case reads the entityId property as stored.
        if ("BillTask".equals(stencilType) && needSourceElement) {
            String sourceEntityNumber = (String) DesignerModelUtil.getProperty(properties, "sourceEntityNumber");
            if (WfUtils.isNotEmpty(sourceEntityNumber)) {
                // =====//节点进入时、节点离开时“后续参数配置”界面依赖元素[基于当前单据]的值
                entityId = MetadataDao.getIdByNumber(sourceEntityNumber, MetaCategory.Form);
            } else {
                this.getView().showTipNotification(WFMultiLangConstants.getUnConfigSourceEntityNumber());
                return;
            }
        } else {
            // =====//节点进入时、节点离开时“后续参数配置”界面依赖元素[基于当前单据]的值
            entityId = (String) DesignerModelUtil.getProperty(properties, PROPERTY_ENTITY_ID);
        }
        // The dialog opens under action KEY_PLUGIN, so its result reaches setPluginEntryValue. The
        // type start or end decides which grid receives the row, and a null rowIndex means add.
        FormShowParameter parameter = getShowParameter(KEY_PLUGIN, "wf_taskplugin");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("type", entry ? TYPE_ENTRY : TYPE_LEAVE);
        parameter.setCustomParam("rowIndex", focusRow);
        parameter.setCustomParam("value", value);
        parameter.setCustomParam("optionalActions", ProcTemplatePluginUtil.getOptionalOperationNumbers(properties));
        parameter.setCustomParam("stencil_type", stencilType);
        parameter.setCustomParam("model_type", modelType);
        // =====//节点进入时、节点离开时“后续参数配置”界面依赖元素[基于当前单据]的值
        parameter.setCustomParam(PROPERTY_ENTITY_ID, entityId);
        this.showForm(parameter);
    }

    /**
     * 执行时插件添加或编辑行为
     */
    private void runAddOrUpdateExternalInterface(JSONObject properties, boolean entry, boolean update) {
        // Same flow as addOrUpdateExternalInterface, but on the run grid. A BillTask node without
        // sourceEntityNumber still opens the dialog and sends a null entityId instead of aborting.
        Map<String, Object> value = null;
        // 是否编辑现有插件
        Integer focusRow = null;
        if (update) {
            EntryGrid grid = this.getControl(GRID_RUN);
            focusRow = grid.getEntryState().getFocusRow();
            if (focusRow < 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选中一行再进行操作", "WorkflowTaskPluginsPlugin_1", "bos-wf-formplugin"),
                        2000);
                return;
            }
            IDataModel model = this.getModel();
            value = new HashMap<>(grid.getItems().size());
            for (Control field : grid.getItems()) {
                value.put(field.getKey().replace(grid.getKey() + "_", ""),
                        model.getValue(field.getKey(), focusRow));
            }
        }

        String entityId;
        if ("BillTask".equals(stencilType)) {
            String sourceEntityNumber = (String) DesignerModelUtil.getProperty(properties, "sourceEntityNumber");
            if (WfUtils.isNotEmpty(sourceEntityNumber)) {
                entityId = MetadataDao.getIdByNumber(sourceEntityNumber, MetaCategory.Form);
            } else {
                // 单据任务节点中，没有实体编号，则清除
                entityId = null;
            }
        } else {
            entityId = (String) DesignerModelUtil.getProperty(properties, PROPERTY_ENTITY_ID);
        }

        FormShowParameter parameter = getShowParameter(KEY_PLUGIN, "wf_taskplugin");
        parameter.setCustomParam("rowIndex", focusRow);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The node's operation or decision value goes to the dialog with type run, so
        // setPluginEntryValue routes the result to GRID_RUN.
        Object deciOperValue = DesignerModelUtil.getOperationOrDecision(stencilType, properties);
        parameter.setCustomParam("decition_operation_value", deciOperValue);
        parameter.setCustomParam("value", value);
        parameter.setCustomParam("optionalActions", ProcTemplatePluginUtil.getOptionalOperationNumbers(properties));
        parameter.setCustomParam("type", GRID_RUN);
        parameter.setCustomParam("stencil_type", stencilType);
        parameter.setCustomParam("model_type", modelType);
        // 如果未配置实体编号，为null
        parameter.setCustomParam(PROPERTY_ENTITY_ID, entityId);
        this.showForm(parameter);
    }

    /**
     * 初始化Plugin Entry
     */
    private void initPluginEntry(JSONObject properties) {
        // Clears all three grids first so that reloading the card does not add rows on top of
        // earlier ones.
        this.getModel().deleteEntryData(GRID_ENTRY);
        this.getModel().deleteEntryData(GRID_LEAVE);
        this.getModel().deleteEntryData(GRID_RUN);

        Object deciOperValue = DesignerModelUtil.getOperationOrDecision(stencilType, properties);
        // The leave combo gets only the default item. The run combo starts with the standard run
        // items and gains one item per decision option in the loop below.
        List<ComboItem> leaveItems = new ArrayList<>();
        // 初始化-离开时默认插件
        leaveItems.add(DesignerPluginUtil.getDefaultPluginComboItem());
        List<ComboItem> runItems = new ArrayList<>();
        runItems.addAll(DesignerPluginUtil.getRunPluginComboItems());

        ComboEdit leaveExecutionTime = this.getControl(OPERATION_DECISION);
        ComboEdit entryExecutionTime = this.getControl(ENTRY_EXECUTION_TIME);
        ComboEdit runExecutionTime = this.getControl("run_operation");

        JSONArray decisionOptions = null;
        String decisionStr;
        // Normalizes the decision value: a non-empty string becomes a one-element array {number,
        // name}, with the name resolved through the wf_formoperation alias. A JSONArray is used as
        // the same object, so later removals change the node's own options. Any other value leaves
        // decisionOptions null, and the run combo keeps only its standard items.
        if (deciOperValue instanceof String && WfUtils.isNotEmpty(decisionStr = deciOperValue.toString())) {
            decisionOptions = new JSONArray();
            JSONObject option = new JSONObject();
            option.put("number", decisionStr);
            option.put("name", AliasConverterFactory.create("wf_formoperation").convert(decisionStr));
            decisionOptions.add(option);
        } else if (deciOperValue instanceof JSONArray) {
            decisionOptions = (JSONArray) deciOperValue;
        }

        Object value = DesignerModelUtil.getProperty(properties, "taskListeners");
        // A missing or non-array taskListeners property becomes a new empty array, which is
        // written back only if a legacy option is converted.
        JSONArray taskListeners = value instanceof JSONArray ? (JSONArray)value : new JSONArray();

        if (decisionOptions != null) {
            int size = decisionOptions.size();
            boolean compatible = false;
            JSONObject oper = null;
            String number = null;
            IPropertyConverter converter = null;
            // The converter is created at most once, and only when needed. Example: options [A
            // with operation, B without] create one converter and one complete listener for A, and
            // both A and B become run combo items.
            for (int i = 0; i < size; i++) {
                oper = decisionOptions.getJSONObject(i);
                number = oper.getString("number");
                if (oper.containsKey("operation") || oper.containsKey("recallOperation")) {
                    compatible = true;
                    converter = converter != null ? converter : createOperationConverter();
                    compatibleTaskListeners(oper, converter, taskListeners);
                }
                runItems.add(new ComboItem(new LocaleString(oper.getString("name")), number));
            }

            // The properties are written back only when at least one legacy option was converted,
            // so loading a card without legacy keys leaves the node unchanged.
            if (compatible) {
                setProperties("taskListeners", taskListeners, "decisionOptions", decisionOptions);
            }
        }

        // Set after the loop because runItems needs the decision option items.
        runExecutionTime.setComboItems(runItems);
        leaveExecutionTime.setComboItems(leaveItems);
        entryExecutionTime.setComboItems(DesignerPluginUtil.getEntryPluginExecutionTime(modelType, stencilType));

        // Service: 获取数据：根据不同的事件填入对应Grid
        Object executionListeners = DesignerModelUtil.getProperty(properties, "executionListeners");
        JSONArray entryPlugins = new JSONArray();
        JSONArray leavePlugins = new JSONArray();
        JSONArray taskPlugins = new JSONArray();

        // Both listener arrays pass through the same classifier, so grid membership depends only
        // on each listener's event, not on the property it came from.
        fillEntryOrLeavePlugins(executionListeners, entryPlugins, leavePlugins, taskPlugins);
        fillEntryOrLeavePlugins(taskListeners, entryPlugins, leavePlugins, taskPlugins);

        initEntryGridValue(this.getControl("entry"), entryPlugins);
        initEntryGridValue(this.getControl("leave"), leavePlugins);
        initEntryGridValue(this.getControl("run"), taskPlugins);
    }

    /**
     * Builds a wf_formoperation converter whose context holds the node's entityId, keyed by
     * itemId, so operation numbers convert to names for that entity.
     */
    protected IPropertyConverter createOperationConverter() {
        JSONObject properties = this.getCellProperties();
        Object entityId = DesignerModelUtil.getProperty(properties, "entityId");
        IPropertyConverter converter = AliasConverterFactory.create("wf_formoperation");

        Map<String, Object> context = new HashMap<>();
        context.put("entityId", entityId);
        converter.setContext(context, itemId);
        return converter;
    }

    /**
     * The legacy keys are removed from the option even when both are empty, and then no listener
     * is added. Otherwise one listener is appended: event complete, operation set to the option
     * number, implementationType operation, and an implementation built from both operation ids
     * and their converted names. Example: option number X with operation Y yields {event:
     * complete, operation: X, ...}.
     */
    protected void compatibleTaskListeners(JSONObject oper, IPropertyConverter converter, JSONArray taskListeners) {
        String number = oper.getString("number");
        String forward = (String)oper.get("operation");
        String withdraw = (String)oper.get("recallOperation");
        oper.remove("operation");
        oper.remove("recallOperation");
        if (WfUtils.isNotEmpty(forward) || WfUtils.isNotEmpty(withdraw)) {
            String forwardName = (String)converter.convert(forward);
            String withdrawName = (String)converter.convert(withdraw);
            JSONObject taskListener = new JSONObject();
            taskListener.put("event", "complete");
            taskListener.put("operation", number);
            taskListener.put(LISTENER_IMPLEMENTATIONTYPE, "operation");
            taskListener.put("implementation",
                    ExternalInterfaceUtil.buildExtItfOperationValue(forward, forwardName, withdraw, withdrawName));
            taskListeners.add(taskListener);
        }
    }

    /**
     * Events from getAllTaskEvts or complete go to taskPlugins without any implementation check.
     * Other listeners are kept only when isValidValue accepts their implementation: event start
     * goes to entry with default operation normal, and any other event, including a missing one,
     * goes to leave with default operation end. The defaults are written into the listener objects
     * themselves. A non-array or empty input adds nothing.
     */
    public void fillEntryOrLeavePlugins(Object listeners, JSONArray entryPlugins, JSONArray leavePlugins, JSONArray taskPlugins) {
        if (listeners instanceof JSONArray) {
            JSONArray plugins = (JSONArray)listeners;
            int size = plugins.size();
            JSONObject plugin = null;
            String evt = null;
            String implenentation;
            if (size < 1) {
                return;
            }

            for (int i = 0; i < size; i++) {
                plugin = plugins.getJSONObject(i);
                evt = plugin.getString("event");
                if (BaseTaskListener.getAllTaskEvts().contains(evt) || "complete".equals(evt)) {
                    taskPlugins.add(plugin);
                } else {
                    implenentation = plugin.getString("implementation");
                    if (ExternalInterfaceUtil.isValidValue(implenentation)) {
                        if (TYPE_ENTRY.equals(plugin.get("event"))) {
                            if (plugin.get("operation") == null) {
                                plugin.put("operation", "normal");
                            }
                            entryPlugins.add(plugin);
                        } else {
                            if (plugin.get("operation") == null) {
                                plugin.put("operation", "end");
                            }
                            leavePlugins.add(plugin);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A null result returns at once, without reaching the base handler.
        if (returnData == null) {
            return;
        }
        if (KEY_PLUGIN.equals(actionId)) {
            setPluginEntryValue(returnData);
        } else if ("externalInterface".equals(actionId)) {
            setCloseDataForFlowRecord(returnData);
        } else {
            super.closedCallBack(evt);
        }
    }

    private void setPluginEntryValue(Object returnData) {
        // A non-Map result is ignored.
        if (!(returnData instanceof Map)) {
            return;
        }
        IDataModel model = this.getModel();
        Map<String, String> data = (Map<String, String>)returnData;
        String type = data.get("type");
        String rowIndex = data.get("rowIndex");
        // Model: index 0起始
        String gridKey = TYPE_ENTRY.equals(type) ? GRID_ENTRY : TYPE_LEAVE.equals(type) ? GRID_LEAVE : GRID_RUN;
        String extItf = data.get("extItf");
        int index = -1;
        // An edited row keeps its index, parsed from the string; an added row takes the index
        // returned by createNewEntryRow.
        if (rowIndex != null) {
            index = Integer.parseInt(rowIndex);
        } else {
            index = model.createNewEntryRow(gridKey);
        }
        // Entry and leave rows belong to executionListeners and run rows to taskListeners; the
        // field name is used only to create a new element id.
        String field = !TYPE_ENTRY.equals(type) && !TYPE_LEAVE.equals(type) ? "taskListeners" : "executionListeners";
        DynamicObject obj = model.getEntryRowEntity(gridKey, index);
        String id = obj != null ? obj.getString(getEntryFieldKey(gridKey, "id")) : null;
        // An existing row keeps its id, so editing never changes a listener's identity; only empty
        // ids are newly generated.
        if (WfUtils.isEmpty(id)) {
            id = BpmnDiffUtil.getListElementId(field);
        }
        model.setValue(getEntryFieldKey(gridKey, "id"), id, index);
        // 设置扩展接口类型
        model.setValue(getEntryFieldKey(gridKey, "implementationtype"),
                ExternalInterfaceUtil.getExtItfType(extItf), index);
        // 设置扩展接口值
        model.setValue(getEntryFieldKey(gridKey, "implementation"), extItf, index);
        // 设置执行时机
        model.setValue(getEntryFieldKey(gridKey, "operation"), data.get("operation"), index);
    }

    /**
     * 流程执行记录格式化插件数据处理
     *
     * @param returnData 插件关闭时返回值
     */
    private void setCloseDataForFlowRecord(Object returnData) {
        // Only a non-empty string is stored: the panel gets the formatted display text and the
        // property gets the raw value.
        if (WfUtils.isNotEmptyString(returnData)) {
            this.getModel().setValue("flowrecordformatter", ExternalInterfaceUtil.getFormattedShowValue((String) returnData));
            setProperty("flowrecordformatter", returnData);
        }
    }

    @Override
    protected void setGridPropertyValue(String gridKey) {
        // Grids other than the three plugin grids are left to the base class; any of the three
        // rebuilds the listeners.
        if (!GRID_ENTRY.equals(gridKey) && !GRID_LEAVE.equals(gridKey) && !GRID_RUN.equals(gridKey)) {
            super.setGridPropertyValue(gridKey);
            return;
        }
        setListenersValue(gridKey);
    }

    /**
     * A run row whose operation is a task event gets that operation as its event. Any other
     * operation, such as a decision number X, gets event complete, which matches the listeners
     * made by compatibleTaskListeners and sends them back to the run grid on the next load.
     */
    private void addTaskHandleListenersValues(JSONArray taskListeners) {
        JSONArray runPlugins = getEntryGridValue(this.getControl(GRID_RUN));
        int size = runPlugins.size();
        JSONObject plugin = null;
        String operation = null;
        for (int i = 0; i < size; i++) {
            plugin = runPlugins.getJSONObject(i);
            operation = (String)plugin.get("operation");
            if (BaseTaskListener.getAllTaskEvts().contains(operation)) {
                plugin.put("event", operation);
                taskListeners.add(plugin);
            } else {
                plugin.put("event", "complete");
                taskListeners.add(plugin);
            }
        }
    }

    private void setListenersValue(String gridKey) {
        // Entry and leave rows share one property, so both grids are read on every save; storing
        // only the edited grid's rows would drop the other grid's listeners. Entry rows come first
        // with event start, then leave rows with event end.
        JSONArray entryPlugins = getEntryGridValue(this.getControl("entry"));
        JSONArray leavePlugins = getEntryGridValue(this.getControl("leave"));
        JSONArray executionListeners = new JSONArray();
        JSONArray taskListeners = new JSONArray();
        int size = entryPlugins.size();
        JSONObject plugin = null;
        for (int i = 0; i < size; i++) {
            plugin = entryPlugins.getJSONObject(i);
            plugin.put("event", "start");
            executionListeners.add(plugin);
        }

        size = leavePlugins.size();
        for (int i = 0; i < size; i++) {
            plugin = leavePlugins.getJSONObject(i);
            plugin.put("event", "end");
            executionListeners.add(plugin);
        }

        // The run listeners are rebuilt every time, but they are written only when the run grid is
        // the one saved.
        addTaskHandleListenersValues(taskListeners);

        // Only the property for the saved grid is written. Example: saving leave writes
        // executionListeners and leaves taskListeners unchanged.
        if (GRID_ENTRY.equals(gridKey) || GRID_LEAVE.equals(gridKey)) {
            setProperty("executionListeners", executionListeners);
        }

        if (GRID_RUN.equals(gridKey)) {
            setProperty("taskListeners", taskListeners);
        }

    }

    /**
     * 根据表格Key，获取指定列的显示值
     *
     * @param property 对应Form表单Key
     * @param value    实际值
     * @return 显示值
     */
    @Override
    protected Object getEntryFieldShowValue(String property, Object value) {
        // 对于扩展接口字段，基于实际保存的值，由扩展接口解析为显示值
        if ("implementation".equals(property)) {
            return ExternalInterfaceUtil.getFormattedShowValue((String) value);
        }
        // Any column other than implementation uses the base class's display value.
        return super.getEntryFieldShowValue(property, value);
    }
}
