/*
 * Contract for the process model store; updateModel defaults to a plain update.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ModelEntityManager extends EntityManager<ModelEntity> {

    /**
     * The default only delegates to update. ModelEntityManagerImpl overrides it to stamp dates
     * first, so date behaviour depends on which implementation is in use.
     */
    default ModelEntity updateModel(ModelEntity model) {
        return update(model);
    }
}
