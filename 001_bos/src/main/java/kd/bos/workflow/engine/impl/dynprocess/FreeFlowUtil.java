/*
 * Returns true only when the variables hold a free-flow model whose text is not blank; null
 * variables, a missing value or a value like "  " give false.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.util.Map;

/**
 * Tells a free flow apart: its start variables carry the flow itself ("freeflowmodelstr", a
 * WFProcess as JSON, read by FreeFlowProcessor).
 */
public class FreeFlowUtil {

    public static boolean isFreeFlow(Map<String, ?> variables) {
        if (variables == null) {
            return false;
        }
        Object model = variables.get("freeflowmodelstr");
        return model != null && !model.toString().trim().isEmpty();
    }
}
