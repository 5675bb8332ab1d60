/*
 * Queries delegate-setting rows through the query builder and find methods inherited from
 * AbstractEntityManager. Most lookups start from getCommonQueryBuilder, which keeps rows with
 * status '1' for one assignor whose start/end window contains the current time. The lookups then
 * narrow the result by process definition, node or bill id. findDelegateStatusByIds loads a batch
 * of rows by id and splits them by status, and the two isAll... checks compare the sizes of the
 * resulting lists.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.util.CollectionUtil;

public class DelegateSettingEntityManagerImpl extends AbstractEntityManager<DelegateSettingEntity> implements DelegateSettingEntityManager {

    public DelegateSettingEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends DelegateSettingEntity> getManagedEntityClass() {
        return DelegateSettingEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // The three string parts are joined with no separator, so each continuation must start
        // with a comma or two column names would merge.
        return "id,assignorid,trusteeid,scope,processdefinitionid,delegatenodeid,delegatenodename,entrabillid"
            + ",delegaterule,delegateexpression,deleruleshowtext,sendmsgtoassignor,receivetodotask,status,delegatetodo"
            + ",createdate,creatorid,modifydate,modifierid,starttime,endtime";
    }

    @Override
    public List<DelegateSettingEntity> getEnableDelegateByAssignorId(Long assignorId) {
        // No extra filters, so the result holds every active, in-window setting of the assignor,
        // whatever its process, node or bill.
        EntityQueryBuilder<DelegateSettingEntity> queryBuilder = getCommonQueryBuilder(assignorId);
        return findByQueryBuilder(queryBuilder);
    }

    @Override
    public List<DelegateSettingEntity> getEnableDelegateEmptyPorcAndBillByAssignorId(Long assignorId) {
        EntityQueryBuilder<DelegateSettingEntity> queryBuilder = getCommonQueryBuilder(assignorId);
        // The filter values are the long 0 and the char ' ' (a single space). Settings carrying a
        // real process definition id or bill id are excluded.
        queryBuilder.addFilter("processdefinitionid", "=", 0L);
        queryBuilder.addFilter("entrabillid", "=", ' ');
        return findByQueryBuilder(queryBuilder);
    }

    @Override
    public List<DelegateSettingEntity> getEnableDelegateByAssignorIdAndProcDefId(Long assignorId, Long procDefId) {
        EntityQueryBuilder<DelegateSettingEntity> queryBuilder = getCommonQueryBuilder(assignorId);
        // Requiring delegatenodeid to equal a single space excludes node-specific settings of the
        // same process. Those are returned by getEnableDelegateByAssignorIdAndActivityId instead.
        queryBuilder.addFilter("processdefinitionid", "=", procDefId);
        queryBuilder.addFilter("delegatenodeid", "=", ' ');
        return findByQueryBuilder(queryBuilder);
    }

    @Override
    public List<DelegateSettingEntity> getEnableDelegateByAssignorIdAndActivityId(Long assignorId, Long procDefId, String activityId) {
        EntityQueryBuilder<DelegateSettingEntity> queryBuilder = getCommonQueryBuilder(assignorId);
        queryBuilder.addFilter("processdefinitionid", "=", procDefId);
        queryBuilder.addFilter("delegatenodeid", "=", activityId);
        return findByQueryBuilder(queryBuilder);
    }

    @Override
    public List<DelegateSettingEntity> getEnableDelegateByAssignorIdAndEntraBillId(Long assignorId, String entraBillId) {
        EntityQueryBuilder<DelegateSettingEntity> queryBuilder = getCommonQueryBuilder(assignorId);
        // Only the bill id is matched here; processdefinitionid and delegatenodeid are not
        // filtered.
        queryBuilder.addFilter("entrabillid", "=", entraBillId);
        return findByQueryBuilder(queryBuilder);
    }

    @Override
    public EntityQueryBuilder<DelegateSettingEntity> getCommonQueryBuilder(Long assignorId) {
        EntityQueryBuilder<DelegateSettingEntity> queryBuilder = createQueryBuilder();
        // Status is compared as the char '1' here, while findDelegateStatusByIds compares the
        // String "1".
        queryBuilder.addFilter("status", "=", '1');
        queryBuilder.addFilter("assignorid", "=", assignorId);
        // Reading the clock once gives both bounds the same instant. Both comparisons are
        // inclusive, so a setting whose endtime equals now is still returned.
        Date currentDate = WfUtils.now();
        queryBuilder.addFilter("starttime", "<=", currentDate);
        queryBuilder.addFilter("endtime", ">=", currentDate);
        return queryBuilder;
    }

    @Override
    public List<DelegateSettingEntity> getEnableDelegateSettingEntities(Long curDelegateId) {
        EntityQueryBuilder<DelegateSettingEntity> queryBuilder = createQueryBuilder();
        // Unlike getCommonQueryBuilder, no assignor or time-window filter applies: the result is
        // every status-'1' setting except the one whose id is curDelegateId.
        queryBuilder.addFilter("id", "!=", curDelegateId);
        queryBuilder.addFilter("status", "=", '1');
        return findByQueryBuilder(queryBuilder);
    }

    @Override
    public boolean isAllDelegateEnable(List<Long> delegateIds) {
        Map<String, List> delegateStatusMap = findDelegateStatusByIds(delegateIds);
        List<String> isEnables = delegateStatusMap.get("enables");
        List<DelegateSettingEntity> delegates = delegateStatusMap.get("delegates");
        // Example: three rows found with statuses "1", "1", "0" gives enables 2 and delegates 3,
        // so false. It returns true only when at least one row is found and every found row has
        // status "1".
        return CollectionUtil.isNotEmpty(isEnables) && CollectionUtil.isNotEmpty(delegates) && isEnables.size() == delegates.size();
    }

    @Override
    public boolean isAllDelegateDisable(List<Long> delegateIds) {
        Map<String, List> delegateStatusMap = findDelegateStatusByIds(delegateIds);
        List<String> isDisables = delegateStatusMap.get("disables");
        List<DelegateSettingEntity> delegates = delegateStatusMap.get("delegates");
        // Mirrors isAllDelegateEnable. With no rows found both checks return false, so the two are
        // not complements of each other.
        return CollectionUtil.isNotEmpty(isDisables) && CollectionUtil.isNotEmpty(delegates) && isDisables.size() == delegates.size();
    }

    @Override
    public Map<String, List> findDelegateStatusByIds(List<Long> delegateIds) {
        Map<String, List> delegateStatusMap = new HashMap<>();
        EntityQueryBuilder<DelegateSettingEntity> queryBuilder = createQueryBuilder();
        // Ids with no matching row are simply absent from delegates, so they count toward neither
        // status list.
        queryBuilder.addFilter("id", "in", delegateIds);
        List<DelegateSettingEntity> delegates = findByQueryBuilder(queryBuilder);
        List<String> isEnables = new ArrayList<>();
        List<String> isDisables = new ArrayList<>();
        if (CollectionUtil.isNotEmpty(delegates)) {
            for (DelegateSettingEntity delegate : delegates) {
                String status = delegate.getStatus();
                // Any status other than "1", including null, is counted as disabled.
                if ("1".equals(status)) {
                    isEnables.add(status);
                } else {
                    isDisables.add(status);
                }
            }
        }
        delegateStatusMap.put("enables", isEnables);
        delegateStatusMap.put("disables", isDisables);
        // The map is keyed by "enables", "disables" and "delegates". The two status lists are
        // always non-null, while delegates is whatever findByQueryBuilder returned.
        delegateStatusMap.put("delegates", delegates);
        return delegateStatusMap;
    }
}
