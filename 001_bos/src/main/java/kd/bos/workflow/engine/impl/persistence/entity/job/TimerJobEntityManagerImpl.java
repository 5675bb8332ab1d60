package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.EntityNumberConstant;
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
        return findByQueryFilters(new QFilter[] {new QFilter("businessKey", "=", businessKey)},
                fields == null || fields.isEmpty() ? getSelectFields() : fields, null);
    }

    @Override
    public List<TimerJobEntity> findJobsByBusinessKeys(List<String> businessKeys, String fields) {
        return findByQueryFilters(new QFilter[] {new QFilter("businessKey", "in", businessKeys)},
                fields == null || fields.isEmpty() ? getSelectFields() : fields, null);
    }
}
