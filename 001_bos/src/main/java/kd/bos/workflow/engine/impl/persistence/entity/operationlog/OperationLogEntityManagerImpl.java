package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Reads and writes the operation logs.
 */
public class OperationLogEntityManagerImpl extends AbstractEntityManager<OperationLogEntity> implements OperationLogEntityManager {

    public OperationLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends OperationLogEntity> getManagedEntityClass() {
        return OperationLogEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_operationlog";
    }

    @Override
    public String getSelectFields() {
        return "id,type,owner,ownerid,assigneeid,assignee,taskid,procinstid,procdefid,activityid,activityname,businesskey,billno,commentid,resultnumber,resultname,decisiontype,note,opinion,nopinion,terminalway,ispublic,bizidentifykey,createdate,modifydate";
    }
}
