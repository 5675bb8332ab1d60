package kd.bos.workflow.engine;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.pojo.BusinessObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.job.HandleFailedJobResult;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.model.ValidateModel;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstance;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.runtime.ProcessInstance;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.ProcessStatusEnum;

/** 流程运行态Service(发起流程、完成流程、发信号、查询流程等) */
public interface RuntimeService {

    /**
     * 根据流程定义Key启动流程
     * 
     * @param processDefinitionKey 流程定义Key
     * @return 此次启动的流程实例
     */
    ProcessInstance startProcessInstanceByKey(String processDefinitionKey);

    /**
     * Same as the key-only start, plus a business key. It takes the same kind of value that
     * getProcInstIdByBusKey, getProcInstPropertiesByBusKey and inProcess take.
     */
    ProcessInstance startProcessInstanceByKey(String processDefinitionKey, String businessKey);

    /**
     * Same as the key-only start, plus start variables keyed by name. getVariableInstances keys
     * its result by variable name in the same way.
     */
    ProcessInstance startProcessInstanceByKey(String processDefinitionKey, Map<String, Object> variables);

    /**
     * Key-based start that takes both a business key and start variables. The shorter key
     * overloads each supply a subset of these arguments.
     */
    ProcessInstance startProcessInstanceByKey(String processDefinitionKey, String businessKey,
        Map<String, Object> variables);

    /**
     * 根据流程定义Id启动流程
     * 
     * @param processDefinitionId 流程定义Id
     * @return 此次启动的流程实例
     */
    ProcessInstance startProcessInstanceById(Long processDefinitionId);

    /**
     * Id-based counterpart of the key start that takes a business key. The definition is named by
     * its Long id instead of its String key.
     */
    ProcessInstance startProcessInstanceById(Long processDefinitionId, String businessKey);

    /**
     * Id-based counterpart of the key start that takes variables. The variables are keyed by name,
     * as in getVariableInstances.
     */
    ProcessInstance startProcessInstanceById(Long processDefinitionId, Map<String, Object> variables);

    /**
     * Id-based start that takes both a business key and start variables. It matches the widest
     * key-based overload except for how the definition is named.
     */
    ProcessInstance startProcessInstanceById(Long processDefinitionId, String businessKey,
        Map<String, Object> variables);

    /**
     * 获取Variable列表
     * 
     * @param processInstanceId
     * @return 变量名到变量实例的映射
     */
    Map<String, VariableInstance> getVariableInstances(Long processInstanceId);

    /**
     * 设置全局变量
     * 
     * @param processInstanceId 流程id
     * @param variableName 变量名称
     * @param value
     */
    void setProcessInstanceVariable(Long processInstanceId, String variableName, Object value);

    /**
     * 获取流程实例
     * 
     * @param procInstId
     */
    ExecutionEntity getProcessInstance(Long procInstId);

    /**
     * 获取流程实例监控列表的数据(流程监控引用)
     * 
     * @param startIndex
     * @param limit
     * @param whereSql
     * @param paramList
     * @param selectProperties 选择的字段
     * @param isOnlyProcess
     */
    DynamicObjectCollection getTaskMonitoringData(int startIndex, int limit, String whereSql,
        List<Object> paramList, String selectProperties, boolean isOnlyProcess);

    /**
     * 获取流程实例监控列表的数据的总条目(流程监控引用)
     * 
     * @param whereSql
     * @param paramList
     * @param isOnlyProcess
     */
    long getTaskMonitoringDataCount(String whereSql, List<Object> paramList, boolean isOnlyProcess);

    /**
     * 根据filters获取流程实例的总个数
     *
     * @param queryFilters
     */
    long getProcessInstanceCount(QFilter[] queryFilters);

    /**
     * 获取单个死信
     *
     * @param jobId
     */
    DeadLetterJobEntity getDeadLetterJob(Long jobId);

    /**
     * 获取死信总数
     */
    long getDeadLetterJobCount();

    /**
     * 创建ExecutionQueryImpl对象
     * 
     * @return ExecutionQueryImpl对象
     */
    EntityQueryBuilder<ExecutionEntity> createExecutionQuery();

    /**
     * 创建流程实例查询对象
     */
    EntityQueryBuilder<ExecutionEntity> createProcessInstanceQuery();

    /**
     * 挂起流程实例
     * 
     * @param processInstanceId 流程实例Id
     */
    void suspendProcessInstanceById(Long processInstanceId);

    /**
     * 激活流程实例
     * 
     * @param processInstanceId 流程实例Id
     */
    void activateProcessInstanceById(Long processInstanceId);

    /**
     * 流程收到了信号
     * 
     * @param signalName 信号名称
     */
    void signalEventReceived(String signalName);

    /**
     * 流程收到了信号
     * 
     * @param signalName 信号名称
     * @param variables 信号参数
     */
    void signalEventReceived(String signalName, Map<String, Object> variables);

    /**
     * 流程中某个节点收到了信号
     * 
     * @param signalName 信号名称
     * @param executionId 接到信号的节点id
     */
    void signalEventReceived(String signalName, Long executionId);

    /**
     * 流程中某个节点收到了信号
     * 
     * @param signalName 信号名称
     * @param executionId 接到信号的节点id
     * @param variables 信号参数
     */
    void signalEventReceived(String signalName, Long executionId, Map<String, Object> variables);

    /**
     * 异步流程收到了信号
     * 
     * @param signalName
     * @param businessKey
     * @param variables
     */
    void signalEventReceivedAsync(String signalName, String businessKey, Map<String, Object> variables);

    /**
     * 流程收到了信号
     * 
     * @param signalName 信号名称
     * @param businessKey
     * @param variables 信号参数
     */
    void signalEventReceived(String signalName, String businessKey, Map<String, Object> variables);

    /**
     * 流程中某个节点收到了信号
     * 
     * @param executionId 接到信号的节点id
     * @param variables 信号参数
     */
    void waitActionsEventReceived(Long executionId, Map<String, Object> variables);

    /**
     * 流程中某个节点收到了等待事件
     * 
     * @param executionId 接收到事件的ID
     * @param variables 事件参数
     */
    void waitEventReceived(Long executionId, final Map<String, Object> variables);

    /**
     * 异步接收等待事件
     * 
     * @param eventId 等待事件
     * @param executionId 异步接收到事件的ID
     * @param variables 事件参数
     */
    void waitEventReceivedAsync(final String eventId, final Long executionId, final Map<String, Object> variables);

    /**
     * 通过ED形式数据，自动尝试触发
     * 
     * @param data
     */
    List<JobEntity> tryTriggerProcess(final DynamicObject[] data, final String datapageNumber,
        final String modelNumber, final Map<String, Object> variables);

    /**
     * 根据事件触发BOS流程
     * 
     * @param eventNumber 事件编号
     */
    List<JobEntity> tryTriggerProcessByEvent(String eventNumber, String[] datapageNumberStr,
        String modelNumber, Map<String, Object> context);

    /**
     * 判断流程状态
     * 
     * @param dataPageNumber
     * @param id
     */
    ProcessStatusEnum getProcessStatusByBill(String dataPageNumber, Long id);

    /**
     * 根据BusinessKey获取流程实例Id
     * 
     * @param businessKey
     */
    Long getProcInstIdByBusKey(String businessKey);

    /**
     * 根据BusinessKey和实体编号查询Id
     *
     * @param businessKey
     * @param entityNumber
     */
    Long getProcessInstanceIdByBusinessKeyAndEntityNumber(String businessKey, String entityNumber);

    /**
     * 根据关系类型从BillRelation中查询相应的流程实例ID
     * 
     * @param key
     */
    Long getProcInstIdFromBillRelation(String key);

    /**
     * 根据BusinessKey获取流程实例属性
     * 
     * @param businessKey
     */
    Map<String, Object> getProcInstPropertiesByBusKey(String businessKey);

    /**
     * 获取工作流设计器导航数据
     */
    List<Map<String, Object>> getProInstNavigationData();

    /**
     * 根据流程定义Id查询模型Id
     * 
     * @param procDefId
     */
    Long getModelIdByProcDefId(Long procDefId);

    /**
     * 根据流程实例ID获取子执行实例
     * 
     * @param procInstId
     */
    List<ExecutionEntity> getChildExecutionsByProcessInstanceId(Long procInstId);

    /**
     * 清理流程实例及其任务、连线、变量、任务设置数据等所有关联数据
     * 
     * @param procInstId
     */
    void deleteAllByProcessInstanceId(Long procInstId);

    /**
     * 查询运行时的动态资源数据
     * 
     * @param procInstId
     */
    List<DynamicResourceEntity> getDynamicResourceByProcessInstanceId(final Long procInstId);

    /**
     * 获取类型是自动化任务或警告的节点id集合
     * 
     * @param procInstId
     */
    Set<String> getProcessHangUpNodeIds(final Long procInstId);

    /**
     * 获取办理主体是手动选择或等待同意可以挂起的节点id和类型
     * 
     * @param procInstId
     */
    Map<String, String> getProcessManualHangUpNodeIds(final Long procInstId);

    /**
     * 根据任务Id查询参与者
     * 
     * @param taskId
     */
    List<IdentityLinkEntity> getIdentityLinksByTaskId(final Long taskId);

    /**
     * 根据流程实例Id删除审批链有关的设置
     * 
     * @param procInstId
     */
    void deleteIdentityLinkByProcessInstanceId(final Long procInstId);

    /**
     * 根据条件查询流程实例或任务中的变量
     */
    List<VariableInstanceEntity> findVariableInstancesByFilters(QFilter[] filters, Object isHistoryMatchedTo,
        boolean isProcIns);

    /**
     * 查询历史动态资源
     * 
     * @param procInstId
     */
    List<HistoricDynamicResourceEntity> getHiDynamicResourceByProcessInstanceId(final Long procInstId);

    /**
     * 判断单据是否处于流程中
     * 
     * @param businessKey
     */
    boolean inProcess(final String businessKey);

    /**
     * 删除指定失败的异步任务
     * 
     * @param jobIds
     */
    void deleteFailedJobs(List<Long> jobIds);

    /**
     * 手动处理死信
     * 
     * @param jobIds
     */
    HandleFailedJobResult handleFailedJobs(List<Long> jobIds);

    /**
     * 判断该单任务是否正在异步运行
     * 
     * @param dataPageNumber
     * @param billId
     * @param nodeId
     */
    boolean isRetrying(String dataPageNumber, Long billId, Long nodeId);

    /**
     * 根据条件判断运行中
     * 
     * @param number
     * @param procId
     * @param modelId
     */
    boolean isRunning(String number, Long procId, Long modelId);

    /**
     * 获取处于流程中的ED
     * 
     * @param bills
     */
    ExtendedDataEntity[] getInProcessDataEntity(final ExtendedDataEntity[] bills);

    /**
     * 保存或更新动态资源
     * 
     * @param procInstId
     * @param dynamicResourceEntity
     * @param defaultOrgIds
     * @param participantType
     */
    String saveOrUpdateDynResource(final Long procInstId, final DynamicResourceEntity dynamicResourceEntity,
        final List<Long> defaultOrgIds, final String participantType);

    /**
     * 获取挂起的执行实例
     * 
     * @param processInstanceIds
     */
    List<ExecutionEntity> getSuspendedExecutions(final List<Long> processInstanceIds);

    /**
     * 获取流程挂起按钮状态
     * 
     * @param procInstId
     * @param nodeId
     */
    String getSuspensionState(final Long procInstId, final String nodeId);

    /**
     * 获取系统某个审批策略的任务个数
     *
     * @param processInstanceIds
     */
    int getSSCOrAutoOrNotifyTaskCount(final List<Long> processInstanceIds);

    /**
     * 处理故障流程
     */
    void scheduleHandleFailedJobs();

    /**
     * 根据流程实例Id获得该实例对应的申请人的信息
     */
    Map<String, Object> findBizApplierInfoByProcessInstanceId(final Long processInstanceId);

    /**
     * 获取业务流程状态
     *
     * @param actIds
     */
    Map<String, List<BizProcessStatus>> getBizProcessStatus(final String[] actIds);

    /**
     * 调用业务自定义操作
     * 
     * @param procInstId
     * @param opName
     * @param opParams
     */
    OperationResult invokeBusinessOperation(Long procInstId, String opName, Map<String, String> opParams);

    /**
     * 暂时封装通过表达式获得节点审批人
     * 
     * @param expressionKey
     * @param scope
     * @param participantModels
     */
    List<Long> getUserIdsByCalculate(String expressionKey, VariableScope scope,
        List<ParticipantModelEntityImpl> participantModels);

    /**
     * 封装通过成员（发起人，信息项等）获得节点审批人
     * 
     * @param participantType
     * @param miscParam1
     * @param miscParam2
     * @param entityNumber
     * @param processInstanceId
     * @param bizObjectDataId
     * @param businessKey
     */
    List<Long> getParticipantByInstanceFirst(String participantType, String miscParam1, String miscParam2,
        String entityNumber, Long processInstanceId, Long bizObjectDataId, String businessKey);

    /**
     * 获取提交节点的下一个可用节点
     * 
     * @param userTask
     * @param variables
     * @param billData
     * @param bpmnModel
     * @param taskInfo
     */
    List<Map<String, Object>> getNextUseableUserTaskNodeForProcessStart(UserTask userTask,
        Map<String, Object> variables, DynamicObject billData, BpmnModel bpmnModel, TaskInfo taskInfo);

    /**
     * 根据单据类型、单据IDs、流程定义key查找用户可见的流程定义
     *
     * @param dataObject
     * @param bizObjectId
     * @param key
     * @param category
     */
    Map<String, Object> findFinalLatestProcessDefinitionByEntityType(DynamicObject dataObject, String bizObjectId,
        String key, String category);

    /**
     * 查询主流程 直接撤回次数以及操作人
     *
     * @param businessKey
     */
    List<String> getEndRunningJobCache(String businessKey);

    /**
     * 是否存在为真的流程条件
     * 
     * @param baseEntityNumber
     * @param scope
     */
    boolean hasTrueCondition(String baseEntityNumber, VariableScope scope);

    /**
     * 校验流程合法性
     *
     * @param processInstanceId 流程实例ID
     * @param procDefId 流程定义ID
     * @param modelId 模型ID
     */
    void validate(Long processInstanceId, Long procDefId, Long modelId);

    /**
     * 获取被校验流程有关模型信息
     *
     * @param procInstId 流程实例ID
     * @param version 版本
     */
    List<ValidateModel> getBeValidatedModels(Long procInstId, Long version);

    /**
     * 判断流程实例是否都允许挂起
     * 
     * @param procInstIds
     */
    boolean isAllProcInstAllowSuspend(List<Long> procInstIds);

    /**
     * 获取流程持续时间数据
     * 
     * @param filters
     */
    List<DurationDetailEntity> getDurationDetailsByFilters(QFilter[] filters);

    /**
     * 批量导入相关作业
     * 
     * @param performTime
     * @param combineTime
     * @param number
     */
    void updateForBatchAutoImport(Date performTime, Date combineTime, int number);

    /**
     * 批量提交相关单据
     * 
     * @param number
     * @param entityNumber
     */
    void batchSubmitBill(int number, String entityNumber);

    /**
     * 获取单据的流程流转关系
     * 
     * @param bizObjectId
     * @param entityNumber
     */
    List<BillRelation> getBillCirculateRelations(Long bizObjectId, String entityNumber);

    /**
     * 批量获取处于流程的ds
     * 
     * @param unique
     */
    Collection<ExtendedDataEntity> getInProcessEntitys(Map<String, ExtendedDataEntity> unique);

    /**
     * 去除仅处于业务流程的dyo数据
     * 
     * @param unique
     */
    Collection<ExtendedDataEntity> removeOnlyBizFlowEntitys(Map<String, ExtendedDataEntity> unique);

    /**
     * 流转中的任务列表数据
     * 
     * @param startIndex
     * @param pageSize
     * @param orderSql
     * @param paramList
     * @param selectProperties
     * @return DynamicObjectCollection类型结果集
     */
    DynamicObjectCollection getTaskInTransitsListData(final int startIndex, final int pageSize,
        final String orderSql, final List<Object> paramList, final String selectProperties);

    /**
     * 流转中的任务列表数据条目数
     * 
     * @param orderSql
     * @param paramList
     */
    int getTaskInTransitsListDataCount(final String orderSql, final List<Object> paramList);

    /**
     * 参与的流程定义列表数据
     * 
     * @param startIndex
     * @param pageSize
     * @param queryFilter
     * @param sortString
     * @return DynamicObjectCollection类型结果集
     */
    DynamicObjectCollection getParticipativeProcDefListData(final int startIndex, final int pageSize,
        final List<QFilter> queryFilter, final String sortString);

    /**
     * 参与的流程定义列表数据条目数
     * 
     * @param queryFilter
     */
    int getParticipativeProcDefListDataCount(final List<QFilter> queryFilter);

    /**
     * 批量工作流任务转移
     * 
     * @param sourceUserId
     * @param targetUserId
     * @param taskIds
     * @param remark
     * @param transferSubTask
     * @param msg
     */
    Map<String, String> batchTransferTasks(final String sourceUserId, final String targetUserId,
        String taskIds, ILocaleString remark, Boolean transferSubTask, Boolean msg);

    /**
     * 批量流程定义转移
     * 
     * @param sourceUserId
     * @param targetUserId
     * @param procDefIds
     */
    Map<String, String> batchTransferProcessDefinitions(final String sourceUserId, final String targetUserId,
        String procDefIds);

    /**
     * 批量工作流角色转移
     * 
     * @param sourceUserId
     * @param targetUserId
     * @param bizRoleSId
     */
    Map<String, String> batchTransferWorkflowRoles(final String sourceUserId, final String targetUserId,
        String bizRoleSId);

    /**
     * 找到对应的节点和处理人
     * 
     * @param bizObjectId
     * @param entityNumber
     */
    Map<String, String> worksBatchTransfer(Long bizObjectId, String entityNumber);

    /**
     * 工作转移任务所有相关数据归零并转移到数据中心
     */
    String renovateWorkTransferRelatedData();

    /**
     * 是否存在主流程
     *
     * @param dataPageNumber
     */
    Boolean existProcDefByEntityNumber(String dataPageNumber);

    /**
     * 终止业务流程
     * 
     * @param bizBillIds
     */
    void tryCloseBizFlow(List<String> bizBillIds);

    /**
     * 给下游单据挂接流程实例
     * 
     * @param distinctSrcBills
     */
    void tryMountTargetBySrcBill(Map<String, List<BusinessObject>> distinctSrcBills);

    /**
     * @param entityNumber 业务实体标识
     * @param businessKeys 业务主键列表
     * @return 正在处理这些业务主键的异步作业主键列表
     **/
    List<String> getInBizJobPks(final String entityNumber, final List<String> businessKeys);

    /**
     * 获取可用流程
     *
     * @param bill
     * @param processInstanceId
     * @return 业务流程
     */
    List<EnabledProcessInfo> getEnabledProcesses(DynamicObject bill, String processInstanceId);

    /**
     * 手动任务触发自定义事件
     * 
     * @param eventNo
     * @param id
     */
    EvtJobEntity triggerCustomEvent(final String eventNo, final String id);
}
