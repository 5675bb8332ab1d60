/*
 * Declares the queries and deletes run on execution rows, on top of the generic entity-manager
 * operations for ExecutionEntity. Finders return lists, possibly empty, or a single execution or
 * null, and inProcess and inSameProcess return an instance id or null. The delete methods nest:
 * deleteProcessInstance removes whole instances through deleteExecutionAndRelatedData, which
 * clears the related data through deleteDataForExecution before removing the row.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ExecutionEntityManager extends EntityManager<ExecutionEntity> {

    ExecutionEntity createChildExecution(ExecutionEntity parentExecution);

    ExecutionEntity findProcessInstanceById(Long processInstanceId);

    List<ExecutionEntity> findProcessInstanceByBusinessKey(String businessKey);

    List<ExecutionEntity> findChildExecutionsByParentExecutionId(Long parentExecutionId);

    List<ExecutionEntity> findChildExecutionsByProcessInstanceId(Long processInstanceId);

    List<ExecutionEntity> findChildExecutionsBySuperExecId(Long superExecutionId);

    ExecutionEntity findSubProcessInstanceBySuperExecutionId(Long superExecutionId);

    List<ExecutionEntity> findBillExecutionByBusinesskey(String businessKey);

    List<ExecutionEntity> findActiveExecutionsByBusinessKey(String businessKey);

    ExecutionEntity findActiveExecutionByBusinessKeyAndActivityId(String businessKey, String activityId);

    /**
     * All filters must hold, and no row is loaded.
     */
    boolean exist(QFilter[] filters);

    List<Long> getInProcessProcessDefinitionIds();

    Long inProcess(String businessKey);

    Long inSameProcess(String businessKey, Long processDefinitionId);

    void deleteChildrenExecutions(Long parentExecutionId);

    void deleteExecutionAndRelatedData(ExecutionEntity execution, String deleteReason, boolean cancel);

    void deleteProcessInstance(Long processInstanceId, String deleteReason, boolean cascade);

    List<ExecutionEntity> findActiveExecutionsByProcessInstanceId(Long processInstanceId);

    List<ExecutionEntity> findBizActivitySubExecutions(Long processInstanceId);

    List<ExecutionEntity> findExecuteExecutionByBillExecutionIdAndPk(Long billExecutionId, String businessKey);

    Map<String, BillExecutionState> findAllBillExecution(Long processInstanceId);

    /**
     * Unlike deleteExecutionAndRelatedData, this keeps the execution row itself and can also
     * remove the instances it called.
     */
    void deleteDataForExecution(ExecutionEntity execution, String deleteReason, boolean cancel, boolean deleteSubProcessInstances);
}
