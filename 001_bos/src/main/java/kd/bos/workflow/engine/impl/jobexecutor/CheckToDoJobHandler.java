/*
 * Reuses the parent's execute, so the payload is read the same way, but overrides handle so the
 * handler checks the to-do whatever state the model carries. getType returns its own TYPE, which
 * hides the parent's constant.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/**
 * The timer job a channel that checks its to-dos gets after a to-do was dealt with
 * (DealToDoCmd, MessageScheduleHelper): it asks that channel's handler to check the to-do.
 */
public class CheckToDoJobHandler extends AsyncToDoJobHandler {

    public static final String TYPE = "async-checkToDo";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    protected void handle(AbstractMessageServiceHandler handler, MessageContext ctx, ToDoInfo info) {
        handler.checkTodo(ctx, info);
    }
}
