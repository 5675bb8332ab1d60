/*
 * Declares store access for to-do groups, with a lookup of every group that has a given rule text.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface TaskToDoGroupEntityManager extends EntityManager<TaskToDoGroupEntity> {

    List<TaskToDoGroupEntity> getTaskToDoGroupEntityByRule(String rule);
}
