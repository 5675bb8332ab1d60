/*
 * Handles donothing-event jobs, which do no workflow work beyond marking the job and, for MQ tool
 * checks, recording a result in the cache.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class DothingJobHandler extends AbstractJobHandler {

    public static final String TYPE = "donothing-event";

    public static final String MQ_SUPPORT_TOOL = "mq_support_tool";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution,
        CommandContext commandContext) {
        // The marker is appended to whatever message the job already holds.
        job.setExceptionMessage(job.getExceptionMessage() + " donothing");
        if (!WfUtils.isEmpty(configuration)) {
            try {
                log.info(String.format("send job[%s] to mq test, executed normally", job.getId()));
                Map<String, Object> map = SerializationUtils.fromJsonString(configuration, Map.class);
                // The cache is updated only when the mq_support_tool key holds that same text,
                // compared case-insensitively. String.valueOf turns a missing key into "null",
                // which does not match.
                if (map != null && MQ_SUPPORT_TOOL.equalsIgnoreCase(String.valueOf(map.get(MQ_SUPPORT_TOOL)))) {
                    WfCacheHelper.putCurrentMQDealResult();
                }
            } catch (Exception e) {
                log.error(WfUtils.getExceptionStacktrace(e));
            }
        }
    }

}
