/*
 * Supplies the entity name, the entity class and the field list for dead-letter event jobs on top
 * of AbstractEntityManager.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class EvtDeadLetterJobEntityManagerImpl extends AbstractEntityManager<EvtDeadLetterJobEntity> implements EvtDeadLetterJobEntityManager {

    public EvtDeadLetterJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "evt_deadletterjob";
    }

    @Override
    public Class<? extends EvtDeadLetterJobEntity> getManagedEntityClass() {
        return EvtDeadLetterJobEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Unlike the timer job list, this one has no lockExpirationTime, exclusive or lockOwnerId.
        // The last three names are the properties EvtDeadLetterJobEntityImpl reads.
        return "id,jobType,executionid,processinstanceid,processdefinitionid,retries,entityNumber,businessKey,operation," +
                "exceptionmessage,duedate,repeat,jobhandlertype,jobhandlerconfiguration,createdate,modifydate,elementid," +
                "srcjobid,rootTraceNo,source,rootJobId,srcTraceId,bizKey,rootEventInstId";
    }
}
