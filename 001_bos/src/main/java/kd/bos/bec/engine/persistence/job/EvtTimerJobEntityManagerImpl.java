/*
 * Supplies the name, class and fields for evt_timerjob and implements the due-job query. The query
 * reads the engine clock once, loads due and free rows ordered by due date, caps the count at the
 * page's max results, and wraps each row with create. Only the page's max results reach the load,
 * so each call starts from the earliest due job.
 */
package kd.bos.bec.engine.persistence.job;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class EvtTimerJobEntityManagerImpl extends AbstractEntityManager<EvtTimerJobEntity> implements EvtTimerJobEntityManager {

    public EvtTimerJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "evt_timerjob";
    }

    @Override
    public Class<? extends EvtTimerJobEntity> getManagedEntityClass() {
        return EvtTimerJobEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Includes the lock columns lockExpirationTime and lockOwnerId, which the free-job filter
        // reads and the dead-letter list leaves out.
        return "id,jobType,lockExpirationTime,exclusive,lockOwnerId,executionid,processinstanceid,processdefinitionid," +
                "retries,entityNumber,businessKey,operation,exceptionmessage,duedate,repeat,jobhandlertype," +
                "jobhandlerconfiguration,createdate,modifydate,elementid,srcjobid,rootTraceNo,source,rootJobId,srcTraceId,bizKey,rootEventInstId";
    }

    @Override
    public List<EvtTimerJobEntity> findEvtTimerJobsToExecute(Page page) {
        // One clock reading serves both filters. A job due exactly now is included, while a lock
        // that expires exactly now still counts as held.
        Date now = getClock().getCurrentTime();
        QFilter dueFilter = new QFilter("duedate", "<=", now);
        // A job is free when nobody locked it or its lock has expired.
        QFilter unlocked = new QFilter("lockOwnerId", "is null", null).or(new QFilter("lockExpirationTime", "<", now));
        // Both filters in the array must hold. For example, a job due at 10:00 and locked until
        // 10:05 is skipped at 10:03 and taken at 10:06.
        DynamicObject[] dys = BusinessDataServiceHelper.load(getEntityName(), getSelectFields(),
                new QFilter[] { dueFilter, unlocked }, "duedate asc", page.getMaxResults());
        List<EvtTimerJobEntity> ret = new ArrayList<>(dys.length);
        for (DynamicObject dy : dys) {
            ret.add(create(dy));
        }
        return ret;
    }
}
