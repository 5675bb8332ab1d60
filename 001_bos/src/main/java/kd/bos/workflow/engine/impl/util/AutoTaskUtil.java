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

    private static final String ENTITYID = "entityId";
    private static final String ENTITYNAME = "entityName";
    private static final String ENTITYNUMBER = "entityNumber";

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
     * The service of a stored extension string: the designer appends the bill's entityId,
     * entityName and entityNumber to the extension JSON; they are taken out again and the rest (in
     * its key order) is the extension value. A string without an entity id is the value itself.
     */
    public static ServiceInfo getServiceInfoFromString(String value) {
        ServiceInfo info = new ServiceInfo();
        info.setExtItf(value);
        if (ExternalInterfaceUtil.isValidValue(value) && value.contains("\"entityId\"")) {
            JSONObject json = JSON.parseObject(value, Feature.OrderedField);
            if (json.containsKey(ENTITYID)) {
                info.setEntityId(json.getString(ENTITYID));
                info.setEntityName(json.getString(ENTITYNAME));
                info.setEntityNumber(json.getString(ENTITYNUMBER));
                json.remove(ENTITYID);
                json.remove(ENTITYNAME);
                json.remove(ENTITYNUMBER);
                info.setExtItf(json.toJSONString());
            }
        }
        return info;
    }
}
