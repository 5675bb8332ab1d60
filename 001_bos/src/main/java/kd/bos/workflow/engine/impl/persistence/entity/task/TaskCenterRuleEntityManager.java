/*
 * Finds a user's task center rules, either all of them or those outside folders. It also matches a
 * task against the given users' auto-transfer rules, answering one boolean per user id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;
import java.util.Map;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface TaskCenterRuleEntityManager extends EntityManager<TaskCenterRuleEntity> {

    List<TaskCenterRuleEntity> getTaskCenterRulesByUserId(Long userId);

    List<TaskCenterRuleEntity> getNoFolderTaskCenterRulesByUserId(Long userId);

    Map<Long,Boolean> matchAutoTransferRule(final TaskEntity task, List<Long> userIds);
}
