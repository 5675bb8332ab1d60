/*
 * Looks up the single transfer log for the task and owner and finds the transferee's coordinate
 * link from it. It rewrites that link, and the first matching history link, to the owner in place
 * rather than deleting and creating them. The to-dos then move the same way: the transferee's is
 * deleted and a coordinate to-do is created for the owner. The log is deleted last.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.exception.TaskErrorCodeEnum;

/**
 * Takes back a coordinate task the owner transferred: the transferee's coordinate record goes back
 * to the owner, with its to-do, and the transfer log goes. The counterpart of
 * WithdrawTransferTaskCmd for coordinate records; a failure is thrown.
 */
public class WithdrawTransferCoordinateTaskCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;
    private static final String COORDINATE = "coordinate";

    private Long taskId;
    private Long ownerId;

    public WithdrawTransferCoordinateTaskCmd(Long taskId, Long ownerId) {
        this.taskId = taskId;
        this.ownerId = ownerId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            throw new KDBizException(TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
        }
        // The log is matched on task, owner and type "transfer"; its assignee is the user the
        // owner transferred to.
        List<TaskHandleLogEntity> logs = commandContext.getTaskHandleLogEntityManager().findByQueryFilters(
                new QFilter[] { new QFilter("taskid", "=", taskId), new QFilter("ownerid", "=", ownerId),
                        new QFilter("type", "=", "transfer") });
        if (logs == null || logs.isEmpty()) {
            throw new KDBizException(TaskErrorCodeEnum.NOT_EXTIS_HANDLE_LOG.getDesc());
        }
        // Two or more transfer logs for this owner and task are refused, so only a single transfer
        // is ever taken back.
        if (logs.size() >= 2) {
            throw new KDBizException(TaskErrorCodeEnum.EXTIS_TRANSFER_TWO.getDesc());
        }
        TaskHandleLogEntity log = logs.get(0);
        Long transfererId = log.getAssigneeid();
        List<IdentityLinkEntity> links = commandContext.getIdentityLinkEntityManager()
                .findIdentityLinkByTaskUserAndType(taskId, transfererId, COORDINATE);
        // Without a coordinate link for the transferee the transfer cannot be undone; nothing has
        // been changed at this point.
        if (links == null || links.isEmpty()) {
            throw new KDBizException(TaskErrorCodeEnum.WITHDRAW_TRANSFER_TASK_FAILE.getDesc());
        }
        // Only the first link is rewritten: the user name and display text are recomputed for the
        // owner, and the read time is cleared.
        IdentityLinkEntity link = links.get(0);
        link.setUserId(ownerId);
        link.setUserName(WfUtils.findUserName(ownerId));
        link.setUserNameFormatter(ParticipantHelper.getParticipantDisplayInfo(task, ownerId));
        link.setReadTime(null);
        commandContext.getIdentityLinkEntityManager().update(link);

        List<HistoricIdentityLinkEntity> hiLinks = commandContext.getHistoricIdentityLinkEntityManager()
                .findHistoricIdentityLinksByTaskUserGroupAndType(taskId, transfererId, COORDINATE);
        // The history side is optional; with no history link only the runtime link changes.
        if (hiLinks != null && !hiLinks.isEmpty()) {
            HistoricIdentityLinkEntity hiLink = hiLinks.get(0);
            hiLink.setUserId(ownerId);
            hiLink.setUserName(WfUtils.findUserName(ownerId));
            hiLink.setUserNameFormatter(ParticipantHelper.getParticipantDisplayInfo(task, ownerId));
            hiLink.setReadTime(null);
            commandContext.getHistoricIdentityLinkEntityManager().update(hiLink);
        }
        // The to-dos follow the link: removed for the transferee, created for the owner.
        commandContext.getMessageService().deleteToDo(taskId, Collections.singletonList(transfererId));
        commandContext.getMessageService().createCoordinateToDo(taskId, Collections.singletonList(ownerId));
        // Deleting the log last leaves no transfer record, so the same transfer cannot be taken
        // back twice.
        commandContext.getTaskHandleLogEntityManager().delete(log);
        return null;
    }
}
