/*
 * Runs three checks in order, each of which can end with a false "success" and a message. The task
 * must exist, the user must hold a participant identity link on it, and the task helper's
 * isValidate must pass. Only then is the comment added and the task completed, with "result"
 * carrying the task id as text. The request user and an empty map are filled into the fields
 * before the participant check.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.exception.TaskErrorCodeEnum;

/**
 * Completes a task for one of its participants after its node's validation passes, writing the
 * decision as the user's comment. The answer is JSON text with "success" and "result"; a missing
 * task, a user who is not its participant or a failed validation completes nothing. An empty user
 * means the request user.
 */
public class CompleteTaskWithCheckCmd implements Command<String> {

    private Long taskId;
    private Long userId;
    private Map<String, Object> variables;

    public CompleteTaskWithCheckCmd(Long taskId, Long userId, Map<String, Object> variables) {
        this.taskId = taskId;
        this.userId = userId;
        this.variables = variables;
    }

    @Override
    public String execute(CommandContext commandContext) {
        JSONObject result = new JSONObject();
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        // A missing task is reported as already handled rather than thrown, since a completed task
        // no longer exists.
        if (task == null) {
            result.put("success", Boolean.FALSE);
            result.put("result", String.format(ResManager.loadKDString("任务[%s]已经被处理", "CompleteTaskWithCheckCmd_1", "bos-wf-engine", new Object[0]), taskId));
            return result.toJSONString();
        }
        if (WfUtils.isEmpty(userId)) {
            // The field is overwritten, so the request user is also the one the comment and the
            // completion are made for.
            userId = Long.valueOf(RequestContext.get().getUserId());
        }
        if (variables == null) {
            variables = new HashMap<>();
        }
        List<IdentityLinkEntity> links = commandContext.getIdentityLinkEntityManager()
                .findIdentityLinkByTaskUserAndType(taskId, userId, "participant");
        if (links == null || links.isEmpty()) {
            result.put("success", Boolean.FALSE);
            result.put("result", TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
            return result.toJSONString();
        }
        TaskHelper taskHelper = commandContext.getTaskHelper();
        // Validation runs with the given variables before any write, so a failed check changes
        // nothing.
        if (!taskHelper.isValidate(task, variables)) {
            result.put("success", Boolean.FALSE);
            result.put("result", ResManager.loadKDString("任务校验未通过", "CompleteTaskWithCheckCmd_2", "bos-wf-engine", new Object[0]));
            return result.toJSONString();
        }
        // The comment carries the decision and is written before the completion.
        taskHelper.addComment(taskId, task.getProcessInstanceId(), userId, null, variables);
        taskHelper.CompleteTask(task, userId, variables, true);
        result.put("success", Boolean.TRUE);
        result.put("result", String.valueOf(taskId));
        return result.toJSONString();
    }
}
