package kd.bos.workflow.engine.impl.cfg;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bec.engine.servicehanler.EvtJobHandler;
import kd.bos.workflow.engine.impl.bpmn.listener.ListenerNotificationHelper;
import kd.bos.workflow.engine.impl.jobexecutor.AddressProcessJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncCompensationTaskJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncContinuationJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncExecuteBehaviorJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncExecutionConversionJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncTriggerJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AutoCoordinateJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.CirculateJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.DothingJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.ExpireModelJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.JobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.MultiInstanceAsyncContinuationJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.StartProcessEventJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.StartRPAProcessJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.TimingModelJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.WaitEventJobHandler;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * The engine configuration: the runtime's part of it, the job handlers by type and the helpers
 * behaviours, operations and listeners reach through it.
 */
public class ProcessEngineConfigurationImpl {

    protected Map<String, JobHandler> jobHandlers;
    protected Map<String, EvtJobHandler> evtJobHandlers = new HashMap<>();
    protected TaskHelper taskHelper = new TaskHelper();
    protected ListenerNotificationHelper listenerNotificationHelper = new ListenerNotificationHelper();

    protected void initJobHandlers() {
        jobHandlers = new HashMap<>();
        addJobHandler(new AsyncContinuationJobHandler());
        addJobHandler(new AsyncTriggerJobHandler());
        addJobHandler(new MultiInstanceAsyncContinuationJobHandler());
        addJobHandler(new AsyncExecuteBehaviorJobHandler());
        addJobHandler(new AsyncExecutionConversionJobHandler());
        addJobHandler(new AsyncCompensationTaskJobHandler());
        addJobHandler(new AddressProcessJobHandler());
        addJobHandler(new AutoCoordinateJobHandler());
        addJobHandler(new CirculateJobHandler());
        addJobHandler(new DothingJobHandler());
        addJobHandler(new ExpireModelJobHandler());
        addJobHandler(new StartProcessEventJobHandler());
        addJobHandler(new StartRPAProcessJobHandler());
        addJobHandler(new TimingModelJobHandler());
        addJobHandler(new WaitEventJobHandler());
    }

    protected void addJobHandler(JobHandler jobHandler) {
        jobHandlers.put(jobHandler.getType(), jobHandler);
    }

    public Map<String, JobHandler> getJobHandlers() {
        if (jobHandlers == null) {
            initJobHandlers();
        }
        return jobHandlers;
    }

    /**
     * Event-center job handlers by type; the event center registers its handlers here.
     */
    public Map<String, EvtJobHandler> getEvtJobHandlers() {
        return evtJobHandlers;
    }

    public TaskHelper getTaskHelper() {
        return taskHelper;
    }

    public ListenerNotificationHelper getListenerNotificationHelper() {
        return listenerNotificationHelper;
    }
}
