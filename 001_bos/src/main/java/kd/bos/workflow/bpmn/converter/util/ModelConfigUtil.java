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
     * The stencil types the designer ships with: the start, end and boundary events of each kind
     * and the node types the model converter builds by name.
     */
    public static Set<String> getBuiltInStencilTypes() {
        Set<String> types = new HashSet<>();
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
