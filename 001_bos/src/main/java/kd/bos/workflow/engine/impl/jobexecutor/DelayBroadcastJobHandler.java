/*
 * Records delayed broadcast events and later hands them to wait tasks. insertDelayBroadcastJob
 * stores a job of type delay-broadcast and puts the event number in its operation field.
 * consumeDelayBroadcastJob runs when a wait task is reached. It searches the unconsumed jobs for
 * that event number and takes the first one whose trace or process instance matches and whose
 * event condition holds. That job is marked successful and records its consumer, so the success
 * filter keeps it from being consumed again.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.event.util.WaitEventUtil;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

// 延迟事件广播：注入广播延迟JOB，等待事件触发
public class DelayBroadcastJobHandler {

    /**
     * Stored as jobHandlerType and used as the query key in consumeDelayBroadcastJob, so the
     * insert and the lookup must use the same value.
     */
    public static final String TYPE = "delay-broadcast";

    private Log log = LogFactory.getLog(this.getClass());

    public void insertDelayBroadcastJob(CommandContext commandContext, Long executionId, String eventNumber,
        Map<String, Object> config) {
        ExecutionEntity executionEntity = commandContext.getExecutionEntityManager().findById(executionId);
        JobEntity jobEntity = commandContext.getJobManager().createDelayBroadcastJob(executionEntity, config);
        // The event number goes in the operation column because the consumer filters on operation
        // equal to the wait task's event number.
        jobEntity.setOperation(eventNumber);
        commandContext.getJobEntityManager().insert(jobEntity);
    }

    public boolean consumeDelayBroadcastJob(CommandContext commandContext, ExecutionEntity execution, WaitTask waitTask) {

        JobEntityManager jobEntityManager = commandContext.getJobEntityManager();
        String eventNumber = waitTask.getTimingModel().getEvent();
        QFilter filter1 = new QFilter("jobHandlerType", "=", TYPE);
        QFilter filter2 = new QFilter("operation", "=", eventNumber);
        QFilter filter3 = new QFilter("success", "=", false);
        QFilter[] filters = new QFilter[] {filter1, filter2, filter3};

        // Only jobs for the same event that are not yet consumed (success false) are candidates.
        // An empty result means no broadcast is waiting, and the caller gets false.
        List<JobEntity> entities = jobEntityManager.findByQueryFilters(filters);
        if (entities.isEmpty()) {
            log.info("findDelayBroadcastJob: entities is empty");
            return false;
        }

        for (JobEntity entity : entities) {
            String configuration = entity.getJobHandlerConfiguration();
            // A job without configuration has no scope or condition to match, so it is skipped
            // rather than failed.
            if (WfUtils.isEmpty(configuration)) {
                log.info(String.format("findDelayBroadcastJob: entityId: %s configuration is empty.", entity.getId()));
                continue;
            }
            Map<String, Object> config = SerializationUtils.fromJsonString(configuration, Map.class);
            String scope = (String) config.get("scope");

            String biztraceNo = (String) config.get("biztraceno");
            String traceNo = (String) execution.getVariable("biztraceno");

            log.info(String.format("entityId: %s, scope: %s, biztraceNo: %s, traceNo: %s", entity.getId(), scope,
                biztraceNo, traceNo));

            // && binds tighter than ||, so this matches in two cases: the job's scope is
            // bizTraceNo and its biztraceno equals the execution's biztraceno variable, or, for
            // any scope, the job came from the same process instance. For example, scope
            // bizTraceNo with biztraceno T1 matches an execution whose variable is T1 even in
            // another process.
            if ("bizTraceNo".equals(scope) && biztraceNo != null && biztraceNo.equals(traceNo)
                || execution.getProcessInstanceId().equals(entity.getProcessInstanceId())) {
                boolean ret = WaitEventUtil.hasTrueEventCondition(waitTask, execution, config);
                log.info(String.format("condition result: %s", ret));
                // Only the first job whose condition holds is consumed; the remaining candidates
                // stay available for other waiting tasks.
                if (ret) {
                    // 消费Job
                    entity.setSuccess(true);
                    entity.setEndTime(WfUtils.now());
                    Map<String, Object> consumer = new HashMap<>();
                    consumer.put("procInstId", execution.getProcessInstanceId());
                    consumer.put("executionId", execution.getId());
                    consumer.put("activityId", waitTask.getId());
                    consumer.put("entityNumber", execution.getEntityNumber());
                    consumer.put("businessKey", execution.getBusinessKey());
                    // The consumer details are written back into the stored configuration, so the
                    // consumed job shows which process, execution and activity used it.
                    config.put("consumer", consumer);
                    entity.setJobHandlerConfiguration(SerializationUtils.toJsonString(config));
                    jobEntityManager.update(entity);
                    return true;
                }
            } else {
                log.info(String.format("mismatch entityId: %s config: %s", entity.getId(), config));
            }
        }

        return false;
    }
}
