/*
 * Also only a new type on the inherited execute: the withdraw job reads taskId and applies the
 * rules of whoever is a participant of the task when the job runs.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

/**
 * Files a task whose transfer was withdrawn for the user it returned to: the withdraw made that
 * user its participant again (the transferee's filing is dropped by the withdraw listener), so the
 * task's participants have their task center rules and folders applied, as for a new task.
 */
public class WithdrawTaskTransferJobHandler extends TaskRuleAnalysisJobHandler {

    public static final String TYPE = "async-withdrawTaskTransfer";

    @Override
    public String getType() {
        return TYPE;
    }
}
