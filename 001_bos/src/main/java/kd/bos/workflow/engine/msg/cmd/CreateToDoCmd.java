package kd.bos.workflow.engine.msg.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/**
 * Creates the to-do of a task on the task channels: for the given users, or for everybody who
 * takes part in the task. The scene (to-do, transfer, coordination) picks the message template.
 */
public class CreateToDoCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;
    private static Log logger = LogFactory.getLog(CreateToDoCmd.class);
    private static final String TOHANDLE = "toHandle";

    private Long taskId;
    private TaskEntity task;
    private boolean async = true;
    private String type = MessageTypeEnum.TODO.getNumber();
    /**
     * null means every participant of the task; an empty list is kept as given and makes execute
     * stop with no receiver.
     */
    private List<Long> userIds;
    /**
     * When not null, this replaces the task subject as the to-do title.
     */
    private LocaleString subject;

    public CreateToDoCmd(Long taskId, TaskEntity task, boolean async) {
        this.taskId = taskId;
        this.task = task;
        this.async = async;
    }

    public CreateToDoCmd(Long taskId, TaskEntity task, boolean async, String type) {
        this(taskId, task, async);
        this.type = type;
    }

    public CreateToDoCmd(Long taskId, TaskEntity task, boolean async, String type, List<Long> userIds) {
        this(taskId, task, async, type);
        this.userIds = userIds;
    }

    public CreateToDoCmd(Long taskId, TaskEntity task, boolean async, String type, List<Long> userIds, LocaleString subject) {
        this(taskId, task, async, type, userIds);
        this.subject = subject;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // A task entity given to the constructor takes precedence over taskId, so no lookup is
        // done.
        TaskEntity taskEntity = task != null ? task : commandContext.getTaskEntityManager().findById(taskId);
        if (taskEntity == null) {
            logger.info(String.format("createToDoCmd-task[%s] not found", taskId));
            return null;
        }
        if (BpmnModelUtil.instanceofSSCApprover(taskEntity.getCategory())) {
            logger.info(String.format("sscapprove task[%s] gets no to-do", taskEntity.getId()));
            return null;
        }
        // For example, with userIds null and identity links for users 5, 7 and 5, the receivers
        // are [5, 7].
        List<Long> receivers = userIds != null ? userIds : getParticipants(commandContext, taskEntity.getId());
        if (receivers.isEmpty()) {
            logger.info(String.format("createToDoCmd-task[%s] has no receiver", taskEntity.getId()));
            return null;
        }
        ToDoInfo info = buildModel(commandContext, taskEntity, receivers);
        MessageContext ctx = MessageServiceUtil.buildMessageContext(taskEntity);
        logger.info(String.format("createToDoCmd-taskid:%s-type:%s-users:%s-async:%s", info.getTaskId(), type, receivers, async));
        // In async mode the whole to-do goes to MessageScheduleHelper, even when its notify type
        // is empty, and no channel is called here.
        if (async) {
            MessageScheduleHelper.sendToDoAsync(ctx, info);
            return null;
        }
        // In sync mode, a to-do with no notify type has no channel to go to.
        if (WfUtils.isEmpty(info.getNotifyType())) {
            return null;
        }
        MessageServiceImpl impl = (MessageServiceImpl) commandContext.getMessageService();
        // The notify type is a comma-separated list of channel keys, so "email, sms" calls the
        // email and sms handlers; a key with no registered handler is skipped.
        for (String channel : info.getNotifyType().split(",")) {
            AbstractMessageServiceHandler handler = impl.getService(channel.trim());
            if (handler != null) {
                handler.createToDo(ctx, info);
            }
        }
        return null;
    }

    /** The to-do of the task for the given receivers (everybody who takes part in it when none are given). */
    public ToDoInfo buildModel(CommandContext commandContext, TaskEntity taskEntity, List<Long> receivers) {
        // When called from execute the list is never empty here; the fallback serves only direct
        // callers.
        if (receivers == null || receivers.isEmpty()) {
            receivers = getParticipants(commandContext, taskEntity.getId());
        }
        ToDoInfo info = new ToDoInfo();
        info.setTaskId(taskEntity.getId());
        info.setUserIds(receivers);
        info.setBizType(type);
        // The scene number serves as both the business type and the template scene.
        info.setTplScene(type);
        info.setState(ToDoInfo.State.CREATE);
        // Every to-do opens the task among the user's tasks to handle.
        info.setUrl(MessageServiceUtil.buildWebPageForTaskEntity(taskEntity, TOHANDLE));
        // Uses the constructor's subject first, otherwise the task subject; with neither, the
        // title and content stay unset.
        LocaleString title = subject != null ? subject
                : WfMultiLangUtils.changeILocaleStringToLocaleString(taskEntity.getSubject());
        if (title != null) {
            info.setToDoTitle(title);
            info.setToDoContent(title);
            // The LocaleString fields keep every language, while the plain fields keep only the
            // current language's text.
            info.setTitle(title.getLocaleValue());
            info.setContent(title.getLocaleValue());
        }
        // The channels come from the notify type configured for task nodes, not from the task
        // itself.
        info.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("task"));
        return info;
    }

    private List<Long> getParticipants(CommandContext commandContext, Long id) {
        List<IdentityLinkEntity> links = commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskId(id);
        List<Long> ids = new ArrayList<>(links.size());
        for (IdentityLinkEntity link : links) {
            // Links without a user id are skipped and duplicates are dropped, keeping the order in
            // which users are first seen.
            if (link.getUserId() != null && !ids.contains(link.getUserId())) {
                ids.add(link.getUserId());
            }
        }
        return ids;
    }
}
