/*
 * Declares the storage calls for finished-task history records: creating one from a live task and
 * its execution, deleting by process instance, finding by task definition key, and querying the
 * tasks a user has handled, directly, by folder, by transfer or by delegation. The query methods
 * come in pairs. A page method takes start, limit, a SQL filter with its bound parameters and an
 * order. A count method takes the same filter and parameters but no paging, so a caller gets one
 * page and its total by passing matching arguments.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface HistoricTaskInstanceEntityManager extends EntityManager<HistoricTaskInstanceEntity> {

    HistoricTaskInstanceEntity create(TaskEntity task, ExecutionEntity execution);

    void deleteHistoricTaskInstancesByProcessInstanceId(Long processInstanceId);

    HistoricTaskInstanceEntity findHistoricTaskByTaskDefKey(String taskDefKey, Long processInstanceId);

    /**
     * Narrows the task-definition-key lookup to one business key and can return several records,
     * where the single-result method above keys only on the process instance.
     */
    List<HistoricTaskInstanceEntity> findHistoricTasksByTaskDefKey(String taskDefKey, Long processInstanceId, String businesskey);

    DynamicObjectCollection getHandledTasksByAssigneeid(String uid, String billType, String entityNumber, int start, int limit, String filterSql, List<Object> paramsList, String orderBy);

    /**
     * Same query as the overload above, with an extra showType argument placed between the filter
     * and its parameters.
     */
    DynamicObjectCollection getHandledTasksByAssigneeid(String uid, String billType, String entityNumber, int start, int limit, String filterSql, String showType, List<Object> paramsList, String orderBy);

    long getHandledTasksCountByAssigneeid(String uid, String billType, String entityNumber, String filterSql, List<Object> paramsList);

    DynamicObjectCollection getHandledTaskByFolderId(long folderId, int start, int limit, String filterSql, List<Object> paramsList, String orderBy);

    long getHandledTaskCountByFolderId(long folderId, String filterSql, List<Object> paramsList);

    DynamicObjectCollection getTransferHandledTask(String uid, int start, int limit, String filterSql, List<Object> paramsList, String orderBy);

    int getTransferHandledTaskCount(String uid, String filterSql, List<Object> paramsList);

    DynamicObjectCollection getDelegateHandledTask(String uid, int start, int limit, String filterSql, List<Object> paramsList, String orderBy);

    int getDelegateHandledTaskCount(String userId, String filterSql, List<Object> paramsList);

    List<Map<String, Object>> getEntityByUser(Long userId);

    HistoricTaskInstanceEntity findEntityForMyInitiation(Long processInstanceId);

    List<HistoricTaskInstanceEntity> findCompositeTasksByTaskId(Long taskId, Long processInstanceId);

    List<HistoricTaskInstanceEntity> findApprovedTaskByParentTaskId(Long procInstanceId, Long parentTaskId);

    DynamicObjectCollection getDelegateTasks(int start, int limit, String filterSql, List<Object> paramsList, String orderBy);

    long getDelegateTasksDataCount(String filterSql, List<Object> paramsList);
}
