/*
 * Re-points the tasks folded into each given composite task once that composite leaves. For each
 * composite id it collects the other tasks whose runtime participant rows point at it and picks
 * the lowest of their ids as the new composite. It then rewrites both the runtime and the historic
 * participant rows with the same filters, so the two stay in step. A composite with no other
 * members is skipped.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;
import java.util.TreeSet;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;

/**
 * Gives the tasks folded into a composite task a new composite when the composite leaves: the
 * first of them (lowest id) is shown again as the composite and the others are folded into it,
 * in the runtime and the historic participants alike.
 */
public class RevoteCompositeTaskIdCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Long> compositeTaskIds;

    public RevoteCompositeTaskIdCmd(List<Long> compositeTaskIds) {
        this.compositeTaskIds = compositeTaskIds;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        IdentityLinkEntityManager linkManager = commandContext.getIdentityLinkEntityManager();
        HistoricIdentityLinkEntityManager hiLinkManager = commandContext.getHistoricIdentityLinkEntityManager();
        for (Long compositeTaskId : compositeTaskIds) {
            // Selects rows folded into this composite, excluding the composite's own rows.
            QFilter[] filters = {new QFilter("compositetaskid", "=", compositeTaskId),
                    new QFilter("taskid", "!=", compositeTaskId)};
            List<IdentityLinkEntity> links = linkManager.findByQueryFilters(filters);
            // A TreeSet drops duplicate task ids and keeps them sorted, so first() is the lowest
            // id.
            TreeSet<Long> memberTaskIds = new TreeSet<>();
            for (IdentityLinkEntity link : links) {
                memberTaskIds.add(link.getTaskId());
            }
            if (memberTaskIds.isEmpty()) {
                continue;
            }
            // With members 105, 102 and 109, task 102 gets composite id 0 and is displayed, while
            // 105 and 109 point at 102 and stay hidden.
            Long newCompositeTaskId = memberTaskIds.first();
            for (IdentityLinkEntity link : links) {
                boolean isNew = newCompositeTaskId.equals(link.getTaskId());
                link.setCompositeTaskId(isNew ? 0L : newCompositeTaskId);
                link.setDisplay(isNew);
                linkManager.update(link);
            }
            // Historic rows take the new composite chosen from the runtime rows; when the runtime
            // has no members, the historic rows are left untouched.
            for (HistoricIdentityLinkEntity hiLink : hiLinkManager.findByQueryFilters(filters)) {
                boolean isNew = newCompositeTaskId.equals(hiLink.getTaskId());
                hiLink.setCompositeTaskId(isNew ? 0L : newCompositeTaskId);
                hiLink.setDisplay(isNew);
                hiLinkManager.update(hiLink);
            }
        }
        return null;
    }
}
