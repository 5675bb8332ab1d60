/*
 * Backs the workflow and business-flow designer forms: it opens the designer,
 * dynamic-configuration scheme, entity-selection and validation-result forms, and it keeps
 * per-language caches of node (stencil) configurations built from domain model metadata. All
 * stencil lookups first pick the StencilConfigs container for the current language through
 * getStencilLocaleConfigs. initStencils fills that container's per-model lists and its
 * "modelType_stencilType" key map from the domain model, then from any extension models named by
 * its "ExtendControl" category. getStencilConfig serves cached entries and, on a miss, builds a
 * node-template copy from the wf_nodetemplate entity, stamped with the template's modify time.
 * Hide and read-only UI states are parsed lazily from stencil UI JSON, while property access and
 * previous-node lookups delegate to BpmnModelUtil.
 */
package kd.bos.workflow.design.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.Category;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.design.plugin.AbstractWorkflowConfigPlugin;
import kd.bos.workflow.design.plugin.AbstractWorkflowDesignerPlugin;
import kd.bos.workflow.design.plugin.model.ShareConfig;
import kd.bos.workflow.design.plugin.model.ShareInfo;
import kd.bos.workflow.design.plugin.model.StateItem;
import kd.bos.workflow.design.plugin.model.StencilConfig;
import kd.bos.workflow.design.plugin.model.StencilConfigs;
import kd.bos.workflow.design.plugin.model.StencilCtrlState;
import kd.bos.workflow.design.plugin.model.StencilProperty;
import kd.bos.workflow.design.plugin.model.StencilUIConfig;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.validation.ValidationError;

/**
 * 流程设计器模型工具类
 */
public class DesignerModelUtil {
    // 语言切换 存放各模型节点配置
    private static Map<String, StencilConfigs> stencilConfigsMultiLang = new ConcurrentHashMap<>();
    /**
     * Maps a model id to the extension model names found in its "ExtendControl" category. Unlike
     * stencilConfigsMultiLang, this map is shared by every language. getStencilConfigs reads it
     * when extension stencils are requested.
     */
    private static Map<String, Set<String>> modelExtendedMap = new ConcurrentHashMap<>();
    private static Log log = LogFactory.getLog(DesignerModelUtil.class);

    /**
     * 根据业务模型的json文本，获取bpmn模型
     *
     * @param modelJson bpmn模型的json文本
     * @return BpmnModel
     * @throws JsonProcessingException
     * @throws IOException
     */
    public static BpmnModel getBpmnModel(String modelJson) throws JsonProcessingException, IOException {
        // Jackson parses the text into a tree before the converter runs, so malformed text fails
        // here with the declared JsonProcessingException.
        JsonNode jsonNode = new ObjectMapper().readTree(modelJson);
        return new BpmnJsonConverter().convertToBpmnModel(jsonNode);
    }

    /**
     * 业务元素是否存在指定属性
     *
     * @param node
     * @param prop
     * @return
     */
    public static boolean hasProperty(Map<String, Object> node, String prop) {
        return BpmnModelUtil.hasProperty(node, prop);
    }

    /**
     * 读取图元业务元素中指定属性的值对象
     *
     * @param node
     * @param prop
     * @return
     */
    public static Object getProperty(Map<String, Object> node, String prop) {
        // The case-insensitive scan runs only when the delegate returns null and the node is
        // non-null. It returns the value of the first key matching prop ignoring case, so when two
        // keys differ only in case, the map's iteration order decides which wins. A null node
        // skips the scan and returns the delegate's result.
        Object value = BpmnModelUtil.getProperty(node, prop);
        if (value == null && node != null) {
            // the panels name a setting in lower case, a node keeps it by its field name (conditionalRule)
            for (Map.Entry<String, Object> entry : node.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(prop)) {
                    return entry.getValue();
                }
            }
        }
        return value;
    }

    /**
     * 读取图元业务元素中指定属性的简单值对象，json属性用这个方法读取
     *
     * @param node
     * @param prop
     * @return
     */
    public static Object getSimplePropertyValue(Map<String, Object> node, String prop) {
        return BpmnModelUtil.getSimplePropertyValue(node, prop);
    }

    /**
     * 设置业务元素属性
     *
     * @param node
     * @param prop
     * @param value
     */
    public static void setProperty(Map<String, Object> node, String prop, Object value) {
        BpmnModelUtil.setProperty(node, prop, value);
    }

    /**
     * 属性是否隐藏
     *
     * @param property
     * @return
     */
    public static boolean isPropertyHide(Property property) {
        // Only a Boolean TRUE stored under "hide" counts as hidden. A missing hide map, a missing
        // key or a string "true" all mean visible.
        return property.getHide() != null && Boolean.TRUE.equals(property.getHide().get("hide"));
    }

    /**
     * 判断stencilType的指定属性是否需要隐藏：属性不存在或在指定场景下隐藏时返回true
     *
     * @param modelType
     * @param stencilType
     * @param propName
     * @param scene
     * @return
     */
    public static boolean isPropertyNeedHide(String modelType, String stencilType, String propName, String scene) {
        StencilProperty property = DesignerModelUtil.getConfigProperty(modelType, stencilType, propName);

        // Returns false only when the property exists and is not hidden for this scene. A missing
        // stencil config, an empty stencil type or an unknown property name all fall through to
        // true, so callers treat unknown properties as hidden.
        if (property != null && !property.isHide(scene)) {
            return false;
        }
        return true;
    }

    /**
     * 判断stencilType类型指定属性列表是否需要隐藏
     *
     * @param modelType
     * @param stencilType
     * @param names       属性名列表
     * @return
     */
    public static boolean isPropertiesNeedHide(String modelType, String stencilType, String... names) {
        StencilConfig config = getStencilConfig(modelType, stencilType);
        // With no config for the stencil, every requested name is treated as hidden.
        if (config == null) {
            log.info("StencilConfig is null！ StencilType： " + stencilType);
            return true;
        }

        List<Property> properties = config.getProperties();

        // size counts requested names not yet matched. Each matched property that is hidden
        // decrements it, and the outer loop stops once it reaches zero. Example: names ("a","b"),
        // both present and hidden, makes size go 2, 1, 0, and the method returns true. The first
        // matched property that is visible returns false at once. Names absent from the config
        // never decrement size and count as hidden. Zero names returns true without scanning.
        int size = names.length;
        for (Property property : properties) {
            if (size == 0) {
                break;
            }

            for (String name : names) {
                if (property.getPropertyName().equals(name)) {
                    if (!DesignerModelUtil.isPropertyHide(property)) {
                        return false;
                    }

                    size--;
                    break;
                }
            }
        }
        return true;
    }

    /**
     * 打开业务实体过滤框
     *
     * @param view
     * @param plugin
     * @param actionId
     */
    public static String openSelectEntitiesPage(IFormView view, IFormPlugin plugin, String actionId) {
        // The modal wf_bill_list form reports its result to plugin's close callback under
        // actionId. The returned page id identifies the opened page.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        parameter.setFormId("wf_bill_list");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setShowTitle(false);
        view.showForm(parameter);
        return parameter.getPageId();
    }

    /**
     * 流程配置，打开流程设计器
     *
     * @param modelId
     * @param view
     */
    public static String openAuditFlowDesigner(Long modelId, IFormView view) {
        // Passes useTabType true, so the designer opens in an enclosing "_submaintab_" tab when
        // one exists.
        return DesignerModelUtil.openAuditFlowDesigner(modelId, view, true);
    }

    /**
     * 流程配置，打开流程设计器
     *
     * @param modelId
     * @param view
     * @param useTabType
     */
    public static String openAuditFlowDesigner(Long modelId, IFormView view, boolean useTabType) {
        // The type "WorkflowModel" makes openWorkflowDesigner choose the ide_workflowdesigner
        // form.
        return openWorkflowDesigner("WorkflowModel", modelId, view, useTabType);
    }

    /**
     * 打开主副状态业务流程设计器
     *
     * @param modelId 业务流程模型
     * @param view
     * @return
     */
    public static String openBizFlowDesigner(Long modelId, IFormView view) {
        // Defaults to tab opening, like the audit-flow overload.
        return openBizFlowDesigner(modelId, view, true);
    }

    /**
     * 打开主副状态业务流程设计器
     *
     * @param modelId    业务流程模型
     * @param view
     * @param useTabType
     * @return
     */
    public static String openBizFlowDesigner(Long modelId, IFormView view, boolean useTabType) {
        // "BizFlowModel" is the only type that switches openWorkflowDesigner to the
        // ide_bizflowdesigner form.
        return openWorkflowDesigner("BizFlowModel", modelId, view, useTabType);
    }

    /**
     * 打开流程设计器
     *
     * @param modelId
     * @param view
     */
    public static String openWorkflowDesigner(String type, Long modelId, IFormView view, boolean useTabType) {
        FormShowParameter parameter = new FormShowParameter();
        IFormView tabView = null;

        // Any type other than "BizFlowModel" opens the workflow designer form. modelId must be
        // non-null because toString is called on it for both the custom and the client parameter.
        parameter.setFormId("BizFlowModel".equals(type) ? "ide_bizflowdesigner" : "ide_workflowdesigner");
        parameter.setCustomParam("model_type", type);
        parameter.setCustomParam("id", modelId.toString());
        parameter.setClientParam("modelId", modelId.toString());

        // The tab ancestor is searched only when useTabType is true; the assignment inside the
        // condition keeps the found view for the branch. When found, the designer opens as a new
        // tab page in that ancestor's "_submaintab_" control.
        if (useTabType && (tabView = getTabControlView(view)) != null) {
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            // The tab view shows the form, and sendFormAction then pushes the tab view's pending
            // actions through the current view so the client refreshes the tab.
            tabView.showForm(parameter);
            // 刷新tab缓存
            view.sendFormAction(tabView);
        } else {
            // Without a tab host, the designer opens as a non-modal window.
            parameter.getOpenStyle().setShowType(ShowType.NonModal);
            String formId = view.getFormShowParameter().getFormId();
            // When the caller is one of the two model-wizard forms and has a parent, the parent
            // view shows the designer, so the designer belongs to the parent rather than to the
            // wizard page.
            if (null != view.getParentView()
                    && (("wf_modelwizard".equals(formId) || ("wf_modelwizardduplicate").equals(formId)))) {
                view.getParentView().showForm(parameter);
            } else {
                view.showForm(parameter);
            }
        }
        // The page id is assigned on the parameter, so it is valid after either branch.
        return parameter.getPageId();
    }


    /**
     * 打开审批流动态配置方案.
     *
     * @param view      the view
     * @param procDefId the procDefId
     */
    public static String openAuditFlowDynamicConfigScheme(IFormView view, Long procDefId) {
        // Passing null scheme and item ids makes the scheme form open as a new-scheme entry for
        // this process definition.
        return openDynamicConfigScheme("WorkflowModel", view, procDefId, null, null);
    }

    /**
     * 打开业务流程动态配置方案.
     *
     * @param view      the view
     * @param procDefId the procDefId
     */
    public static String openBizFlowDynamicConfigScheme(IFormView view, Long procDefId) {
        // Same as the audit-flow variant but with model type "BizFlowModel".
        return openDynamicConfigScheme("BizFlowModel", view, procDefId, null, null);
    }

    /**
     * 打开动态配置方案.
     *
     * @param view      the view
     * @param procDefId the procDefId
     * @param schemeId  the schemeId
     * @param itemId    the itemId
     */
    public static String openDynamicConfigScheme(String type, IFormView view, Long procDefId, Long schemeId,
                                                 String itemId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(false);
        // The scheme form is keyed by process definition id rather than model id, and opens
        // without a title in the "_submaintab_" tab.
        showParameter.setFormId("wf_processconfig_scheme");
        // 动态配置方案独立tab页
        showParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        // 不需要流程模型 id，直接需要流程定义id
        showParameter.setCustomParam("model_type", type);
        // The custom parameter keeps procDefId as a Long, while the client parameters below
        // receive string forms.
        showParameter.setCustomParam("procDefId", procDefId);

        // An existing scheme id is sent as both a custom and a client parameter. With no scheme
        // id, only the process definition id goes to the client, which marks a new scheme.
        if (schemeId != null) {
            showParameter.setCustomParam("config_scheme_id", String.valueOf(schemeId));
            showParameter.setClientParam("config_scheme_id", String.valueOf(schemeId));
        } else {// 如果没有新建传id进入，代表是新建入口
            showParameter.setClientParam("procDefId", String.valueOf(procDefId));
        }

        // A non-null itemId tells the scheme form which graph cell to preselect, on both the
        // server and the client side.
        if (itemId != null) {
            showParameter.setCustomParam("selected_cellId", itemId);
            showParameter.setClientParam("selected_cellId", itemId);
        }

        // Tab opening is attempted without a switch. When no ancestor hosts "_submaintab_", an
        // error is logged and the form opens non-modally on the current view instead.
        IFormView parentView = getTabControlView(view);
        if (parentView != null) {
            parentView.showForm(showParameter);
            // 刷新tab缓存
            view.sendFormAction(parentView);
        } else {
            log.error("Tab _submaintab_ not found!");
            showParameter.getOpenStyle().setShowType(ShowType.NonModal);
            view.showForm(showParameter);
        }
        return showParameter.getPageId();
    }

    /**
     * 查找业务包Tab控件。
     */
    public static IFormView getTabControlView(IFormView view) {
        // The walk starts at the parent, so the given view is never checked itself. It returns the
        // first ancestor that owns a "_submaintab_" control. It stops, returning null, when it
        // reaches a "pc_main_console" form (which is not checked) or runs out of parents. Example:
        // view → A (no tab control) → B (has one) returns B.
        IFormView parentView = view;
        while ((parentView = parentView.getParentView()) != null && !"pc_main_console"
                .equals(parentView.getFormShowParameter().getFormId())) {
            Control control = parentView.getControl("_submaintab_");
            if (control != null) {
                return parentView;
            }
        }
        return null;
    }

    /**
     * Returns the first plugin, in the proxy's order, that is an AbstractWorkflowConfigPlugin. It
     * returns null for a null view or when no such plugin is registered.
     */
    public static AbstractWorkflowConfigPlugin getWorkflowNodeTempaltePlugin(IFormView designerView) {
        if (designerView == null) {
            return null;
        }
        FormViewPluginProxy proxy = designerView.getService(FormViewPluginProxy.class);
        // FIXME 耦合去除
        for (IFormPlugin plugin : proxy.getPlugIns()) {
            // NodeTemplatePlugin
            if (plugin instanceof AbstractWorkflowConfigPlugin) {
                return (AbstractWorkflowConfigPlugin) plugin;
            }
        }
        return null;
    }

    /**
     * 获取流程设计器插件.
     *
     * @param designerView the designerView
     * @return designer plugin
     */
    public static AbstractWorkflowDesignerPlugin getWorkflowDesignerPlugin(IFormView designerView) {
        // Same search as above but for AbstractWorkflowDesignerPlugin. Only the first match is
        // returned when several plugins qualify.
        if (designerView == null) {
            return null;
        }
        FormViewPluginProxy proxy = designerView.getService(FormViewPluginProxy.class);
        // FIXME 耦合去除
        for (IFormPlugin plugin : proxy.getPlugIns()) {
            // WorkFlowDesignerPlugin,BizFlowDesignerPlugin
            if (plugin instanceof AbstractWorkflowDesignerPlugin) {
                return (AbstractWorkflowDesignerPlugin) plugin;
            }
        }
        return null;
    }

    /**
     * 获取节点业务属性.
     *
     * @param modelType   模型标志
     * @param stencilType 该节点业务类型
     * @param propName    元数据属性名
     * @return 属性对象
     */
    public static StencilProperty getConfigProperty(String modelType, String stencilType, String propName) {
        // An empty stencil type returns null before any cache lookup or initialization.
        if (WfUtils.isEmpty(stencilType)) {
            log.info("StencilType is null！");
            return null;
        }

        StencilConfig config = getStencilConfig(modelType, stencilType);
        // A stencil that has no config gives null, the same as an unknown property name.
        if (config != null) {
            return config.getStencilProperty(propName);
        }
        return null;
    }

    /**
     * Synchronized on the class so concurrent first calls do not build the same model lists twice.
     * The emptiness test is repeated here, under the lock, so a thread that waited finds the work
     * done and skips it. Domain model stencils are registered first, then those of its extension
     * models.
     */
    private static synchronized void initStencils(String modelType) {
        StencilConfigs localeConfigs = DesignerModelUtil.getStencilLocaleConfigs();
        Map<String, List<StencilConfig>> modelStencilConfigs = localeConfigs.getModelStencilConfigs();
        Map<String, StencilConfig> stencilConfigMap = localeConfigs.getStencilConfigMap();

        List<StencilConfig> stencilConfigs = modelStencilConfigs.get(modelType);
        // 抛开表单模型和缓存的场景
        if (null == stencilConfigs || stencilConfigs.isEmpty() || stencilConfigMap.isEmpty()) {
            log.info("initStencils: stencilConfigMap is empty, begin init!");
            DomainModelType model = GraphCodecUtils.getDomainType(modelType);
            // An unknown model type leaves the caches untouched, so later lookups for it keep
            // returning null and keep retrying initialization.
            if (model == null) {
                return;
            }

            log.info("initStencils: begin init DomainModelStencilConfigs! " + model.getId());
            initDomainModelStencilConfigs(model);
            log.info("initStencils: begin init ExtModelStencilConfigs! " + model.getId());
            initExtModelStencilConfigs(model);
        }
    }

    private static String getStencilKey(String modelType, String stencilType) {
        // Builds the key used by every stencil cache entry. Example: ("WorkflowModel", "Start")
        // gives "WorkflowModel_Start". Node-template copies use the template number as
        // stencilType.
        return String.format("%s_%s", modelType, stencilType);
    }

    /**
     * 获取节点配置，缓存中没有时按节点模板从数据库读取
     *
     * @param modelType   业务模型
     * @param stencilType 节点类型
     * @return StencilConfig
     */
    public static StencilConfig getStencilConfig(String modelType, String stencilType) {
        log.info(String.format("获取 %s 模型  %s 节点的配置！", modelType, stencilType));
        // An empty model or stencil type yields null without touching the caches.
        if (WfUtils.isEmpty(modelType) || WfUtils.isEmpty(stencilType)) {
            log.info("modelType is null or stencilType is null!");
            return null;
        }

        StencilConfigs localeConfigs = DesignerModelUtil.getStencilLocaleConfigs();
        Map<String, StencilConfig> stencilConfigMap = localeConfigs.getStencilConfigMap();
        Map<String, List<StencilConfig>> modelStencilConfigs = localeConfigs.getModelStencilConfigs();
        List<StencilConfig> modelStencilConfig = modelStencilConfigs.get(modelType);

        // Initialization runs when the language's key map is empty or this model's list is missing
        // or empty. The local modelStencilConfig was read before that call, so it and the size log
        // below may still show the pre-initialization value.
        if (stencilConfigMap.isEmpty() || modelStencilConfig == null || !isInitialized(modelType)) {
            log.info(String.format("getStencilConfig: [%s][%s]! ", stencilConfigMap.isEmpty(), modelStencilConfig == null));
            initStencils(modelType);
        }
        log.info(String.format("size info:" + "modelStencilConfig[%s]modelType[%s] stencilConfigMap[%s]"
                        + "modelStencilConfig[%s]! ",
                modelStencilConfig == null ? null : modelStencilConfig.size(),
                modelType,
                stencilConfigMap == null ? null : stencilConfigMap.size(),
                modelStencilConfig == null ? null : modelStencilConfig.size()));

        String stencilKey = getStencilKey(modelType, stencilType);
        // A cached config is returned only if it passes the built-in-type or modify-time check in
        // getStencilConfigByStencilKey.
        StencilConfig config = getStencilConfigByStencilKey(stencilKey, stencilConfigMap, modelStencilConfig);
        log.info(String.format("config is [%s]", config == null ? null : config.getId()));
        if (config != null) {
            return config;
        }
        log.info(String.format("stencilType is [%s]", stencilType));
        // Cache miss: the stencilType is looked up as a node template number in wf_nodetemplate,
        // and the first matching entity is used. The template's own stencilType names the base
        // stencil whose config is copied.
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        QFilter[] filters = new QFilter[] { new QFilter("number", "=", stencilType) };
        List<NodeTemplateEntity> entities = service.getRepositoryService()
                .findEntitiesByFilters("wf_nodetemplate", filters);
        if (entities != null && !entities.isEmpty()) {
            NodeTemplateEntity entity = entities.get(0);
            config = stencilConfigMap.get(getStencilKey(modelType, entity.getStencilType()));
            // The copy, not the base config, takes the template's number as id, its name and the
            // base stencil type as template, so the base entry under its own key stays in place.
            StencilConfig clone = config.clone();

            clone.setId(entity.getNumber());
            clone.setStencilName(entity.getName());
            clone.setTemplate(entity.getStencilType());
            // The template's modify time in milliseconds, as a string, becomes stencilTime.
            // getStencilConfigByStencilKey later compares it with the time held in WfCacheHelper.
            Date modifyDate = entity.getModifyTime();
            long times = modifyDate.getTime();
            String stencilTime = String.valueOf(times);
            clone.setStencilTime(stencilTime);

            String props = entity.getProperties();
            // Template properties are a JSON object. Each property of the copy looks up its value
            // at the path from getPropertyPath, e.g. group "adv", name "x" gives "adv.x", and
            // group "base" gives just "x". This class's getProperty adds the case-insensitive
            // fallback. A missing value leaves the existing default unchanged.
            if (WfUtils.isNotEmpty(props)) {
                Map<String, StencilProperty> propMap = clone.getPropertiesMap();
                JSONObject properties = JSON.parseObject(props);
                Set<Map.Entry<String, StencilProperty>> propMapEntrySet = propMap.entrySet();
                for (Map.Entry<String, StencilProperty> prop : propMapEntrySet) {
                    StencilProperty stencilProperty = prop.getValue();
                    Object defaultValue =
                            getProperty(properties, getPropertyPath(stencilProperty.getGroupId(), stencilProperty.getPropertyName()));
                    if (defaultValue != null) {
                        stencilProperty.setDefaultValue(defaultValue);
                    }
                }
            }

            // The copy is cached under the requested key (model type plus template number), not
            // under the base stencil's key.
            stencilConfigMap.put(stencilKey, clone);
            // A time is stored in WfCacheHelper only when none is held for this number. An
            // existing entry is kept, and the copy is then served from cache only while its own
            // time equals that stored entry.
            if (WfUtils.isEmpty(WfCacheHelper.getStencilConfigTime(entity.getNumber()))) {
                WfCacheHelper.putStencilConfigTime(entity.getNumber(), stencilTime);
            }
            return clone;
        } else {
            log.info(String.format("getStencilConfig entities is:null,stencilKey is:%s", stencilKey));
        }
        return null;
    }

    /**
     * 获取缓存中的节点属性配置.
     * <p>
     * 核心xml节点直接返回，自定义流程节点需与缓存中的修改时间一致才返回.
     *
     * @param stencilKey         the stencilKey
     * @param stencilConfigMap   the stencilConfigMap
     * @param modelStencilConfig the modelStencilConfig
     * @return StencilConfig stencilConfig
     */
    public static StencilConfig getStencilConfigByStencilKey(String stencilKey,
                                                             Map<String, StencilConfig> stencilConfigMap,
                                                             List<StencilConfig> modelStencilConfig) {
        // The set of built-in and extended stencil types from ModelConfigUtil is rebuilt on every
        // call. A cached config is returned when its id is one of those types. Otherwise it is
        // returned only when it has a non-empty stencilTime equal to the time WfCacheHelper holds
        // for its id. Anything else returns null, which sends getStencilConfig to the database.
        StencilConfig config = stencilConfigMap.get(stencilKey);
        log.info(String.format("getStencilConfigByStencilKey stencilKey is : %s,%s", stencilKey,
                config == null ? null : config.getId()));
        Set<String> xmlStencilTypes = new HashSet<>();
        xmlStencilTypes.addAll(ModelConfigUtil.getBuiltInStencilTypes());
        xmlStencilTypes.addAll(ModelConfigUtil.getAllExtendedStencilTypes());
        log.info(String.format("xmlStencilTypes[%s]", WfUtils.listToString(xmlStencilTypes, ",")));
        // 如果设计器菜单中没有的节点，直接走数据库获取数据
        if (config != null && (xmlStencilTypes.contains(config.getId()) || (WfUtils.isNotEmpty(config.getStencilTime())
                && config.getStencilTime().equals(WfCacheHelper.getStencilConfigTime(config.getId()))))) {
            log.info("getStencilConfigByStencilKey StencilConfig is : not null");
            return config;
        }
        log.info("getStencilConfigByStencilKey StencilConfig is : null");
        return null;
    }

    private static StencilConfigs getStencilLocaleConfigs() {
        // Each language gets its own StencilConfigs, so names built from getLocaleValue come from
        // the language in which they were cached.
        String lang = Lang.get().toString();
        StencilConfigs stencilLocaleConfigs = stencilConfigsMultiLang.get(lang);
        // Lookup and creation happen under a lock on StencilConfigs.class, so each language gets
        // at most one container, even when first requested by several threads at once.
        synchronized (StencilConfigs.class)
        {
            stencilLocaleConfigs = stencilConfigsMultiLang.get(lang);
            if (stencilLocaleConfigs == null) {
                stencilLocaleConfigs = new StencilConfigs();
                stencilConfigsMultiLang.putIfAbsent(lang, stencilLocaleConfigs);
            }
        }
        return stencilLocaleConfigs;
    }

    /**
     * With includeExtModel false, the list stored under "AbstractWorkflowModel" is returned
     * whatever modelType is, and it is the cached list itself. With true, a new list holds the
     * model's own stencils followed by those of each registered extension model. Extensions are
     * taken in HashSet iteration order, and names with no cached list are skipped.
     */
    public static List<StencilConfig> getStencilConfigs(String modelType, boolean includeExtModel) {
        Map<String, List<StencilConfig>> modelStencilConfigs = getStencilLocaleConfigs().getModelStencilConfigs();
        // 抛开表单模型和缓存的场景
        if (!isInitialized(modelType)) {
            log.info("getStencilConfigs: modelStencilConfigs is empty! begin initStencils!");
            initStencils(modelType);
        }

        if (!includeExtModel) {
            return modelStencilConfigs.get("AbstractWorkflowModel");
        } else {
            List<StencilConfig> stencils = new ArrayList<>();
            stencils.addAll(modelStencilConfigs.get(modelType));

            Set<String> extModels = modelExtendedMap.get(modelType);
            if (extModels != null && !extModels.isEmpty()) {
                for (String extModel : extModels) {
                    if (modelStencilConfigs.get(extModel) != null) {
                        stencils.addAll(modelStencilConfigs.get(extModel));
                    }

                    log.info("addStencilConfigs: key: " + extModel);
                }
            }

            return stencils;
        }
    }

    /**
     * True only when the current language already holds a non-empty stencil list for the model
     * type.
     */
    private static boolean isInitialized(String modelType) {
        Map<String, List<StencilConfig>> modelStencilConfigs = getStencilLocaleConfigs().getModelStencilConfigs();
        List<StencilConfig> configs = modelStencilConfigs.get(modelType);
        return configs != null && !configs.isEmpty();
    }

    /**
     * 获取共享属性定义.
     *
     * @param modelType 模型类型
     * @param shareType general / adv
     * @return List<ShareConfig>
     */
    public static List<ShareConfig> getDomainModelSharedProperties(String modelType, String shareType) {
        // Initialization is triggered for the model first so that its shared properties have been
        // collected.
        if (!isInitialized(modelType)) {
            log.info("getDomainModelSharedProperties: modelStencilConfigs is empty! begin initStencils!");
            initStencils(modelType);
        }

        StencilConfigs stencilConfigs = getStencilLocaleConfigs();
        // The shared info accumulates shared properties from every model initialized in this
        // language, not only modelType.
        ShareInfo sharedInfo = stencilConfigs.getSharedInfo();

        // Only "general" selects the general list. Any other value, including null, returns the
        // advanced list.
        if ("general".equals(shareType)) {
            return sharedInfo.getGeneralSharedConfigs();
        } else {
            return sharedInfo.getAdvanceSharedConfigs();
        }
    }

    /**
     * Returns early if the model's list already exists. Otherwise it builds one StencilConfig per
     * element type across all categories and registers each config under its key as it is built.
     * The per-model list is stored only after the loop, so isInitialized stays false until every
     * element is registered.
     */
    private static void initDomainModelStencilConfigs(DomainModelType model) {
        log.info("initDomainModelStencilConfigs: " + model.getId());
        if (isInitialized(model.getId())) {
            return;
        }

        List<StencilConfig> stencils = new ArrayList<>();
        List<Category> categories = model.getCategories();

        StencilConfigs stencilConfigs = getStencilLocaleConfigs();
        Map<String, StencilConfig> stencilConfigMap = stencilConfigs.getStencilConfigMap();

        ShareInfo sharedInfo = stencilConfigs.getSharedInfo();
        Map<String, List<StencilConfig>> modelStencilConfigs = stencilConfigs.getModelStencilConfigs();

        StencilConfig config = null;
        boolean visible = false;
        Property property = null;
        for (Category category : categories) {
            for (ElementType eltType : category.getElementTypes()) {
                config = new StencilConfig();
                config.setId(eltType.getId());
                config.setStencilName(eltType.getName().getLocaleValue());

                // The form id is taken from the name of the "configureFormId" property, not from a
                // value. Without that property the config has no form id, and only a log line
                // notes it.
                property = getStencilProperty(eltType.getProperties(), "configureFormId");
                if (property != null) {
                    config.setFormId(property.getName().toString());
                } else {
                    log.info("configureFormId property is null!");
                }

                config.setImage(eltType.getPackageName());
                // An empty category base type defaults to "bpmn".
                config.setBaseType(WfUtils.isNotEmpty(category.getBaseType()) ? category.getBaseType() : "bpmn");
                config.setCategory(category.getId());
                config.setContainer(eltType.isContainer());
                config.setProperties(eltType.getProperties());

                visible = false;
                // A stencil is visible only when its category is visible and the element type is
                // not marked inside.
                if (category.isVisible()) {
                    visible = !eltType.isInside();
                }
                config.setVisible(visible);
                // Each stencil's shared properties are merged into the language-wide ShareInfo as
                // soon as the stencil is built.
                initSharedPropertiesInfo(sharedInfo, config);

                stencilConfigMap.put(getStencilKey(model.getId(), config.getId()), config);
                stencils.add(config);

                log.info("initDomainModelStencilConfigs: stencilConfigMap put " + config.getId());
            }
        }

        modelStencilConfigs.put(model.getId(), stencils);
    }

    private static void initSharedPropertiesInfo(ShareInfo sharedInfo, StencilConfig stencilConfig) {
        // Adds the values of both the general and the advanced shared-property maps of the
        // stencil. The map keys are not passed on.
        Map<String, ShareConfig> advSharedProps = stencilConfig.getAdvancedSharedProps();
        Map<String, ShareConfig> genSharedProps = stencilConfig.getGeneralSharedProps();

        sharedInfo.addGeneralSharedConfigs(genSharedProps.values());
        sharedInfo.addAdvanceSharedConfigs(advSharedProps.values());
    }

    private static Property getStencilProperty(List<Property> properties, String propName) {
        // Returns the first property whose propertyName equals propName, or null when none
        // matches. propName must be non-null because equals is called on it.
        for (Property property : properties) {
            if (propName.equals(property.getPropertyName())) {
                return property;
            }
        }

        return null;
    }

    private static void initExtModelStencilConfigs(DomainModelType model) {
        // Runs only from the synchronized initStencils, which covers the check-then-put on
        // modelExtendedMap below.
        List<Category> categories = model.getCategories();

        String extModelStr = null;

        int size = categories.size();
        // Categories are scanned from last to first, so the last "ExtendControl" category wins.
        // Its name holds the extension model ids separated by ";".
        for (int i = size - 1; i >= 0; i--) {
            if ("ExtendControl".equals(categories.get(i).getId())) {
                extModelStr = categories.get(i).getName().toString();
                break;
            }
        }

        if (extModelStr != null) {
            Set<String> extendedModels = modelExtendedMap.get(model.getId());
            // The set is registered even if none of the listed names resolves to a domain type.
            if (extendedModels == null) {
                extendedModels = new HashSet<>();
                modelExtendedMap.put(model.getId(), extendedModels);
            }

            log.info("initExtModelStencilConfigs: find ExtModels from " + model.getId());

            String[] extModels = extModelStr.split(";");

            StencilConfigs localeConfigs = getStencilLocaleConfigs();
            Map<String, List<StencilConfig>> modelStencilConfigs = localeConfigs.getModelStencilConfigs();
            Map<String, StencilConfig> stencilConfigMap = localeConfigs.getStencilConfigMap();

            DomainModelType extModel = null;
            String parentModelId = model.getId();
            // Example: "A;B" gives A and B initialized as models of their own, each of their
            // stencils also keyed under the parent, e.g. "Parent_x", and both names recorded.
            // Names with no domain type are skipped and not recorded.
            for (String extName : extModels) {
                extModel = GraphCodecUtils.getDomainType(extName);
                if (extModel != null) {
                    log.info("initExtModelStencilConfigs: init ExtModel: " + extModel.getId());

                    initDomainModelStencilConfigs(extModel);

                    List<StencilConfig> stencilConfigs = modelStencilConfigs.get(extModel.getId());
                    for (StencilConfig config : stencilConfigs) {
                        // The same StencilConfig object sits under both the extension key and the
                        // parent key, so a change made through one key is seen through the other.
                        stencilConfigMap.put(getStencilKey(parentModelId, config.getId()), config);
                    }

                    extendedModels.add(extName);
                }
            }
        }
    }

    /**
     * Synchronized, with the emptiness test repeated inside, so the UI map is filled once per
     * language. For each stencil type's UI JSON, an "options" map is copied into the UI config.
     * The remaining top-level keys are walked for control states.
     */
    private static synchronized void initStencilUiConfig() {
        Map<String, StencilUIConfig> stencilUiConfig = getStencilLocaleConfigs().getStencilUiConfig();
        if (stencilUiConfig.isEmpty()) {
            Map<String, JSONObject> configs = ModelConfigUtil.getStencilsUiConfig();

            JSONObject config = null;
            StencilUIConfig uiConfig = null;

            for (Map.Entry<String, JSONObject> entry : configs.entrySet()) {
                config = entry.getValue();

                uiConfig = new StencilUIConfig();

                // Removing "options" before the key walk keeps it from being treated as a control.
                Object options = config.remove("options");
                if (options instanceof Map) {
                    uiConfig.getOptions().putAll((Map) options);
                }

                for (String key : config.keySet()) {
                    initStateProps(key, config, uiConfig);
                }

                stencilUiConfig.put(entry.getKey(), uiConfig);
            }
        }
    }

    private static void initStateProps(String ctrlKey, JSONObject config, StencilUIConfig uiConfig) {
        // An object that holds "_designer_" or "_scheme_" is a control, and ctrlKey names it.
        // Otherwise each child value is read as a JSON object and searched with its own key.
        // Example: ("x", {"f":{"_designer_":{…}}}) recurses to ("f", {"_designer_":{…}}) and
        // records states for control "f".
        if (config.containsKey("_designer_") || config.containsKey("_scheme_")) {
            collectProps(ctrlKey, config, uiConfig);
        } else {
            for (String key : config.keySet()) {
                initStateProps(key, config.getJSONObject(key), uiConfig);
            }
        }
    }

    private static void collectProps(String ctrlKey, JSONObject config, StencilUIConfig uiConfig) {
        // The "_designer_" and "_scheme_" sections are handled the same way. Their "hide" and
        // "readOnly" entries are either one Boolean, which adds a StateItem for ctrlKey to the
        // section's overall state, or an object whose keys each select a keyed sub-state that
        // receives a StateItem with that key's flag. Values of any other type are ignored.
        JSONObject designerConfig = config.getJSONObject("_designer_");
        if (designerConfig != null) {
            // The overall state is created lazily because the Boolean branches below add to
            // getDesigner() directly.
            if (uiConfig.getDesigner() == null) {
                uiConfig.setDesigner(new StencilCtrlState());
            }

            Object hiddenState = designerConfig.get("hide");
            if (hiddenState instanceof JSONObject) {
                JSONObject hidden = (JSONObject) hiddenState;
                Set<String> keys = hidden.keySet();

                for (String key : keys) {
                    uiConfig.getDesignerState(key).getHidden().add(new StateItem(ctrlKey, hidden.getBoolean(key)));
                }
            } else if (hiddenState instanceof Boolean) {
                Boolean hidden = (Boolean) hiddenState;
                uiConfig.getDesigner().getHidden().add(new StateItem(ctrlKey, hidden));
            }

            Object readOnlyState = designerConfig.get("readOnly");
            if (readOnlyState instanceof JSONObject) {
                JSONObject readonly = (JSONObject) readOnlyState;
                Set<String> keys = readonly.keySet();

                for (String key : keys) {
                    uiConfig.getDesignerState(key).getReadonly().add(new StateItem(ctrlKey, readonly.getBoolean(key)));
                }
            } else if (readOnlyState instanceof Boolean) {
                Boolean readonly = (Boolean) readOnlyState;
                uiConfig.getDesigner().getReadonly().add(new StateItem(ctrlKey, readonly));
            }
        }

        JSONObject schemeConfig = config.getJSONObject("_scheme_");
        if (schemeConfig != null) {
            // Same lazy creation for the scheme section.
            if (uiConfig.getScheme() == null) {
                uiConfig.setScheme(new StencilCtrlState());
            }

            Object hiddenState = schemeConfig.get("hide");
            if (hiddenState instanceof JSONObject) {
                JSONObject hidden = (JSONObject) hiddenState;
                Set<String> keys = hidden.keySet();

                for (String key : keys) {
                    uiConfig.getSchemeState(key).getHidden().add(new StateItem(ctrlKey, hidden.getBoolean(key)));
                }
            } else if (hiddenState instanceof Boolean) {
                Boolean hidden = (Boolean) hiddenState;
                uiConfig.getScheme().getHidden().add(new StateItem(ctrlKey, hidden));
            }

            Object readOnlyState = schemeConfig.get("readOnly");
            if (readOnlyState instanceof JSONObject) {
                JSONObject readonly = (JSONObject) readOnlyState;
                Set<String> keys = readonly.keySet();

                for (String key : keys) {
                    uiConfig.getSchemeState(key).getReadonly().add(new StateItem(ctrlKey, readonly.getBoolean(key)));
                }
            } else if (readOnlyState instanceof Boolean) {
                Boolean readonly = (Boolean) readOnlyState;
                uiConfig.getScheme().getReadonly().add(new StateItem(ctrlKey, readonly));
            }
        }
    }

    public static StencilUIConfig getStencilUIConfig(String stencilType) {
        Map<String, StencilUIConfig> stencilUiConfig = getStencilLocaleConfigs().getStencilUiConfig();
        // The UI map is built on first use for the language. An unknown stencil type returns null.
        if (stencilUiConfig.isEmpty()) {
            log.info("getStencilUiConfig: stencilUiConfigMap is empty! " + stencilType);
            initStencilUiConfig();
        }

        return stencilUiConfig.get(stencilType);
    }

    public static StencilCtrlState getStencilCtrlState(String modelType, String stencilType, String type) {
        StencilUIConfig uiConfig = getStencilUIConfig(stencilType);
        if (uiConfig == null) {
            log.info("StencilUiConfig is null! " + stencilType);
            return null;
        }

        // "designer" and "nodeTemplate" share the designer states for the model type, and "scheme"
        // uses the scheme states. Any other type, or an unknown stencil, returns null.
        if ("designer".equals(type) || "nodeTemplate".equals(type)) {
            return uiConfig.getDesignerStencilCtrlState(modelType);
        } else if ("scheme".equals(type)) {
            return uiConfig.getSchemeStencilCtrlState(modelType);
        } else {
            return null;
        }
    }

    public static String getStencilLabelKey(String stencilType) {
        // Example: "Start" gives "Startlabel".
        return String.format("%slabel", stencilType);
    }

    public static String getStencilImageKey(String stencilType) {
        // Example: "Start" gives "Startimage".
        return String.format("%simage", stencilType);
    }

    /**
     * 读取之前节点的flowelement对象集合
     *
     * @param modelJson 业务模型的json文本
     * @param nodeId
     * @return
     * @throws JsonProcessingException
     * @throws IOException
     */
    public static List<FlowElement> getPreviousNodes(String modelJson, String nodeId)
            throws JsonProcessingException, IOException {
        // Delegates to BpmnModelUtil with the raw model JSON.
        return BpmnModelUtil.getPreviousNodes(modelJson, nodeId);
    }

    /**
     * 读取之前节点的flowelement对象集合
     *
     * @param model
     * @param nodeId
     * @return
     * @throws JsonProcessingException
     * @throws IOException
     */
    public static List<FlowElement> getPreviousNodes(BpmnModel model, String nodeId)
            throws JsonProcessingException, IOException {
        // Same lookup on an already parsed model.
        return BpmnModelUtil.getPreviousNodes(model, nodeId);
    }

    public static List<FlowElement> getRejectNodes(BpmnModel model, String nodeId)
            throws JsonProcessingException, IOException {
        // Delegates the lookup of reject targets for nodeId to BpmnModelUtil.
        return BpmnModelUtil.getRejectNodes(model, nodeId);
    }

    /**
     * 在弹层中显示校验结果
     *
     * @param plugin
     * @param msgs     校验信息列表
     * @param caption
     * @param title
     * @param actionId
     */
    public static void showValidateResult(AbstractFormPlugin plugin, List<String> msgs, String caption, String title,
                                          String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        // Closing the wf_validateresult form calls plugin back with actionId. The caption is set
        // only when one is given.
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        parameter.setFormId("wf_validateresult");
        if (caption != null) {
            parameter.setCaption(caption);
        }

        // The messages are joined into one HTML block, each followed by "<br/>", inside a
        // scrolling div that wraps long words. An empty list yields an empty div.
        StringBuffer msg = new StringBuffer("<div style='overflow:auto;word-wrap:break-word;word-break:break-all'>");
        for (String str : msgs) {
            msg.append(str).append("<br/>");
        }
        msg.append("</div>");

        Map<String, Object> params = new HashMap<String, Object>();
        // The caller's plugin name and page id travel with the title and the HTML to the result
        // form as custom parameters.
        params.put("plugin", plugin.getPluginName());
        params.put("pageId", plugin.getView().getPageId());
        params.put("title", title);
        params.put("messages", msg);
        parameter.setCustomParams(params);

        parameter.getOpenStyle().setShowType(ShowType.Modal);// 以模态方式打开
        plugin.getView().showForm(parameter);
    }

    public static void showProcessValidateResult(AbstractFormPlugin plugin, List<String> msgs, String title) {
        // The caption and the default failure title come from the resource bundle. A null title is
        // replaced, and the close callback uses the fixed action id "validate".
        String caption = ResManager.loadKDString("流程校验结果", "DesignerModelUtil_1", "bos-wf-formplugin", new Object[0]);
        if (title == null) {
            title = ResManager.loadKDString("失败", "DesignerModelUtil_3", "bos-wf-formplugin", new Object[0]);
        }
        showValidateResult(plugin, msgs, caption, title, "validate");
    }

    /**
     * 展示流程校验致命错误信息
     *
     * @param plugin
     * @return
     */
    public static boolean showFatalValidateError(String modelJson, AbstractFormPlugin plugin, String actionId) {
        // systemError entries are always fatal, while "error" entries are fatal only in
        // production. When any fatal entry exists, the dialog shows the whole error list, not only
        // the fatal ones, and true is returned. Example: [warning, error] is fatal in production
        // (dialog shown, true) but returns false with no dialog elsewhere.
        boolean isProduct = WfConfigurationUtil.isProdEnvironment();
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(modelJson);
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        List<ValidationError> errorList = service.getRepositoryService().validateProcesses(bpmnModel, null);
        if (errorList != null && !errorList.isEmpty()) {
            List<ValidationError> fatalErrors = new ArrayList<>();
            for (ValidationError error : errorList) {
                if ("systemError".equals(error.getInfoType())) {
                    fatalErrors.add(error);
                }
                if (isProduct && "error".equals(error.getInfoType())) {
                    fatalErrors.add(error);
                }
            }

            if (!fatalErrors.isEmpty()) {
                // A null actionId uses the overload without a close callback.
                if (actionId != null) {
                    showProcessValidateInfo(plugin, errorList, actionId);
                } else {
                    showProcessValidateInfo(plugin, errorList);
                }
                return true;
            }

        }
        return false;
    }

    /**
     * 在弹层中显示校验信息  wf_validateinfos
     *
     * @param plugin
     * @param msgs     校验信息列表
     */
    public static void showProcessValidateInfo(AbstractFormPlugin plugin, List<ValidationError> msgs) {
        // A non-empty list opens the modal wf_validateinfos form with the errors and the caller's
        // plugin name and page id. A null or empty list shows only a success notification.
        if (null != msgs && !msgs.isEmpty()) {
            FormShowParameter parameter = new FormShowParameter();
            Map<String, Object> params = new HashMap<String, Object>();
            parameter.setFormId("wf_validateinfos");
            params.put("plugin", plugin.getPluginName());
            params.put("pageId", plugin.getView().getPageId());
            params.put("messages", msgs);
            parameter.getOpenStyle().setShowType(ShowType.Modal);// 以模态方式打开
            parameter.setCustomParams(params);
            plugin.getView().showForm(parameter);
        } else {
            plugin.getView().showSuccessNotification(ResManager
                    .loadKDString("流程校验成功。", "DesignerModelUtil_5", "bos-wf-formplugin", new Object[0]));
        }
    }

    /**
     * 在弹层中显示校验信息 wf_validateinfo
     *
     * @param plugin
     * @param msgs     校验信息列表
     * @param actionId
     */
    public static void showProcessValidateInfo(AbstractFormPlugin plugin, List<ValidationError> msgs, String actionId) {
        // An empty actionId falls back to the two-argument overload. With an actionId, a dialog
        // always opens so that the callback fires: wf_validateinfos with the errors, or the
        // parameter-less wf_validateinfo when the list is empty.
        if (WfUtils.isNotEmpty(actionId)) {
            FormShowParameter parameter = new FormShowParameter();
            Map<String, Object> params = new HashMap<String, Object>();
            if (null != msgs && !msgs.isEmpty()) {
                parameter.setFormId("wf_validateinfos");
                params.put("plugin", plugin.getPluginName());
                params.put("pageId", plugin.getView().getPageId());
                params.put("messages", msgs);
            } else {
                parameter.setFormId("wf_validateinfo");
            }
            parameter.getOpenStyle().setShowType(ShowType.Modal);// 以模态方式打开
            parameter.setCustomParams(params);
            parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
            plugin.getView().showForm(parameter);
        } else {
            showProcessValidateInfo(plugin, msgs);
        }

    }

    public static Map<String, Object> generateHideProp(boolean hide) {
        // Produces {"hide": hide}, the same "hide" key that isPropertyHide reads.
        Map<String, Object> hideProp = new HashMap<>();
        hideProp.put("hide", hide);

        return hideProp;
    }

    public static Boolean getBooleanValue(Object value) {
        // Only a Boolean instance is passed through. null, strings and other types give FALSE.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }

        return Boolean.FALSE;
    }

    public static String getPropertyPath(String group, String prop) {
        // An empty group or "base" returns the bare name. Example: ("adv", "x") gives "adv.x",
        // while ("base", "x") gives "x".
        if (WfUtils.isNotEmpty(group) && !"base".equals(group)) {
            return String.format("%s.%s", group, prop);
        }
        return prop;
    }

    public static boolean isBoundaryEvent(String stencilType) {
        // matches tests the whole string: "BoundaryTimerEvent" is true, "TimerBoundaryEvent" is
        // false. A null stencilType throws NullPointerException.
        return stencilType.matches("Boundary.*Event");
    }

    public static Object getOperationOrDecision(String stencilType, JSONObject properties) {
        // Reads "decisionOptions" through this class's getProperty, so the case-insensitive
        // fallback applies.
        return DesignerModelUtil.getProperty(properties, "decisionOptions");
    }

    /**
     * 保留hide为true的页面控制配置并将其modify置为false，其余配置移除
     *
     * @param pageAttrConfig
     * @return
     */
    public static List<HashMap<String, Object>> setIsModifyValue(Object pageAttrConfig) {
        // A List argument is changed in place and returned as the same object. Any other argument
        // returns a new empty list. Entries whose "hide" is Boolean TRUE gain "modify" false and a
        // normalized Boolean "hide"; all others are removed. Removal happens after the loop so
        // that indexes stay valid during the scan. Example: [{hide:true}, {hide:"true"}, {}]
        // becomes [{hide:true, modify:false}].
        List<HashMap<String, Object>> pageAttrConfigs = new ArrayList<HashMap<String, Object>>();
        if (pageAttrConfig instanceof List) {
            List removeObjs = new ArrayList();
            pageAttrConfigs = (List<HashMap<String, Object>>) pageAttrConfig;
            for (int i = 0; i < pageAttrConfigs.size(); i++) {
                if (DesignerModelUtil.getBooleanValue(pageAttrConfigs.get(i).get("hide"))) {
                    pageAttrConfigs.get(i).put("modify", Boolean.FALSE);
                    pageAttrConfigs.get(i).put("hide", DesignerModelUtil.getBooleanValue(pageAttrConfigs.get(i).get("hide")));
                } else {
                    removeObjs.add(pageAttrConfigs.get(i));
                }
            }
            if (0 != removeObjs.size()) {
                pageAttrConfigs.removeAll(removeObjs);
            }
        }
        return pageAttrConfigs;
    }

    public static List<ComboItem> getProcdefPreviousVersionItemsWithResourceWords(String key) {
        String lang = RequestContext.get().getLang().toString();
        StringBuilder sql = new StringBuilder();
        // Lists the versions of the process key that have resource content in some locale other
        // than the current language. Grouping by id and version gives one row per definition,
        // newest version first. The placeholders bind the language, then the key.
        sql.append("select p.fid id, p.fversion version from t_wf_procdef p ");
        sql.append("inner join t_wf_gebytearray_l g on p.fresourceid = g.fid and g.flocaleid != ? ");
        sql.append("where p.fkey = ? and g.fcontent is not null ");
        sql.append("group by p.fid, p.fversion ");
        sql.append("order by p.fversion desc");

        List<ComboItem> versions = new ArrayList<>();

        // try-with-resources closes the DataSet even if building an item fails.
        try(DataSet ds = DB.queryDataSet(
                "wf.engine.getProcdefPreviousVersionItemsWithResourceWords", DBRoute.workflow, sql.toString(), new Object[] { lang, key })) {
                    Iterator<Row> iter = ds.iterator();
                    while (iter.hasNext()) {
                        Row row = iter.next();
                        // Each item shows the localized "%s 版本" text filled with the version
                        // number, and its value is the definition id.
                        versions.add(new ComboItem(new LocaleString(String
                            .format(ResManager.loadKDString("%s 版本", "DesignerModelUtil_4", "bos-wf-formplugin", new Object[0]), row.getString("version"))),
                                row.getString("id")));
                    }
                }
        log.info("getProcdefPreviousVersionItemsWithResourceWords: " + versions.size());
        return versions;
    }

    /**
     * 从当前语言的缓存中移除指定模型类型下编码为number的节点配置.
     *
     * @param number
     * @param modelType
     */
    public static void removeModelExtendedMapByNumber(String number, String modelType) {
        String lang = Lang.get().toString();
        // Only the current language's cache is touched. When that language has no cache yet,
        // nothing is removed.
        StencilConfigs stencilConfigs = stencilConfigsMultiLang.get(lang);
        if (stencilConfigs == null) {
            return;
        }

        Map<String, StencilConfig> stencilConfigMap = stencilConfigs.getStencilConfigMap();

        Set<Map.Entry<String, StencilConfig>> stencilConfigMapEntrySet = stencilConfigMap.entrySet();
        Iterator<Map.Entry<String, StencilConfig>> iterators = stencilConfigMapEntrySet.iterator();
        while (iterators.hasNext()) {
            // The key matches getStencilKey's format, e.g. ("N1", "WorkflowModel") gives
            // "WorkflowModel_N1". Removal is from the stencil config map, not from
            // modelExtendedMap.
            String key = modelType + "_" + number;
            Map.Entry<String, StencilConfig> stencilConfig = iterators.next();
            if (key.equals(stencilConfig.getKey())) {
                // Removing through the entry-set iterator drops the entry from the map itself. The
                // first match ends the method, and the next getStencilConfig for that key reloads
                // the template from wf_nodetemplate.
                iterators.remove();
                return;
            }
        }
    }
}
