package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * The definition of a model in a version (modelid, version).
 */
public class ProcDefByModelIdAndVersionMatcher extends MapParamsMatcher<ProcessDefinitionEntity> {
}
