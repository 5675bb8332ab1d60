package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface TaskHandleLogEntityManager extends EntityManager<TaskHandleLogEntity> {

    List<TaskHandleLogEntity> findEntitiesByTaskIdAndType(Long taskId, String type);
}
