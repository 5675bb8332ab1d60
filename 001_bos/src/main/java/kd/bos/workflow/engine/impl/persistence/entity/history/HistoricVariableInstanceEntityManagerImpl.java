/*
 * Stores history variables in the HIVARIABLEINST entity and builds every lookup and delete from
 * QFilter conditions on taskid, processinstanceid, executionid and name, which it passes to the
 * base manager. recordVariable is an upsert keyed on the runtime variable's id, so the history row
 * and the runtime variable always share one id. The name-restricted finders shape their results
 * differently. The by-task and by-execution lookups build maps keyed by name, while the by-process
 * one returns the plain list.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.variable.ValueFields;

/**
 * @see HistoricVariableInstanceEntity
 */
public class HistoricVariableInstanceEntityManagerImpl extends AbstractEntityManager<HistoricVariableInstanceEntity>
        implements HistoricVariableInstanceEntityManager {

    public HistoricVariableInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricVariableInstanceEntity> getManagedEntityClass() {
        return HistoricVariableInstanceEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return EntityNumberConstant.HIVARIABLEINST;
    }

    @Override
    public String getSelectFields() {
        // Query results carry only these columns.
        return "id,name,typename,executionid,processinstanceid,taskid,textvalue,longvalue,doublevalue";
    }

    @Override
    public void recordVariable(VariableInstanceEntity variable) {
        // Looking up by the runtime id first decides between insert and update; giving a new
        // record that same id lets later calls for this variable find it and update it instead of
        // inserting again.
        HistoricVariableInstanceEntity historic = findById(variable.getId());
        boolean isNew = historic == null;
        if (isNew) {
            historic = create();
            historic.setId(variable.getId());
        }
        // The value is copied in both branches, after the id is set, so an existing record is
        // overwritten with the current runtime value.
        historic.copyValue(variable);
        if (isNew) {
            insert(historic);
        } else {
            update(historic);
        }
    }

    @Override
    public HistoricVariableInstanceEntity findHistoricVariableInstancesByTaskIdAndVarName(Long taskId, String name) {
        // Task id and name must both match.
        return findOneByCondition(new QFilter[] {new QFilter("taskid", "=", taskId), new QFilter("name", "=", name)},
                getSelectFields(), null);
    }

    @Override
    public Map<String, HistoricVariableInstanceEntity> findHistoricVariableInstancesByTaskIdAndVarNames(Long taskId, String[] names) {
        Map<String, HistoricVariableInstanceEntity> result = new HashMap<String, HistoricVariableInstanceEntity>();
        for (HistoricVariableInstanceEntity variable : findByQueryFilters(new QFilter[] {new QFilter("taskid", "=", taskId),
                new QFilter("name", "in", names)})) {
            // If two records for this task share a name, the one read later replaces the earlier
            // in the map.
            result.put(variable.getName(), variable);
        }
        return result;
    }

    @Override
    public List<ValueFields> findHistoricVariableInstancesByProcessInstanceId(Long processInstanceId, String[] names) {
        return new ArrayList<ValueFields>(findByQueryFilters(new QFilter[] {new QFilter("processinstanceid", "=", processInstanceId),
                new QFilter("name", "in", names)}));
    }

    @Override
    public void deleteHistoricVariableInstanceByProcessInstanceId(Long processInstanceId) {
        deleteByFilters(new QFilter[] {new QFilter("processinstanceid", "=", processInstanceId)});
    }

    @Override
    public void deleteHistoricVariableInstancesByTaskId(Long taskId) {
        deleteByFilters(new QFilter[] {new QFilter("taskid", "=", taskId)});
    }

    @Override
    public Map<String, Object> findHistoricVariableInstancesByExecutionId(Long executionId, String[] names) {
        Map<String, Object> values = new HashMap<String, Object>();
        for (HistoricVariableInstanceEntity variable : findByQueryFilters(new QFilter[] {new QFilter("executionid", "=", executionId),
                new QFilter("name", "in", names)})) {
            // Only values are kept, so callers get plain objects by name; as above, a repeated
            // name keeps the last one read.
            values.put(variable.getName(), variable.getValue());
        }
        return values;
    }
}
