/*
 * Declares the operations on bill conversion records. These record one conversion per source
 * execution, list the sources of a target bill, find records by target business keys, and trace
 * business keys back from one node towards another within a process instance.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ExeConversionEntityManager extends EntityManager<ExeConversionEntity> {

    void recordExeConversionEntity(Collection<ExecutionEntity> originalExecutions, ExecutionEntity targetBillExecution,
            String convertType);

    List<ExeConversionEntity> getSourceExeConversionEntities(Long processInstanceId, String tagEntityNumber,
            String tagBusinesskey);

    List<ExeConversionEntity> findExecByTagBusinesskey(Set<String> tagBusinesskeys);

    List<String> getSourceBusinesskeys(List<String> businesskeys, String targetNodeId, String currentNodeId,
            Long processInstanceId);
}
