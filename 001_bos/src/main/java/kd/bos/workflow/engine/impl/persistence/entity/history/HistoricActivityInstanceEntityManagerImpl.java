/*
 * Queries and deletes historic activity instance rows of type wf_hiactinst and returns them as
 * HistoricActivityInstanceEntityImpl objects. Every finder builds QFilter conditions on stored
 * columns and hands them to the inherited findByQueryFilters, findOneByCondition or
 * deleteByFilters. Most finders are scoped by processinstanceid and sorted by createdate
 * descending, so lists run newest first and single-row lookups give the latest match. Some finders
 * pass no fields or order and rely on what the inherited method does without them.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class HistoricActivityInstanceEntityManagerImpl extends AbstractEntityManager<HistoricActivityInstanceEntity>
        implements HistoricActivityInstanceEntityManager {

    /**
     * Column name shared by most of the filters below; the other column names are written inline.
     */
    private static final String PROCESSINSTANCEID = "processinstanceid";
    /**
     * Sort clause for newest-first results; used with findOneByCondition, it makes the single
     * result the latest matching row.
     */
    private static final String CREATEDATE_DESC = "createdate desc";

    public HistoricActivityInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricActivityInstanceEntity> getManagedEntityClass() {
        return HistoricActivityInstanceEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_hiactinst";
    }

    @Override
    public String getSelectFields() {
        // Queries that pass this list get every property the entity reads, so a new column belongs
        // here as well as in the entity; findActivityIdByTask asks only for id instead.
        return "id,activityid,activityname,activitytype,processinstanceid,processdefinitionid,executionid,executiontype,"
                + "taskid,parenttaskid,calledprocessinstanceid,assigneeid,assignee,sourceelementid,targetelementid,"
                + "joinflag,entitynumber,businesskey,billno,cycle,step,createdate,endtime,durationinmillis,realdurationinmillis";
    }

    @Override
    public List<HistoricActivityInstanceEntity> findUnfinishedHistoricActivityInstancesByExecutionAndActivityId(Long executionId,
            String activityId) {
        // An activity counts as unfinished while its endtime is null; the conditions narrow the
        // result to rows of one execution at one activity that have not ended, and no sort order
        // is given.
        return findByQueryFilters(new QFilter[] { new QFilter("executionid", "=", executionId),
                new QFilter("activityid", "=", activityId), new QFilter("endtime", "is null", null) });
    }

    @Override
    public List<HistoricActivityInstanceEntity> findUnfinishedHistoricActivityInstancesByProcessInstanceId(Long processInstanceId) {
        return findByQueryFilters(new QFilter[] { new QFilter(PROCESSINSTANCEID, "=", processInstanceId),
                new QFilter("endtime", "is null", null) });
    }

    @Override
    public void deleteHistoricActivityInstancesByProcessInstanceId(Long processInstanceId) {
        // Removes every history row of the instance, finished or not.
        deleteByFilters(new QFilter(PROCESSINSTANCEID, "=", processInstanceId));
    }

    @Override
    public List<HistoricActivityInstanceEntity> findByTargetId(Long processInstanceId, Long targetId) {
        return findByQueryFilters(new QFilter[] { new QFilter(PROCESSINSTANCEID, "=", processInstanceId),
                new QFilter("targetelementid", "=", targetId) }, getSelectFields(), CREATEDATE_DESC);
    }

    @Override
    public List<HistoricActivityInstanceEntity> findByActivityId(Long processInstanceId, String activityId) {
        return findByQueryFilters(new QFilter[] { new QFilter(PROCESSINSTANCEID, "=", processInstanceId),
                new QFilter("activityid", "=", activityId) }, getSelectFields(), CREATEDATE_DESC);
    }

    @Override
    public List<HistoricActivityInstanceEntity> findByActivityIdByProcInstIdAndActivityIdAndBusinessKey(Long processInstanceId,
            String pIId, String pIBToken) {
        return findByQueryFilters(new QFilter[] { new QFilter(PROCESSINSTANCEID, "=", processInstanceId),
                new QFilter("activityid", "=", pIId), new QFilter("businesskey", "=", pIBToken) }, getSelectFields(),
                CREATEDATE_DESC);
    }

    @Override
    public List<HistoricActivityInstanceEntity> findBySourceId(Long processInstanceId, Long sourceId) {
        return findByQueryFilters(new QFilter[] { new QFilter(PROCESSINSTANCEID, "=", processInstanceId),
                new QFilter("sourceelementid", "=", sourceId) }, getSelectFields(), CREATEDATE_DESC);
    }

    @Override
    public HistoricActivityInstanceEntity findActivityByTaskId(Long taskId) {
        // Several rows can share a task id; the descending createdate order makes this the newest
        // of them.
        return findOneByCondition(new QFilter[] { new QFilter("taskid", "=", taskId) }, getSelectFields(), CREATEDATE_DESC);
    }

    @Override
    public HistoricActivityInstanceEntity findLatestActivityByExecution(AgentExecution execution) {
        // execution must not be null, since its id is read before the query runs.
        return findOneByCondition(new QFilter[] { new QFilter("executionid", "=", execution.getId()) }, getSelectFields(),
                CREATEDATE_DESC);
    }

    @Override
    public Long findActivityIdByTask(Long taskId) {
        // Only the id column is selected, so the loaded entity serves just to yield getId; when no
        // row matches, the method returns null.
        HistoricActivityInstanceEntity activity = findOneByCondition(new QFilter[] { new QFilter("taskid", "=", taskId) },
                "id", CREATEDATE_DESC);
        return activity == null ? null : activity.getId();
    }

    @Override
    public List<HistoricActivityInstanceEntity> findByProcessInstanceId(Long processInstanceId) {
        // Sorted by ascending createdate, unlike the other lists, so the activities come back
        // oldest first in the order they were recorded.
        return findByQueryFilters(new QFilter[] { new QFilter(PROCESSINSTANCEID, "=", processInstanceId) }, getSelectFields(),
                "createdate");
    }

    @Override
    public List<HistoricActivityInstanceEntity> findByProInstIdAndJoinFlag(Long processInstanceId, String joinFlag,
            Long activityInstanceId) {
        // The callers pass the execution id of the current activity instance as the third value.
        return findByQueryFilters(new QFilter[] { new QFilter(PROCESSINSTANCEID, "=", processInstanceId),
                new QFilter("joinflag", "=", joinFlag), new QFilter("executionid", "=", activityInstanceId) });
    }

    @Override
    public List<HistoricActivityInstanceEntity> findByBusinessKeyAndEntityNumber(String pIBToken, String entityNumber) {
        // Not scoped to a process instance: rows of any instance with this business key and entity
        // number match.
        return findByQueryFilters(new QFilter[] { new QFilter("businesskey", "=", pIBToken),
                new QFilter("entitynumber", "=", entityNumber) }, getSelectFields(), CREATEDATE_DESC);
    }

    @Override
    public HistoricActivityInstanceEntity findActivityByYzjAuditParentTaskId(Long processInstanceId, Long parentTaskId) {
        // Returns the newest row of the instance whose parenttaskid equals the given id.
        return findOneByCondition(new QFilter[] { new QFilter("parenttaskid", "=", parentTaskId),
                new QFilter(PROCESSINSTANCEID, "=", processInstanceId) }, getSelectFields(), CREATEDATE_DESC);
    }

    @Override
    public List<HistoricActivityInstanceEntity> findUnTargetBillTaskActInstance(Long processInstanceId, Set<String> nIds,
            List<String> billNos) {
        // Matches activities of the instance whose activityid is one of nIds.
        QFilter filter = new QFilter(PROCESSINSTANCEID, "=", processInstanceId).and(new QFilter("activityid", "in", nIds));
        // A null or empty billNos skips the billno condition, so the result is then every activity
        // of the instance whose activityid is in nIds.
        if (billNos != null && !billNos.isEmpty()) {
            filter.and(new QFilter("billno", "not in", billNos));
        }
        return findByQueryFilters(new QFilter[] { filter });
    }
}
