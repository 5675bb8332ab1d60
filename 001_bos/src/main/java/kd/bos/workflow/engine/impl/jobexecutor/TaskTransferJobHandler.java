package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

/**
 * Files a transferred task for the user it went to (the assignee of the transfer's handle log):
 * that user's task center rules and folders are applied, as for a new task.
 */
public class TaskTransferJobHandler extends AbstractJobHandler {

    public static final String TYPE = "async-taskTransfer";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        Map<String, Object> payload = restoreContext(configuration);
        Object handleLogId = payload == null ? null : payload.get("handleLogId");
        TaskHandleLogEntity handleLog = handleLogId == null ? null
                : commandContext.getTaskHandleLogEntityManager().findById(Long.valueOf(String.valueOf(handleLogId)));
        if (handleLog != null) {
            TaskRuleAnalysisJobHandler.applyTaskRules(commandContext, handleLog.getAssigneeid());
        }
    }
}
