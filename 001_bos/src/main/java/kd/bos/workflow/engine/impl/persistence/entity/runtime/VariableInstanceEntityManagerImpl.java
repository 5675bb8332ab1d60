/*
 * Reads and deletes stored variables with filters on their owner columns. A variable of an
 * execution is one whose taskid is 0 or null, and a task's variables are matched on taskid alone.
 * Process-instance lookups and deletes use processinstanceid, so they cover execution and task
 * variables alike.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.variable.ValueFields;

/**
 * @see VariableInstanceEntity
 */
public class VariableInstanceEntityManagerImpl extends AbstractEntityManager<VariableInstanceEntity>
        implements VariableInstanceEntityManager {

    public VariableInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends VariableInstanceEntity> getManagedEntityClass() {
        return VariableInstanceEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return EntityNumberConstant.VARIABLEINST;
    }

    @Override
    public String getSelectFields() {
        // Value columns: each variable's value is kept in textvalue, longvalue or doublevalue
        // according to its typename.
        return "id,name,typename,executionid,processinstanceid,taskid,textvalue,longvalue,doublevalue";
    }

    /**
     * The variables kept on the execution itself (not on one of its tasks).
     */
    @Override
    public List<VariableInstanceEntity> findVariableInstancesByExecutionId(Long executionId) {
        // Both conditions are needed: taskid 0 and taskid null both mean no task, and a variable
        // that belongs to a task of the execution is left out.
        return findByQueryFilters(new QFilter[] {new QFilter("executionid", "=", executionId), new QFilter("taskid", "=", 0L)
                .or(new QFilter("taskid", "is null", null))});
    }

    @Override
    public List<VariableInstanceEntity> findVariableInstancesByTaskId(Long taskId) {
        // Does not filter on execution; the task id alone decides.
        return findByQueryFilters(new QFilter[] {new QFilter("taskid", "=", taskId)});
    }

    /**
     * The variables of the process instance (its executions' and its tasks') with one of the names.
     */
    @Override
    public List<ValueFields> findVariableInstancesByProcessInstanceId(Long processInstanceId, String[] names) {
        // Copied into a new list only to change the element type to ValueFields.
        return new ArrayList<ValueFields>(findByQueryFilters(new QFilter[] {new QFilter("processinstanceid", "=", processInstanceId),
                new QFilter("name", "in", names)}));
    }

    @Override
    public void deleteVariableInstancesByProcessInstanceId(Long processInstanceId) {
        // Removes every variable of the instance, whether it belongs to an execution or to a task.
        deleteByFilters(new QFilter[] {new QFilter("processinstanceid", "=", processInstanceId)});
    }
}
