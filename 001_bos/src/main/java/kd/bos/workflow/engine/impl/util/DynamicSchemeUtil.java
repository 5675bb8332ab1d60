/*
 * Static helpers for process dynamic schemes: listing earlier versions that own a custom scheme,
 * diffing two process model JSON documents by shape resource id, and clearing cached start data
 * for a definition. The diff parses each model into an ordered map from id to NodeInfo via
 * collectNodes, which reads names through nameOf, then compares the key sets both ways. The cache
 * helper gathers entity numbers from the definition's bill and, optionally, the model's start
 * items. It then refreshes each one once through WfCacheHelper within the given command context.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.scheme.model.NodeInfo;
import kd.bos.workflow.engine.impl.scheme.model.ProcessDiffResult;
import java.util.LinkedHashSet;
import java.util.Set;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.StartItem;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Helpers of the dynamic config schemes of processes.
 */
public class DynamicSchemeUtil {

    private static final String CHILDSHAPES = "childShapes";
    private static final String RESOURCEID = "resourceId";
    private static final String SEQUENCEFLOW = "SequenceFlow";

    private DynamicSchemeUtil() {
    }

    /**
     * The published versions of the process (by its number), newest first, that have a scheme of
     * their own besides the default one: caption "n version", value the definition id.
     */
    public static List<ComboItem> getPreviousProcessItemsWithCustomScheme(String number) {
        List<ComboItem> items = new ArrayList<>();
        // Versions are read newest first, so the combo items come out in that order; each version
        // costs one extra exists query on the config entity.
        for (DynamicObject procDef : QueryServiceHelper.query(EntityNumberConstant.PROCESSDEFINITION, "id,version",
                new QFilter[] {new QFilter("key", "=", number)}, "version desc")) {
            Long procDefId = procDef.getLong("id");
            QFilter[] customSchemes = new QFilter[] {new QFilter("processdefinitionid", "=", procDefId),
                new QFilter("isdefault", "=", Boolean.FALSE)};
            if (QueryServiceHelper.exists("wf_processdynamicconfig", customSchemes)) {
                String caption = String.format(ResManager.loadKDString("%s 版本", "DynamicSchemeUtil_0", "bos-wf-engine",
                        new Object[0]), procDef.getString("version"));
                items.add(new ComboItem(new LocaleString(caption), String.valueOf(procDefId)));
            }
        }
        return items;
    }

    /**
     * The nodes and sequence flows (by their resource id) the new process model JSON has and the
     * current one lacks, and those the current one has and the new one lacks.
     */
    public static ProcessDiffResult diffProcessNodes(String currentModelJson, String newModelJson) {
        Map<String, NodeInfo> current = collectNodes(currentModelJson);
        Map<String, NodeInfo> next = collectNodes(newModelJson);
        ProcessDiffResult result = new ProcessDiffResult();
        // Comparison is by resource id only, so a shape renamed under the same id is neither added
        // nor removed. For example, current A,B and new B,C give added C and removed A.
        for (Map.Entry<String, NodeInfo> entry : next.entrySet()) {
            if (!current.containsKey(entry.getKey())) {
                result.getAddedNodes().add(entry.getValue());
            }
        }
        for (Map.Entry<String, NodeInfo> entry : current.entrySet()) {
            if (!next.containsKey(entry.getKey())) {
                result.getRemovedNodes().add(entry.getValue());
            }
        }
        return result;
    }

    private static Map<String, NodeInfo> collectNodes(String modelJson) {
        Map<String, NodeInfo> nodes = new LinkedHashMap<>();
        // Null or blank JSON counts as a model with no shapes, so diffing against it lists every
        // shape of the other model.
        if (modelJson == null || modelJson.trim().isEmpty()) {
            return nodes;
        }
        // Only the top-level childShapes array is read; shapes inside another shape's own
        // childShapes are not collected.
        JSONArray shapes = JSON.parseObject(modelJson).getJSONArray(CHILDSHAPES);
        if (shapes == null) {
            return nodes;
        }
        for (int i = 0; i < shapes.size(); i++) {
            JSONObject shape = shapes.getJSONObject(i);
            String id = shape.getString(RESOURCEID);
            // Shapes without a resource id cannot be matched across models and are skipped; a
            // repeated id keeps its first position but takes the later shape's info.
            if (id == null) {
                continue;
            }
            JSONObject stencil = shape.getJSONObject("stencil");
            // The edge flag is set only when the stencil id is SequenceFlow; every other stencil
            // counts as a node.
            boolean edge = stencil != null && SEQUENCEFLOW.equals(stencil.getString("id"));
            JSONObject properties = shape.getJSONObject("properties");
            nodes.put(id, new NodeInfo(id, properties == null ? null : nameOf(properties.get("name")), edge));
        }
        return nodes;
    }

    /** A name kept as plain text or by language; the current language's, else any. */
    private static String nameOf(Object name) {
        if (!(name instanceof JSONObject)) {
            return name == null ? null : String.valueOf(name);
        }
        JSONObject byLang = (JSONObject) name;
        // Without a request context or a language, the lookup by language is skipped and the
        // fallback below decides.
        String lang = RequestContext.get() == null || RequestContext.get().getLang() == null ? null
            : RequestContext.get().getLang().name();
        if (lang != null && byLang.getString(lang) != null) {
            return byLang.getString(lang);
        }
        // The fallback takes the first non-null value in the JSON object's own key order; an
        // object holding only nulls gives null.
        for (Object value : byLang.values()) {
            if (value != null) {
                return String.valueOf(value);
            }
        }
        return null;
    }

    /**
     * Drops the cached entity and operation sets of the process definition, so the next start
     * lookup reads them again: those of its bill and, with startItems, those of the bills of the
     * model's start items.
     */
    public static void disposeOperationCache(CommandContext commandContext, Long procDefId, BpmnModel model,
            boolean startItems) {
        // The ordered set puts the bill first and drops repeats, so an entity named by both the
        // bill and a start item is refreshed once.
        Set<String> entities = new LinkedHashSet<>();
        // The definition is expected to exist, since its entry bill is read from the lookup result
        // directly; a null bill is just not added.
        String entraBill = commandContext.getProcessDefinitionEntityManager().findById(procDefId).getEntraBill();
        if (entraBill != null) {
            entities.add(entraBill);
        }
        Process process = model == null ? null : model.getMainProcess();
        if (startItems && process != null && process.getStartItems() != null) {
            for (StartItem item : process.getStartItems()) {
                if (item.getEntitynumber() != null) {
                    entities.add(item.getEntitynumber());
                }
            }
        }
        for (String entity : entities) {
            WfCacheHelper.updateProcessDefWhenStateChange(commandContext, entity, null);
        }
    }

}
