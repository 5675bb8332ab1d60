/*
 * Adds lookups and deletes of rule-task relation entities, keyed by task id combined with a type,
 * one or more user ids, a mark id or a rule id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface RuleTaskRelationEntityManager extends EntityManager<RuleTaskRelationEntity> {

    RuleTaskRelationEntity getRelationEntityByTaskIdAndType(Long taskId, String type, Long userId);

    List<RuleTaskRelationEntity> getRelationEntitysByTaskIdAndType(Long taskId, String type, List<Long> userIds);

    List<RuleTaskRelationEntity> getRelationEntityByParams(String type, Long taskId, Long markid, Long userid, Long ruleid);

    void deleteEntitiesByTaskIdAndType(Long taskId, String type);

    void deleteEntitiesByTaskIdAndUid(Long taskId, List<Long> uids);

    /**
     * These two deletes take the user id as a String, while the lookups above take Long user ids.
     */
    void deleteEntitiesByTaskIdAndTypeAndUserId(Long taskId, String type, String userId);

    void deleteEntitiesByTaskIdAndUserId(Long taskId, String userId);
}
