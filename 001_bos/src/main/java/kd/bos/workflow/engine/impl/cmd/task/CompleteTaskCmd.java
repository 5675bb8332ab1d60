/*
 * Loads the task, fills in a missing variable map and decides whether the node still needs a
 * decision. It then writes the comment when one applies and completes the task through the task
 * helper. The variables map is kept in the field and changed in place, so a second execute would
 * see the decision already set.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Completes a task with the variables on the task, writing the user's comment as the other
 * completions do, and lets its execution go on. A plain user task given no decision (the bill
 * handling page's submit) takes its first decision, as its precomputation does; an approval task
 * given no decision is completed with no comment, as the comment of a node with decisions needs one
 * (a suspended one is refused, as the comment's writer refuses it).
 */
public class CompleteTaskCmd implements Command<Void> {

    private final Long taskId;
    private final Long userId;
    private Map<String, Object> variables;

    public CompleteTaskCmd(Long taskId, Long userId, Map<String, Object> variables) {
        this.taskId = taskId;
        this.userId = userId;
        this.variables = variables;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            // A missing task is an error here, unlike in the checked completion, which answers
            // with JSON.
            throw new WFEngineException(null, WFErrorCode.taskNotFound(), taskId);
        }
        if (variables == null) {
            variables = new HashMap<>();
        }
        FlowElement node = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(),
                task.getTaskDefinitionKey());
        // Undecided means no auditNumber was given and the node is a user task that has decision
        // options; a node without options is never undecided.
        boolean undecided = variables.get("auditNumber") == null && node instanceof UserTask
                && !node.getDecisionOptions().isEmpty();
        if (undecided && !(node instanceof AuditTask)) {
            // For example, a submit node with options "agree" then "reject" is completed with the
            // number of "agree".
            variables.put("auditNumber", node.getDecisionOptions().get(0).getNumber());
        }
        // The comment is skipped only for an undecided approval task; for that case the suspension
        // check that the comment would make is repeated here.
        if (!undecided || !(node instanceof AuditTask)) {
            commandContext.getTaskHelper().addComment(taskId, task.getProcessInstanceId(), userId, null, variables);
        } else if (task.isSuspended()) {
            throw new WFEngineException(ResManager.loadKDString("不能给挂起的任务添加完成信息", "TaskHelper_2", "bos-wf-engine"));
        }
        // Completion runs in every case that did not throw above.
        commandContext.getTaskHelper().CompleteTask(task, userId, variables, true);
        return null;
    }
}
