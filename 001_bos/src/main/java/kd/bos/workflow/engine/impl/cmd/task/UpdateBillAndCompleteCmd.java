package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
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
 * Completes a task whose bill the caller has already saved: the decision in the variables
 * (auditNumber, auditType, auditMessage, terminal) is written as the user's comment and the task
 * is completed. No business-rule check runs. The answer is JSON with "success", "result" and
 * "message"; an empty user means the request user.
 */
public class UpdateBillAndCompleteCmd implements Command<String>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long taskId;
    private Long userId;
    private Map<String, Object> variables;

    public UpdateBillAndCompleteCmd(Long taskId, Long userId, Map<String, Object> variables) {
        this.taskId = taskId;
        this.userId = userId;
        this.variables = variables;
    }

    @Override
    public String execute(CommandContext commandContext) {
        if (WfUtils.isEmpty(userId)) {
            userId = Long.valueOf(RequestContext.get().getUserId());
        }
        if (variables == null) {
            variables = new HashMap<>();
        }
        TaskEntity task = WfUtils.isEmpty(taskId) ? null : commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            return result(false, String.format(
                    ResManager.loadKDString("任务[%s]已经被处理", "UpdateBillAndCompleteCmd_1", "bos-wf-engine"), taskId));
        }
        List<IdentityLinkEntity> links = commandContext.getIdentityLinkEntityManager()
                .findIdentityLinkByTaskUserAndType(taskId, userId, "participant");
        if (links == null || links.isEmpty()) {
            return result(false, TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
        }
        TaskHelper taskHelper = commandContext.getTaskHelper();
        taskHelper.addComment(taskId, task.getProcessInstanceId(), userId, null, variables);
        taskHelper.CompleteTask(task, userId, variables, true);
        return result(true, "");
    }

    private static String result(boolean success, String message) {
        JSONObject json = new JSONObject();
        json.put("success", success);
        json.put("result", message);
        json.put("message", message);
        return json.toJSONString();
    }
}
