/*
 * Lists the configuration schemes stored for one process definition id. When excludeSuspended is
 * set, it also drops those whose state is "disable". The manager's list comes back untouched when
 * no filtering is asked for; otherwise a new list is built in the same order.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;

/**
 * The configuration schemes of one process definition; suspended schemes are left out on request.
 */
public class GetDynamicConfigSchemesByProcDefId implements Command<List<DynamicConfigSchemeEntity>>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long procDefId;
    /**
     * When true, schemes in state "disable" are dropped; CreateDefaultConfigSchemeCmd writes that
     * state for a scheme created disabled.
     */
    private boolean excludeSuspended;

    public GetDynamicConfigSchemesByProcDefId(Long procDefId, boolean excludeSuspended) {
        this.procDefId = procDefId;
        this.excludeSuspended = excludeSuspended;
    }

    @Override
    public List<DynamicConfigSchemeEntity> execute(CommandContext commandContext) {
        // One query on the definition id; a definition without schemes yields an empty list.
        List<DynamicConfigSchemeEntity> schemes = commandContext.getDynamicConfigSchemeEntityManager()
                .findByQueryFilters(new QFilter[] {new QFilter("processdefinitionid", "=", procDefId)});
        // Without the flag, the manager's own list is returned as is, not a copy.
        if (!excludeSuspended) {
            return schemes;
        }
        // Sized to the full list as an upper bound.
        List<DynamicConfigSchemeEntity> result = new ArrayList<>(schemes.size());
        for (DynamicConfigSchemeEntity scheme : schemes) {
            // Only the exact value "disable" is removed, and null or any other state is kept; e.g.
            // states enable, disable and null keep the first and the third.
            if (!"disable".equals(scheme.getState())) {
                result.add(scheme);
            }
        }
        return result;
    }
}
