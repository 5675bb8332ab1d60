package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/**
 * Hands a to-do job (one channel, built by MessageScheduleHelper) to that channel's handler: the
 * to-do's state says whether it is created, dealt with, deleted (and created again) or checked.
 */
public class AsyncToDoJobHandler extends AbstractJobHandler {

    public static final String TYPE = "async-todo";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        Map<String, Object> payload = restoreContext(configuration);
        String channel = (String) payload.get("channel");
        AbstractMessageServiceHandler handler = ((MessageServiceImpl) commandContext.getMessageService()).getService(channel);
        // An unknown channel only logs and returns normally, so the job ends without an error and
        // nothing is sent.
        if (handler == null) {
            log.info(String.format("job[%s]: channel %s has no handler", job.getId(), channel));
            return;
        }
        MessageContext ctx = SerializationUtils.fromJsonString((String) payload.get("context"), MessageContext.class);
        ToDoInfo info = SerializationUtils.fromJsonString((String) payload.get("model"), ToDoInfo.class);
        handle(handler, ctx, info);
    }

    protected void handle(AbstractMessageServiceHandler handler, MessageContext ctx, ToDoInfo info) {
        // A null state makes this enum switch throw NullPointerException, so the model must carry
        // one. Any state not listed here falls to the default and creates the to-do.
        switch (info.getState()) {
            case DEAL:
                handler.dealToDo(ctx, info);
                break;
            case DELETE:
                handler.deleteToDo(ctx, info);
                break;
            case DELETEANDCREATE:
                // Delete runs first, so the to-do created next is the one left standing.
                handler.deleteToDo(ctx, info);
                handler.createToDo(ctx, info);
                break;
            case CHECK:
            case ONLYCHECK:
                handler.checkTodo(ctx, info);
                break;
            default:
                handler.createToDo(ctx, info);
        }
    }
}
