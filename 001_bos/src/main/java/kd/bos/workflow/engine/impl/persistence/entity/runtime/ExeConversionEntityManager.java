package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ExeConversionEntityManager extends EntityManager<ExeConversionEntity> {

    void recordExeConversionEntity(Collection<ExecutionEntity> srcExecutions, ExecutionEntity tagBillExecution,
            String convertType);

    List<ExeConversionEntity> getSourceExeConversionEntities(Long procInstId, String tagEntityNumber,
            String tagBusinesskey);

    List<String> getSourceBusinesskeys(List<String> businesskeys, String targetNodeId, String currentNodeId,
            Long procInstId);

    List<ExeConversionEntity> findExecByTagBusinesskey(Set<String> tagBusinesskeys);
}
