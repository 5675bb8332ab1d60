/*
 * Deletes a task's to-do messages for a given list of users. `execute` validates its input and
 * builds a DELETE model. The notify channels come from the live task's end type, else the history
 * task's end type, else the default for the "task" node. The model is then either queued once
 * asynchronously or deleted per channel through handlers that can sync, with the remaining
 * channels queued as one async send. A helper can also dispatch an event holding the current call
 * stack for tracing a deletion.
 */
package kd.bos.workflow.engine.msg.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 删除代办命令
 */
public class DeleteToDoCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    private static Log logger = LogFactory.getLog(DeleteToDoCmd.class);

    private Long taskId;

    /**
     * Must be non-empty; `argumentsCheck` rejects null or empty lists.
     */
    private List<Long> userIds;

    private boolean async = true;

    /**
     * Defaults to false and is only copied onto the model.
     */
    private boolean check = false;

    public DeleteToDoCmd(Long taskId, List<Long> userIds, boolean async, boolean check) {
        this.taskId = taskId;
        this.userIds = userIds;
        this.async = async;
        this.check = check;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // 参数校验
        argumentsCheck();

        // 消息服务上下文
        MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);
        ToDoInfo model = new ToDoInfo();
        model.setTaskId(taskId);
        model.setUserIds(userIds);
        model.setState(ToDoInfo.State.DELETE);
        model.setCheck(check);
        // Channel lookup order: the live task, then the history task, then the default for the
        // generic "task" node. The first of these found decides the notify type.
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task != null) {
            model.setNotifyType(MessageServiceUtil.getChangeNotifyType(task.getEndType()));
        } else {
            // The history manager is reached through the thread's current command context rather
            // than the `commandContext` parameter.
            HistoricTaskInstanceEntity hisTask = Context.getCommandContext().getHistoricTaskInstanceEntityManager().findById(taskId);
            if (hisTask != null) {
                model.setNotifyType(MessageServiceUtil.getChangeNotifyType(hisTask.getEndType()));
            } else {
                model.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("task"));
            }
        }

        // Async mode sends one message covering every channel of the notify type.
        if (async) {
            MessageScheduleHelper.sendToDoAsync(ctx, model);
        } else {
            if (WfUtils.isNotEmpty(model.getNotifyType())) {
                // Channels are used as split, without trimming, so the string must not carry
                // spaces around commas.
                String[] todoChannels = model.getNotifyType().split(",");
                List<String> chas = new ArrayList<String>(Arrays.asList(todoChannels));
                for (String channel : todoChannels) {
                    try {
                        MessageServiceImpl impl = (MessageServiceImpl)commandContext.getMessageService();
                        AbstractMessageServiceHandler messageServiceHandler = impl.getService(channel);
                        if (MessageScheduleHelper.canSynch(channel, messageServiceHandler)) {
                            // A channel removed here is left out of the async batch sent after the
                            // loop.
                            chas.remove(channel);
                            messageServiceHandler.deleteToDo(ctx, model);
                            logger.info(String.format("invoke synchronization successfully, taskId: %s, channel: %s", model.getTaskId(), channel));
                        }
                    } catch (Exception e) {
                        // On failure the whole model with its full notify type is queued, and only
                        // the exception message is logged.
                        MessageScheduleHelper.sendToDoAsync(ctx, model);
                        logger.error(e.getMessage());
                    }
                }
                // Any channels not handled inline are joined and sent as one async message. The
                // model's notify type is overwritten with just those channels.
                if (chas != null && chas.size() > 0) {
                    String channelArray = MessageScheduleHelper.getChannelInfo(chas);
                    if (channelArray.length() > 0) {
                        model.setNotifyType(channelArray);
                        MessageScheduleHelper.sendToDoAsync(ctx, model);
                    }
                }
            }
        }
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("deleteToDoCmd-execute") {
            @Override
            public void closed(CommandContext commandContext) {
                super.closed(commandContext);
            }
        });
        return null;
    }

    /**
     * @param commandContext
     * @function 添加栈信息事件，方便排查问题
     */
    private void addCallStackInfoToEventLog(CommandContext commandContext) {

        // Does nothing unless the event dispatcher is enabled, so the stack walk costs nothing
        // otherwise.
        if (commandContext.getEventDispatcher().isEnabled()) {

            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            StringBuilder sb = new StringBuilder("Deleting to-do message for task: ").append(taskId).append("\n");
            if (stack != null) {
                // Caps the trace at 25 frames; a 40-frame stack gives the header line plus 25
                // frame lines.
                int size = Math.min(stack.length, 25);
                for (int i = 0; i < size; i++) {
                    StackTraceElement element = stack[i];
                    sb.append(element).append('\n');
                }
            } else {
                logger.info("stack is null!");
            }
            // The event needs the task's definition, execution, process and business data, so a
            // task that is no longer live only produces a log line.
            TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            if (task != null) {
                commandContext.getEventDispatcher()
                        .dispatchEvent(
                                ActivitiEventBuilder.createAsyncMessageEvent(ActivitiEventType.JOB_EXECUTIONING, "async-todo", sb.toString(), task.getTaskDefinitionKey(),
                                        task.getExecutionId(), task.getProcessInstanceId(), task.getProcessDefinitionId(), task.getBusinessKey(), taskId,task.getEntityNumber()));
            } else {
                logger.info("task is null! " + taskId);
            }
        }

    }

    /**
     * Throws before any model is built or any message is sent.
     */
    private void argumentsCheck() {
        if (taskId == null) {
            throw new WFIllegalArgumentException("taskId is null");
        }
        if (userIds == null || userIds.isEmpty()) {
            throw new WFIllegalArgumentException("userIds is null or empty");
        }
    }

}
