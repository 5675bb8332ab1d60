/*
 * Declares how history copies of runtime dynamic changes are written, keyed by the runtime
 * change's id, and how every copy of one process instance is read back.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;

public interface HistoricDynamicResourceEntityManager extends EntityManager<HistoricDynamicResourceEntity> {

    /**
     * Writes the history copy of the change under its id: new or updated.
     */
    void recordDynamicResource(DynamicResourceEntity dynamicResource);

    List<HistoricDynamicResourceEntity> findByProcessInstanceId(Long processInstanceId);
}
