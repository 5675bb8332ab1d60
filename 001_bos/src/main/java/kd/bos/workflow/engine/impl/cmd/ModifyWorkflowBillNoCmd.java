/*
 * Reads the bill's current number through TaskBehaviorUtil.getTaskBillNo from the task's entity
 * number and business key, and stops when it is empty or equals the task's stored number.
 * Otherwise it writes the new number to every task of the business key and its historic task row,
 * then to every process instance of the key, saving each.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * The bill's number may change while it waits in a process: when it differs from the one the task
 * holds, the bill's tasks, their history and the process instances of the bill take the new one.
 */
public class ModifyWorkflowBillNoCmd implements Command<Void> {

    private final TaskEntity task;

    public ModifyWorkflowBillNoCmd(TaskEntity task) {
        this.task = task;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        String businessKey = task.getBusinessKey();
        String billNo = TaskBehaviorUtil.getTaskBillNo(task.getEntityNumber(), businessKey);
        if (WfUtils.isEmpty(billNo) || billNo.equals(task.getBillNo())) {
            return null;
        }
        List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTasksByBusinessKey(businessKey);
        for (TaskEntity t : tasks) {
            t.setBillNo(billNo);
            commandContext.getTaskEntityManager().update(t);
            // The historic task is looked up by the runtime task's id; a task with no historic row
            // is updated only at runtime.
            HistoricTaskInstanceEntity hiTask = commandContext.getHistoricTaskInstanceEntityManager().findById(t.getId());
            if (hiTask != null) {
                hiTask.setBillNo(billNo);
                commandContext.getHistoricTaskInstanceEntityManager().update(hiTask);
            }
        }
        List<ExecutionEntity> processInstances = commandContext.getExecutionEntityManager().findProcessInstanceByBusinessKey(businessKey);
        for (ExecutionEntity processInstance : processInstances) {
            processInstance.setBillNo(billNo);
            commandContext.getExecutionEntityManager().update(processInstance);
        }
        // The passed task is set last and is not saved here, so the caller's object carries the
        // new number as well.
        task.setBillNo(billNo);
        return null;
    }
}
