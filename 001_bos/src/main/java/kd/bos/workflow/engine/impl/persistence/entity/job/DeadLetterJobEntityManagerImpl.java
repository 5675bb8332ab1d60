/*
 * Manages dead-letter job rows on top of the inherited AbstractEntityManager queries. It names the
 * managed entity class and the stored entity, gives the field list that queries select, and adds
 * existence checks and a lookup by process instance.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

/**
 * @see DeadLetterJobEntity
 */
public class DeadLetterJobEntityManagerImpl extends AbstractEntityManager<DeadLetterJobEntity> implements DeadLetterJobEntityManager {

    public DeadLetterJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends DeadLetterJobEntity> getManagedEntityClass() {
        return DeadLetterJobEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return EntityNumberConstant.DEADLETTERJOB;
    }

    @Override
    public String getSelectFields() {
        // One comma-separated list joined from several literals; each literal except the last ends
        // with a comma, so the names do not run together at the joins.
        return "id,jobType,lockExpirationTime,exclusive,lockOwnerId,executionid,processinstanceid,processdefinitionid,"
                + "retries,entityNumber,businessKey,operation,exceptionmessage,duedate,repeat,jobhandlertype,"
                + "jobhandlerconfiguration,createdate,modifydate,elementid,srcjobid,rootTraceNo,executor,success,endTime,"
                + "duration,state,source,rootJobId,biztraceno,orgunitid,orgviewid,processtype";
    }

    @Override
    public boolean exist(Long id) {
        // A null id answers false without running a query.
        return id != null && QueryServiceHelper.exists(getEntityName(), id);
    }

    @Override
    public List<DeadLetterJobEntity> findJobsByProcessInstanceId(Long processInstanceId) {
        return findByQueryFilters(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId)});
    }

    @Override
    public boolean existRunningDeadLetterJob(Long processInstanceId) {
        // True when the instance has any dead-letter job whose handler type appears in
        // RuntimeUtil.getRunningJobStr; that array becomes the value list of the in filter.
        return QueryServiceHelper.exists(getEntityName(), new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId),
                new QFilter("jobHandlerType", "in", Arrays.asList(RuntimeUtil.getRunningJobStr()))});
    }
}
