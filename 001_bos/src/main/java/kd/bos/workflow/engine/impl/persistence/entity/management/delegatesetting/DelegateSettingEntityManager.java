/*
 * Declares lookups over delegation records. It finds enabled settings for an assignor, either
 * narrowed by process definition, activity or bill, or with the process and bill left empty. It
 * also provides a common query builder for an assignor and status checks over lists of delegate
 * ids.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import java.util.List;
import java.util.Map;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface DelegateSettingEntityManager extends EntityManager<DelegateSettingEntity> {

    List<DelegateSettingEntity> getEnableDelegateByAssignorId(Long assignorId);

    List<DelegateSettingEntity> getEnableDelegateEmptyPorcAndBillByAssignorId(Long assignorId);

    List<DelegateSettingEntity> getEnableDelegateByAssignorIdAndProcDefId(Long assignorId, Long procDefId);

    List<DelegateSettingEntity> getEnableDelegateByAssignorIdAndActivityId(Long assignorId, Long procDefId, String activityId);

    List<DelegateSettingEntity> getEnableDelegateByAssignorIdAndEntraBillId(Long assignorId, String entraBillId);

    EntityQueryBuilder<DelegateSettingEntity> getCommonQueryBuilder(Long assignorId);

    /**
     * Takes the id of the current delegate setting rather than an assignor id.
     */
    List<DelegateSettingEntity> getEnableDelegateSettingEntities(Long curDelegateId);

    boolean isAllDelegateEnable(List<Long> delegateIds);

    boolean isAllDelegateDisable(List<Long> delegateIds);

    Map<String, List> findDelegateStatusByIds(List<Long> delegateIds);
}
