/*
 * Drives the workflow designer page that edits the dynamic configuration schemes of one process
 * definition. A card list holds one row per scheme, with the default scheme moved to the top.
 * Picking a row loads that scheme's name, number, description, condition and BPMN model into the
 * header fields and the designer. Toolbar clicks arrive in click. Delete, enable, disable, sync
 * and forced saves ask a Yes/No question whose callback id is handled in confirmCallBack, and
 * child forms report back through closedCallBack. The page cache carries state between requests:
 * the last selected row, a scheme-switched flag, the pending condition JSON, the model JSON as
 * loaded or last saved, business-flow data and mutual-exclusion data. Saving runs permission,
 * organisation, countersign-task, number and validation checks, then writes under a named
 * batch-setting mutex lock.
 */
package kd.bos.workflow.management.plugin.scheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecContext;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.plugin.AbstractWorkflowDesignerPlugin;
import kd.bos.workflow.design.plugin.ISupportDesignerModelChange;
import kd.bos.workflow.design.plugin.event.BeforeSaveDigramEvent;
import kd.bos.workflow.design.plugin.model.StencilConfig;
import kd.bos.workflow.design.util.BizFlowPluginUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingUtil;
import kd.bos.workflow.engine.management.batchsetting.MutexResult;
import kd.bos.workflow.engine.management.util.ConditionalRuleConvertUtil;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.validation.ValidationError;

/**
 * 动态配置方案的designer支持类
 *
 */
public class WorkflowDynamicConfigSchemePlugin extends AbstractWorkflowDesignerPlugin implements ISupportDesignerModelChange, RowClickEventListener {
    /**
     * Type key passed to the check, before-save and after-save designer events, so listeners can
     * tell these events come from a configuration scheme.
     */
    private static final String KEY_SCHEME = "wfscheme";

    /**
     * Toolbar container that getDesignerInitData makes visible once the designer graph data has
     * been built.
     */
    private static final String TOOLBAR = "toolbar";

    /**
     * Keys of the toolbar buttons. registerListener subscribes to them and click dispatches on
     * them; switchBtnState, hideButtons and checkNetMutExclusive toggle their visibility.
     */
    protected static final String BTN_SAVE = "savebtn";
    private static final String BTN_CHECK = "checkbtn";
    private static final String BTN_ENABLE = "enablebtn";
    private static final String BTN_DISABLE = "disablebtn";
    private static final String BTN_DELETE = "deletebtn";
    private static final String BTN_ADDSCHEME = "addschemebtn";
    private static final String BTN_AUTOTEST = "autotest";
    private static final String BTN_SHOWPLANS = "showplans";
    private static final String BTN_SYNCTOIDE = "synctoide";
    private static final String COMPARE_VERSION_DIFFERENCES = "compareversiondifferences";

    /**
     * Keys of the split panels and containers that getDesignerInitData collapses the first time
     * the designer script reports it has loaded.
     */
    private static final String PANEL_SPLIT = "splitpanelap";
    private static final String PANEL_SCHEMEINFO = "schemeinfopanel";
    private static final String CONTAINER_SPLIT = "splitcontainerap";
    private static final String CONTAINER_SCHEMESPLITCONTAINER = "schemesplitcontainer";
    private static final String LABEL_TITLE = "title";
    private static final String LABEL_SUBTITLE = "subtitle";
    /**
     * Card entry listing the schemes; the CARD_ fields below are its per-row columns: state label,
     * name text, scheme id and description text.
     */
    private static final String CARD_SCHEME_LIST = "entryentity";
    private static final String CARD_STATE = "cardstate";
    private static final String CARD_NAME = "cardname";
    private static final String CARD_SCHEMEID = "schemeid";
    private static final String CARD_DESCRIPTION = "carddescription";
    /**
     * Header fields that show the selected scheme. FIELD_BUSINESSID and FIELD_ORGUNITID are
     * instead keys read from the "properties" object of the designer's BPMN model JSON.
     */
    private static final String FIELD_NAME = "name";
    private static final String FIELD_BUSINESSID = "businessId";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_CONDITION = "condition";
    private static final String FIELD_STATUS = "status";
    private static final String FIELD_ORGUNITID = "orgUnitId";

    /**
     * Page-cache key for the stored condition rule id of a non-default scheme. openCondition needs
     * it; it is removed when a default scheme is selected.
     */
    private static final String CONDITION_ID = "conditionId";
    /**
     * Page-cache key for condition JSON edited in the condition form but not yet saved. It takes
     * precedence over the stored rule in openCondition, changeState and check, and is dropped on
     * every row switch.
     */
    private static final String CONDITION_VALUE = "condition_value";
    /**
     * Callback ids of the delete, enable and disable confirmations, matched again in
     * confirmCallBack (and ENABLE_SCHEME also in closedCallBack).
     */
    private static final String DELETE_SCHEME = "delete_scheme";
    private static final String ENABLE_SCHEME = "enable_scheme";
    private static final String DISABLE_SCHEME = "disable_scheme";

    /**
     * Page-cache key holding the index of the last clicked scheme row as a string. entryRowClick
     * ignores clicks on the same row, and saveScheme refuses to save when the current selection
     * differs from it.
     */
    private static final String LAST_SCHEME_INDEX = "last_select_scheme_index";
    /**
     * Set to "true" once the user moves from one scheme row to another. From then on isNodeChanged
     * reports every node as changed.
     */
    private static final String SCHEME_CHANGED = "scheme_changed";
    /**
     * "true" right after init. The next initSchemeInfo call only flips it to "false" instead of
     * reloading the designer; later row selections reload it.
     */
    private static final String IS_SCHEME_INIT = "scheme_init";
    /**
     * Set by getDesignerInitData when the designer requests its data. The loading mask is shown on
     * row switches only after that.
     */
    private static final String WORKFLOW_JSFILE_LOADED = "loaded";
    /**
     * Callback ids for the sync confirmation, the save-despite-validation-errors confirmation and
     * the save-despite-changed-start-condition confirmation.
     */
    private static final String SYNCTOIDECONFIRM = "syncToIDEConfirm";
    private static final String CONTINUEWHENFAILED = "continueWhenFailed";
    private static final String STILLSAVE_WHEN_CONDITIONCHANGED = "stillSaveWhenConditionChanged";
    /**
     * Page-cache keys for the business flow's process config id and its modify time in
     * milliseconds, compared in checkStartupConditionModifyState before saving.
     */
    private static final String KEY_PROCESSCONFIG_ID = "processConfigId";
    private static final String KEY_PROCESSCONFIG_MODIFYTIME = "processConfigModifyTime";
    private static final String KEY_IS_BIZFLOW = "isBizFlow";
    /**
     * "true" when the mutual-exclusion lock on the process definition could not be taken.
     * switchBtnState then keeps sync and delete hidden.
     */
    private static final String KEY_NETMUTUALEXCLUSION = "netMutualExclusion";
    /**
     * Prefix of per-scheme cache keys that remember the page id of an opened auto-test form.
     */
    private static final String KEY_OPENED_PAGE_ID = "opened_page_id";
    /**
     * Page-cache key for a JSON map from scheme id to the page id of its opened test-plan list.
     */
    private static final String KEY_OPENED_PLAN_LIST_ID = "opened_plan_list_id";
    /**
     * Cache keys for the process key and version. Their values "processNumber" and
     * "processVersion" are the literal keys save reads when firing the after-save event.
     */
    private static final String PROCESSNUMBER = "processNumber";
    private static final String PROCESSVERSION = "processVersion";
    /**
     * Page-cache key for the scheme model JSON as loaded or last saved, handed to the service
     * together with the edited model on save.
     */
    private static final String ORIG_MODEL_JSON = "origModelJson";
    /**
     * Page-cache key for a JSON map from scheme id to the page id of its opened version-difference
     * tab.
     */
    private static final String OPENED_VERSION_DIFF_IDS = "openedVersionDiffIds";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_ADDSCHEME, BTN_SAVE, BTN_ENABLE, BTN_DISABLE, BTN_DELETE, BTN_CHECK, BTN_AUTOTEST, BTN_SHOWPLANS, BTN_SYNCTOIDE, COMPARE_VERSION_DIFFERENCES});

        CardEntry entry = this.getControl(CARD_SCHEME_LIST);
        entry.addRowClickListener(this);

        TextEdit condition = this.getControl(FIELD_CONDITION);
        condition.addButtonClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        this.initPropertiesPanel();

        this.init();

        this.hideButtons();

        this.checkNetMutExclusive();
    }

    @Override
    public void afterBindData(EventObject e) {
        this.selectDynamicScheme();
    }

    /**
     * 初始化方法
     */
    private void init() {
        // Marks the first selection so initSchemeInfo skips reloading the designer for it.
        this.getPageCache().put(IS_SCHEME_INIT, "true");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The caller passes the process definition id as a Long custom parameter named
        // "procDefId"; most methods here read it the same way.
        Long procDefId = (Long) parameter.getCustomParam("procDefId");

        ProcessDefinition procDef = this.getRepositoryService().getProcessDefinition(procDefId);
        String lang = RequestContext.get().getLang().toString();
        // Title built from the localized name and the version, for example a name "Leave" with
        // version 3 gives "Leave V3.0".
        String title = String.format("%s V%s.0", this.getMultiLangValue(procDef.getName(), lang), procDef.getVersion());
        this.<Label>getControl(LABEL_TITLE).setText(title);
        this.<Label>getControl(LABEL_SUBTITLE).setText(title);

        this.initSchemeList(procDefId);

        // The type is read only from a ProcessDefinitionEntity; any other implementation gives
        // null and is treated as not a business flow.
        String processType = procDef instanceof ProcessDefinitionEntity ? ((ProcessDefinitionEntity)procDef).getType() : null;
        boolean isLatest = this.getManagementService().isLatestProcessDefinition(procDefId);
        boolean isBizFlow = ModelType.BizFlow.name().equals(processType);
        this.getPageCache().put(KEY_IS_BIZFLOW, String.valueOf(isBizFlow));

        if (!isLatest || isBizFlow) {
            // 历史版本不能操作方案，业务流程也不能操作方案
            this.getView().setVisible(Boolean.FALSE, BTN_ADDSCHEME);
        }
        // 业务流程需记录当前流程启动流程条件的修改时间，用于保存方案时，校验流程启动方案是否被修改，避免被覆盖
        if (isBizFlow) {
            this.cacheConditionModifyTime();
        }
        // Caches the process key and version under processNumber and processVersion. save reads
        // them back for the after-save event.
        if (null != procDef) {
            Map<String, String> cacheMap = new HashMap<>(2);
            cacheMap.put(PROCESSNUMBER, procDef.getKey());
            cacheMap.put(PROCESSVERSION, procDef.getVersion());
            if (WfUtils.isNotEmptyForMap(cacheMap)) {
                this.getPageCache().put(cacheMap);
            }
        }
    }

    /**
     * 缓存流程启动方案修改时间
     */
    private void cacheConditionModifyTime() {
        // Stores the id and modify time of the process config tied to this definition. With no
        // config nothing is cached, and checkStartupConditionModifyState then allows the save.
        Long procDefId = (Long) this.getView().getFormShowParameter().getCustomParam("procDefId");
        ProcessConfigEntity processConfig = this.getRepositoryService().getProcessConfigByProcDefId(procDefId);
        if (processConfig == null) {
            return;
        }
        this.getPageCache().put(KEY_PROCESSCONFIG_ID, String.valueOf(processConfig.getId()));
        this.getPageCache().put(KEY_PROCESSCONFIG_MODIFYTIME, String.valueOf(processConfig.getModifyDate().getTime()));
    }

    /**
     * 隐藏部分按钮
     * 1、非中文环境隐藏保存、删除、新增子方案、同步至设计中心按钮
     * 2、满足条件时显示模拟测试与测试计划按钮
     */
    private void hideButtons() {
        if (!Lang.get().equals(Lang.zh_CN)) {
            this.getView().setVisible(false, BTN_SAVE, BTN_DELETE, BTN_ADDSCHEME, BTN_SYNCTOIDE);
        }
        // The auto-test and test-plan buttons are shown only when all four conditions hold: the
        // model is not a business flow, the environment is not production, auto testing is enabled
        // and the user holds the specific permission.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        boolean permFlag = PermissionServiceHelper.hasSpecificPerm(
                userId, this.getPermissionAppId(), "wf_processdefinition", "1//JGEENPGO0");

        if (!BizFlowPluginUtil.isBizFlow(modelType) && !WfConfigurationUtil.isProdEnvironment() && WfConfigurationUtil.canUseAutoTesting() && permFlag) {
            this.getView().setVisible(true, BTN_AUTOTEST, BTN_SHOWPLANS);
        }
    }

    /**
     * 根据客户端语言获取对应的多语言值（有则返回，没有则返回第一个非空值，如果都没有则返回空字符串）
     *
     * @param data
     *            多语言对象
     * @param lang
     *            客户端语言环境
     * @return String
     */
    private String getMultiLangValue(ILocaleString data, String lang) {
        // Lookup order: the exact language key first, then the first non-null value in the entry
        // set's iteration order, and an empty string when the object is null or holds only nulls.
        if (data == null) {
            return "";
        }
        String value = data.get(lang);
        if (value != null) {
            return value;
        }
        for (Map.Entry<String, String> entry : data.entrySet()) {
            value = entry.getValue();
            if (value != null) {
                return value;
            }
        }
        return "";
    }

    /**
     * 初始化方案列表
     *
     * @param procDefId
     *            流程定义ID
     */
    private void initSchemeList(Long procDefId) {
        // With no schemes stored, a default scheme is created and written straight into card row 0
        // and the header fields. With stored schemes, the card rows are rebuilt and only the cards
        // are filled; the header is filled when a row is selected.
        IDataModel model = this.getModel();

        List<DynamicConfigSchemeEntity> schemes = this.getManagementService().getDynamicConfigSchemeByProcDefId(procDefId, false);
        if (schemes.isEmpty()) {
            DynamicConfigSchemeEntity defScheme = this.getManagementService().createDefaultConfigScheme(procDefId, true);
            ILocaleString defSchemeName = defScheme.getName();
            if (defSchemeName != null) {
                model.setValue(CARD_NAME, defSchemeName.toString(), 0);
            }

            model.setValue(CARD_STATE, this.getStateName(defScheme.getState()), 0);
            model.setValue(CARD_SCHEMEID, defScheme.getId(), 0);

            ILocaleString defSchemeDescription = defScheme.getDescription();
            if (defSchemeDescription != null) {
                model.setValue(CARD_DESCRIPTION, defSchemeDescription.toString(), 0);
            }

            model.setValue(FIELD_NAME, defSchemeName);
            model.setValue(FIELD_NUMBER, defScheme.getNumber());
            model.setValue(FIELD_DESCRIPTION, defSchemeDescription);
            model.setValue(FIELD_STATUS, this.getStateName(defScheme.getState()));
        } else {
            // Clears the cards and creates exactly one row per scheme, so row index and list
            // position match in the loop below.
            model.deleteEntryData(CARD_SCHEME_LIST);
            model.batchCreateNewEntryRow(CARD_SCHEME_LIST, schemes.size());

            // 默认方案显示在最上面
            DynamicConfigSchemeEntity defaultScheme = schemes.get(0);
            // Moves the default scheme to the front of the list. For example [A, B(default), C]
            // becomes [B, A, C]; the list from the service is changed in place.
            if (schemes.size() > 1 && !defaultScheme.isAcquiescence()) {
                Iterator<DynamicConfigSchemeEntity> iterator = schemes.iterator();
                while (iterator.hasNext()) {
                    defaultScheme = iterator.next();
                    if (defaultScheme.isAcquiescence()) {
                        iterator.remove();
                        break;
                    }
                }
                // 添加到列表的第一个
                schemes.add(0, defaultScheme);
            }

            // index is both the list position and the card row that receives the values.
            int index = 0;
            ILocaleString name;
            ILocaleString description;
            for (DynamicConfigSchemeEntity scheme : schemes) {
                name = scheme.getName();
                description = scheme.getDescription();

                model.setValue(CARD_SCHEMEID, scheme.getId(), index);
                if (name != null) {
                    model.setValue(CARD_NAME, name.toString(), index);
                }
                model.setValue(CARD_STATE, this.getStateName(scheme.getState()), index);
                if (description != null) {
                    model.setValue(CARD_DESCRIPTION, description.toString(), index);
                }
                ++index;
            }
        }
    }

    /**
     * Picks the card whose scheme id equals the "config_scheme_id" show parameter, comparing with
     * equals, so the parameter must have the same type as the stored card value. With no match,
     * row 0 is used. The requested cell id is parked in the cache for entryRowClick.
     */
    private void selectDynamicScheme() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String itemId = (String) parameter.getCustomParam("selected_cellId");
        Object schemeId = parameter.getCustomParam("config_scheme_id");
        if (schemeId != null) {
            int i = 0;
            int index = 0;
            DynamicObjectCollection schemeCards = this.getModel().getEntryEntity(CARD_SCHEME_LIST);
            for (DynamicObject card : schemeCards) {
                if (schemeId.equals(card.get(CARD_SCHEMEID))) {
                    index = i;
                    break;
                }

                ++i;
            }
            this.getPageCache().put("selected_cellId", itemId);

            this.selectScheme(index);
        } else {
            this.selectScheme(0);
        }

    }

    /**
     * Any state other than "enable", including null, yields the disabled label.
     */
    private Object getStateName(String state) {
        if ("enable".equals(state)) {
            return ResManager.loadKDString("已启用", "WorkflowDynamicConfigSchemePlugin_1", "bos-wf-formplugin");
        }
        return ResManager.loadKDString("已禁用", "WorkflowDynamicConfigSchemePlugin_2", "bos-wf-formplugin");
    }

    /**
     * 根据条件设定按钮状态（方案）
     *
     * @param isDefault
     *            是否为默认方案
     * @param state
     *            方案状态（enable：启用、disable：禁用）
     */
    private void switchBtnState(boolean isDefault, String state) {
        // Default scheme: enable, disable, delete and compare are hidden, and sync is shown only
        // under Chinese. Non-default enabled scheme: only disable is offered. Non-default disabled
        // scheme: enable and delete are offered. The mutual-exclusion check at the end overrides
        // all of these by hiding sync and delete.
        if (isDefault) {
            this.getView().setVisible(Boolean.FALSE, BTN_ENABLE, BTN_DISABLE, BTN_DELETE, COMPARE_VERSION_DIFFERENCES);
            if (Lang.get().equals(Lang.zh_CN)) {
                this.getView().setVisible(Boolean.TRUE, BTN_SYNCTOIDE);
            }
        } else {
            if ("enable".equals(state)) {
                this.getView().setVisible(Boolean.FALSE, BTN_ENABLE, BTN_DELETE);
                this.getView().setVisible(Boolean.TRUE, BTN_DISABLE);
            } else {
                this.getView().setVisible(Boolean.FALSE, BTN_DISABLE);
                this.getView().setVisible(Boolean.TRUE, BTN_ENABLE, BTN_DELETE);
            }
            this.getView().setVisible(Boolean.FALSE, BTN_SYNCTOIDE);
            this.getView().setVisible(Boolean.TRUE, COMPARE_VERSION_DIFFERENCES);
        }

        if ("true".equals(this.getPageCache().get(KEY_NETMUTUALEXCLUSION))) {
            this.getView().setVisible(Boolean.FALSE, BTN_SYNCTOIDE, BTN_DELETE);
        }
    }

    /**
     * 初始化属性面板
     */
    private void initPropertiesPanel() {
        // flex panel json
        Map<String, Object> propsPanel = new HashMap<>();
        // flex root panel ID
        propsPanel.put("id", "rightpanel");
        propsPanel.put("type", "flexpanel");
        // set panel width
        Map<String, Object> width = new HashMap<>();
        // The width is stored through setLocaleProperties, giving a per-language map with 461px.
        this.setLocaleProperties(width, "461px");
        propsPanel.put("w", width);
        propsPanel.put("as", "stretch");
        propsPanel.put("ai", "stretch");
        propsPanel.put("sk", 0);
        propsPanel.put("wr", Boolean.TRUE);

        List<Map<String, Object>> confPanels = new ArrayList<>();
        propsPanel.put("items", confPanels);

        Set<String> types = new HashSet<>(16);
        // Only visible stencils get a panel and a type entry. Their panel ids are also collected
        // so the panels start hidden.
        List<StencilConfig> configs = DesignerModelUtil.getStencilConfigs(this.modelType, true);
        List<String> panelIds = new ArrayList<>();
        for (StencilConfig config : configs) {
            if (config.isVisible()) {
                types.add(config.getId());
                confPanels.add(this.getConfigureFlexJSON(config.getId()));
                panelIds.add(this.getConfigurePanelId(config.getId()));
            }
        }

        types.add("SequenceFlow");
        confPanels.add(this.getConfigureFlexJSON("SequenceFlow"));
        panelIds.add(this.getConfigurePanelId("SequenceFlow"));

        types.add("SSCImageUpload");
        confPanels.add(this.getConfigureFlexJSON("SSCImageUpload"));
        panelIds.add(this.getConfigurePanelId("SSCImageUpload"));

        // The Diagram panel is added without recording its id, so it is the one child panel left
        // visible after the hide call below.
        types.add("Diagram"); // diagram不在配置列表中，需要单独添加
        confPanels.add(this.getConfigureFlexJSON("Diagram"));

        // update right panel.
        this.getView().updateControlMetadata("rightpanel", propsPanel);
        this.getView().setVisible(Boolean.FALSE, panelIds.toArray(new String[0]));

        // The set of all panel types is kept in the cache as JSON under "allType".
        this.getPageCache().put("allType", SerializationUtils.toJsonString(types));
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Clicking the row that is already recorded in LAST_SCHEME_INDEX does nothing, so a
        // re-click neither reloads the designer nor drops the pending condition.
        int rowIndex = evt.getRow();

        // 记录方案出现了改变
        String lastSelectRow = this.getPageCache().get(LAST_SCHEME_INDEX);
        if (!String.valueOf(rowIndex).equals(lastSelectRow)) {
            // The loading mask is shown only after the designer script has requested its data
            // once; before that, a loading mask would have nothing to hide it.
            if ("true".equals(this.getPageCache().get(WORKFLOW_JSFILE_LOADED))) {
                // js资源加载完毕后才显示加载界面
                showBlock(true, getView());
            }

            DynamicObject entity = this.getModel().getEntryRowEntity(CARD_SCHEME_LIST, rowIndex);
            String schemeId = entity.getString(CARD_SCHEMEID);
            // An empty scheme id only raises an error, but the row is still recorded as the last
            // selection below.
            if (WfUtils.isEmpty(schemeId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("获取到的方案ID为空！", "WorkflowDynamicConfigSchemePlugin_3", "bos-wf-formplugin"));
            } else {
                DynamicConfigSchemeEntity scheme = (DynamicConfigSchemeEntity)this.getRepositoryService()
                        .findEntityById(Long.valueOf(schemeId), "wf_processdynamicconfig");
                // The cached cell id is used for this one load and then removed, so later row
                // switches do not reselect that cell.
                this.initSchemeInfo(scheme, rowIndex, this.getPageCache().get("selected_cellId"));
                this.getPageCache().remove("selected_cellId");
                this.getPageCache().put("isDefaultScheme", scheme.isAcquiescence() ? "true" : "false");
                this.getPageCache().put("schemeId", schemeId);
                // 设置名称、编号是否可改
                if(scheme.isAcquiescence()) {
                    this.getView().setEnable(Boolean.FALSE, "name");
                    this.getView().setEnable(Boolean.FALSE, "number");
                } else {
                    this.getView().setEnable(Boolean.TRUE, "name");
                    this.getView().setEnable(Boolean.TRUE, "number");
                }
            }

            // SCHEME_CHANGED is set only when a previous row existed, so the first selection after
            // opening does not count as a switch.
            if (lastSelectRow != null) {
                this.getPageCache().put(SCHEME_CHANGED, "true");
            }
            this.getPageCache().put(LAST_SCHEME_INDEX, String.valueOf(rowIndex));
            // Dropping the pending condition JSON keeps a condition edited for the previous scheme
            // from being saved into this one.
            this.getPageCache().remove(CONDITION_VALUE);
        }
    }

    /**
     * 初始化选择的方案信息
     *
     * @param scheme
     *            动态方案
     * @param rowIndex
     *            选中的行索引
     * @param selectedItemId
     *            选中节点的ID
     */
    private void initSchemeInfo(DynamicConfigSchemeEntity scheme, int rowIndex, String selectedItemId) {
        // Before showing the name and description, any supported language with an empty entry is
        // filled with the object's toString value. For example, a name holding only a Chinese text
        // gets that text for the other languages as well.
        this.switchBtnState(scheme.isAcquiescence(), scheme.getState());

        ILocaleString name = scheme.getName();
        ILocaleString description = scheme.getDescription();
        for (Lang lang : WfUtils.getSupportLangs()) {
            String key = lang.toString();
            if (name != null) {
                if (WfUtils.isEmpty(name.get(key))) {
                    name.setItem(key, name.toString());
                }
            }
            if (description != null) {
                if (WfUtils.isEmpty(description.get(key))) {
                    description.setItem(key, description.toString());
                }
            }
        }

        IDataModel model = this.getModel();
        model.setValue(FIELD_NAME, name);
        model.setValue(FIELD_NUMBER, scheme.getNumber());
        model.setValue(FIELD_DESCRIPTION, description);
        this.getPageCache().put("schemeNumber", scheme.getNumber());
        // The default scheme has no applicability condition: the field is hidden and CONDITION_ID
        // removed, so openCondition would report a missing id. Other schemes cache their rule id
        // and show the rule's display text.
        if (scheme.isAcquiescence()) {
            this.getView().setVisible(Boolean.FALSE, FIELD_CONDITION);
            this.getPageCache().remove(CONDITION_ID);
        } else {
            this.getView().setVisible(Boolean.TRUE, FIELD_CONDITION);
            this.getPageCache().put(CONDITION_ID, String.valueOf(scheme.getConditionId()));
            model.setValue(FIELD_CONDITION, scheme.getConditionText().getLocaleValue());
        }

        model.setValue(FIELD_STATUS, this.getStateName(scheme.getState()));

        Map<String, Object> params = new HashMap<>();
        params.put("config_scheme_id", String.valueOf(scheme.getId()));
        params.put("selected_cellId", selectedItemId);
        // Except for the first call after init, the designer is reloaded with this scheme's id and
        // the pending cell id, and the panel of the previously configured element is hidden.
        if (!"true".equals(this.getPageCache().get(IS_SCHEME_INIT))) {
            this.loadDesigner(params);
            this.hideCurrentConfigurePanel();
        } else {
            this.getPageCache().put(IS_SCHEME_INIT, "false");
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctl = (Control)evt.getSource();
        String key = ctl.getKey();
        switch (key) {
            case BTN_ADDSCHEME:
                this.addScheme();
                break;
            case BTN_SAVE:
                this.save();
                break;
            case BTN_ENABLE:
                this.changeState(true);
                break;
            case BTN_DISABLE:
                this.changeState(false);
                break;
            case BTN_DELETE:
                this.delete();
                break;
            case FIELD_CONDITION:
                this.openCondition();
                break;
            case BTN_CHECK:
                this.check();
                break;
            case BTN_AUTOTEST:
                this.autoTest();
                break;
            case BTN_SHOWPLANS:
                this.showPlans();
                break;
            case BTN_SYNCTOIDE: //同步设计中心
                this.syncToIDEConfirm();
                break;
            case COMPARE_VERSION_DIFFERENCES: //方案差异对比按钮
                compareVersionDifferences();
                break;
            default:
                break;
        }
    }

    /**
     * 打开条件界面
     */
    private void openCondition() {
        // Opens the condition-rule editor for the selected scheme. Unsaved JSON from an earlier
        // edit takes precedence over the stored rule id, so reopening shows pending changes. The
        // result returns through the closedCallBack branch for "wf_conditionrule_update".
        String id = this.getPageCache().get(CONDITION_ID);
        if (id != null) {
            Long procDefId = (Long) this.getView().getFormShowParameter().getCustomParam("procDefId");
            Map<String, Object> params = new HashMap<>();
            params.put("procDefId", procDefId);
            params.put("openType", "managermentCenter");
            String type = ConditionalRuleType.configScheme.toString();
            params.put("type", type);

            String value = this.getPageCache().get(CONDITION_VALUE);
            if (value != null) {
                params.put("value", value);
            } else {
                params.put("condruleid", id);
            }

            String caption = ConditionalRuleType.getTypeName(type);

            FormShowParameter parameter = this.getShowParameter("wf_conditionrule_update", "wf_conditionrule_update",
                    caption, params);
            parameter.setShowTitle(false);

            this.getView().showForm(parameter);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("条件规则ID为空！打开条件规则失败！", "WorkflowDynamicConfigSchemePlugin_4", "bos-wf-formplugin"));
        }
    }

    /**
     * 方案状态变更
     *
     * @param enable
     *            是否启用（true：启用，false：禁用）
     */
    private void changeState(boolean enable) {
        // Enable and disable need different specific permissions after the organisation check.
        // Enable validates the designer's current model together with the condition: pending JSON
        // first, else the stored rule. A clean result gives a plain confirmation. Any problems
        // open the validation window with ENABLE_SCHEME, which leads through closedCallBack to a
        // second confirmation. An exception shows a message and nothing is enabled.
        if (this.canNotDoOperation()) {
            this.getView().showErrorNotification(WFMultiLangConstants.getNotAdminForOperation());
            return;
        }

        if (enable) {
            if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                    this.getPermissionAppId(), "wf_processdefinition", "4730fc5d000000ac")) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有启用的权限。", "WorkflowDynamicConfigSchemePlugin_30", "bos-wf-formplugin"));
                return;
            }
            // 校验方案, 问题以提示形式表现
            String modelJson = this.getGraphModel().getBpmnModelJson(); // 先转为bpmn模型
            SelectedScheme selected = this.getSelectSchemeInfo();
            DynamicConfigSchemeEntity scheme = (DynamicConfigSchemeEntity)this.getRepositoryService()
                    .findEntityById(selected.getSchemeId(), "wf_processdynamicconfig");
            try {
                BpmnModel bpmnModel = DesignerModelUtil.getBpmnModel(modelJson);
                String condRuleStr = this.getPageCache().get(CONDITION_VALUE);
                // 如果有条件规则
                ConditionalRuleEntity condRule = null;
                if (WfUtils.isNotEmpty(condRuleStr)) {
                    condRule = ConditionalRuleConvertUtil.jsonToConditionalRuleModel(condRuleStr);
                } else if (WfUtils.isNotEmpty(scheme.getConditionId())) { // 从仓储库获取
                    condRule = this.getRepositoryService().getConditionalRuleById(scheme.getConditionId());
                }
                List<ValidationError> result = this.getRepositoryService().validateProcesses(bpmnModel, condRule);
                if (null == result || result.isEmpty()) {
                    this.getView().showConfirm(ResManager.loadKDString("确认启用此方案？", "WorkflowDynamicConfigSchemePlugin_5", "bos-wf-formplugin"), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(ENABLE_SCHEME));
                } else {
                    DesignerModelUtil.showProcessValidateInfo(this, result, ENABLE_SCHEME); // 如果有校验问题，点确定后回调启用
                }
            } catch (Exception e) {
                this.getView().showMessage(String.format(ResManager.loadKDString("动态配置方案校验出错，请检查！详细信息：%s", "WorkflowDynamicConfigSchemePlugin_12", "bos-wf-formplugin"), e.getMessage()));
            }
        } else {
            if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                    this.getPermissionAppId(), "wf_processdefinition", "47160c2b000000ac")) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有禁用的权限。", "WorkflowDynamicConfigSchemePlugin_31", "bos-wf-formplugin"));
                return;
            }
            this.getView().showConfirm(ResManager.loadKDString("确认禁用此方案？", "WorkflowDynamicConfigSchemePlugin_6", "bos-wf-formplugin"), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(DISABLE_SCHEME));
        }
    }

    /**
     * 删除方案
     */
    private void delete() {
        // Only asks for confirmation; the scheme is removed in deleteScheme after the user answers
        // Yes.
        if (this.canNotDoOperation()) {
            this.getView().showErrorNotification(WFMultiLangConstants.getNotAdminForOperation());
            return;
        }

        // CHECKSTYLE:OFF
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                this.getPermissionAppId(), "wf_processdefinition", "/8M2NEU9PFQV")) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有删除的权限。", "WorkflowDynamicConfigSchemePlugin_32", "bos-wf-formplugin"));
            return;
        }
        // CHECKSTYLE:ON

        this.getView().showConfirm(ResManager.loadKDString("确认删除此方案？", "WorkflowDynamicConfigSchemePlugin_7", "bos-wf-formplugin"), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(DELETE_SCHEME));
    }

    /**
     * Runs when the validation window opened by changeState closes. A Yes here reaches
     * confirmCallBack with ENABLE_SCHEME and enables the scheme despite the reported issues.
     */
    private void showChangeStatueConfirm(){
        this.getView().showConfirm(ResManager.loadKDString("有校验信息，确认启用此方案？", "WorkflowDynamicConfigSchemePlugin_22", "bos-wf-formplugin"), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(ENABLE_SCHEME));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Any answer other than Yes ends here. The selection is read when the answer arrives, so
        // the action applies to the row selected at that moment.
        if (!MessageBoxResult.Yes.equals(evt.getResult())) {
            return;
        }
        SelectedScheme selected = this.getSelectSchemeInfo();
        switch (evt.getCallBackId()) {
            case DELETE_SCHEME:
                this.deleteScheme(selected);
                break;
            case ENABLE_SCHEME:
                this.updateSchemeState(selected, true);
                break;
            case DISABLE_SCHEME:
                this.updateSchemeState(selected, false);
                break;
            case SYNCTOIDECONFIRM:
                this.syncToIDE();
                break;
            case CONTINUEWHENFAILED:
                this.continueWhenFailed();
                break;
            case STILLSAVE_WHEN_CONDITIONCHANGED:
                this.stillSaveWhenConditionChanged();
                break;
            default:
                break;
        }
    }

    /**
     * 条件修改时是否继续保存
     */
    private void stillSaveWhenConditionChanged() {
        // The string "true" makes save skip the start-condition modify-time check, because the
        // user already accepted overwriting.
        this.save("true");
    }

    private void continueWhenFailed() {
        // Calls the boolean overload directly. This skips both the fatal-validation step and the
        // start-condition check, and leaves the cached modify time as it was.
        this.save(true);
    }

    /**
     * 删除方案
     *
     * @param scheme
     *            要删除的动态方案
     */
    private void deleteScheme(SelectedScheme scheme) {
        // The service delete runs first; the card row is removed only if it returns without a
        // WFException, whose message is shown instead. Other exceptions propagate.
        try {
            this.getManagementService().deleteDynamicConfigScheme(scheme.getSchemeId());
            this.getModel().deleteEntryRow(CARD_SCHEME_LIST, scheme.getIndex());
        } catch (WFException e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * 更新方案状态
     *
     * @param selected
     *            选中的方案信息
     * @param enable
     *            是否启用（true：启用，false：禁用）
     */
    private void updateSchemeState(SelectedScheme selected, boolean enable) {
        // Reloads the scheme so its stored data is used, refuses the default scheme, then persists
        // the new state. The header status, the card label and the buttons are updated to match,
        // and an operation log entry is written with the scheme id, localized name and number.
        DynamicConfigSchemeEntity scheme = (DynamicConfigSchemeEntity)this.getRepositoryService()
                .findEntityById(selected.getSchemeId(), "wf_processdynamicconfig");
        if (scheme.isAcquiescence()) {
            this.getView().showTipNotification(ResManager.loadKDString("默认方案不能启用或禁用！", "WorkflowDynamicConfigSchemePlugin_8", "bos-wf-formplugin"));
            return;
        }
        String state = enable ? "enable" : "disable";
        scheme.setState(state);
        this.getManagementService().updateDynamicConfigScheme(scheme);

        this.getModel().setValue(FIELD_STATUS, this.getStateName(state));
        this.getModel().setValue(CARD_STATE, this.getStateName(state), selected.getIndex());
        this.switchBtnState(scheme.isAcquiescence(), state);

        String operation = enable
                ? ResManager.loadKDString("启用方案", "WorkflowDynamicConfigSchemePlugin_9", "bos-wf-formplugin")
                : ResManager.loadKDString("禁用方案", "WorkflowDynamicConfigSchemePlugin_10", "bos-wf-formplugin");

        // 记录操作日志
        WfUtils.addLog("wf_processdynamicconfig", operation,
                String.format(ResManager.loadKDString("方案ID: %1$s 名称: %2$s 编码: %3$s", "WorkflowDynamicConfigSchemePlugin_11", "bos-wf-formplugin"), scheme.getId(),
                        scheme.getName().getLocaleValue(), scheme.getNumber()));
    }

    /**
     * 选择方案列表的某一行
     *
     * @param rowIndex
     *            指定的行数
     */
    private void selectScheme(int rowIndex) {
        CardEntry schemeList = this.getControl(CARD_SCHEME_LIST);
        schemeList.selectRows(rowIndex);
    }

    /**
     * 获取选中的方案信息
     *
     * @return {@link SelectedScheme}
     */
    protected SelectedScheme getSelectSchemeInfo() {
        // Uses the first selected card row, so a row must be selected; an empty selection array
        // throws. The card's scheme id string is parsed as a Long.
        CardEntry schemeList = this.getControl(CARD_SCHEME_LIST);
        int[] selectRows = schemeList.getSelectRows();
        int index = selectRows[0];
        DynamicObject entity = this.getModel().getEntryRowEntity(CARD_SCHEME_LIST, index);

        String schemeId = entity.getString(CARD_SCHEMEID);
        String schemeName = entity.getString(CARD_NAME);

        return new SelectedScheme(index, Long.valueOf(schemeId), schemeName);
    }

    /**
     * 新建方案
     */
    private void addScheme() {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // controlBtnByAdmin returning true blocks the action, with the message that only process
        // administrators may add sub-schemes.
        if (WfAdminUtil.controlBtnByAdmin(userId)) { // 非流程管理员无法操作
            this.getView().showTipNotification(ResManager.loadKDString("非流程管理员不可新增子方案，请联系管理员维护。", "WorkflowDynamicConfigSchemePlugin_34", "bos-wf-formplugin"));
            return;
        }
        // CHECKSTYLE:OFF
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                this.getPermissionAppId(), "wf_processdefinition", "/8M2NEU9PFQV")) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有新增流程方案的权限。", "WorkflowDynamicConfigSchemePlugin_33", "bos-wf-formplugin"));
            return;
        }
        // CHECKSTYLE:ON
        String formId = "wf_dynamicconfigscheme";
        Map<String, Object> params = new HashMap<>();
        params.put("procDefId", this.getView().getFormShowParameter().getCustomParam("procDefId"));
        this.showForm(formId, formId, params);
    }

    /**
     * 保存方案
     *
     * @param modelJson
     *            模型JSON串
     */
    private void saveScheme(String modelJson) {
        // Saves only when the selected card is the row last loaded (or when no row was recorded).
        // Otherwise the designer's model would be written into a different scheme, and a tip asks
        // the user to reselect instead.
        SelectedScheme selected = this.getSelectSchemeInfo();
        String index = this.getPageCache().get(LAST_SCHEME_INDEX);
        if (index == null || index.equals(String.valueOf(selected.getIndex()))) {
            DynamicConfigSchemeEntity scheme = (DynamicConfigSchemeEntity)this.getRepositoryService().findEntityById(selected.getSchemeId(), "wf_processdynamicconfig");
            // save name,number,description
            Object description = this.getModel().getValue(FIELD_DESCRIPTION);
            Object name = this.getModel().getValue(FIELD_NAME);
            Object number = this.getModel().getValue(FIELD_NUMBER);
            scheme.setName((ILocaleString)name);
            scheme.setNumber((String) number);
            scheme.setDescription((ILocaleString)description);

            // The card's description and name texts are refreshed only when a description is
            // present.
            if (scheme.getDescription() != null) {
                this.getModel().setValue(CARD_DESCRIPTION, scheme.getDescription().getLocaleValue(), selected.getIndex());
                this.getModel().setValue(CARD_NAME, scheme.getName().getLocaleValue(), selected.getIndex());
            }
            String origModelJson = this.getPageCache().get(ORIG_MODEL_JSON);
            String initedPropertiesStr = this.getPageCache().get("initialized_property");
            // The set of initialized properties comes from the cache as JSON; when absent, an
            // empty set is passed.
            Set<String> initedPropsSet = Collections.emptySet();
            if (WfUtils.isNotEmpty(initedPropertiesStr)) {
                initedPropsSet = (Set<String>)SerializationUtils.fromJsonString(initedPropertiesStr, Set.class);
            }
            this.getManagementService().updateDynamicConfigScheme(scheme, modelJson, origModelJson,
                    this.getPageCache().get(CONDITION_VALUE), initedPropsSet);
        } else{
            this.getView().showTipNotification(ResManager.loadKDString("您要保存的方案与左侧方案列表中选中的方案不一致，请重新选择方案。", 
                    "WorkflowDynamicConfigSchemePlugin_36", "bos-wf-formplugin"));
        }
    }

    /**
     * 校验逻辑
     */
    private void check() {
        // Validates the designer's current model together with the condition, taking pending JSON
        // first and else the stored rule. It shows the findings and fires the after-check event
        // with KEY_SCHEME. Exceptions become a message, and the loading mask is hidden on every
        // path.
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                this.getPermissionAppId(), "wf_processdefinition", "47150e89000000ac")) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有校验的权限。", "WorkflowDesignerIDEPlugin_22", "bos-wf-formplugin"));
            return;
        }

        String modelJson = this.getGraphModel().getBpmnModelJson(); // 先转为bpmn模型
        SelectedScheme selected = this.getSelectSchemeInfo();
        DynamicConfigSchemeEntity scheme = (DynamicConfigSchemeEntity)this.getRepositoryService()
                .findEntityById(selected.getSchemeId(), "wf_processdynamicconfig");
        try {
            BpmnModel bpmnModel = DesignerModelUtil.getBpmnModel(modelJson);
            String condRuleStr = this.getPageCache().get(CONDITION_VALUE);
            ConditionalRuleEntity condRule = null;
            if (WfUtils.isNotEmpty(condRuleStr)) {
                condRule = ConditionalRuleConvertUtil.jsonToConditionalRuleModel(condRuleStr);
            } else if (WfUtils.isNotEmpty(scheme.getConditionId())) { // 从仓储库获取
                condRule = this.getRepositoryService().getConditionalRuleById(scheme.getConditionId());
            }
            List<ValidationError> result = this.getRepositoryService().validateProcesses(bpmnModel, condRule);
            DesignerModelUtil.showProcessValidateInfo(this, result);
            this.fireAfterCheckDigram(result, KEY_SCHEME);
        } catch (Exception e) {
            this.getView().showMessage(String.format(ResManager.loadKDString("动态配置方案校验出错，请检查！详细信息：%s", "WorkflowDynamicConfigSchemePlugin_12", "bos-wf-formplugin"), e.getMessage()));
        }
        showBlock(false, getView());
    }

    /**
     * One test-input form per scheme. Its page id is kept under "opened_page_id_" plus the scheme
     * id (scheme 1001 gives "opened_page_id_1001"), and a still-open page is activated instead of
     * opening another.
     */
    private void autoTest() {
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                this.getPermissionAppId(), "wf_processdefinition", "1//JGEENPGO0")) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有模拟测试的权限。", "WorkflowDesignerIDEPlugin_24", "bos-wf-formplugin"));
            return;
        }
        SelectedScheme selected = this.getSelectSchemeInfo();
        DynamicConfigSchemeEntity scheme = (DynamicConfigSchemeEntity)this.getRepositoryService()
                .findEntityById(selected.getSchemeId(), "wf_processdynamicconfig");
        String cacheKey = String.format("%s_%s", KEY_OPENED_PAGE_ID, scheme.getId().toString());
        String openedPageId = this.getPageCache().get(cacheKey);
        if (null != openedPageId) {
            IFormView openedView = this.getView().getView(openedPageId);
            if (openedView != null) {
                openedView.activate();
                this.getView().sendFormAction(openedView);
                return;
            }
        }

        // With an enclosing tab-control view, the form opens as a new tab in "_submaintab_" of
        // that view, and its actions are sent through it. Otherwise it opens non-modal from this
        // view.
        IFormView parentView = DesignerModelUtil.getTabControlView(this.getView());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("schemeId", scheme.getId());
        parameter.setCustomParam("sp", "dynamicScheme");
        parameter.setFormId("wf_testinginput");
        if (parentView != null) {
            parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.setStatus(OperationStatus.EDIT);
            parentView.showForm(parameter);
            this.getView().sendFormAction(parentView);
        } else {
            parameter.getOpenStyle().setShowType(ShowType.NonModal);
            this.getView().showForm(parameter);
        }
        this.getPageCache().put(cacheKey, parameter.getPageId());
    }

    /**
     * Reuses an open plan list for the scheme when the cached page id still resolves to a view.
     * Otherwise it queries test plans whose newschemeid is the scheme id and opens a list filtered
     * the same way. With no plans, only a tip is shown and no page id is recorded.
     */
    private void showPlans() {
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                this.getPermissionAppId(), "wf_processdefinition", "47150e89000000ac")) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有查询测试计划的权限。", "WorkflowDynamicConfigSchemePlugin_26", "bos-wf-formplugin"));
            return;
        }

        SelectedScheme selected = this.getSelectSchemeInfo();
        Long schemeId = selected.getSchemeId();

        String ids = this.getPageCache().get(KEY_OPENED_PLAN_LIST_ID);
        Map<String, String> idsMap = (ids != null) ? (Map<String, String>)SerializationUtils.fromJsonString(ids, Map.class) : new HashMap<>();
        String idStr = String.valueOf(schemeId);
        String pageId = null;
        IFormView openedView = null;
        if ((pageId = idsMap.get(idStr)) != null && (openedView = getView().getView(pageId)) != null) {
            openedView.activate();
            this.getView().sendFormAction(openedView);
            return;
        }

        QFilter qFilter = new QFilter("newschemeid", "=", schemeId);
        QFilter[] filters = {qFilter};
        List<Entity> retList = this.getRepositoryService().findEntitiesByFilters("wf_testingplan", filters);
        if (null != retList && !retList.isEmpty()) {
            IFormView settingsFormView = DesignerModelUtil.getTabControlView(this.getView());
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("wf_testingplan");
            parameter.setFormId("bos_list");
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listFilterParameter.setFilter(qFilter);
            parameter.setListFilterParameter(listFilterParameter);
            if (settingsFormView != null) {
                parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setCustomParam("isOpenNewTab", true);
                parameter.setCustomParam("sp", "dynamicScheme");
                parameter.setMultiSelect(true);
                settingsFormView.showForm(parameter);
                this.getView().sendFormAction(settingsFormView);
            } else {
                parameter.getOpenStyle().setShowType(ShowType.NonModal);
                this.getView().showForm(parameter);
            }
            idsMap.put(idStr, parameter.getPageId());
            this.getPageCache().put(KEY_OPENED_PLAN_LIST_ID, SerializationUtils.toJsonString(idsMap));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("无历史测试计划。", "WorkflowDynamicConfigSchemePlugin_21", "bos-wf-formplugin"));
        }
    }

    /**
     * Entry point of the save button; "false" keeps the business-flow start-condition check
     * active.
     */
    public void save() {
        this.save("false");
    }

    /**
     * After save(false) returns, the cached modify time of the start condition is refreshed, so
     * the next save compares against the current stored value.
     */
    public void save(String force) {
        if ("true".equals(force)) {
            this.save(false);
            this.cacheConditionModifyTime();
        } else {
            if (this.checkStartupConditionModifyState()) {
                this.save(false);
                this.cacheConditionModifyTime();
            }
        }
    }

    /**
     * Steps run in this order and any failure stops the save: permission, organisation of the
     * model, open countersign tasks, number rules, the before-save event, and fatal validation
     * unless continueWhenFailed. Only then is the lock taken and the scheme written. A failed
     * validation window comes back as "validateWhenSave" and can lead to save(true).
     */
    public void save(boolean continueWhenFailed) {
        // CHECKSTYLE:OFF
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                this.getPermissionAppId(), "wf_processdefinition", "/8M2NEU9PFQV")) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有保存配置方案的权限。", "WorkflowDynamicConfigSchemePlugin_29", "bos-wf-formplugin"));
            return;
        }
        // CHECKSTYLE:ON
        String modelJson = this.getGraphModel().getBpmnModelJson();

        String number = (String)this.getModel().getValue(FIELD_NUMBER);
        String result = this.validate(number);
        // The designer model JSON must contain a "properties" object; it supplies the business id
        // and the organisation id.
        JSONObject modelJsonObject = JSON.parseObject(modelJson);
        JSONObject properties = modelJsonObject.getJSONObject("properties");
        String businessId = properties.getString(FIELD_BUSINESSID);
        businessId = StringUtils.isBlank(businessId) ? number : String.valueOf(businessId);

        // 根据orgUnitId判断是否有修改权限
        Object orgUnitId = properties.get(FIELD_ORGUNITID);
        if (!this.canDoOperation(Long.valueOf(orgUnitId.toString()))) {
            this.getView().showErrorNotification(WFMultiLangConstants.getNotAdminForOperation());
            return;
        }

        boolean isExistCurrentNodeInst = isPermitSwitch(modelJsonObject);
        if (isExistCurrentNodeInst) {
            this.getView().showErrorNotification(ResManager.loadKDString("切换会签模式后出现未处理的会审任务，请检查后重新保存",
                    "WorkflowDynamicConfigSchemePlugin_38", "bos-wf-formplugin"));
            return;
        }
        // A number error is reported only when the number differs from the one cached for the
        // loaded scheme. Keeping an unchanged number, which the existence check would count, does
        // not block the save. On a reported error, the cache takes the new number and the dirty
        // flag is cleared before the tip.
        if (result != null && !this.getPageCache().get("schemeNumber").equals(number)) {
            this.getPageCache().put("schemeNumber", number);
            this.clearDataChanged();
            this.getView().showTipNotification(result);
            return;
        }

        // 触发保存前事件
        boolean canSave = this.fireBeforeSaveDigram();
        if (!canSave) {
            return;
        }

        if (!continueWhenFailed) {
            // 先校验, 问题以提示形式表现
            boolean showFatalError = DesignerModelUtil.showFatalValidateError(this.getGraphModel().getBpmnModelJson(), this, "validateWhenSave");
            if (showFatalError) {
                return;
            }
        }

        // The named lock "save_dynamic_scheme" is released in finally on every path, including
        // when it could not be acquired.
        try {
            MutexResult mutexResult = BatchSettingUtil.requireBatchSettingMutexLock("save_dynamic_scheme");
            if (!mutexResult.isSuccess()) {
                BatchSettingUtil.showRequireFailedTip(this.getView(), mutexResult);
                return;
            }

            this.saveScheme(modelJson);
        } finally {
            BatchSettingUtil.releaseBatchSettingMutexLock("save_dynamic_scheme");
        }

        // After writing, the cached number, the dirty flag and ORIG_MODEL_JSON are brought up to
        // date with what was saved. The after-save event gets the process key and version cached
        // by init.
        this.getPageCache().put("schemeNumber", number);
        this.clearDataChanged();
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "WorkflowDynamicConfigSchemePlugin_14", "bos-wf-formplugin"));

        fireAfterSaveDigram(this.getPageCache().get("processNumber"), this.getPageCache().get("processVersion"), KEY_SCHEME);
        this.getPageCache().put(ORIG_MODEL_JSON, modelJson);
    }

    /**
     * 判断切换了会签模式的节点在当前方案下是否存在未处理的任务
     * @param modelJsonObject 模型JSON对象
     * @return 存在未处理的任务返回true
     */
    protected boolean isPermitSwitch(JSONObject modelJsonObject) {
        // Returns true, which blocks the save, when a node whose countersign mode was switched
        // still has tasks under this scheme's executions. A node counts as switched when the cache
        // has a non-empty value under its resource id plus "ModifySignType"; each such flag is
        // cleared as it is read. Example: node UserTask1 is flagged, the scheme has executions 11
        // and 12, and a task for UserTask1 exists under 12, so the result is true.
        JSONArray childShapes = (JSONArray)modelJsonObject.get("childShapes");
        List<String> jointResourceIds = new ArrayList<>();
        if (childShapes != null && !childShapes.isEmpty()) {
            for (Object childShape : childShapes) {
                JSONObject childShapeJson = (JSONObject)childShape;
                if (childShapeJson == null) {
                    continue;
                }
                String resourceId = childShapeJson.getString("resourceId");
                String resourceIdCache = this.getPageCache().get(resourceId + "ModifySignType");
                if (WfUtils.isNotEmpty(resourceIdCache)) {
                    jointResourceIds.add(resourceId);
                    this.getPageCache().put(resourceId + "ModifySignType", null);
                }
            }
        }
        if (jointResourceIds != null && !jointResourceIds.isEmpty()) {

            boolean hasOpenTasks = false;
            String schemeIdstr = (String)this.getModel().getValue(CARD_SCHEMEID);
            // An empty card scheme id is turned into 0 for the execution query.
            long schemeId = WfUtils.isEmpty(schemeIdstr) ? 0 : Long.parseLong(schemeIdstr);
            //查询当前方案下的执行实例id
            QFilter executionFilter1 = new QFilter("schemeid", "=", schemeId);
            QFilter[] executionFilters = {executionFilter1};
            DynamicObjectCollection executionIdDyColle =
                    QueryServiceHelper.query("wf_execution", "id", executionFilters);
            if (executionIdDyColle != null && !executionIdDyColle.isEmpty()) {
                List<Long> executionIdList = new ArrayList<>(executionIdDyColle.size());
                for (DynamicObject executionIdDy : executionIdDyColle) {
                    executionIdList.add(executionIdDy.getLong("id"));
                }
                //查询这些节点在当前方案执行实例下的任务
                QFilter taskFilter1 = new QFilter("taskdefinitionkey", "in", jointResourceIds);
                QFilter taskFilter2 = new QFilter("executionid", "in", executionIdList);
                QFilter[] taskFilters = {taskFilter1, taskFilter2};
                hasOpenTasks = QueryServiceHelper.exists("wf_task", taskFilters);
                return hasOpenTasks;
            }

            return false;
        }
        return false;
    }

    /**
     * Only business flows with a cached process config are checked. The stored modifyDate is
     * reloaded and compared as a millisecond string with the cached one. On a difference, the user
     * is asked whether to overwrite, and Yes continues through save("true"). A config that no
     * longer exists lets the save proceed.
     */
    private boolean checkStartupConditionModifyState() {
        // 是业务流程，才需要进入校验逻辑
        if (!Boolean.parseBoolean(this.getPageCache().get(KEY_IS_BIZFLOW))) {
            return true;
        }
        String configId = this.getPageCache().get(KEY_PROCESSCONFIG_ID);
        if (WfUtils.isEmpty(configId)) {
            return true; // 无启动方案，可保存
        }
        Long id = Long.valueOf(configId);
        String modifyTime = this.getPageCache().get(KEY_PROCESSCONFIG_MODIFYTIME);
        ProcessConfigEntity entity = (ProcessConfigEntity)this.getRepositoryService()
                .findEntityById(id, "wf_processconfig", "modifyDate");
        if (entity != null && !String.valueOf(entity.getModifyDate().getTime()).equals(modifyTime)) {
            this.getView().showConfirm(ResManager.loadKDString("流程启动条件已被修改，建议您重新打开流程方案。如果继续保存方案将会覆盖启动条件，是否继续？", "WorkflowDynamicConfigSchemePlugin_37", "bos-wf-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(STILLSAVE_WHEN_CONDITIONCHANGED));
            return false;
        }
        return true;
    }

    /**
     * 触发保存前动态配置方案事件
     */
    private boolean fireBeforeSaveDigram() {
        try {
            GraphCell model = this.getGraphModel() == null ? null : this.getGraphModel().getRootCell();
            if (model == null) {
                return true;
            }

            BeforeSaveDigramEvent evt = new BeforeSaveDigramEvent(this.getView(), KEY_SCHEME, "beforeSaveDigram", null, model.getChildShapes());
            // 触发事件
            FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
            proxy.fireCustomEvent(evt);

            return !evt.isCancel();
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        }

        return false;
    }

    @Override
    public Map<String, Object> getDesignerInitData(Map<String, Object> params) {
        this.getPageCache().remove("participantRearrangement");
        String loaded = this.getPageCache().get(WORKFLOW_JSFILE_LOADED);
        if (loaded == null) {
            this.<SplitContainer>getControl(CONTAINER_SPLIT).setCollapse(PANEL_SPLIT, true);
            this.<SplitContainer>getControl(CONTAINER_SCHEMESPLITCONTAINER).setCollapse(PANEL_SCHEMEINFO, true);
        }
        this.getPageCache().put(WORKFLOW_JSFILE_LOADED, "true");

        String procDefId = (String) params.get("procDefId");
        Long schemeId = null;
        if (WfUtils.isNotEmpty(procDefId)) {
            QFilter[] filters = new QFilter[2];
            filters[0] = new QFilter("processdefinitionid", "=", Long.valueOf(procDefId));
            filters[1] = new QFilter("isdefault", "=", Boolean.TRUE);
            List<DynamicConfigSchemeEntity> schemes = this.getManagementService().getDynamicConfigSchemeByFilters(filters);
            schemeId = schemes.get(0).getId();
        } else if (WfUtils.isNotEmptyString(params.get("config_scheme_id"))) {
            schemeId = Long.valueOf((String) params.get("config_scheme_id"));
        }
        if (WfUtils.isEmpty(schemeId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("加载设计器需要的配置方案ID为空！", "WorkflowDynamicConfigSchemePlugin_15", "bos-wf-formplugin"));
            return null;
        }
        String modelJson = this.getManagementService().getDynamicConfigSchemeModelString(schemeId);
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(modelJson);
        this.getPageCache().put(ORIG_MODEL_JSON, modelJson);

        Map<String, Object> result = new HashMap<>();
        GraphCodecContext ctx = new GraphCodecContext(bpmnModel);
        ctx.setConfigScheme(true);
        // The process definition id is taken from the parameter when given. Otherwise it comes
        // from the scheme entity, and stays 0 when the scheme is not found.
        Long processDefinitionId = 0L;
        // 优先取传过来的流程id, 没有再从数据库取
        if(WfUtils.isEmpty(procDefId)) {
            DynamicConfigSchemeEntity scheme = (DynamicConfigSchemeEntity)this.getRepositoryService()
                    .findEntityById(schemeId, "wf_processdynamicconfig");
            if (scheme != null) {
                processDefinitionId = scheme.getProcDefId();
            }
        } else {
            processDefinitionId = Long.valueOf(procDefId);
        }

        String xml = this.getInitGraphXml(null, processDefinitionId, schemeId, modelJson, ctx);
        result.put("graph_xml", xml);
        result.put("flowType", bpmnModel.getMainProcess().getProcessType());
        // A requested cell is returned only if the BPMN model contains that element; the Diagram
        // panel is then hidden so the element's panel can show.
        Object cellId = params.get("selected_cellId");
        if (cellId != null && bpmnModel.getFlowElement((String)cellId) != null) {
            result.put("selected_cellId", cellId);
            this.getView().setVisible(Boolean.FALSE, this.getConfigurePanelId("Diagram").toLowerCase());
        }

        this.getView().setVisible(Boolean.TRUE, TOOLBAR);
        showBlock(false, getView());

        return result;
    }

    @Override
    protected boolean isNodeChanged(String type, String itemId, String nodeId) {
        boolean schemeChanged = "true".equals(this.getPageCache().get(SCHEME_CHANGED));
        return schemeChanged || super.isNodeChanged(type, itemId, nodeId);
    }

    @Override
    protected String getDesignerFormId() {
        return "wf_processconfig_scheme";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (FIELD_CONDITION.equals(name) && (newValue == null || "".equals(newValue.toString().trim()))) {
            Object oldValue = e.getChangeSet()[0].getOldValue();
            this.getView().showTipNotification(ResManager.loadKDString("方案适用条件不能删除！", "WorkflowDynamicConfigSchemePlugin_16", "bos-wf-formplugin"));
            this.getModel().setValue(FIELD_CONDITION, oldValue);
        } else {
            super.propertyChanged(e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        switch (actionId) {
            case "wf_dynamicconfigscheme":
                this.updateSchemeList(returnData);
                break;
            case "wf_conditionrule_update":
                this.setConditionValue(returnData);
                break;
            case ENABLE_SCHEME:
                this.showChangeStatueConfirm();
                break;
            case "validateWhenSave":
                this.validationInfoCallBack(returnData);
                break;
            default:
                break;
        }
    }

    /**
     * 校验信息回调
     */
    protected void validationInfoCallBack(Object returnData) {
        if (!"true".equals(returnData)) {
            return;
        }
        //获取配置，有错误信息是否可以继续保存
        Object continueWhenFailed = WfConfigurationUtil.getConfigCenterVal("workflow.config.continueWhenValidateFailed");
        log.info("continue when validate failed: " + continueWhenFailed);
        if ("true".equals(continueWhenFailed)) {
            this.getView().showConfirm(ResManager.loadKDString("校验出有错误信息，确认保存？", "WorkflowDynamicConfigSchemePlugin_35", "bos-wf-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONTINUEWHENFAILED));
        }

    }

    /**
     * Expects a map with a Long "id" and "name" and "description" maps keyed by language string. A
     * new card is appended with the texts for the request's language and the disabled label, then
     * selected. A return value that is not a map is ignored.
     */
    private void updateSchemeList(Object returnData) {
        if (returnData instanceof Map) {
            Map<String, Object> data = (Map<String, Object>)returnData;
            Long schemeId = (Long)data.get("id");
            Map name = (Map)data.get("name");
            Map description = (Map)data.get("description");

            int index = this.getModel().createNewEntryRow(CARD_SCHEME_LIST);
            this.getModel().setValue(CARD_SCHEMEID, schemeId, index);
            this.getModel().setValue(CARD_NAME, name.get(RequestContext.get().getLang().toString()), index);
            this.getModel().setValue(CARD_DESCRIPTION, description.get(RequestContext.get().getLang().toString()), index);
            this.getModel().setValue(CARD_STATE, this.getStateName("disable"), index);

            this.selectScheme(index);
        }
    }

    /**
     * The editor returns rule JSON. Its display text goes into the condition field, and the raw
     * JSON is kept as pending until the next save or row switch.
     */
    private void setConditionValue(Object returnData) {
        if (returnData instanceof String) {
            String json = (String)returnData;
            ConditionalRuleEntity entity = ConditionalRuleConvertUtil.jsonToConditionalRuleModel(json);
            this.getModel().setValue(FIELD_CONDITION, entity.getShowtext().getLocaleValue());
            this.getPageCache().put(CONDITION_VALUE, json);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Clears the selection, the flags, the process-config data and the cached model. The
        // per-scheme maps of opened test, plan and difference pages are left in place.
        super.beforeClosed(e);
        this.getPageCache().remove(LAST_SCHEME_INDEX);
        this.getPageCache().remove(SCHEME_CHANGED);
        this.getPageCache().remove(CONDITION_ID);
        this.getPageCache().remove(IS_SCHEME_INIT);
        this.getPageCache().remove(KEY_NETMUTUALEXCLUSION);
        this.getPageCache().remove("isDefaultScheme");
        this.getPageCache().remove("schemeId");
        this.getPageCache().remove(WORKFLOW_JSFILE_LOADED);
        this.getPageCache().remove(ORIG_MODEL_JSON);
        this.getPageCache().remove(KEY_PROCESSCONFIG_ID);
        this.getPageCache().remove(KEY_PROCESSCONFIG_MODIFYTIME);
    }

    @Override
    protected String getType() {
        return "scheme";
    }

    /**
     * Returns a message for the first failing rule, or null. "Order_01" passes the pattern and
     * "1order" fails it. Lower-cased numbers ending in "_sync" plus optional digits, such as
     * "Order_SYNC12", are rejected. The count query filters only on the number itself.
     */
    private String validate(String number) {
        // 方案编码只能包含字母、数字、下划线，且必须以字母开头
        if (!PluginUtil.matchPattern("^[A-Za-z][A-Za-z0-9_]*$", number)) {
            return ResManager.loadKDString("方案编码只能包含字母、数字、下划线，且必须以字母开头。", "WorkflowDynamicConfigSchemePlugin_17", "bos-wf-formplugin");
        }

        String lowerNumber = number.toLowerCase();
        if (lowerNumber.matches("((^[\\w]+)_sync)\\d*$")) {
            return ResManager.loadKDString("方案编码不能以 _sync+数字 结尾！", "WorkflowDynamicConfigSchemePlugin_18", "bos-wf-formplugin");
        }

        ManagementService service = this.getManagementService();
        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("number", "=", number);
        Long count = service.getConfigSchemeCountByFilters(filters);
        if (count > 0) {
            return ResManager.loadKDString("方案编码已存在！", "WorkflowDynamicConfigSchemePlugin_19", "bos-wf-formplugin");
        }

        return null;
    }

    /**
     * Checks the organisation and permission, then asks for confirmation; syncToIDE runs after
     * Yes.
     */
    private void syncToIDEConfirm() {
        if (this.canNotDoOperation()) {
            this.getView().showErrorNotification(WFMultiLangConstants.getNotAdminForOperation());
            return;
        }
        // CHECKSTYLE:OFF
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                this.getPermissionAppId(), "wf_processdefinition", "/8M2NEU9PFQV")) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有同步至设计器的权限。", "WorkflowDynamicConfigSchemePlugin_28", "bos-wf-formplugin"));
            return;
        }
        // CHECKSTYLE:ON
        this.getView().showConfirm(ResManager.loadKDString("同步后，流程默认方案将会替换设计中心内相同编码的流程，确认同步？", "WorkflowDynamicConfigSchemePlugin_23", "bos-wf-formplugin"),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(SYNCTOIDECONFIRM));
    }

    /**
     * Syncs the selected scheme through the repository service and shows success or failure. The
     * outcome message is written to the operation log in both cases.
     */
    private void syncToIDE() {
        SelectedScheme selected = this.getSelectSchemeInfo();
        Boolean retFlag = this.getRepositoryService().syncDynResourceDataToModel(selected.getSchemeId());
        String message = "";
        if (retFlag) {
            message = ResManager.loadKDString("操作成功。", "WorkflowDynamicConfigSchemePlugin_24", "bos-wf-formplugin");
            this.getView().showSuccessNotification(message);
        } else {
            message = ResManager.loadKDString("操作失败。", "WorkflowDynamicConfigSchemePlugin_25", "bos-wf-formplugin");
            this.getView().showErrorNotification(message);
        }

        WfUtils.addLog("wf_processconfig_scheme",
                ResManager.loadKDString("同步至设计中心", "WorkflowDynamicConfigSchemePlugin_39", "bos-wf-formplugin"),
                message);
    }

    /**
     * Works like showPlans with its own page map. The difference form opens only when an enclosing
     * tab-control view exists, and only then is its page id recorded; without one, nothing is
     * shown.
     */
    private void compareVersionDifferences() {
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                this.getPermissionAppId(), "wf_processdefinition", "47150e89000000ac")) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有方案差异对比的权限。", "WorkflowDynamicConfigSchemePlugin_27", "bos-wf-formplugin"));
            return;
        }

        SelectedScheme selectedScheme = this.getSelectSchemeInfo();
        Long schemeId = selectedScheme.getSchemeId();

        String ids = this.getPageCache().get(OPENED_VERSION_DIFF_IDS);
        Map<String, String> idsMap = (ids != null) ? (Map<String, String>)SerializationUtils.fromJsonString(ids, Map.class) : new HashMap<>();

        String idStr = String.valueOf(schemeId);
        String pageId = idsMap.get(idStr);
        IFormView openedView = this.getView().getView(pageId);
        if (pageId != null && openedView != null) {
            openedView.activate();
            this.getView().sendFormAction(openedView);
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_version_diff");
        parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        parameter.setCustomParam("parentPage", "dynamicConfigScheme");
        parameter.setCustomParam("schemeId", schemeId);
        parameter.setCaption(ResManager.loadKDString("方案差异对比", "WorkflowDynamicConfigSchemePlugin_34", "bos-wf-formplugin"));

        IFormView parentView = DesignerModelUtil.getTabControlView(this.getView());
        if (parentView != null) {
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            parentView.showForm(parameter);
            this.getView().sendFormAction(parentView);

            idsMap.put(idStr, parameter.getPageId());
            this.getPageCache().put(OPENED_VERSION_DIFF_IDS, SerializationUtils.toJsonString(idsMap));
        }
    }

    /**
     * 是否允许进行“网络互斥”操作，允许返回true
     *
     * @return true：允许，false：不允许
     */
    private boolean isNetMutuallyExclusiveAllowed() {
        // Tries to take the mutual-exclusion lock on this process definition for the "donothing"
        // operation. On failure, the reason collected in failInfo is shown as a tip.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long procDefId = (Long) parameter.getCustomParam("procDefId");
        StringBuilder failInfo = new StringBuilder();
        boolean isAllowed = MutexHelper.require(this.getView(), "wf_processdefinition", procDefId, "donothing", false, failInfo);
        if (!isAllowed) {
            this.getView().showTipNotification(failInfo.toString());
        }
        return isAllowed;
    }

    /**
     * 缓存互斥标识参数
     */
    private void setMutexInfosInPageCache() {
        // Records under the MUTEX_ keys the entity, operation and object id of the lock this page
        // holds.
        IPageCache pageCache = this.getPageCache();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long procDefId = (Long) parameter.getCustomParam("procDefId");
        pageCache.put("MUTEX_ENTITY_KEY", "wf_processdefinition");
        pageCache.put("MUTEX_OPER_KEY", "donothing");
        pageCache.put("MUTEX_OBJ_ID", String.valueOf(procDefId));
    }

    /**
     * 根据网络互斥功能点开关判定是否检查网络互斥
     */
    private void checkNetMutExclusive() {
        // Applies only when the platform's mutual-exclusion feature is on. When the lock is
        // refused, the editing buttons are hidden, the flag is cached and no lock data is
        // recorded. In every other case the lock data is cached.
        if (WfConfigurationUtil.isNetMutuallyExclusiveOpened()) {
            if (!this.isNetMutuallyExclusiveAllowed()) {
                this.getView().setVisible(false, BTN_SAVE, BTN_DELETE, BTN_ADDSCHEME, BTN_SYNCTOIDE);
                this.getPageCache().put(KEY_NETMUTUALEXCLUSION, "true");
                return;
            }
        }
        this.setMutexInfosInPageCache();
    }

    @Override
    public List<Map<String, Object>> getListPropertyValue(String nodeId, String property) {
        GraphModel graphModel = this.getGraphModel();
        return BizFlowPluginUtil.getListPropertyValue(graphModel, nodeId, property);
    }

    @Override
    public void setObjectProperty(String nodeId, String property, Object value) {
        GraphModel graphModel = this.getGraphModel();
        GraphCell cell = graphModel.getGraphCell(nodeId);
        if (cell != null) {
            BpmnModelUtil.setProperty(cell.getProperties(), property, value);
            this.cacheModelJson();
        }
    }

    /**
     * Reads orgUnitId from the "properties" object of the designer's current model, which must be
     * present, and returns true when the user may not operate on that organisation.
     */
    private boolean canNotDoOperation() {
        String modelJson = this.getGraphModel().getBpmnModelJson();
        JSONObject properties = JSON.parseObject(modelJson).getJSONObject("properties");
        Object orgUnitId = properties.get(FIELD_ORGUNITID);
        return !this.canDoOperation(Long.valueOf(orgUnitId.toString()));
    }

    /**
     * Permission checks throughout use the application id derived from this view.
     */
    private String getPermissionAppId() {
        return ProcessInstancePluginUtil.getPermissionAppId(this.getView());
    }
}
