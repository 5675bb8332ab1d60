/*
 * A single shared instance maps a rule's operation key to a localized display name. Unknown keys
 * come back unchanged, so callers always get something to show.
 */
package kd.bos.workflow.engine.task.center.operation;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * The operations a task-center rule can apply to a task, by operation key.
 */
public class OperationsRegister {

    /**
     * Created eagerly when the class loads; the constructor is private.
     */
    private static final OperationsRegister INSTANCE = new OperationsRegister();

    private OperationsRegister() {
    }

    public static OperationsRegister getInstance() {
        return INSTANCE;
    }

    /**
     * Rebuilt on every call, so the names are loaded through ResManager each time rather than
     * cached.
     */
    private Map<String, String> getOperationNames() {
        Map<String, String> names = new LinkedHashMap<>();
        names.put("setTaskLevel", ResManager.loadKDString("设置任务级别", "OperationsRegister_1", "bos-wf-engine"));
        names.put("circulated", ResManager.loadKDString("传阅", "OperationsRegister_2", "bos-wf-engine"));
        names.put("Transfer", ResManager.loadKDString("转交", "OperationsRegister_3", "bos-wf-engine"));
        return names;
    }

    /**
     * The display name of the operation, or the key itself for an operation not registered here.
     */
    public String getOperationNameByOperationKey(String operationKey) {
        String name = getOperationNames().get(operationKey);
        // Keys are case-sensitive: "Transfer" gives its loaded name, while "transfer" or an
        // unregistered key comes back as passed; a null key also returns null.
        return name != null ? name : operationKey;
    }
}
