/*
 * Keeps a cached job when its processInstanceId matches the parameter and its state is CREATED,
 * PREEXECUTING or EXECUTING.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;

/**
 * Jobs of a process instance that have not run to an end; the parameter is the instance id.
 */
public class SuspendJobsByProcInstMatcher implements CachedEntityMatcher<JobEntity> {

    @Override
    public boolean isRetained(JobEntity entity, Object param) {
        // The state is read before the instance test, so every job's state is mapped through
        // JobStateEnum.of even when the instance differs.
        JobStateEnum state = JobStateEnum.of(entity.getState());
        return MapParamsMatcher.fieldMatches(entity, "processInstanceId", param)
                && (state == JobStateEnum.CREATED || state == JobStateEnum.PREEXECUTING || state == JobStateEnum.EXECUTING);
    }
}
