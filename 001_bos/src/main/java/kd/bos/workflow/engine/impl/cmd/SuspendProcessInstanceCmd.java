/*
 * Applies the suspended state through the base command and, for a manual suspension that really
 * changes the state, inserts duration rows of type MANUALSUSPEND with the engine clock's time as
 * starttime. The instance is read before super.execute, since afterwards its state is already
 * suspended and a real change could no longer be told apart from a repeat call. Tasks are read
 * after it. Other suspension types or an already suspended instance insert nothing.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Suspends a process instance (for a reason of a type, when given). A manual suspension opens a
 * duration row of each task of the instance (its instance, node and task), or, with no task (waiting at a call
 * activity or a wait node), one of the instance at its node, which its activation (ActivateProcessInstanceCmd) closes.
 */
public class SuspendProcessInstanceCmd extends AbstractSetProcessInstanceStateCmd {
    private static final Log logger = LogFactory.getLog(SuspendProcessInstanceCmd.class);

    private final ILocaleString suspendReason;
    private final String suspendType;

    public SuspendProcessInstanceCmd(Long processInstanceId) {
        this(processInstanceId, null, null);
    }

    public SuspendProcessInstanceCmd(Long processInstanceId, ILocaleString suspendReason, String suspendType) {
        super(processInstanceId);
        this.suspendReason = suspendReason;
        this.suspendType = suspendType;
    }

    @Override
    protected SuspensionState getNewState() {
        return ManagementConstants.SUSPENDED;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        logger.info(String.format("suspend process instance %s, type %s, reason %s", processInstanceId, suspendType,
                suspendReason == null ? null : suspendReason.getLocaleValue()));
        ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findById(processInstanceId);
        // With a null instance opens is false; super.execute then throws before any row is
        // written.
        boolean opens = DurationDetailEntityManagerImpl.MANUALSUSPEND.equals(suspendType) && processInstance != null
                && !getNewState().getStateCode().equals(processInstance.getSuspensionState());
        super.execute(commandContext);
        // When no row opens, the task list is empty and the loop below does nothing.
        List<TaskEntity> tasks = opens ? commandContext.getTaskEntityManager().findTasksByProcessInstanceId(processInstanceId) : List.of();
        // With opens true and no task, a single null element yields one row for the instance
        // itself, at processInstance's activity id and with no task id. Otherwise every task gets
        // its own row keyed by its task definition key and id.
        for (TaskEntity task : opens && tasks.isEmpty() ? Collections.<TaskEntity>singletonList(null) : tasks) {
            DurationDetailEntity detail = commandContext.getDurationDetailEntityManager().create();
            detail.getDynamicObject().set("processinstanceid", processInstanceId);
            detail.getDynamicObject().set("activityid", task == null ? processInstance.getActivityId() : task.getTaskDefinitionKey());
            detail.getDynamicObject().set("taskid", task == null ? null : task.getId());
            detail.getDynamicObject().set("type", DurationDetailEntityManagerImpl.MANUALSUSPEND);
            // ActivateProcessInstanceCmd later fills fundosuspendtime on these rows from the same
            // clock.
            detail.getDynamicObject().set("starttime", commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
            commandContext.getDurationDetailEntityManager().insert(detail);
        }
        return null;
    }
}
