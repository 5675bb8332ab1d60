/*
 * Declares the persistence contract for historic activity instances of workflow runs. It covers
 * lookups keyed by process instance, execution, task, activity id, source or target id, business
 * key and join flag, plus bulk deletion by process instance. Implementations supply every query.
 * The single default method, exist, is built only on countByFilter, which is inherited from
 * EntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public abstract interface HistoricActivityInstanceEntityManager extends EntityManager<HistoricActivityInstanceEntity>
{
  public abstract List<HistoricActivityInstanceEntity> findUnfinishedHistoricActivityInstancesByExecutionAndActivityId(Long executionId, String activityId);

  public abstract List<HistoricActivityInstanceEntity> findUnfinishedHistoricActivityInstancesByProcessInstanceId(Long processInstanceId);

  public abstract void deleteHistoricActivityInstancesByProcessInstanceId(Long processInstanceId);

  public abstract List<HistoricActivityInstanceEntity> findByTargetId(Long processInstanceId, Long targetId);

  public abstract List<HistoricActivityInstanceEntity> findByActivityId(Long processInstanceId, String activityId);

  public abstract List<HistoricActivityInstanceEntity> findByActivityIdByProcInstIdAndActivityIdAndBusinessKey(Long processInstanceId, String pIId, String pIBToken);

  public abstract List<HistoricActivityInstanceEntity> findBySourceId(Long processInstanceId, Long sourceId);

  public abstract HistoricActivityInstanceEntity findActivityByTaskId(Long taskId);

  public abstract HistoricActivityInstanceEntity findLatestActivityByExecution(AgentExecution execution);

  /**
   * Unlike findActivityByTaskId, this returns only a Long identifier rather than the whole entity.
   */
  public abstract Long findActivityIdByTask(Long taskId);

  public abstract List<HistoricActivityInstanceEntity> findByProcessInstanceId(Long processInstanceId);

  public abstract List<HistoricActivityInstanceEntity> findByProInstIdAndJoinFlag(Long processInstanceId, String joinFlag, Long activityInstanceId);

  public abstract List<HistoricActivityInstanceEntity> findByBusinessKeyAndEntityNumber(String pIBToken, String entityNumber);

  public abstract HistoricActivityInstanceEntity findActivityByYzjAuditParentTaskId(Long processInstanceId, Long parentTaskId);

  public abstract List<HistoricActivityInstanceEntity> findUnTargetBillTaskActInstance(Long processInstanceId, Set<String> nIds, List<String> billNos);

  /**
   * Whether any activity instance matches the filters.
   */
  public default boolean exist(QFilter[] filters) {
    // The count goes through the inherited countByFilter on the "id" field, with false as its
    // third argument. Any count above zero gives true, so a count of zero gives false.
    return countByFilter("id", filters, false) > 0;
  }
}
