/*
 * Resolves the user and checks the task and the user's participant link. It then rewrites the
 * appointment variables and hands the task to TaskHelper for comment and completion. Failures
 * before completion are returned as a JSON answer with success false rather than thrown; only a
 * completed task returns success true, with empty text. The variables map is shared state:
 * takeOverAppointment may add dynParticipant to it before addComment and CompleteTask read it, so
 * that step must come first.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
 * is completed, with the next handlers appointed on the approval page as the engine reads them
 * (dynParticipant). No business-rule check runs. The answer is JSON with "success", "result" and
 * "message"; an empty user means the request user.
 */
public class UpdateBillAndCompleteCmd implements Command<String>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long taskId;
    private Long userId;
    /**
     * Gains dynParticipant from takeOverAppointment; a null map is replaced by an empty one when
     * execute runs.
     */
    private Map<String, Object> variables;

    public UpdateBillAndCompleteCmd(Long taskId, Long userId, Map<String, Object> variables) {
        this.taskId = taskId;
        this.userId = userId;
        this.variables = variables;
    }

    @Override
    public String execute(CommandContext commandContext) {
        // The resolved user is written back into the field, so later steps, and a rerun of the
        // same command, use it.
        if (WfUtils.isEmpty(userId)) {
            userId = Long.valueOf(RequestContext.get().getUserId());
        }
        if (variables == null) {
            variables = new HashMap<>();
        }
        // A missing taskId and a task no longer found give the same "already handled" answer; the
        // id is formatted into the text, so a null id prints as "null".
        TaskEntity task = WfUtils.isEmpty(taskId) ? null : commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            return result(false, String.format(
                    ResManager.loadKDString("任务[%s]已经被处理", "UpdateBillAndCompleteCmd_1", "bos-wf-engine"), taskId));
        }
        List<IdentityLinkEntity> links = commandContext.getIdentityLinkEntityManager()
                .findIdentityLinkByTaskUserAndType(taskId, userId, "participant");
        // Only a participant link of this user allows completion; without one no comment is
        // written and nothing changes.
        if (links == null || links.isEmpty()) {
            return result(false, TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
        }
        // Must run before addComment and CompleteTask so that both see the dynParticipant it puts
        // into variables.
        takeOverAppointment(task);
        TaskHelper taskHelper = commandContext.getTaskHelper();
        // The comment is added before completion, from the same variables map.
        taskHelper.addComment(taskId, task.getProcessInstanceId(), userId, null, variables);
        taskHelper.CompleteTask(task, userId, variables, true);
        return result(true, "");
    }

    /**
     * The approval page gives the next handlers appointed as "<task node>assignparticipant"
     * ({task node: {node: [users]}}) and, on a reject with chosen people, as "<node rejected
     * to>rejectParticipant" ([{nodeId, userIds}]); the engine reads an appointment as dynParticipant
     * ([{nodeId, userIds}]).
     */
    @SuppressWarnings("unchecked")
    private void takeOverAppointment(TaskEntity task) {
        // An appointment already given as dynParticipant wins, and nothing is rewritten.
        if (variables.containsKey("dynParticipant")) {
            return;
        }
        Object nextNodeId = variables.get("nextNodeId");
        // Keys are built from lower-cased node ids; for example, nextNodeId "UserTask2" looks up
        // "usertask2rejectParticipant".
        Object rejectParticipant = nextNodeId == null ? null
                : variables.get(nextNodeId.toString().toLowerCase() + "rejectParticipant");
        Object assignParticipant = variables.get(task.getTaskDefinitionKey().toLowerCase() + "assignparticipant");
        // A reject appointment is already in dynParticipant form, so it is copied unchanged; it
        // takes precedence over an assignment.
        if (rejectParticipant != null) {
            variables.put("dynParticipant", rejectParticipant);
        } else if (assignParticipant != null) {
            // Only the entry under this task's own node key, not lower-cased here, is read from
            // the parsed map. For example, {"UT1":{"UT2":["5","6"]}} on task node UT1 becomes
            // [{nodeId:"UT2", userIds:"5,6"}].
            Map<String, List<String>> nodes = (Map<String, List<String>>) SerializationUtils
                    .fromJsonString(assignParticipant.toString(), Map.class).get(task.getTaskDefinitionKey());
            List<Map<String, String>> dynParticipant = new ArrayList<>();
            for (Map.Entry<String, List<String>> node : nodes.entrySet()) {
                Map<String, String> item = new HashMap<>(2);
                item.put("nodeId", node.getKey());
                item.put("userIds", String.join(",", node.getValue()));
                dynParticipant.add(item);
            }
            // Stored as a JSON string, whereas the reject case stores the value as it was found.
            variables.put("dynParticipant", SerializationUtils.toJsonString(dynParticipant));
        }
    }

    /**
     * The same text goes into both "result" and "message".
     */
    private static String result(boolean success, String message) {
        JSONObject json = new JSONObject();
        json.put("success", success);
        json.put("result", message);
        json.put("message", message);
        return json.toJSONString();
    }
}
