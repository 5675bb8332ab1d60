/*
 * Declares the persistence operations for historic process instances: building the history row
 * from a process-instance execution, deleting rows by process definition, finding the latest
 * instance for a business key (optionally with entity number, audit flows or subprocesses), and
 * paged listing and counting of instances filtered by starter, bill type, entity number and a
 * caller-supplied filter fragment. Only signatures are given, so the queries themselves live in
 * the implementing manager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.orm.query.QFilter;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface HistoricProcessInstanceEntityManager extends EntityManager<HistoricProcessInstanceEntity> {

    HistoricProcessInstanceEntity create(ExecutionEntity processInstanceExecutionEntity);

    void deleteHistoricProcessInstanceByProcessDefinitionId(Long processDefinitionId);

    HistoricProcessInstance findLatestHistoricProcessInstanceByBusinessKey(String businessKey);

    HistoricProcessInstance findLatestHiprocinstByBusinessKeyAndEntityNumber(String businessKey, String entityNumber);

    HistoricProcessInstance findLatestAuditHiprocinstByBusinessKeyAndEntityNumber(String businessKey, String entityNumber);

    List<HistoricProcessInstanceEntity> findLatestHistoricProcessInstanceByBusinessKeyWithSubPro(String businessKey, Boolean includeSubPro);

    /**
     * start and limit select the page, while filterSql travels with paramsList, so any
     * placeholders in the fragment need matching values in the list; the matching count method
     * takes the same filter arguments so a page and its total can be computed alike.
     */
    DynamicObjectCollection getHiProinstanceByStartuserid(String uid, String billType, String entityNumber, int start, int limit, String filterSql, List<Object> paramsList, String orderBy);

    long getHiProinstanceCountByStartuserid(String uid, String billType, String entityNumber, String filterSql, List<Object> paramsList);

    DynamicObjectCollection getHiProinstances(String billType, String entityNumber, int start, int limit, String filterSql, List<Object> paramsList, String orderBy, boolean isAuditFlow);

    DynamicObjectCollection getViewBillsData(String billType, String processInstanceId, int start, int limit, String filterSql, List<Object> paramsList, String orderBy);

    long getViewBillsCount(String processInstanceId, String filterSql, List<Object> paramsList);

    /**
     * Both overloads take the same filter arguments; the second adds the isAuditFlow switch also
     * taken by getHiProinstances, so a total can be computed for a page listed with that flag.
     */
    long getHiProinstanceCount(String billType, String entityNumber, String filterSql, List<Object> paramsList);

    long getHiProinstanceCount(String billType, String entityNumber, String filterSql, List<Object> paramsList, boolean isAuditFlow);

    List<HistoricProcessInstanceEntity> findChildExecutionsByProcessInstanceId(Long processInstanceId);

    List<Map<String, Object>> getEntityByUser(Long uid);

    List<HistoricProcessInstanceEntity> findNotEndProcessesByBusinesskey(String businesskey);

    boolean exist(QFilter[] filters);
}
