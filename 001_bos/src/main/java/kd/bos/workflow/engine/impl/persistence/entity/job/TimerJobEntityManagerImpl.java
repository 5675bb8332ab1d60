/*
 * Reads timer-job records through AbstractEntityManager, using the TIMERJOB entity name and a
 * default field list. The process-instance and business-key lookups hand QFilters to
 * findByQueryFilters. The due-job scan calls BusinessDataServiceHelper.load directly so that it
 * can sort by due date and cap the row count, then wraps each row with create.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * @see TimerJobEntity
 */
public class TimerJobEntityManagerImpl extends AbstractEntityManager<TimerJobEntity> implements TimerJobEntityManager {

    public TimerJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends TimerJobEntity> getManagedEntityClass() {
        return TimerJobEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return EntityNumberConstant.TIMERJOB;
    }

    @Override
    public String getSelectFields() {
        // The default columns, which the business-key lookups also use whenever the caller passes
        // a null or empty fields string.
        return "id,jobType,lockExpirationTime,exclusive,lockOwnerId,executionid,processinstanceid,processdefinitionid,"
                + "retries,entityNumber,businessKey,operation,exceptionmessage,duedate,repeat,jobhandlertype,"
                + "jobhandlerconfiguration,createdate,modifydate,elementid,srcjobid,rootTraceNo,executor,success,endTime,"
                + "duration,state,source,rootJobId,biztraceno,orgunitid,orgviewid";
    }

    @Override
    public List<TimerJobEntity> findJobsByProcessInstanceId(Long processInstanceId) {
        return findByQueryFilters(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId)});
    }

    @Override
    public List<TimerJobEntity> findJobsByBusinessKey(String businessKey, String fields) {
        // A null or empty fields string falls back to getSelectFields(). For example, "" loads
        // every default column, while "id,duedate" loads only those two.
        return findByQueryFilters(new QFilter[] {new QFilter("businessKey", "=", businessKey)},
                fields == null || fields.isEmpty() ? getSelectFields() : fields, null);
    }

    @Override
    public List<TimerJobEntity> findJobsByBusinessKeys(List<String> businessKeys, String fields) {
        // Uses the same field fallback as the single-key form, with one "in" filter over the whole
        // list.
        return findByQueryFilters(new QFilter[] {new QFilter("businessKey", "in", businessKeys)},
                fields == null || fields.isEmpty() ? getSelectFields() : fields, null);
    }

    @Override
    public List<TimerJobEntity> findTimerJobsToExecute(Page page) {
        // One clock reading serves both filters, so the due check and the lock-expiry check
        // compare against the same instant.
        Date now = getClock().getCurrentTime();
        QFilter dueFilter = new QFilter("duedate", "<=", now);
        // A job is free when nobody locked it or its lock has expired.
        QFilter unlocked = new QFilter("lockOwnerId", "is null", null).or(new QFilter("lockExpirationTime", "<", now));
        // Both filters must hold. At 10:00, a job due at 09:59 whose lock expired at 09:30
        // qualifies, and one due at 10:01 does not. Rows come back ordered by duedate and capped
        // at page.getMaxResults(), so page must not be null.
        DynamicObject[] dys = BusinessDataServiceHelper.load(getEntityName(), getSelectFields(),
                new QFilter[] { dueFilter, unlocked }, "duedate asc", page.getMaxResults());
        List<TimerJobEntity> ret = new ArrayList<>(dys.length);
        for (DynamicObject dy : dys) {
            // create wraps each loaded row as a TimerJobEntity through the base class.
            ret.add(create(dy));
        }
        return ret;
    }
}
