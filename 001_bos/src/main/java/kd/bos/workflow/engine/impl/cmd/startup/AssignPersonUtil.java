package kd.bos.workflow.engine.impl.cmd.startup;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.TryTriggerProcessTask;

/**
 * Checks shared by the ways of getting the persons to assign on a bill operation.
 */
public class AssignPersonUtil {

    /**
     * True when the form and operation are given and an enabled process is bound to them, so
     * that the operation can start a process whose next persons are worth computing.
     */
    public static boolean basicCheck(String formId, String opKey) {
        if (WfUtils.isEmpty(formId) || WfUtils.isEmpty(opKey)) {
            return false;
        }
        return new TryTriggerProcessTask().existProcess(formId, opKey);
    }
}
