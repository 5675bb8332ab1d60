/*
 * Runs the delegate setting manager's query for the enabled delegate settings from inside the
 * command context, excluding curDelegateId, and returns the manager's list as is.
 */
package kd.bos.workflow.engine.impl.cmd.management.delegatesetting;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;

/**
 * The enabled delegate settings other than the given one.
 */
public class GetEnableDelegateSettingEntitiesCmd implements Command<List<DelegateSettingEntity>>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Handed unchanged to the manager, which does the exclusion.
     */
    private Long curDelegateId;

    public GetEnableDelegateSettingEntitiesCmd(Long curDelegateId) {
        this.curDelegateId = curDelegateId;
    }

    @Override
    public List<DelegateSettingEntity> execute(CommandContext commandContext) {
        // The filtering is done by the manager; this command only supplies the context.
        return commandContext.getDelegateSettingEntityManager().getEnableDelegateSettingEntities(curDelegateId);
    }
}
