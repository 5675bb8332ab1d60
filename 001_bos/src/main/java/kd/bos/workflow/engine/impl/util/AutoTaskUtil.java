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
     * Calls each external service of the node in order with the execution: as an operation when
     * the node is passed, as the operation's withdraw when the node is withdrawn.
     */
    public static void executeExternalInterface(AutoTask autoTask, ExecutionEntity execution, boolean withdraw) {
        if (autoTask.getExtItf() == null) {
            return;
        }
        ExtItfCallerType type = withdraw ? ExtItfCallerType.OPERATION_WITHDRAW : ExtItfCallerType.OPERATION;
        for (String extItf : autoTask.getExtItf()) {
            if (ExternalInterfaceUtil.isValidValue(extItf)) {
                ExternalInterfaceUtil.executeExtItf(type, extItf, execution);
            }
        }
    }

    /**
     * Reads one stored service of the node: a service value that carries its entity (entityId,
     * entityName, entityNumber added to the value's JSON) is split into the entity and the plain
     * service value; any other text is the service value itself.
     */
    public static ServiceInfo getServiceInfoFromString(String value) {
        ServiceInfo info = new ServiceInfo();
        info.setExtItf(value);
        if (ExternalInterfaceUtil.isValidValue(value)) {
            JSONObject json = JSON.parseObject(value, Feature.OrderedField);
            if (json.containsKey("entityId")) {
                info.setEntityId(json.getString("entityId"));
                info.setEntityName(json.getString("entityName"));
                info.setEntityNumber(json.getString("entityNumber"));
                json.remove("entityId");
                json.remove("entityName");
                json.remove("entityNumber");
                info.setExtItf(json.toJSONString());
            }
        }
        return info;
    }
}
