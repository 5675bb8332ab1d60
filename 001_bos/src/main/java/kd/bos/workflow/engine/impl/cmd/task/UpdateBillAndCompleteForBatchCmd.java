/*
 * Parses the task id list and the user, then delegates all the work to BatchComplateCustomTasksCmd
 * and returns its text unchanged.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.TaskErrorCodeEnum;

/**
 * Agrees to the comma-separated tasks with one opinion, without business-rule checks. The user is
 * the "userId" variable, else the request user; the answer is the batch completion summary.
 */
public class UpdateBillAndCompleteForBatchCmd implements Command<String>, Serializable {

    private static final long serialVersionUID = 1L;

    private String taskIds;
    private ILocaleString opinion;
    private Map<String, Object> variables;

    public UpdateBillAndCompleteForBatchCmd(String taskIds, ILocaleString opinion, Map<String, Object> variables) {
        this.taskIds = taskIds;
        this.opinion = opinion;
        this.variables = variables;
    }

    @Override
    public String execute(CommandContext commandContext) {
        List<Long> ids = new ArrayList<>();
        if (WfUtils.isNotEmpty(taskIds)) {
            // Blank parts are skipped, so "11,,12 " gives [11, 12]. Duplicates are kept, and a
            // non-numeric part throws NumberFormatException.
            for (String id : taskIds.split(",")) {
                if (WfUtils.isNotEmpty(id.trim())) {
                    ids.add(Long.valueOf(id.trim()));
                }
            }
        }
        // With no id left, the parameter-check text is returned as the answer instead of an
        // exception.
        if (ids.isEmpty()) {
            return TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc();
        }
        Long userId = null;
        Object user = variables == null ? null : variables.get("userId");
        // A userId variable that is not a number throws here; when it is absent, userId stays null
        // for the batch command.
        if (WfUtils.isNotEmptyString(user)) {
            userId = Long.valueOf(user.toString());
        }
        // The false flag and the full variables map, userId entry included, are passed on as
        // given.
        return new BatchComplateCustomTasksCmd(ids, userId, opinion, false, variables).execute(commandContext);
    }
}
