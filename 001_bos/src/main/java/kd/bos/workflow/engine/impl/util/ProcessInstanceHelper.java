package kd.bos.workflow.engine.impl.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

/** Helpers for starting process instances. */
public class ProcessInstanceHelper {

    private ProcessInstanceHelper() {
    }

    /**
     * Drops the variables a process instance cannot keep: those without a name and those whose
     * value cannot be stored (not serializable).
     */
    public static void filterInValidVariables(Map<String, Object> variables) {
        Iterator<Map.Entry<String, Object>> iterator = variables.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            if (entry.getKey() == null || (entry.getValue() != null && !(entry.getValue() instanceof Serializable))) {
                iterator.remove();
            }
        }
    }
}
