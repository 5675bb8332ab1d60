/*
 * Queues one message that asks the message layer to delete a task's existing to-dos and create new
 * ones. It loads the task and builds the to-do model through `CreateToDoCmd.buildModel`. It then
 * fills in defaults for the users and the to-do type, sets the DELETEANDCREATE state, and sends
 * the model with `sendToDoAsync`. The `async` flag is only handed to `CreateToDoCmd`; the send
 * itself is always asynchronous.
 */
package kd.bos.workflow.engine.msg.cmd;

import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 删除代办并创建新的消息命令
 */
public class DeleteDealToDoAndCreateToDoCmd implements Command<Void> {

    private Long taskId;

    private boolean async = true;

    /**
     * Optional; when null or empty it is filled from the built model during `execute`.
     */
    private List<Long> userIds;

    private String todoType;

    public DeleteDealToDoAndCreateToDoCmd(Long taskId, boolean async) {
        this.taskId = taskId;
        this.async = async;
    }

    public DeleteDealToDoAndCreateToDoCmd(Long taskId, boolean async, List<Long> userIds, String todoType) {
        this.taskId = taskId;
        this.async = async;
        this.userIds = userIds;
        this.todoType = todoType;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (taskId == null) {
            throw new WFIllegalArgumentException("taskId is null!");
        }
        // The entity found here is handed to `buildModel` together with the id.
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        ToDoInfo model = new CreateToDoCmd(taskId, task, async).buildModel(commandContext, task, userIds);
        // The fallback writes into the field, so the recipients come from the model unless the
        // caller supplied some.
        if (userIds == null || userIds.isEmpty()) {
            userIds = model.getUserIds();
        }
        model.setTodoType(WfUtils.isEmpty(todoType)?MessageTypeEnum.TODO.getNumber():todoType);
        model.setState(ToDoInfo.State.DELETEANDCREATE);
        // The context is built from the task id alone, not from the loaded entity.
        MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);
        MessageScheduleHelper.sendToDoAsync(ctx, model);
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("deleteDealToDoAndCreateToDoCmd-execute") {
            @Override
            public void closed(CommandContext commandContext) {
                super.closed(commandContext);
            }
        });
        return null;
    }

}
