/*
 * Reads each stored service entry of an automatic node, strips the entity details some entries
 * carry, and passes each valid service value to ExternalInterfaceUtil with the caller type chosen
 * by the withdraw flag. getServiceInfoFromString also serves callers that need the entity details,
 * since it returns them alongside the plain value.
 */
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.model.ServiceInfo;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Runs the external services configured on an automatic node.
 */
public class AutoTaskUtil {

    private AutoTaskUtil() {
    }

    /**
     * Calls each external service of the node (its entity taken out) in order with the execution:
     * as an operation when the node is passed, as the operation's withdraw when the node is
     * withdrawn.
     */
    public static void executeExternalInterface(AutoTask autoTask, ExecutionEntity execution, boolean withdraw) {
        if (autoTask.getExtItf() == null) {
            return;
        }
        ExtItfCallerType type = withdraw ? ExtItfCallerType.OPERATION_WITHDRAW : ExtItfCallerType.OPERATION;
        for (String extItf : autoTask.getExtItf()) {
            String service = getServiceInfoFromString(extItf).getExtItf();
            // Entries whose service value the interface utility rejects are skipped without error,
            // so one bad entry does not stop the rest.
            if (ExternalInterfaceUtil.isValidValue(service)) {
                ExternalInterfaceUtil.executeExtItf(type, service, execution);
            }
        }
    }

    /**
     * Reads one stored service of the node: a service value that carries its entity (entityId,
     * entityName, entityNumber added to the value's JSON, its keys then in no set order) is split
     * into the entity and the plain service value, its keys in the order isValidValue reads; any
     * other text is the service value itself.
     */
    public static ServiceInfo getServiceInfoFromString(String value) {
        ServiceInfo info = new ServiceInfo();
        info.setExtItf(value);
        if (JSON.isValidObject(value)) {
            // OrderedField keeps the parsed keys in text order, though the rebuilt value below
            // sets its own order.
            JSONObject json = JSON.parseObject(value, Feature.OrderedField);
            if (json.containsKey("entityId")) {
                info.setEntityId(json.getString("entityId"));
                info.setEntityName(json.getString("entityName"));
                info.setEntityNumber(json.getString("entityNumber"));
                // An ordered object, so the written keys follow the array below and keys missing
                // from the input are left out; e.g. an entry holding entityId, value and type
                // gives a service value with type first, then value.
                JSONObject service = new JSONObject(true);
                for (String key : new String[] {"type", "microservice", "value", "params"}) {
                    if (json.containsKey(key)) {
                        service.put(key, json.get(key));
                    }
                }
                info.setExtItf(service.toJSONString());
            }
        }
        return info;
    }
}
