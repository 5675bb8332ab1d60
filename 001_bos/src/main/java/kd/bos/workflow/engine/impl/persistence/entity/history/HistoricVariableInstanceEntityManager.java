/*
 * Declares how history variables are written from runtime variables, looked up by task, process
 * instance or execution restricted to a set of names, and deleted per process instance or per
 * task.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.variable.ValueFields;

public interface HistoricVariableInstanceEntityManager extends EntityManager<HistoricVariableInstanceEntity> {

    /**
     * Writes the history copy of a runtime variable: a new one for a new variable, else the one
     * of the same id.
     */
    void recordVariable(VariableInstanceEntity variable);

    HistoricVariableInstanceEntity findHistoricVariableInstancesByTaskIdAndVarName(Long taskId, String name);

    /**
     * Results are keyed by variable name, so at most one record per name comes back.
     */
    Map<String, HistoricVariableInstanceEntity> findHistoricVariableInstancesByTaskIdAndVarNames(Long taskId, String[] names);

    /**
     * Returns the records themselves as value holders rather than a name map, so records sharing a
     * name are all kept.
     */
    List<ValueFields> findHistoricVariableInstancesByProcessInstanceId(Long processInstanceId, String[] names);

    void deleteHistoricVariableInstanceByProcessInstanceId(Long processInstanceId);

    void deleteHistoricVariableInstancesByTaskId(Long taskId);

    /**
     * The values of the named variables of the execution, by name.
     */
    Map<String, Object> findHistoricVariableInstancesByExecutionId(Long executionId, String[] names);
}
