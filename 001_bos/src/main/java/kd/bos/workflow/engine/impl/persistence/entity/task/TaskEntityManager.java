/*
 * Declares the task manager contract on top of the inherited entity operations. It inserts tasks
 * with their execution, changes assignee, owner and execution type, deletes tasks singly or by
 * process instance, and recovers a task from its history record. It also finds tasks by execution,
 * process instance, parent, business key, ids and user. A large group serves to-do lists: each
 * paged query takes a start index and page size and has a count method with the same provider and
 * created-time filters. A list screen calls both with the same filter values.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public interface TaskEntityManager extends EntityManager<TaskEntity> {

	/**
	 * Insert variant that also takes the execution the task belongs to.
	 */
	void insert(TaskEntity task, ExecutionEntity execution);

	/**
	 * Assignee is passed as an id plus a localized name, while changeTaskOwner takes the owner
	 * name as a plain String.
	 */
	void changeTaskAssignee(TaskEntity taskEntity,Long assigeeId, ILocaleString assignee);
	
	void changeTaskOwner(TaskEntity taskEntity, Long owner, String ownerName);

	List<TaskEntity> findTasksByExecutionId(Long executionId);

	List<TaskEntity> findTasksByProcessInstanceId(Long processInstanceId);

	List<TaskEntity> findTasksByParentTaskId(Long parentTaskId);

	/**
	 * The three deleteTask overloads take an id, an id with a dispatch flag, or an entity with a
	 * dispatch flag; each also takes a delete reason and a cascade flag.
	 */
	void deleteTask(Long taskId, String deleteReason, boolean cascade);
	
	void deleteTask(Long taskId, String deleteReason, boolean cascade, boolean dispatch);

	void deleteTasksByProcessInstanceId(Long processInstanceId, String deleteReason, boolean cascade);
	
	void deleteTask(TaskEntity task, String deleteReason, boolean cascade, boolean dispatch);

	List<TaskEntity> findTasksByBusinessKey(String businessKey);

	void changeTaskExecutionType(TaskEntity taskEntity, String executionType);
	
	TaskEntity recoverTask(HistoricTaskInstanceEntity historicTaskInstanceEntity);
	
	/**
	 * Takes the same parameters as getToHandleTasksByParticipantId below.
	 */
	DynamicObjectCollection getToHandleTasksByParticipantIdForMC(String participantId,String type,String entityId, int startIndex, int pageSize, String sortProperty, String sortType, List<Object> otherCondition,String providerId);
	
	DynamicObjectCollection getToHandleTasksByParticipantId(String participantId,String type,String entityId, int startIndex, int pageSize, String sortProperty, String sortType, List<Object> otherCondition,String providerId);

	/**
	 * Count for getToHandleTasksByParticipantId; it takes no paging or sort arguments but adds
	 * created-time types.
	 */
	long getToHandleTasksCountByParticipantId(String participantId,String type,String entityId,String providerId,List<Object> createdTimeTypes);
	
	DynamicObjectCollection getToHandleTasks(int startIndex, int pageSize,String sortType,List<Object> createdTimeTypes,String providerId,boolean needAppId);

	long getToHandleTasksCount(String providerId,List<Object> createdTimeTypes,boolean needAppId);
	
	DynamicObjectCollection getToHandleTaskByFolderId(long folderId, int startIndex, int pageSize, String sortType,List<Object> createdTimeTypes,String providerId);

	long getToHandleTaskCountByFolderId(long folderId,String providerId ,List<Object> createdTimeTypes);
	
	DynamicObjectCollection getTransferToHandleTask(String userId, int startIndex, int pageSize, String sortType,List<Object> createdTimeTypes,String providerId);

	/**
	 * The transfer and delegate counts return int, while the other to-do counts return long.
	 */
	int getTransferToHandleTaskCount(String userId,String providerId ,List<Object> createdTimeTypes);
	
	DynamicObjectCollection getDelegateToHandleTask(String userId, int startIndex, int pageSize, String sortType,List<Object> createdTimeTypes,String providerId);

	int getDelegateToHandleTaskCount(String userId, String providerId, List<Object> createdTimeTypes);
	
	/**
	 * 通过业务标识和用户id查询某条任务标识
	 * @param businsessKey 业务标识
	 * @param userId 用户id
	 * @return 返回某条任务标识
	 */
	Long findTaskIdByBusinessKeyAndUserId(String businsessKey,Long userId);

	/**
	 * 根据人员id 状态查询待办与已处理集合
	 * @param uid
	 * 		人员id
	 * @param status
	 * 		状态
	 */
	DynamicObjectCollection getTasksForMsgByUid(Long uid,Integer status);
	
	/**
	 * 根据多个任务id获取任务列表对应的后端分类
	 * @param taskIds
	 */
	DynamicObjectCollection findTaskCategorysByTaskIds(Long[] taskIds);

    Map<String, Map<String, Object>> findTasksByProInstIdAndUserId(final Long processInstanceId,final String userId);

    void updateYzjTaskMemberInfoVariables(final CommandContext commandContext,final TaskEntity taskEntity,final Object name,final Object oid);

	public List<Map<String, Object>> getEntityByUser(Long userId);
	
	public void updateTaskParticipantName(Long taskId, Long participantId, Long assignee);
	
	/**
	 * One findByTaskIds overload takes an array and a flag to sort by process instance id; the
	 * other takes a list.
	 */
	List<TaskEntity> findByTaskIds(Long[] taskIds, boolean sortByProcInstId);
	
	List<TaskEntity> findByTaskIds(List<Long> taskIds);

	public List<TaskEntity> findCompositeTasksByTaskId(Long sourceTaskId, Long assignee, Long currentAssignee);

	List<Long> findComposedTaskIdsByCompositeTaskIdAndUserId(Long compositeTaskId,Long userId);
	
    List<TaskEntity>  findTaskIdByBusinessKeyAndNodeId(String businessKey,String nodeId);
    
    DynamicObjectCollection getTaskInTransitsListData(int startIndex, int pageSize, String sortType, List<Object> createdTimeTypes, String providerId);

    /**
     * Count for getTaskInTransitsListData, returned as a boxed Integer.
     */
    Integer getTaskInTransitsListDataCount(String providerId, List<Object> createdTimeTypes);
    
}
