package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;

/**
 * Rows of a process instance with the given join flag (proInstId, joinFlag).
 */
public class HiUserActInstProInstIdAndJoinFlagMatcher extends MapParamsMatcher<HiUserActInstEntity> {
}
