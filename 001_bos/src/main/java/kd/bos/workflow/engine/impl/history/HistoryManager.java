package kd.bos.workflow.engine.impl.history;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Records runtime engine changes into history tables. The isHistoryEnabled and
 * isHistoryLevelAtLeast checks report whether history is recorded and at what level.
 */
public interface HistoryManager {

    /**
     * 历史数据记录级别是否不低于指定级别
     *
     * @param historyLevel
     */
    boolean isHistoryLevelAtLeast(HistoryLevel historyLevel);

    /**
     * 是否开启了历史数据记录功能
     *
     */
    boolean isHistoryEnabled();


    /**
     * 记录流程实例结束
     *
     * @param id 流程实例ID
     * @param endActivityId 结束事件ID
     * @param deleteReason 结束原因
     * @param state 流程状态
     */
    void recordProcessInstanceEnd(Long id, String endActivityId, String deleteReason, String state);

    /**
     * 流程开始时当记录历史
     *
     * @param processInstance  流程实例
     * @param startElement 开始结点
     */
    void recordProcessInstanceStart(ExecutionEntity processInstance, FlowElement startElement);
    
    /**
     * 流程名称修改后记录历史
     */
    void recordProcessInstanceNameChange(Long id, ILocaleString newName);

    /**
     * 记录子流程实例开始
     *
     * @param processInstance
     * @param superExecution
     * @param flowElement
     */
    void recordSubProcessInstanceStart(ExecutionEntity processInstance, ExecutionEntity superExecution, FlowElement flowElement);


    /**
     * 记录活动开始信息到历史表
     *
     * @param execution
     */
    void recordActivityStart(ExecutionEntity execution);


    /**
     * 记录活动结束
     *
     * @param execution
     * @param eventType
     */
    void recordActivityEnd(ExecutionEntity execution, String eventType);

    /**
     * Looks up the historic activity instance for the execution. The create and skipUnjoinTask
     * flags shape that lookup, as their names indicate.
     */
    HistoricActivityInstanceEntity findActivityInstance(ExecutionEntity execution,
            boolean create, boolean skipUnjoinTask);


    /**
     * Records that the process instance identified by id now belongs to processDefinitionId.
     */
    void recordProcessDefinitionChange(Long id, Long processDefinitionId);

    /**
     * 被调用发生在新用户任务被创建
     *
     * @param task               任务
     * @param executionEntity 相关的实例
     */
    void recordTaskCreated(TaskEntity task, ExecutionEntity executionEntity);


    /**
     * 委派人变化，记录任务历史
     *
     * @param task
     */
    void recordTaskAssignment(TaskEntity task);


    /**
     * 任务签收后记录的历史
     *
     * @param task
     */
    void recordTaskClaim(TaskEntity task);


    /**
     * 记录任务ID
     *
     * @param task
     */
    void recordTaskId(TaskEntity task);


    /**
     * Records the end of the task with the given id, together with deleteReason.
     */
    void recordTaskEnd(Long taskId, String deleteReason);


    /**
     * 处理人改变后记录历史
     *
     * @param taskId
     * @param userId
     * @param assigneeName
     */
    void recordTaskAssigneeChange(Long taskId, Long userId, ILocaleString assigneeName);

    /**
     * 记录任务所有者改变
     *
     * @param taskId
     * @param ownerId
     * @param ownerName
     */
    void recordTaskOwnerChange(Long taskId, Long ownerId, String ownerName);


    /**
     * 记录任务名称改变
     *
     * @param taskId
     * @param taskName
     */
    void recordTaskNameChange(Long taskId, String taskName);


    /**
     * Records the task description after it changes.
     */
    void recordTaskDescriptionChange(Long taskId, String description);


    /**
     * Records the task due date after it changes. The due date may be null.
     */
    void recordTaskDueDateChange(Long taskId, Date dueDate);


    /**
     * 记录任务优先级改变历史
     *
     * @param taskId
     * @param priority
     */
    void recordTaskPriorityChange(Long taskId, int priority);

    /**
     * 记录任务类型改变
     *
     * @param taskId
     * @param category
     */
    void recordTaskCategoryChange(Long taskId, String category);

    /**
     * Records the form key after it changes on the task.
     */
    void recordTaskFormKeyChange(Long taskId, String formKey);

    /**
     * Records the parent task id after it changes on the task.
     */
    void recordTaskParentTaskIdChange(Long taskId, Long parentTaskId);

    /**
     * Records the execution id after it changes on the task.
     */
    void recordTaskExecutionIdChange(Long taskId, Long executionId);

    /**
     * Records the definition key after it changes on the task.
     */
    void recordTaskDefinitionKeyChange(Long taskId, String definitionKey);

    /**
     * Records the process definition after it changes on the task.
     */
    void recordTaskProcessDefinitionChange(Long taskId, Long processDefinitionId);

    /**************************** variables ********************************/

    /**
     * 记录变量创建
     *
     * @param variable
     */
    void recordVariableCreate(VariableInstanceEntity variable);

    /**
     * 记录变量修改
     *
     * @param variable
     */
    void recordVariableUpdate(VariableInstanceEntity variable);

    /**
     * 记录变量移除
     *
     * @param variable
     */
    void recordVariableRemoved(VariableInstanceEntity variable);

    /**
     * 记录身份关联创建
     * @param identityLink
     */
    void recordIdentityLinkCreated(IdentityLinkEntity identityLink);

    /**
     * Removes the historic identity link with the given id.
     */
    void deleteHistoricIdentityLink(Long id);

    /**
     * 更新历史中的业务标识
     *
     * @param executionEntity
     */
    void updateProcessBusinessKeyInHistory(ExecutionEntity executionEntity);

    /**
     * 记录任务执行类型改变
     *
     * @param taskId
     * @param type
     */
    void recordTaskExecutionTypeChange(Long taskId, String type);

    /**
     * Records the execution type (byAuto, skip, ...) on the execution's unfinished activity record; the
     * skip reason is not kept there.
     */
    void recordActivityExecutionType(ExecutionEntity execution, String executionType, String skipReason);

    /**
     * 动态获取资源创建历史
     * @param dynamicResourceEntity
     */
    void recordDynResourceCreated(DynamicResourceEntity dynamicResourceEntity);

    /**
     * 动态获取资源更新状态 历史
     * @param dynamicResourceEntity
     */
    void recordDynResourceUpdated(DynamicResourceEntity dynamicResourceEntity);

    /**
     * 记录条件规则执行记录
     * @param conditionalRule 条件表达式（或插件）
     * @param executionEntity 执行实例
     * @param logMsg 计算日志
     * @param key 标识（如连线编码_[活动实例ID]）
     * @param businessKey 业务主键
     */
    void recordConditionRuleInstance(String conditionalRule,
                                     ExecutionEntity executionEntity,
                                     String logMsg,
                                     String key,
                                     String businessKey);


    /**
     * 记录反馈创建
     */
    void recordFeedbackEntityCreated(FeedbackEntity feedbackEntity);

    /**
     * 记录反馈删除
     */
    void recordFeedbackEntityDelete(Long id);

    /**
     * 并行多人任务参与者状态记录
     * @param taskId
     * @param performerId
     * @param decisionConclusions
     */
    void recordTaskParticipant(Long taskId, Long performerId, List<Long> decisionConclusions);


    /**
     * Builds a historic activity instance from the execution. Whether it is persisted depends on
     * the implementation.
     */
    HistoricActivityInstanceEntity createHistoricActivityInstanceEntity(ExecutionEntity executionEntity);

    /**
     * Records the execution type for activities on other branches of the execution.
     */
    void recordOtherBranchActivityExecutionType(ExecutionEntity execution, String type);
}
