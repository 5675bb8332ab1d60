/*
 * Compares a row's currentExecutionId with the parameter; a collection or array parameter matches
 * when any element equals it, and a reference field is compared by its id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;

/**
 * Rows of an execution; the parameter is the execution id.
 */
public class HiUserActInstCurrentExecutionIdMatcher implements CachedEntityMatcher<HiUserActInstEntity> {

    @Override
    public boolean isRetained(HiUserActInstEntity entity, Object param) {
        return MapParamsMatcher.fieldMatches(entity, "currentExecutionId", param);
    }
}
