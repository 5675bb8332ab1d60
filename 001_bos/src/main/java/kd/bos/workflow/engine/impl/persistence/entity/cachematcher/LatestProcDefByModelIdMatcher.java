package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * Definitions of a model (modelId).
 */
public class LatestProcDefByModelIdMatcher extends MapParamsMatcher<ProcessDefinitionEntity> {
}
