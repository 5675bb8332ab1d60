/*
 * Binds the handle log entity to its stored entity "wf_taskhandlelog". It names the implementing
 * class, the entity and the fields to load, and answers the lookup by task and type with the
 * inherited query method.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Reads and writes the task handle logs.
 */
public class TaskHandleLogEntityManagerImpl extends AbstractEntityManager<TaskHandleLogEntity> implements TaskHandleLogEntityManager {

    public TaskHandleLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends TaskHandleLogEntity> getManagedEntityClass() {
        return TaskHandleLogEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_taskhandlelog";
    }

    @Override
    public String getSelectFields() {
        // Lists id and every property the entity reads. A property added to the entity must be
        // added here too in order to be loaded.
        return "id,type,taskid,processinstanceid,processdefinitionid,activityid,activityname,businesskey,billno,currentsubject,ownerid,owner,ownerformat,assigneeid,assignee,assigneeformat,note,opinion,terminalway,scenes,isadminforward,subscribe,status,createdate,modifydate";
    }

    @Override
    public List<TaskHandleLogEntity> findEntitiesByTaskIdAndType(Long taskId, String type) {
        // The task and type filters are passed together. No sort order is given, so the list comes
        // back in no order set here.
        return findByQueryFilters(new QFilter[] {new QFilter("taskid", "=", taskId), new QFilter("type", "=", type)});
    }
}
