/*
 * Decides whether after-audit applies to a task's handlers and which key auditors it covers. The
 * task overload finds the process model from the task's definition and instance ids, then hands
 * the participants to the set-based check, which reads the process's after-audit settings. The
 * key-auditor helper narrows a list of ids to enabled users through WfUtils.
 */
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.workflow.bpmn.model.AfterAuditModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * After-audit control of a process: with it on, a task whose handler also handles a later node is
 * passed over, so that the person approves once, at the later node. With the person range
 * "auditor" it applies only to the process's key auditors.
 */
public class WfAfterAuditUtil {

    private WfAfterAuditUtil() {
    }

    /**
     * Resolves the process from both ids on the task, so the check reads the model returned for
     * that running instance.
     */
    public static boolean canDoAfterAudit(TaskEntity task) {
        Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId());
        return canDoAfterAudit(task.getParticipants(), process);
    }

    public static boolean canDoAfterAudit(Set<Long> participants, Process process) {
        AfterAuditModel afterAudit = process == null ? null : process.getAfterAudit();
        // Four cases give false: no process, no settings, the switch off, or no participants. So
        // an empty participant set never triggers after-audit.
        if (afterAudit == null || !afterAudit.getAfterAuditbtn()
                || participants == null || participants.isEmpty()) {
            return false;
        }
        if ("auditor".equals(afterAudit.getPersonRange())) {
            // Every participant must be a key auditor. Participants {7, 9} with key auditors {7,
            // 9, 12} pass. Participants {7, 15} fail because 15 is not a key auditor.
            return afterAudit.getKeyAuditor() != null && afterAudit.getKeyAuditor().containsAll(participants);
        }
        // Any person range other than "auditor" applies the rule to every participant.
        return true;
    }

    /** The key auditors that are enabled users: the persons the after-audit applies to. */
    public static Set<Long> getPersonByKeyAuditor(List<Long> keyAuditor) {
        if (keyAuditor == null || keyAuditor.isEmpty()) {
            // Returns a fresh mutable set, so callers may add to the result.
            return new HashSet<>();
        }
        return new HashSet<>(WfUtils.filterEnableUsers(new ArrayList<>(keyAuditor)));
    }
}
