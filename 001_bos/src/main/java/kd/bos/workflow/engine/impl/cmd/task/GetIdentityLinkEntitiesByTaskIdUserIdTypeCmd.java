/*
 * Returns the identity links a user holds on a task for one link type.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

/**
 * The participant rows of one type that a user holds on a task.
 */
public class GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd implements Command<List<IdentityLinkEntity>> {

    private Long taskId;
    private Long userId;
    private String type;

    public GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd(Long taskId, Long userId, String type) {
        this.taskId = taskId;
        this.userId = userId;
        this.type = type;
    }

    @Override
    public List<IdentityLinkEntity> execute(CommandContext commandContext) {
        // No checks happen here, so null arguments and the order of results are left to
        // findIdentityLinkByTaskUserAndType.
        return commandContext.getIdentityLinkEntityManager().findIdentityLinkByTaskUserAndType(taskId, userId, type);
    }
}
