/*
 * Changes only the type: execute is inherited, so a transfer job reads taskId and re-applies the
 * rules of every current participant.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

/**
 * Files a transferred task for the user it went to: the transfer made that user a participant, so
 * the task's participants have their task center rules and folders applied, as for a new task.
 */
public class TaskTransferJobHandler extends TaskRuleAnalysisJobHandler {

    public static final String TYPE = "async-taskTransfer";

    @Override
    public String getType() {
        return TYPE;
    }
}
