package kd.bos.workflow.engine.msg.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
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
 * 删除待办任务
 */
public class CoordinateRecordToDoCmd implements Command<Void>,Serializable {

    private static final long serialVersionUID = 1L;
    private static Log logger = LogFactory.getLog(CoordinateRecordToDoCmd.class);
    private Long taskId;
    private List<Long> userIds;
    /**
     * The initializer has no effect because the only constructor always assigns this field.
     */
    private boolean async = true;//默认true为异步方式删除
    private boolean check;

    public CoordinateRecordToDoCmd(Long taskId, List<Long> userIds, boolean async,boolean check) {
        this.taskId = taskId;
        this.userIds = userIds;
        this.async = async;
        this.check=check;
    }

    @Override
    public Void execute(CommandContext commandContext) {
         // Rejects a null taskId and a null or empty userIds before any lookup or context
         // building.
         argumentsCheck();
        MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);
        ToDoInfo model = new ToDoInfo();
        model.setTaskId(taskId);
        model.setUserIds(userIds);
        model.setState(ToDoInfo.State.DEAL);
        model.setCheck(check);
        // Uses the running task first. The historic task is used only when the runtime task is
        // gone.
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        // 根据任务是否结束查找消息推送渠道
		if (task != null) {
			model.setNotifyType(MessageServiceUtil.getChangeNotifyType(task.getEndType()));
		} else {
			HistoricTaskInstanceEntity hisTask = Context.getCommandContext().getHistoricTaskInstanceEntityManager().findById(taskId);
			if(hisTask != null) {
				model.setNotifyType(MessageServiceUtil.getChangeNotifyType(hisTask.getEndType()));
			} else {
				model.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("task"));
			}
			
		}
        // In async mode the scheduler receives the model with every resolved channel.
        if (async) {
            MessageScheduleHelper.sendToDoAsync(ctx, model);
        } else if (WfUtils.isNotEmpty(model.getNotifyType())){
            String[] todoChannels = model.getNotifyType().split(",");
            // Holds the channels not yet handled synchronously. For example, with "a,b" where only
            // a can sync, a is removed and handled directly and b is queued afterwards.
            List<String> chas=new ArrayList<>(Arrays.asList(todoChannels));
            for (String channel: todoChannels) {
                try {
                    // The handler lookup per channel requires the command context's message
                    // service to be a MessageServiceImpl.
                    MessageServiceImpl impl =(MessageServiceImpl) commandContext.getMessageService();
                    AbstractMessageServiceHandler messageServiceHandler = impl.getService(channel);
                    if (WfUtils.isNotEmpty(channel) && MessageScheduleHelper.canSynch(channel,messageServiceHandler)) {
                        chas.remove(channel);
                        messageServiceHandler.deleteToDo(ctx,model);
                        logger.info(String.format("invoke synchronization successfully, taskId: %s, channel: %s", model.getTaskId(), channel));
                    }

                } catch (Exception e) {
                    // 同步处理失败时改为异步发送
                    MessageScheduleHelper.sendToDoAsync(ctx,model);
                    logger.error(e.getMessage());
                }
            }
            if (chas!=null&&chas.size() > 0) {
                // Joins the leftover channels. An empty result skips the async send.
                String channelArray = MessageScheduleHelper.getChannelInfo(chas);
                if (channelArray.length() > 0) {
                    model.setNotifyType(channelArray);
                    MessageScheduleHelper.sendToDoAsync(ctx,model);
                }
            }
        }
        // The registered listener only delegates to the default close behaviour under the name
        // "deleteToDoCmd-execute".
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("deleteToDoCmd-execute"){

            @Override
            public void closed(CommandContext commandContext) {
                super.closed(commandContext);
            }
        });
        return null;
    }

    private void argumentsCheck() {
        if (taskId == null) {
            throw new WFIllegalArgumentException("taskId is null");
        }
        if (userIds == null || userIds.isEmpty()) {
            throw new WFIllegalArgumentException("userIds is null or empty");
        }

    }

}
