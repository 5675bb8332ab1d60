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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.scheme.model.NodeInfo;
import kd.bos.workflow.engine.impl.scheme.model.ProcessDiffResult;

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
     * The nodes and sequence flows (by their resource id) the new process model JSON has and the
     * current one lacks, and those the current one has and the new one lacks.
     */
    public static ProcessDiffResult diffProcessNodes(String currentModelJson, String newModelJson) {
        Map<String, NodeInfo> current = collectNodes(currentModelJson);
        Map<String, NodeInfo> next = collectNodes(newModelJson);
        ProcessDiffResult result = new ProcessDiffResult();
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
        if (modelJson == null || modelJson.trim().isEmpty()) {
            return nodes;
        }
        JSONArray shapes = JSON.parseObject(modelJson).getJSONArray(CHILDSHAPES);
        if (shapes == null) {
            return nodes;
        }
        for (int i = 0; i < shapes.size(); i++) {
            JSONObject shape = shapes.getJSONObject(i);
            String id = shape.getString(RESOURCEID);
            if (id == null) {
                continue;
            }
            JSONObject stencil = shape.getJSONObject("stencil");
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
        String lang = RequestContext.get() == null || RequestContext.get().getLang() == null ? null
            : RequestContext.get().getLang().name();
        if (lang != null && byLang.getString(lang) != null) {
            return byLang.getString(lang);
        }
        for (Object value : byLang.values()) {
            if (value != null) {
                return String.valueOf(value);
            }
        }
        return null;
    }

    /**
     * The earlier published versions of the process of the number that carry schemes of their
     * own (a scheme other than the default one), newest first, as choices to take the schemes from:
     * the version as caption, the process definition id as value.
     */
    public static List<ComboItem> getPreviousProcessItemsWithCustomScheme(String number) {
        List<ComboItem> items = new ArrayList<>();
        DynamicObjectCollection definitions = QueryServiceHelper.query(EntityNumberConstant.PROCESSDEFINITION,
                "id,version", new QFilter[] {new QFilter("key", "=", number)}, "version desc");
        for (DynamicObject definition : definitions) {
            long procDefId = definition.getLong("id");
            QFilter filter = new QFilter("procdefid", "=", procDefId);
            filter.and(new QFilter("acquiescence", "=", Boolean.FALSE));
            if (QueryServiceHelper.exists("wf_processdynamicconfig", new QFilter[] {filter})) {
                items.add(new ComboItem(new LocaleString(definition.getString("version")), String.valueOf(procDefId)));
            }
        }
        return items;
    }
}
