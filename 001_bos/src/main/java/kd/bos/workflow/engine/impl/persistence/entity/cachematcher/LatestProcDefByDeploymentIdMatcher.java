package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * Definitions of a deployment (deploymentId).
 */
public class LatestProcDefByDeploymentIdMatcher extends MapParamsMatcher<ProcessDefinitionEntity> {
}
