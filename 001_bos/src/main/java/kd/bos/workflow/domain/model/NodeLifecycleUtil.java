/*
 * Runs the business plugins configured for workflow lifecycle events: publish, save, import,
 * export, suspend, activate, and scheme import and export. Each public entry point first finds the
 * bill entity id of the model or process definition. It then asks getLifecycleConfig for the
 * plugin class and app id stored under listeners.<operateKey> in that entity's Diagram lifecycle
 * config, and returns quietly when nothing is configured. When a config is found, executePlugin
 * calls the invokeBizPlugin method of the IWorkflowService service in the chosen app, passing the
 * class, one of the after* method names and the event arguments. The calls share no state except
 * the logger.
 */
package kd.bos.workflow.domain.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 生命周期工具类
 *
 */
public class NodeLifecycleUtil {

    private NodeLifecycleUtil() {
    }

    private static Log log = LogFactory.getLog(NodeLifecycleUtil.class);

    public static final String LIFE_CYCLE_LISTENER = "lifecycleListener";
    /**
     * These are the method names sent to the plugin. Each entry point pairs one of them with its
     * own operateKey string, such as "publish" or "importScheme", which getLifecycleConfig uses
     * for the lookup.
     */
    public static final String METHOD_LIFECYCLE_PUBLISH = "afterPublish";
    public static final String METHOD_LIFECYCLE_SAVE = "afterSave";
    public static final String METHOD_LIFECYCLE_IMPORT = "afterImport";
    public static final String METHOD_LIFECYCLE_EXPORT = "afterExport";
    public static final String METHOD_LIFECYCLE_SUSPEND = "afterSuspend";
    public static final String METHOD_LIFECYCLE_ACTIVATE = "afterActivate";
    public static final String METHOD_LIFECYCLE_IMPORTSCHEME = "afterImportScheme";
    public static final String METHOD_LIFECYCLE_EXPORTSCHEME = "afterExportScheme";
    private static final String LIFECYCLECONFIG_NOT_FOUND = "LifecycleConfig not found. entrabillid: %s";
    private static final String PROCESSDEFINITION_NOT_FOUND = "ProcessDefinition not found. processDefinitionId: %s";
    /**
     * getLifecycleConfig writes its map with these two keys and executePlugin reads it back with
     * them, so both methods must keep using the same constants.
     */
    private static final String CLAZZ = "clazz";
    private static final String APP_ID = "appId";

    /**
     * The repository service is looked up from ServiceFactory on every call rather than kept in a
     * field.
     */
    private static RepositoryService getRepositoryService() {
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        return service.getRepositoryService();
    }

    /**
     * 发布插件
     */
    public static void executeLifecyclePublishListener(Long deploymentId) {
        // A deployment can hold several process definitions. Each one is looked up and run
        // separately, so a missing config skips only that definition, not the whole loop.
        QFilter[] filters = {new QFilter("deploymentid", "=", deploymentId)};
        List<ProcessDefinitionEntity> entities =
                getRepositoryService().findEntitiesByFilters("wf_processdefinition", filters);
        if (entities.isEmpty()) {
            log.info(String.format("ProcessDefinition not found. deploymentId: %s", deploymentId));
            return;
        }
        for (ProcessDefinitionEntity entity : entities) {
            // The publish plugin receives the process definition id and a map of each declared
            // process variable to its default value, built from the definition's resource by
            // getProcessVariable.
            Map<String, Object> returnDate = getLifecycleConfig(entity.getEntraBillId(), "publish");
            if (returnDate == null) {
                continue;
            }
            // 暂定变量  获取变量，返回变量MAP
            executePlugin(returnDate, METHOD_LIFECYCLE_PUBLISH, entity.getId(), getProcessVariable(entity.getResourceId()));
        }
    }

    /**
     * save插件
     */
    public static void executeLifecycleSaveListener(ModelEntity model, String modelJson) {
        Map<String, Object> returnDate = getLifecycleConfig(model.getEntraBillId(), "save");
        if (returnDate == null) {
            return;
        }
        // The save plugin receives the model id, the model key and a map holding the saved model
        // JSON under "modelJson".
        Map<String, Object> paramter = new HashMap<>(5);
        paramter.put("modelJson", modelJson);
        executePlugin(returnDate, METHOD_LIFECYCLE_SAVE, model.getId(), model.getKey(), paramter);
    }

    /**
     * 导入插件
     */
    public static void executeLifecycleImportListener(DynamicObject model) {
        // 取出key
        String processNumber = model.getString("key");
        // Import and export read the bill id from the entrabillid_id field. They pass the process
        // number (the "key" field) to the plugin, not a numeric id, together with an empty
        // parameter map.
        String entrabillid = model.getString("entrabillid_id");
        Map<String, Object> returnDate = getLifecycleConfig(entrabillid, "import");
        if (returnDate == null) {
            return;
        }
        Map<String, Object> paramter = new HashMap<>(5);
        executePlugin(returnDate, METHOD_LIFECYCLE_IMPORT, processNumber, paramter);
    }

    /**
     * 导出插件
     */
    public static void executeLifecycleExportListener(DynamicObject model) {
        // 取出key
        String entrabillid = model.getString("entrabillid_id");
        String processNumber = model.getString("key");
        Map<String, Object> returnDate = getLifecycleConfig(entrabillid, "export");
        if (returnDate == null) {
            return;
        }
        Map<String, Object> paramter = new HashMap<>(5);
        executePlugin(returnDate, METHOD_LIFECYCLE_EXPORT, processNumber, paramter);
    }

    /**
     * 停用插件
     */
    public static void executeLifecycleSuspendListener(Long procDefId) {
        // If the process definition is not found, the event is only logged and no plugin runs. The
        // suspend, activate and both scheme handlers all follow this pattern.
        ProcessDefinitionEntity entity = getRepositoryService().getProcessdefineById(procDefId);
        if (entity == null) {
            log.info(String.format(PROCESSDEFINITION_NOT_FOUND, procDefId));
            return;
        }
        Map<String, Object> returnDate =
                getLifecycleConfig(entity.getEntraBillId(), "suspend");
        if (returnDate == null) {
            return;
        }
        Map<String, Object> paramter = new HashMap<>(5);
        executePlugin(returnDate, METHOD_LIFECYCLE_SUSPEND, procDefId, paramter);
    }

    /**
     * 启用插件
     */
    public static void executeLifecycleActivateListener(Long procDefId) {
        ProcessDefinitionEntity entity = getRepositoryService().getProcessdefineById(procDefId);
        if (entity == null) {
            log.info(String.format(PROCESSDEFINITION_NOT_FOUND, procDefId));
            return;
        }
        Map<String, Object> returnDate =
                getLifecycleConfig(entity.getEntraBillId(), "activate");
        if (returnDate == null) {
            return;
        }
        Map<String, Object> paramter = new HashMap<>(5);
        executePlugin(returnDate, METHOD_LIFECYCLE_ACTIVATE, procDefId, paramter);
    }

    /**
     * 方案导出插件
     */
    public static void executeLifecycleExportSchemeListener(Long procDefId) {
        ProcessDefinitionEntity entity = getRepositoryService().getProcessdefineById(procDefId);
        if (entity == null) {
            log.info(String.format(PROCESSDEFINITION_NOT_FOUND, procDefId));
            return;
        }
        Map<String, Object> returnDate = getLifecycleConfig(entity.getEntraBillId(), "exportScheme");
        if (returnDate == null) {
            return;
        }
        Map<String, Object> paramter = new HashMap<>(5);
        executePlugin(returnDate, METHOD_LIFECYCLE_EXPORTSCHEME, procDefId, paramter);
    }

    /**
     * 方案导入插件
     */
    public static void executeLifecycleImportSchemesListener(Long procDefId) {
        ProcessDefinitionEntity entity = getRepositoryService().getProcessdefineById(procDefId);
        if (entity == null) {
            log.info(String.format(PROCESSDEFINITION_NOT_FOUND, procDefId));
            return;
        }
        Map<String, Object> returnDate = getLifecycleConfig(entity.getEntraBillId(), "importScheme");
        if (returnDate == null) {
            return;
        }
        Map<String, Object> paramter = new HashMap<>(5);
        executePlugin(returnDate, METHOD_LIFECYCLE_IMPORTSCHEME, procDefId, paramter);
    }

    /**
     * Reads the "data" JSON of the first matching wf_resource row and takes the list at
     * properties.variableGroup.variables. It maps each entry's name to its defaultvalue, so
     * [{name:"amount", defaultvalue:100}] gives {amount=100}. A repeated name keeps the last
     * value. A missing resource or an empty variable list gives an empty map.
     */
    public static Map<String, Object> getProcessVariable(Long resourceId) {
        QFilter[] filters = {new QFilter("id", "=", resourceId)};
        List<ResourceEntity> resources = getRepositoryService()
                .findEntitiesByFilters("wf_resource", filters, "data", null);
        if (resources == null || resources.isEmpty()) {
            return new HashMap<>();
        }
        JSONObject data = JSON.parseObject(resources.get(0).getData());
        JSONObject properties = data.getJSONObject("properties");
        List<Map<String, Object>> variables = (List<Map<String, Object>>) BpmnModelUtil.getProperty(properties,
                String.format("%s.%s", "variableGroup", "variables"));
        if (variables == null || variables.isEmpty()) {
            log.info("variables is empty.");
            return new HashMap<>();
        }
        Map<String, Object> returnDate = new HashMap<>(variables.size());
        for (Map<String, Object> variable : variables) {
            returnDate.put((String) variable.get("name"), variable.get("defaultvalue"));
        }
        return returnDate;
    }

    /**
     * 执行插件
     *
     * @param config 插件配置
     * @param method 方法名
     * @param args   方法参数
     */
    public static Object executePlugin(Map<String, Object> config, String method, Object... args) {
        // A null or empty config returns null without any remote call, so callers that pass a
        // found config always dispatch.
        if (WfUtils.isEmptyForMap(config)) {
            return null;
        }
        String plugin = (String) config.get(CLAZZ);
        String appId = (String) config.get(APP_ID);

        log.info(String.format("execute class: %s method: %s, appId: %s", plugin, method, appId));
        // The fallback to "wf" happens after the log line, so the log shows the configured value,
        // which may be empty.
        if (WfUtils.isEmpty(appId)) {
            appId = "wf";
        }

        Object result = null;
        try {
            // The varargs array is passed as one element, so the remote side receives three
            // arguments: class, method and the argument array. For example, save sends the class,
            // "afterSave" and [modelId, modelKey, {modelJson=...}].
            result = DispatchServiceHelper.invokeBOSService(appId, IWorkflowService.class.getSimpleName(),
                    "invokeBizPlugin", new Object[]{plugin, method, args});
        } catch (Exception e) {
            log.error(String.format("Invoke %s's %s Error! %s", plugin, method, WfUtils.getExceptionStacktrace(e)));
            // The exception is logged and then rethrown, so a failing plugin stops whichever
            // lifecycle operation called this method.
            throw e;
        }
        return result;
    }


    /**
     * 获取特定生命周期配置
     */
    public static Map<String, Object> getLifecycleConfig(String entityId, String operateKey) {
        // A null result here means the bill entity has no lifecycle config at all. Callers treat
        // the null return as "no plugin" and skip the event.
        JSONObject config = ModelConfigUtil.getStencilsLifecycleConfig("Diagram", entityId);
        if (config == null) {
            log.info(String.format(LIFECYCLECONFIG_NOT_FOUND, entityId));
            return null;
        }

        // The value under listeners.<operateKey> is a JSON string, not an object, so it is parsed
        // separately below. An empty string is treated the same as a missing listener.
        String plugin = (String) BpmnModelUtil.getProperty(config, "listeners." + operateKey);
        if (WfUtils.isEmpty(plugin)) {
            log.info(String.format("lifecycleListener-%s not found.", operateKey));
            return null;
        }

        JSONObject data = JSON.parseObject(plugin);
        // The plugin JSON spells the key "appid", while the enclosing config uses "appId". A
        // plugin-level app id takes priority over the config-level one.
        String appId = data.getString("appid");
        if (WfUtils.isEmpty(appId)) {
            // 没有就找上一层
            appId = config.getString("appId");
        }

        // The result holds exactly the clazz and appId entries. appId may still be empty here, in
        // which case executePlugin falls back to "wf".
        Map<String, Object> returnDate = new HashMap<>(2);
        // 放入plugin的配置信息
        returnDate.put(CLAZZ, data.getString("class"));
        returnDate.put(APP_ID, appId);
        return returnDate;
    }


}
