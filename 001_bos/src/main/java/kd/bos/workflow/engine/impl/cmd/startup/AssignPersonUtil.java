/*
 * Holds one static precondition check on a form id and an operation key.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.TryTriggerProcessTask;

/**
 * Checks made before asking whether an operation lets the user assign the next participants.
 */
public class AssignPersonUtil {

    /**
     * Private, so only the static method is used.
     */
    private AssignPersonUtil() {
    }

    /**
     * Only an operation (opKey) of a form (formId) can have an assignment.
     */
    public static boolean basicCheck(String formId, String opKey) {
        // Both strings must pass WfUtils.isNotEmpty; either one failing returns false.
        return WfUtils.isNotEmpty(formId) && WfUtils.isNotEmpty(opKey);
    }
}
