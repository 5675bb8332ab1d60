/*
 * Declares the queries over process definition info records. They find and delete records by
 * process definition id, check whether an entity number and operation pair is mounted, and list
 * operations per definition or per entity number.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ProcessDefinitionInfoEntityManager extends EntityManager<ProcessDefinitionInfoEntity> {

    void deleteProcessDefinitionInfo(Long processDefinitionId);

    ProcessDefinitionInfoEntity findProcessDefinitionInfoByProcessDefinitionId(Long processDefinitionId);

    List<String> findProcessDefinitionInfos(Long procDefId);

    boolean existProcess(String entityNumber, String operation);

    ProcessDefinitionInfoEntity findBillExceptionOperation(Long processDefId, String elemId, String operation);

    List<String> findAllOperationsByDef(Long procDefId);

    /**
     * start and limit page the rows that match filterSql, with its parameters in paramsList;
     * getProcessDefinitionInfosCount takes the same filter and list, so both work on one result
     * set.
     */
    DynamicObjectCollection getProcessDefinitionInfosByPage(int start, int limit, String filterSql, List<Object> paramsList);

    Long getProcessDefinitionInfosCount(String filterSql, List<Object> paramsList);

    Map<String, Set<String>> findAllOperations(Set<String> entityNumbers);

    Set<Long> findProcDefIdsByEntityAndOperation(String entityNumber, String operation);
}
