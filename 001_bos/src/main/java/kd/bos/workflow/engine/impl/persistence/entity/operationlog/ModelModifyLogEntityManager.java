/*
 * Declares the manager of model change log rows, with revision numbering per scheme and the
 * building of a log row from a described change.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import java.util.Map;

import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;

public interface ModelModifyLogEntityManager extends EntityManager<ModelModifyLogEntity> {

    Integer generateLatestVersion(Long schemeId);

    ModelModifyLogEntity generateEntity(ResourceEntity resource, IModelModifyLog entity, Process process, Map<String, Object> param);
}
