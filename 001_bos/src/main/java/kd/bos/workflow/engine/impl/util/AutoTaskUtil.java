package kd.bos.workflow.engine.impl.util;

import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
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
}
