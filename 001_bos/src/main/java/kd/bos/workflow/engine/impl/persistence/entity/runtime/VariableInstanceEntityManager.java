/*
 * Declares lookups of stored variables by execution, task or process instance, and deletion by
 * process instance.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.variable.ValueFields;

public interface VariableInstanceEntityManager extends EntityManager<VariableInstanceEntity> {

    List<VariableInstanceEntity> findVariableInstancesByExecutionId(Long executionId);

    List<VariableInstanceEntity> findVariableInstancesByTaskId(Long taskId);

    /**
     * Returns only the named variables, as ValueFields rather than entities.
     */
    List<ValueFields> findVariableInstancesByProcessInstanceId(Long processInstanceId, String[] names);

    void deleteVariableInstancesByProcessInstanceId(Long processInstanceId);
}
