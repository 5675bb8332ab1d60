/*
 * Loads and stores operation log rows under the entity name wf_operationlog, and numbers each
 * process instance's entries with rising steps.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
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
        // The same name OperationLogEntityImpl gives as its dynamic object type, so queries here
        // find rows written through that class.
        return "wf_operationlog";
    }

    @Override
    public String getSelectFields() {
        return "id,type,owner,ownerid,assigneeid,assignee,taskid,procinstid,procdefid,activityid,activityname,businesskey,billno,commentid,resultnumber,resultname,decisiontype,note,opinion,nopinion,terminalway,ispublic,bizidentifykey,createdate,modifydate";
    }

    /** The next step number of the process instance's logs: one after the highest so far. */
    @Override
    public int calculateLogStep(Long procInstId) {
        // Reads only the step field of the one row with the highest step for this process
        // instance, rather than loading all of its entries.
        DynamicObjectCollection rows = QueryServiceHelper.query(getEntityName(), "step",
                new QFilter[] {new QFilter("procinstid", "=", procInstId)}, "step desc", 1);
        // Example: entries with steps 1, 2 and 3 give 3 + 1 = 4; an instance with no entries gives
        // 0 + 1 = 1.
        int step = rows.isEmpty() ? 0 : rows.get(0).getInt("step");
        return step + 1;
    }
}
