/*
 * Circulates a list of tasks to the same users by running TaskCirculationCmd once per task in the
 * current command context and turning each result map into an OperateResult. Success and failure
 * are counted from each map's "issuccess" value, so one failing task doesn't stop the others. Only
 * an exception thrown by a single circulation ends the batch.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.exception.TaskErrorCodeEnum;

/**
 * 批量传阅：circulates each task to the same users; each task gets its own result and counts.
 */
public class TaskCirculateForBatchCmd implements Command<BatchOperateResult>, Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> taskIds;
    private List<Long> circulationUserIds;
    private Long senderUserId;
    private ILocaleString circulationMsg;

    public TaskCirculateForBatchCmd(List<Long> taskIds, List<Long> circulationUserIds, Long senderUserId,
            ILocaleString circulationMsg) {
        this.taskIds = taskIds;
        this.circulationUserIds = circulationUserIds;
        this.senderUserId = senderUserId;
        this.circulationMsg = circulationMsg;
    }

    @Override
    public BatchOperateResult execute(CommandContext commandContext) {
        BatchOperateResult batchResult = new BatchOperateResult();
        // With no tasks only the validation message is set; the operate results and counts stay
        // unset.
        if (taskIds == null || taskIds.isEmpty()) {
            batchResult.setValidateMsg(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
            return batchResult;
        }
        List<OperateResult> results = new ArrayList<>(taskIds.size());
        int success = 0;
        int failed = 0;
        for (Long taskId : taskIds) {
            Map<String, Object> ret = new TaskCirculationCmd(taskId, circulationUserIds, circulationMsg, senderUserId)
                    .execute(commandContext);
            // A missing or non-true "issuccess" counts as a failure.
            boolean ok = Boolean.TRUE.equals(ret.get("issuccess"));
            OperateResult result = new OperateResult();
            result.setOperateType("circulate");
            result.setOperateStatus(ok ? "success" : "failed");
            // The message is kept on success too, so every task carries its own text.
            result.setOperateMsg((String) ret.get("message"));
            results.add(result);
            if (ok) {
                success++;
            } else {
                failed++;
            }
        }
        batchResult.setOperateResults(results);
        batchResult.setSucessCount(success);
        batchResult.setFailedCount(failed);
        return batchResult;
    }
}
