/*
 * Matches cached user activity rows by a map of currentActId and proInstId, and keeps only rows
 * whose end time is still empty.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;

/**
 * Open rows of an activity of a process instance (currentActId, proInstId).
 */
public class HiUserActInstCuActidAndProinstIdEndMatcher extends MapParamsMatcher<HiUserActInstEntity> {

    /**
     * Only rows still open (no end time) answer, as in the query.
     */
    @Override
    public boolean isRetained(HiUserActInstEntity entity, Object param) {
        // Closed rows are rejected before any map entry is compared.
        return entity.getDynamicObject().get("endTime") == null && super.isRetained(entity, param);
    }
}
