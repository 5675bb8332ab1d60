/*
 * Loads historic identity links for the given task ids, leaving out links whose user id is 0.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;

/**
 * 获取参与信息
 */
public class GetParticipantInfoByTaskIdsCmd implements Command<List<HistoricIdentityLinkEntity>>, Serializable {

    private static final long serialVersionUID = 1L;
    private List<Long> taskIds;

    public GetParticipantInfoByTaskIdsCmd(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    @Override
    public List<HistoricIdentityLinkEntity> execute(CommandContext commandContext) {
        // A null id list gives an empty list without querying.
        if (taskIds != null) {

            QFilter filter = new QFilter("taskid", "in", taskIds);
            // User id 0 is excluded, so links without a user are not returned.
            QFilter filter2 = new QFilter("userid", "!=", 0L);

            // Both filters must hold for a link to be returned.
            return commandContext.getHistoricIdentityLinkEntityManager().findByQueryFilters(new QFilter[]{filter, filter2});
        }
        return new ArrayList<>();
    }

}
