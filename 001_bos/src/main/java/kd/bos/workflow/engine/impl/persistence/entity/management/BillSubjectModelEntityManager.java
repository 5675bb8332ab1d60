package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface BillSubjectModelEntityManager extends EntityManager<BillSubjectModelEntity> {
}
