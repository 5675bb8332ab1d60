/*
 * For each finished job, the listener takes the job's process instance id and opens a command with
 * a new transaction. That command loads the historic instance and the instance's open tasks, then
 * calls validate(procInstId, executionId, testingPlanId, taskId) on a validator loaded by
 * reflection. The validator class is looked up and a new instance is made on every event.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.lang.reflect.Method;
import java.util.List;

import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Follows a testing plan's process instance after each of its jobs (JOB_FINISH_DOTESTINGPLAN, which
 * WfJobHandler dispatches in testing mode): the plan's validator is given each open task of the
 * instance with its execution, to complete it as the plan's path says, or, when the instance has no
 * open task, the instance alone (execution and task 0), to judge it once it has ended.
 */
public class TestingPlanJobFinishListener implements ActivitiEventListener {

    /** The validator of the testing plans (004_workflow), which this part does not compile against. */
    private static final String VALIDATOR = "kd.bos.workflow.validator.BpmnNodeValidator";

    private final ProcessEngineConfigurationImpl processEngineConfiguration;

    public TestingPlanJobFinishListener(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    @Override
    public void onEvent(ActivitiEvent event) {
        // The cast assumes the event is an entity event carrying a JobEntity; any other event ends
        // in a ClassCastException.
        Long procInstId = ((JobEntity) ((ActivitiEntityEvent) event).getEntity()).getProcessInstanceId();
        // a context of its own, as the job's is done: the plan and the instance are read as they are now
        CommandExecutor commandExecutor = processEngineConfiguration.getCommandExecutor();
        commandExecutor.execute(commandExecutor.getDefaultConfig().transactionRequiresNew(), commandContext -> {
            // The historic instance supplies the testing plan id passed on every call.
            HistoricProcessInstanceEntity procInst = commandContext.getHistoricProcessInstanceEntityManager()
                    .findById(procInstId);
            // The tasks are read once, before any validation, so the list can still hold tasks
            // that the validator completes during the loop.
            List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTasksByProcessInstanceId(procInstId);
            try {
                Class<?> validatorClass = Class.forName(VALIDATOR);
                // getMethod finds only a public validate with four Long parameters; the long
                // arguments below are boxed to Long.
                Method validate = validatorClass.getMethod("validate", Long.class, Long.class, Long.class, Long.class);
                Object validator = validatorClass.getDeclaredConstructor().newInstance();
                if (tasks.isEmpty()) {
                    // For instance 1001 under plan 7 with no open task, the call is validate(1001,
                    // 0, 7, 0).
                    validate.invoke(validator, procInstId, 0L, procInst.getTestingPlanId(), 0L);
                }
                for (TaskEntity task : tasks) {
                    // a joint audit's tasks are all completed with the first of them the validator is given
                    if (commandContext.getTaskEntityManager().findById(task.getId()) != null) {
                        validate.invoke(validator, procInstId, task.getExecutionId(), procInst.getTestingPlanId(),
                                task.getId());
                    }
                }
            } catch (ReflectiveOperationException e) {
                // Reflection failures, including an exception thrown inside validate, leave as an
                // unchecked exception, which also ends the command.
                throw new IllegalStateException("testing plan validator failed: " + e.getMessage(), e);
            }
            return null;
        });
    }

    @Override
    public boolean isFailOnException() {
        // Returning false lets the dispatcher log a failure in this listener without failing the
        // dispatch.
        return false;
    }
}
