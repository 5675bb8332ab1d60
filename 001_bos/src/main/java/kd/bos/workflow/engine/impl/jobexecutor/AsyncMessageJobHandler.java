/*
 * Rebuilds a message context and message from a job's configuration and sends them with
 * SendMessageCmd inside the job's own command context.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.msg.cmd.SendMessageCmd;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Sends the message of a message job (built by MessageScheduleHelper) at once on the channels of
 * its notify type.
 */
public class AsyncMessageJobHandler extends AbstractJobHandler {

    public static final String TYPE = "async-message";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        // The configuration decodes to a map whose "context" and "model" entries hold JSON
        // strings; the casts below fail if either entry is not a string.
        Map<String, Object> payload = restoreContext(configuration);
        MessageContext ctx = SerializationUtils.fromJsonString((String) payload.get("context"), MessageContext.class);
        MessageInfo message = SerializationUtils.fromJsonString((String) payload.get("model"), MessageInfo.class);
        // The command runs straight on the job's command context rather than through a command
        // executor, so no new context is opened for the send.
        new SendMessageCmd(ctx, message, false).execute(commandContext);
    }
}
