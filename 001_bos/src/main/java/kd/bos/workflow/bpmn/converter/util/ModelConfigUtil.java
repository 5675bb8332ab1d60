/*
 * Reads the engine's system model configuration and answers questions about stencil types from it:
 * their system listeners, lifecycle settings and designer UI settings. The configuration is a JSON
 * resource, parsed once and kept in a static field, and an entity's own entries take precedence
 * over the general ones. Listener lookups go through a cache the caller supplies, keyed by entity
 * number and then stencil type and filled on first request. Other methods query the node template
 * table for extended node types, read formatter plugins from the workflow cache, merge listener
 * lists without duplicates and list the built-in stencil types.
 */
package kd.bos.workflow.bpmn.converter.util;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import java.util.Map;
import kd.bos.workflow.bpmn.model.UserTask;
import org.apache.commons.io.IOUtils;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSON;
import java.util.concurrent.ConcurrentHashMap;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.io.InputStream;
import java.io.IOException;

public class ModelConfigUtil {

    /** The cache key of the application an entity belongs to, within the current account. */
    public static String getEntityNumberKey(String entityNumber) {
        // The account id prefix keeps the entries of different accounts apart; for example, entity
        // "a_b" under account id 1 gives "1.wf.entityNumberAppId.a_b".
        return CacheKeyUtil.getAcctId() + ".wf.entityNumberAppId." + entityNumber;
    }

    /**
     * Adds the listeners of the source that the target does not hold yet: a listener counts as
     * held when one with the same event, implementation type and implementation is there.
     */
    public static void addUniqueListeners(List<ActivitiListener> listeners, List<ActivitiListener> toAdd) {
        // If either list is null the call does nothing; otherwise the target list is changed in
        // place, so it must be modifiable.
        if (listeners == null || toAdd == null) {
            return;
        }
        for (ActivitiListener candidate : toAdd) {
            boolean held = false;
            for (ActivitiListener listener : listeners) {
                // Only these three fields are compared, and a null matches a null, so listeners
                // that differ only in operation or in the user-defined flag count as one.
                // Candidates added earlier in the same call are in the list by now, so duplicates
                // within toAdd are added only once.
                if (Objects.equals(listener.getEvent(), candidate.getEvent())
                        && Objects.equals(listener.getImplementationType(), candidate.getImplementationType())
                        && Objects.equals(listener.getImplementation(), candidate.getImplementation())) {
                    held = true;
                    break;
                }
            }
            if (!held) {
                listeners.add(candidate);
            }
        }
    }

    /**
     * The stencil types of the extended nodes: the numbers of the node templates that extend a
     * node type.
     */
    public static Set<String> getAllExtendedStencilTypes() {
        Set<String> types = new HashSet<>();
        // Each template flagged isextend adds its number, so an empty set means there are no
        // extended node types.
        for (DynamicObject template : QueryServiceHelper.query("wf_nodetemplate", "number",
                new QFilter[] {new QFilter("isextend", "=", Boolean.TRUE)})) {
            types.add(template.getString("number"));
        }
        return types;
    }

    /**
     * The stencil type an extended node inherits from; null when the type is no extended node.
     */
    public static String getExtendNodeInheritStencilType(String stencilType) {
        // Both filters must match, so a template number that exists but is not flagged isextend
        // also gives null.
        DynamicObject template = QueryServiceHelper.queryOne("wf_nodetemplate", "stenciltype",
                new QFilter[] {new QFilter("number", "=", stencilType), new QFilter("isextend", "=", Boolean.TRUE)});
        return template == null ? null : template.getString("stenciltype");
    }

    /**
     * The formatter plugin a node type's model configuration names under the key, as registered
     * in the workflow cache; null when none is registered.
     */
    public static String getModelConfigFormatter(String configType, String formatterKey) {
        return WfCacheHelper.getModelConfigFormatter(configType, formatterKey);
    }

    /**
     * The plugin that formats the approval records of the nodes of a type, as the model
     * configuration of the type names it ("formatRecordsPlugin"); null when none is set. The
     * configured node models (the cache) carry no formatter of their own.
     */
    public static String getFormatRecordsPlugin(String stencilType, Map<String, Map<String, UserTask>> configCache) {
        return WfCacheHelper.getModelConfigFormatter(stencilType, "formatRecordsPlugin");
    }

    /** The system model configuration shipped with the engine (listeners and lifecycle plugins per stencil type). */
    private static final String MODEL_CONFIG = "/kd/bos/workflow/wf-model-config.json";

    /**
     * volatile makes the parsed object visible to all threads once it is assigned. There is no
     * lock, so threads that arrive before the first assignment each parse the resource, and the
     * last assignment is the one kept.
     */
    private static volatile JSONObject modelConfig;

    private static JSONObject getModelConfig() {
        if (modelConfig == null) {
            try (InputStream in = ModelConfigUtil.class.getResourceAsStream(MODEL_CONFIG)) {
                // A missing resource leaves an empty configuration, so every lookup then gives
                // null or an empty result; only a read error throws.
                modelConfig = in == null ? new JSONObject()
                        : JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + MODEL_CONFIG, e);
            }
        }
        return modelConfig;
    }

    /**
     * The configuration of a stencil type for the entity: the entity's own entry under "entities"
     * wins over the general one.
     */
    private static JSONObject getStencilConfig(String section, String stencilType, String entityNumber) {
        JSONObject config = getModelConfig();
        JSONObject entities = config.getJSONObject("entities");
        // If there is no "entities" section or the entity number is null, there is no entity entry
        // and the general section decides.
        JSONObject entityConfig = entities == null || entityNumber == null ? null : entities.getJSONObject(entityNumber);
        // For section "listeners", type "UserTask" and entity "E", the path
        // entities.E.listeners.UserTask is tried first, then listeners.UserTask.
        JSONObject own = entityConfig == null || entityConfig.getJSONObject(section) == null ? null
                : entityConfig.getJSONObject(section).getJSONObject(stencilType);
        // An entity entry replaces the general entry as a whole; the two are not merged.
        if (own != null) {
            return own;
        }
        JSONObject general = config.getJSONObject(section);
        return general == null ? null : general.getJSONObject(stencilType);
    }

    /**
     * The system-configured listeners of a node type for the entity ("Diagram" for the process):
     * task listeners when isTask, else execution listeners. Built once per entity into the cache
     * (entity number to stencil type to a node holding the listeners); never null.
     */
    public static List<ActivitiListener> getListenersConfig(String entityNumber, String stencilType, boolean isTask,
            Map<String, Map<String, UserTask>> configCache) {
        // A null entity number and an empty one share one cache entry. A null stencil type is
        // mapped to "" because the inner map is a ConcurrentHashMap, which rejects null keys.
        String key = entityNumber == null ? "" : entityNumber;
        Map<String, UserTask> nodes = configCache.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
        String type = stencilType == null ? "" : stencilType;
        // The get and the put below are not atomic, so concurrent first calls may each build the
        // node, and the last put is the one kept.
        UserTask node = nodes.get(type);
        if (node == null) {
            node = new UserTask();
            JSONObject config = getStencilConfig("listeners", type, entityNumber);
            if (config != null) {
                // Task listeners are added to the new node's own list, while execution listeners
                // are set; without a configuration, the else branch still gives the node an empty
                // execution list.
                node.getTaskListeners().addAll(toListeners(config.getJSONArray("task")));
                node.setExecutionListeners(toListeners(config.getJSONArray("execution")));
            } else {
                node.setExecutionListeners(new ArrayList<>());
            }
            nodes.put(type, node);
        }
        // A fresh list is returned so callers can add to it without changing the cached node, but
        // the listener objects in it are shared with the cache.
        return new ArrayList<>(isTask ? node.getTaskListeners() : node.getExecutionListeners());
    }

    /**
     * Maps each JSON item to a listener field by field, and an absent field becomes null. Each
     * listener is marked not user-defined, so the filter in BpmnJsonConverterUtil keeps it only if
     * isValidValue accepts its implementation. A null array gives an empty list.
     */
    private static List<ActivitiListener> toListeners(JSONArray items) {
        List<ActivitiListener> listeners = new ArrayList<>();
        if (items == null) {
            return listeners;
        }
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            ActivitiListener listener = new ActivitiListener();
            listener.setEvent(item.getString("event"));
            listener.setImplementationType(item.getString("implementationType"));
            listener.setImplementation(item.getString("implementation"));
            listener.setOperation(item.getString("operation"));
            listener.setUserDefinied(Boolean.FALSE);
            listeners.add(listener);
        }
        return listeners;
    }

    /**
     * The lifecycle configuration of a stencil type for the entity: "appId" and "listeners" (operation
     * key to the plugin's JSON); null when none is configured.
     */
    public static JSONObject getStencilsLifecycleConfig(String stencilType, String entityId) {
        // The second argument is used as the entity key, so the entity's own "lifecycle" entry
        // wins over the general one.
        return getStencilConfig("lifecycle", stencilType, entityId);
    }

    /**
     * The designer's UI configuration of each stencil type (section "ui" of the model
     * configuration), a copy per call: stencil type to its settings.
     */
    public static Map<String, JSONObject> getStencilsUiConfig() {
        Map<String, JSONObject> configs = new LinkedHashMap<>();
        JSONObject ui = getModelConfig().getJSONObject("ui");
        if (ui != null) {
            for (String stencilType : ui.keySet()) {
                // Each stencil's settings object is cloned, so callers can change the returned
                // entries without altering the shared configuration; the entries keep the order in
                // which ui.keySet() yields them.
                configs.put(stencilType, ui.getJSONObject(stencilType).clone());
            }
        }
        return configs;
    }

    /**
     * The stencil types the designer ships with: the process ("Diagram"), the start, end and boundary
     * events of each kind and the node types the model converter builds by name.
     */
    public static Set<String> getBuiltInStencilTypes() {
        // The set is built fresh on every call. Three positions times six kinds give 18 event
        // types, e.g. "Start" + "Signal" + "Event" = "StartSignalEvent". With "Diagram" and the 16
        // node types, the set holds 35 entries.
        Set<String> types = new HashSet<>();
        types.add("Diagram");
        for (String position : new String[] {"Start", "End", "Boundary"}) {
            for (String kind : new String[] {"None", "Signal", "Error", "Compensate", "Cancel", "Terminate"}) {
                types.add(position + kind + "Event");
            }
        }
        for (String node : new String[] {"UserTask", "AuditTask", "AutoTask", "BillTask", "BroadcastTask",
                "CallActivity", "CompensateTask", "NotifyTask", "RPATask", "SubProcess", "WaitTask", "YunzhijiaTask",
                "InclusiveGateway", "EventGateway", "WaitCloseEvent", "SequenceFlow"}) {
            types.add(node);
        }
        return types;
    }



}
