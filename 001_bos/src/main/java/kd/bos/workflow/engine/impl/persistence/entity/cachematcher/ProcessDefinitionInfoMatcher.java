/*
 * Compares a definition info's processDefinitionId with the parameter, using the shared field
 * rule, so a single id, a collection or an array of ids all work.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntity;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;

/**
 * Infos of a process definition; the parameter is the definition id.
 */
public class ProcessDefinitionInfoMatcher implements CachedEntityMatcher<ProcessDefinitionInfoEntity> {

    @Override
    public boolean isRetained(ProcessDefinitionInfoEntity entity, Object param) {
        return MapParamsMatcher.fieldMatches(entity, "processDefinitionId", param);
    }
}
