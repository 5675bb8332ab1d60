/*
 * Declares the process definition queries the engine needs beyond the generic EntityManager
 * operations. Single lookups go by key, model id, deployment id, model id with version, deployment
 * with key, or key with version. List queries return enabled definitions for a bill and operation
 * as ProcessDefinitionStartInfo, the ids of definitions mounted on an operation, or participant
 * list rows paged by start, limit, filters and order. Count methods return Long, except the
 * participant list count, which is Integer.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ProcessDefinitionEntityManager extends EntityManager<ProcessDefinitionEntity> {

    ProcessDefinitionEntity findLatestProcessDefinitionByKey(String processDefinitionKey);

    ProcessDefinitionEntity findLatestEnableProcessDefinitionByKey(String processDefinitionKey);

    List<String> findOtherProcessEnableByEntrabillid(String entrabillId);

    /**
     * The orgs are passed as one String, not as a list.
     */
    List<String> findOtherProcessEnableByEntrabillidAndOrg(String entrabillId, String orgs);

    ProcessDefinitionEntity findLatestProcessDefinitionByModelId(Long modelId);

    ProcessDefinitionEntity findLatestProcessDefinitionByDeploymentId(Long deploymentId);

    ProcessDefinitionEntity findProcDefByModelIdAndVersion(Long modelId, String version);

    void deleteProcessDefinitionsByDeploymentId(Long deploymentId);

    ProcessDefinitionEntity findProcessDefinitionByDeploymentAndKey(Long deploymentId, String processDefinitionKey);

    /**
     * Unlike the other single lookups, this returns the ProcessDefinition view rather than
     * ProcessDefinitionEntity.
     */
    ProcessDefinition findProcessDefinitionByKeyAndVersion(String processDefinitionKey, String processDefinitionVersion);

    List<Map<String, Object>> findLatestProcessDefinitionByEntityType(String entityType, String operation);

    Long getDifficultFilterCount(QFilter[] filters);

    List<ProcessDefinitionStartInfo> findLatestEnabledProcessDefinitions(String entityNumber, String operation, Long parentProcDefId);

    List<ProcessDefinitionStartInfo> findEnabledHadBatchNumberBizFlowProcDefinitions(String entityNumber, String operation);

    DynamicObjectCollection getProcessInParticipateListData(int start, int limit, List<QFilter> qFilters, String orderBy);

    Long getProcdefCountByEntityNumber(String entityNumber);

    Integer getProcessInParticipateListDataCount(List<QFilter> qFilters);

    List<Long> getMountOperationProcdefIds(String entityNumber, String operation);

    Long getEnableProcessCount();
}
