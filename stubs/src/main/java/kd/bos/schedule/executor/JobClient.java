/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobHandler;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;

/**
 * Sends jobs to the schedule: a job runs at once on the handler registered for its type; the context
 * the handler sets up for itself is dropped afterwards, the sender keeps its own.
 */
public class JobClient {
    private static final Map<JobType, JobHandler> HANDLERS = new HashMap<>();

    public static void register(JobType type, JobHandler handler) {
        HANDLERS.put(type, handler);
    }

    public static void dispatch(JobInfo jobInfo) {
        JobHandler handler = HANDLERS.get(jobInfo.getJobType());
        if (handler == null) {
            throw new IllegalStateException("no job handler for " + jobInfo.getJobType());
        }
        RequestContext rc = RequestContext.get();
        MessageInfo message = new MessageInfo();
        message.setTitle(jobInfo.getName());
        message.setTaskId(jobInfo.getId());
        message.setMessageType(jobInfo.getJobType() == JobType.WORKFLOW ? MessageType.WorkFlowJOB : MessageType.JOB);
        message.setTenantId(rc.getTenantId());
        message.setAccountId(rc.getAccountId());
        message.getBody().put("job", jobInfo);
        try {
            handler.execute(rc, message, jobInfo);
        } finally {
            RequestContext.set(rc);
        }
    }
}
