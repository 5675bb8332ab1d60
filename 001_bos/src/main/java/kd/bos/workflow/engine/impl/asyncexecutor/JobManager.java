/*
 * Declares how workflow jobs are created, run and moved between their persisted forms: executable
 * `JobEntity`, due-time `TimerJobEntity`, paused `SuspendedJobEntity` and failed
 * `DeadLetterJobEntity`. The `create…` methods take the runtime objects a job is about
 * (executions, tasks, event subscriptions, message contexts) and return the job built for them.
 * The `schedule…` methods hand executable or timer jobs to execution, and `execute` and
 * `unacquire` act on a job that has been picked up. The `move…` and `activateSuspendedJob` methods
 * each take a job in one form and return its replacement in another, so each state has its own
 * entity class. `setProcessEngineConfiguration` supplies the engine configuration an
 * implementation works with.
 */
package kd.bos.workflow.engine.impl.asyncexecutor;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.jobexecutor.IJobScheduleCallback;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.runtime.Job;

/**
 * 任务管理
 */
public interface JobManager {

    /**
     * 执行job。
     *
     * @param job job实体(MessageEntity or TimerEntity)
     */
    void execute(Job job);

    /**
     * 释放任务所属权。
     * @param job 被占用的任务
     */
    void unacquire(Job job);

    /**
     * 创建异步延续Job。
     * @param execution 流程执行实例
     * @param exclusive 是否独享
     * @return 异步延续Job
     */
    JobEntity createAsyncContinuationJob(ExecutionEntity execution, boolean exclusive);

    /**
     * 创建异步触发Job。
     * @param execution 流程执行实例
     * @param exclusive 是否独享
     * @return 异步任务触发Job
     */
    JobEntity createAsyncTriggerJob(ExecutionEntity execution, boolean exclusive);

    /**
     * 调度异步Job。
     * @param job 异步任务
     */
    void scheduleAsyncJob(JobEntity job);

    /**
     * 批量调度异步Job。
     * @param jobs 异步任务
     */
    void batchScheduleAsyncJob(List<JobEntity> jobs);

    /**
     * 调度定时器Job。
     * @param timerJob 定时任务Job
     */
    void scheduleTimerJob(TimerJobEntity timerJob);

    /**
     * 将到期的定时Job转成待执行Job。
     * @param timerJob 定时Job
     * @return 待执行的Job
     */
    JobEntity moveTimerJobToExecutableJob(TimerJobEntity timerJob);

    /**
     * 将到期的Job转成可执行的定时Job。
     * @param job 待转换的Job
     * @return 可执行的定时Job
     */
    TimerJobEntity moveJobToTimerJob(AbstractJobEntity job);

    /**
     * 将到期Job转（挂起）成暂停的SuspendedJob。
     * @param job 到期的Job
     * @return 被挂起的Job
     */
    SuspendedJobEntity moveJobToSuspendedJob(AbstractJobEntity job);

    /**
     * 激活挂起Job。
     * @param suspendedJob 挂起的Job
     * @return 激活的Job
     */
    AbstractJobEntity activateSuspendedJob(SuspendedJobEntity suspendedJob);

    /**
     * 将到期的Job转成无法执行的死信Job。
     * @param job 到期的Job
     * @param exception 异常
     * @return 无法执行的死信Job
     */
    DeadLetterJobEntity moveJobToDeadLetterJob(AbstractJobEntity job, Throwable exception);

    /**
     * 将到期的死信Job转成可执行Job。
     * @param deadLetterJobEntity 到期的死信Job
     * @param retries 重新执行次数
     * @return 可执行的Job
     */
    JobEntity moveDeadLetterJobToExecutableJob(DeadLetterJobEntity deadLetterJobEntity, int retries);

    /**
     * 设置流程引擎配置。
     */
    void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration);

    /**
     * 创建消息地址的Job。
     * @param address 地址
     * @param msgType 消息类型
     * @param msgId 消息ID
     * @param params 参数
     * @return 消息处理任务Job
     */
    JobEntity createEventAddressMessageJob(String address, String msgType, String msgId, Map<String, Object> params);

    /**
     * 根据消息订阅创建发送消息的Job。
     * @param address 地址
     * @param msgType 消息类型
     * @param msgId 消息ID
     * @param messageContext 消息上下文
     * @return 消息Job
     */
    JobEntity createAddressMessageJob(String address, String msgType, String msgId, Map<String, Object> messageContext);

    /**
     * 创建启动流程Job。
     * @param eventSubscriptionEntity 事件订阅执行实体
     * @param variables 变量集合
     * @return 启动流程Job
     */
    JobEntity createStartProcessMessageJobByEventScription(EventSubscriptionEntity eventSubscriptionEntity, Object variables);

    /**
     * 创建等待事件Job。
     * @param eventSubscriptionEntity 事件订阅执行实体
     * @param variables 变量集合
     * @return 等待事件Job
     */
    JobEntity createWaitEventJobByEventScription(EventSubscriptionEntity eventSubscriptionEntity, Map<String,Object> variables);

    /**
     * 延迟抄送创建Job。
     * @param executionEntity 流程执行实例
     * @param variables 变量集合
     * @return 延迟抄送Job
     */
    JobEntity createDelayBroadcastJob(ExecutionEntity executionEntity, Map<String, Object> variables);

    /**
     * 流转自动提交Job。
     * @param executionEntity 流程实例
     * @param userId 用户ID
     * @return 自动提交job
     */
    JobEntity createCirculateJob(ExecutionEntity executionEntity, Long userId);

    /**
     * 流转自动提交Job。
     * @param executionEntity 流程实例
     * @param userId 用户ID
     * @param candidate 候选人
     * @param attr 属性
     * @return 自动提交job
     */
    JobEntity createCirculateJob(ExecutionEntity executionEntity, Long userId, List<Long> candidate, ILocaleString attr);

    /**
     * 创建流转中自动协调异步处理Job。
     * @param execution 流程执行实例
     * @param userId 用户ID
     * @param toAccetps 接受用户列表
     * @return 创建任务Job
     */
    JobEntity createAutoCoordinateJob(ExecutionEntity execution, Long userId, List<Long> toAccetps);

    /**
     * 启动子流程
     * @param delegateExecution 流程实例
     * @param callActivity 子流程节点
     * @return 任务Job
     */
    JobEntity createStartCallActivityMessageJob(DelegateExecution delegateExecution, CallActivity callActivity);

    /**
     * 创建待办Job。
     * @param messageContext 消息上下文
     * @param toDoInfo 待办
     * @return 待办Job
     */
    JobEntity createToDoJob(MessageContext messageContext, ToDoInfo toDoInfo, String subGroupKey);

    /**
     * 创建消息Job。
     * @param messageContext 消息上下文
     * @param messageInfo 消息内容
     * @return 消息Job
     */
    JobEntity createMessageJob(MessageContext messageContext, MessageInfo messageInfo, String taskId);

    /**
     * 创建消息Job。
     * @param messageContext 消息上下文
     * @param messageInfo 消息内容
     * @return 消息Job
     */
    JobEntity createMessageJob(MessageContext messageContext, MessageInfo messageInfo);

    /**
     * 创建多实例子流程异步job
     * @param execution
     * @param exclusive
     * @return
     */
    JobEntity createMultiInstanceAsyncContinuationJob(ExecutionEntity execution, boolean exclusive);

    /**
     * 创建任务重分析job
     * @param taskEntity
     * @return
     */
    JobEntity createTaskRuleAnalysisJobHandler(TaskEntity taskEntity);

    /**
     * 创建转办异步job
     * @param hiHandleLog
     * @return
     */
    JobEntity createTaskTransferHandler(TaskHandleLogEntity hiHandleLog);

    /**
     * 创建转办撤回异步job
     * @param info
     * @return
     */
    JobEntity createWithdrawTaskTransferHandler(Map<String, Long> info);

    /**
     * 创建RPA流程代办异步job
     * @param parent 父流程执行实例
     * @return JobEntity
     */
    JobEntity createStartRPAProcessJob(ExecutionEntity parent);

    /**
     * 创建过期时间模型定时任务job
     * @param task
     * @param expOpt
     * @param date
     */
    TimerJobEntity createExpireModelTimerJob(TaskEntity task, ExpireOperation expOpt, Date date);

    /**
     * 创建定时器模型定时任务job
     * @param taskId
     * @param execution
     * @param desDate
     * @return
     */
    TimerJobEntity createTimingModelTimerJob(String taskId, ExecutionEntity execution, Date desDate);

    /**
     * 创建移动补偿任务
     * @return
     */
    JobEntity createCompensationTaskJob(TaskEntity task, Map<String,Object> variables);

    /**
     * 创建定时器模型定时任务job
     * @param messageContext
     * @param toDoInfo
     * @param shardingDBName
     * @return
     */
    TimerJobEntity createTimeJobForCheckToDoJob(MessageContext messageContext, ToDoInfo toDoInfo, String shardingDBName);

    /**
     * Overload of `scheduleAsyncJob` that also takes an `IJobScheduleCallback`, so the caller can
     * pass code tied to scheduling this one job; the single-argument form takes no callback.
     */
    void scheduleAsyncJob(JobEntity job, IJobScheduleCallback jobScheduleCallback);

    /**
     * Builds an executable job for the given execution; the boolean matches the exclusive flag
     * taken by the other async job factories here.
     */
    JobEntity createAsyncExecuteBehaviorJob(ExecutionEntity executionEntity, boolean isExclusive);

    /**
     * 根据子流程参与者完成生成异步任务.
     * @param executionEntity
     * @param bpmnSequenceflow
     * @return
     */
    JobEntity createAsyncExecutionConversionJob(ExecutionEntity executionEntity, SequenceFlow bpmnSequenceflow);

    /**
     * Resends an existing executable job and returns a `JobEntity`, which lets the caller keep
     * working with the job that was sent.
     */
    JobEntity reSendExecutableJobByJob(JobEntity job);

    /**
     * Same resend as `reSendExecutableJobByJob` but returns nothing, for callers that do not need
     * the resulting job.
     */
    void reSendExecutableJob(JobEntity job);

    /**
     * 创建死信启动，无任何操作dlj
     * @param executionEntity
     * @param bizFlowTitleStr
     */
    DeadLetterJobEntity createParentBizFlowDonothingDeadLetterJob(ExecutionEntity executionEntity, ILocaleString bizFlowTitleStr);

    /**
     * 创建补偿移动重试JOB
     * @param task
     * @param variables
     * @return
     */
    JobEntity createCompensationConvertTaskJob(TaskEntity task, Map<String, Object> variables);

    /**
     * Takes no arguments, so the job it returns depends on no execution, task or message context.
     */
    JobEntity createTestMQJob();
}
