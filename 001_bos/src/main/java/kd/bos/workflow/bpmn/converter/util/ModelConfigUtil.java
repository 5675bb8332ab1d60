package kd.bos.workflow.bpmn.converter.util;

import java.util.HashSet;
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

public class ModelConfigUtil {

    /** The cache key of the application an entity belongs to, within the current account. */
    public static String getEntityNumberKey(String entityNumber) {
        return CacheKeyUtil.getAcctId() + ".wf.entityNumberAppId." + entityNumber;
    }

    /**
     * Adds the listeners of the source that the target does not hold yet: a listener counts as
     * held when one with the same event, implementation type and implementation is there.
     */
    public static void addUniqueListeners(List<ActivitiListener> listeners, List<ActivitiListener> toAdd) {
        if (listeners == null || toAdd == null) {
            return;
        }
        for (ActivitiListener candidate : toAdd) {
            boolean held = false;
            for (ActivitiListener listener : listeners) {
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
        for (DynamicObject template : QueryServiceHelper.query("wf_nodetemplate", "number",
                new QFilter[] {new QFilter("extend", "=", Boolean.TRUE)})) {
            types.add(template.getString("number"));
        }
        return types;
    }

    /**
     * The stencil type an extended node inherits from; null when the type is no extended node.
     */
    public static String getExtendNodeInheritStencilType(String stencilType) {
        DynamicObject template = QueryServiceHelper.queryOne("wf_nodetemplate", "stenciltype",
                new QFilter[] {new QFilter("number", "=", stencilType), new QFilter("extend", "=", Boolean.TRUE)});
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

}
