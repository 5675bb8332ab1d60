/*
 * Turns a due call-activity job into an addressing job. It reads the call activity from the
 * instance's BPMN model by the payload's callActivityId. It packs the variables
 * AddressProcessJobHandler expects into a context with the bill's entity number and business key.
 * It then creates the address message job, ties it to the waiting execution and schedules it.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Starts the process a call activity calls: an addressing job of the execution waiting at the call
 * activity asks AddressProcessJobHandler to create the sub-process (jobAction createSubProcess) for
 * the bill, with the called process's number, the way it is called, the caller's process instance (whose
 * model holds the call activity) and the waiting execution, to which the started process is linked.
 */
public class StartCallActivityJobHandler extends AbstractJobHandler {

    public static final String TYPE = "start-callactivity-event";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        if (!executionExist(execution, job)) {
            return;
        }
        Map<String, Object> payload = restoreContext(configuration);
        // The payload's callActivityId must name a call activity of that model. Another element
        // type fails the cast, and a missing one leaves null and fails on the first getter below.
        CallActivity callActivity = (CallActivity) ProcessDefinitionUtil.getBpmnModel(job.getProcessDefinitionId(),
                job.getProcessInstanceId()).getFlowElement((String) payload.get("callActivityId"));
        Map<String, Object> variables = new HashMap<>();
        variables.put(AddressProcessJobHandler.JOB_ACTION, AddressProcessJobHandler.JOB_ACTION_CREATESUBPROCESS);
        variables.put("rootProcessInstanceId", execution.getProcessInstanceId());
        variables.put("superExecutionId", execution.getId());
        variables.put(AddressProcessJobHandler.CALLACTIVITYPROCDEFKEY, callActivity.getCallProcessNumber());
        variables.put(AddressProcessJobHandler.CALLACTIVITYCALLEDWAY, callActivity.getCalledWay());
        Map<String, Object> context = new HashMap<>();
        context.put("businessKey", execution.getBusinessKey());
        context.put("entityNumber", execution.getEntityNumber());
        context.put("variables", variables);
        JobManager jobManager = commandContext.getJobManager();
        JobEntity addressJob = jobManager.createAddressMessageJob(execution.getEntityNumber(), null,
                execution.getBusinessKey(), context);
        // the job belongs to the execution waiting at the call activity: a call by address reads the node, a failure suspends its process
        addressJob.setExecutionId(execution.getId());
        addressJob.setProcessInstanceId(execution.getProcessInstanceId());
        addressJob.setProcessDefinitionId(execution.getProcessDefinitionId());
        // The element id is the call activity's own id, taken from the model element rather than
        // from the payload.
        addressJob.setElementId(callActivity.getId());
        addressJob.setProcessType(execution.getProcessType());
        // Scheduled only after every owner field is set, so the scheduled job already carries its
        // execution, instance, definition, element and process type.
        jobManager.scheduleAsyncJob(addressJob);
    }
}
