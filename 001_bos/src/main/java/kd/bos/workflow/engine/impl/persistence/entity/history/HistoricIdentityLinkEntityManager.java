package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface HistoricIdentityLinkEntityManager extends EntityManager<HistoricIdentityLinkEntity> {

    List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskId(Long taskId);

    List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByParentTaskId(Long parentTaskId);

    List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskIdUserId(Long taskId, Long userId);

    List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskUserGroupAndType(Long taskId, Long userId, String type);

    /**
     * Users taking part in the tasks under a parent task, with the given subscribe sign.
     */
    List<Long> findParticipantsByParentTaskIdAndSubscribe(Long parentTaskId, boolean subscribe);
}
