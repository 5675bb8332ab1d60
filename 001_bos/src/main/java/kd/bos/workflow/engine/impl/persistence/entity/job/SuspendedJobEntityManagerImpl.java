/*
 * Plugs suspended jobs into AbstractEntityManager by supplying the entity class to create, the
 * entity name and the default field list. All querying and saving come from the base class.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * @see SuspendedJobEntity
 */
public class SuspendedJobEntityManagerImpl extends AbstractEntityManager<SuspendedJobEntity>
        implements SuspendedJobEntityManager {

    public SuspendedJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends SuspendedJobEntity> getManagedEntityClass() {
        return SuspendedJobEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return EntityNumberConstant.SUSPENDJOB;
    }

    @Override
    public String getSelectFields() {
        // The default columns. Unlike the timer-job list, this one has no srcjobid, executor,
        // success, endTime, duration, state, source or rootJobId, so those fields are not selected
        // here.
        return "id,jobType,lockExpirationTime,exclusive,lockOwnerId,executionid,processinstanceid,processdefinitionid,"
                + "retries,entityNumber,businessKey,operation,exceptionmessage,duedate,repeat,jobhandlertype,"
                + "jobhandlerconfiguration,createdate,modifydate,elementid,rootTraceNo,biztraceno,orgunitid,orgviewid";
    }
}
