/*
 * Helpers that hand workflow jobs to the scheduler and deal with their failure. sendJobToMQ builds
 * a JobInfo through getJobInfo, with simplifyJob as the payload. It then dispatches that JobInfo
 * through JobClient, or, when the engine runs synchronously, runs it at once through WfJobHandler
 * wrapped in a MessageInfo. extraToJobEntity reads the simplified map back into a JobEntity.
 * handleFailedJob turns an exception into a retry or dead-letter job through the failed-job
 * command factory, and for dead-lettered running jobs it may suspend the parent process and notify
 * admins.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfSuspendUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.WorkflowDevopsService;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.WfJobHandler;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.system.SendMessageToAdminsCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFSubProcessException;
import kd.bos.workflow.service.WfTraceType;

public class JobUtil {

    private static Log log = LogFactory.getLog(JobUtil.class);

    /**
     * 发送Job消息至消息队列
     * 
     * @param jobs
     */
    public static void sendJobToMQ(List<JobEntity> jobs) {
        // The synchronous check is made once for the whole list, so every job in it takes the same
        // path.
        if ((jobs == null) || jobs.isEmpty()) {
            return;
        }
        if (!WfUtils.isSyncRun()) {
            for (JobEntity job : jobs) {
                dispatchToMQ(job);
            }
        } else {
            for (JobEntity job : jobs) {
                executeJob(job);
            }
        }
    }

    /**
     * 发送Job消息至消息队列
     * 
     * @param job
     */
    public static void sendJobToMQ(final JobEntity job) {
        // Same choice as the list form, for one job; job is dereferenced on both paths, so it must
        // be non-null.
        if (!WfUtils.isSyncRun()) {
            dispatchToMQ(job);
        } else {
            executeJob(job);
        }
    }

    /**
     * Builds the scheduler message for a job. The current request's user id is parsed as a long,
     * so a request context with a non-numeric user id throws NumberFormatException here.
     */
    private static JobInfo getJobInfo(final JobEntity job) {
        JobInfo message = new JobInfo();
        message.setJobType(JobType.WORKFLOW);
        message.setName(job.getJobHandlerType());
        message.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        message.setTaskClassname("kd.bos.workflow.engine.Task");
        message.setTaskId(job.getBusinessKey());
        // The app id decides where the job is routed. In a non-independent deployment it comes
        // from the app of the job's entity metadata, or, under app split with no entity number,
        // from the appId key of the handler configuration. Every other case gives "wf"; for
        // example, an independent deployment gives "wf" even when an entity number is set.
        boolean independent = WfConfigurationUtil.isDeployIdependent();
        if (!independent && WfUtils.isNotEmpty(job.getEntityNumber())) {
            MainEntityType entity = EntityMetadataCache.getDataEntityType(job.getEntityNumber());
            if (entity != null) {
                String appId = ServiceLookup.getServiceAppId(entity.getAppId());
                message.setAppId(appId);
            }
            log.info(String.format("------------------------------appId sendJobToMq:[%s-%s-%s]", job.getId(),
                message.getAppId(), entity == null ? "" : entity.getAppId()));
        } else if (!independent && Instance.isAppSplit()) {
            String jobHandlerConfiguration = job.getJobHandlerConfiguration();
            // Without a configuration string, the app id stays unset on this path.
            if (WfUtils.isNotEmpty(jobHandlerConfiguration)) {
                Map<String, String> configuration =
                    SerializationUtils.fromJsonString(jobHandlerConfiguration, Map.class);
                message.setAppId(configuration.get("appId"));
            }
        } else {
            message.setAppId("wf");
            log.info(String.format("------------------------------appId sendJobToMq:[%s-%s]", job.getId(),
                message.getAppId()));
        }
        // Both the number and the id come from the job id; for example, job 42 gives number
        // WF_42_SKDJ_S and id "42".
        message.setNumber(String.format("WF_%s_SKDJ_S", job.getId()));

        message.setId(String.valueOf(job.getId()));
        Map<String, Object> params = new HashMap<>();
        // The payload is the simplified map, not the entity itself, so the job's exception message
        // is not carried in the message.
        params.put("job", simplifyJob(job));
        message.setParams(params);

        return message;
    }

    private static void dispatchToMQ(final JobEntity job) {
        // Dispatch failures are logged and not rethrown, so callers of sendJobToMQ carry on as if
        // the job had been sent.
        long jobId = job.getId();
        JobInfo jobInfo = getJobInfo(job);
        log.info(String.format("------------------------------sendJobTOMQ:[%s-%s-%s]", jobId, job.getJobHandlerType(),
            job.getRootJobId()));
        try {
            JobClient.dispatch(jobInfo);
            log.info("successfully to send job[" + jobId + "] to MQ!");
        } catch (Exception e) {
            // For the devops MQ test job, the failure is also recorded against that job with
            // status error and the stack trace.
            if ("async-devops-testmqschedule-job".equals(job.getJobHandlerType())) {
                WorkflowDevopsService.create().updateMsgJobToMqData(jobId, "error", null,
                    WfUtils.getExceptionStacktrace(e));
            }
            log.error(
                String.format("error occurs when sending job[%s],error is [%s],stack is [%s]", jobId, e.getMessage(),
                    WfUtils.getExceptionStacktrace(e)));
        }
    }

    /**
     * 
     * 简化Job，缩减MQ消息,去掉了异常堆栈信息
     * 
     * @param job
     * @return
     */
    public static Object simplifyJob(final JobEntity job) {
        // Copies the job fields the receiving side needs into a plain map, using the key names
        // extraToJobEntity reads back. The exception message is not copied.
        Map<String, Object> ret = new HashMap<>(50);
        ret.put("id", job.getId());
        ret.put("businessKey", job.getBusinessKey());
        ret.put("operation", job.getOperation());
        ret.put("jobType", job.getJobType());
        ret.put("jobHandlerType", job.getJobHandlerType());
        ret.put("executionId", job.getExecutionId());
        ret.put("jobHandlerConfiguration", job.getJobHandlerConfiguration());
        ret.put("processInstanceId", job.getProcessInstanceId());
        ret.put("processDefinitionId", job.getProcessDefinitionId());
        ret.put("entityNumber", job.getEntityNumber());
        ret.put("lockOwnerId", job.getLockOwnerId());
        ret.put("retries", job.getRetries());
        ret.put("elementId", job.getElementId());
        ret.put("repeat", job.getRepeat());
        ret.put("dueDate", job.getDuedate());
        ret.put("srcJobId", job.getSrcJobId());
        ret.put("rootTraceNo", job.getRootTraceNo());
        ret.put("source", job.getSource());
        ret.put("executor", job.getExecutor());
        ret.put("success", job.isSuccess());
        ret.put("endtime", job.getEndTime());
        ret.put("duration", job.getDuration());
        ret.put("state", job.getState());
        ret.put("rootJobId", job.getRootJobId());
        // 追踪编号
        ret.put("biztraceno", job.getBizTraceNo());
        return ret;
    }

    /**
     * Job实体
     * 
     * @param jsonObject
     * @return
     */
    public static JobEntity extraToJobEntity(Map jsonObject) {
        // Rebuilds a JobEntityImpl from a map in the simplifyJob layout. Each value is cast
        // directly, so the map must already hold the matching types, for example id as a Long and
        // not an Integer or String, or a ClassCastException is thrown.
        JobEntityImpl job = new JobEntityImpl();
        job.setId((Long)jsonObject.get("id"));
        job.setBusinessKey((String)jsonObject.get("businessKey"));
        job.setOperation((String)jsonObject.get("operation"));
        job.setJobType((String)jsonObject.get("jobType"));
        job.setJobHandlerType((String)jsonObject.get("jobHandlerType"));
        job.setExecutionId((Long)jsonObject.get("executionId"));
        job.setJobHandlerConfiguration((String)jsonObject.get("jobHandlerConfiguration"));
        job.setEntityNumber((String)jsonObject.get("entityNumber"));
        job.setProcessInstanceId((Long)jsonObject.get("processInstanceId"));
        job.setProcessDefinitionId((Long)jsonObject.get("processDefinitionId"));
        job.setRetries((Integer)jsonObject.get("retries"));
        job.setLockOwnerId((String)jsonObject.get("lockOwnerId"));
        job.setElementId((String)jsonObject.get("elementId"));
        job.setRepeat((String)jsonObject.get("repeat"));
        job.setDuedate((Date)jsonObject.get("dueDate"));
        job.setSrcJobId((Long)jsonObject.get("srcJobId"));
        job.setRootTraceNo((String)jsonObject.get("rootTraceNo"));
        job.setSource((String)jsonObject.get("source"));
        job.setState((String)jsonObject.get("state"));
        job.setDuration((Long)jsonObject.get("duration"));
        job.setEndTime((Date)jsonObject.get("endtime"));
        job.setSuccess((Boolean)jsonObject.get("success"));
        job.setExecutor((String)jsonObject.get("executor"));
        job.setRootJobId((Long)jsonObject.get("rootJobId"));
        return job;
    }

    /**
     * 设置JOB锁属性
     * 
     * @param entity
     * @param processEngineConfiguration
     * @param asyncExecutor
     */
    public static void setJobLockProperty(ExecuteJob entity, ProcessEngineConfigurationImpl processEngineConfiguration,
        AsyncExecutor asyncExecutor) {
        // set correct lock time before executing
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        // The base time is the engine clock, not new Date(), so the expiry follows whatever time
        // that clock reports.
        gregorianCalendar.setTime(processEngineConfiguration.getClock().getCurrentTime());
        // The lock expires the configured number of minutes after the engine clock's current time.
        gregorianCalendar.add(Calendar.MINUTE, processEngineConfiguration.getAsyncJobLockTimeInMinutes());
        // For example, a clock at 10:00 with a lock time of 5 minutes gives an expiry of 10:05.
        entity.setLockExpirationTime(gregorianCalendar.getTime());

        // The executor's lock owner is recorded alongside the expiry so the job is marked as held
        // by this executor.
        entity.setLockOwnerId(asyncExecutor.getLockOwner());
    }

    public static void handleFailedJob(final ProcessEngineConfigurationImpl processEngineConfiguration,
        final ExecuteJob job, final Throwable exception) {

        // In testing mode the job fails at once with no retries. It is marked errored, saved, and
        // then moved to the dead-letter table in its own command, and the method returns before
        // the retry path below.
        if (WfUtils.isTesting() && job instanceof JobEntity) {
            ((JobEntity)job).setExceptionMessage(WfUtils.getExceptionStacktrace(exception));
            ((JobEntity)job).setState(JobStateEnum.ERRORED.getNumber());
            ((JobEntity)job).setEndTime(WfUtils.now());
            // Duration is end time minus creation time in milliseconds; for example, a job created
            // at 10:00:00.000 that fails at 10:00:02.500 gets 2500.
            job.setDuration(((JobEntity)job).getEndTime().getTime() - job.getCreateDate().getTime());
            ((JobEntity)job).setSuccess(false);
            // The save and the dead-letter move run as two separate commands in this order, so the
            // errored state is stored before the job is moved.
            processEngineConfiguration.getCommandExecutor().execute(new SaveEntityCmd(job));
            processEngineConfiguration.getCommandExecutor().execute(new Command<Void>() {
                @Override
                public Void execute(CommandContext commandContext) {
                    DeadLetterJobEntity newJobEntity = processEngineConfiguration.getJobManager()
                        .moveJobToDeadLetterJob(job, exception);
                    DeadLetterJobHandler.handleDeadLetterJob(newJobEntity, commandContext);
                    return null;
                }
            });
            return;
        }

        // original failed job, containing the retries left and the proper
        // description of the problem which occurred
        processEngineConfiguration.getCommandExecutor().execute(new Command<Void>() {

            @Override
            public Void execute(CommandContext commandContext) {

                // Wraps the exception with the job's context. The same wrapped exception feeds the
                // failed-job command, the error handling and the failure event.
                WFEngineException engineException = ExceptionUtil.createContextException(exception, job);
                // The failed-job command runs in a new transaction, so its retry or dead-letter
                // record is committed on its own, apart from the surrounding command.
                CommandConfig commandConfig =
                    processEngineConfiguration.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
                // 现在失败的JOB通过命令工厂创建了
                FailedJobCommandFactory failedJobCommandFactory = commandContext.getFailedJobCommandFactory();
                // The command chooses between another retry and a dead-letter job, and the type of
                // the entity it returns tells which one happened.
                Command<Object> cmd = failedJobCommandFactory.getCommand(job, engineException);
                AbstractJobEntity newJobEntity =
                    (AbstractJobEntity)processEngineConfiguration.getCommandExecutor().execute(commandConfig, cmd);

                // Further error handling runs only when the job was dead-lettered, its handler
                // type counts as a running job, and it is a JobEntity.
                if (newJobEntity instanceof DeadLetterJobEntity && RuntimeUtil.isRunningJob(job.getJobHandlerType())
                    && job instanceof JobEntity) {
                    doProcessError(processEngineConfiguration, (JobEntity)job, exception, commandContext,
                        engineException, newJobEntity);
                }

                // The failure event is sent only when the dispatcher is enabled. It carries the
                // wrapped exception together with the job's handler type and configuration.
                if (commandContext.getEventDispatcher().isEnabled()) {
                    try {
                        commandContext.getEventDispatcher()
                            .dispatchEvent(ActivitiEventBuilder.createAsyncMessageEvent(
                                ActivitiEventType.JOB_EXECUTION_FAILURE, job.getJobHandlerType(),
                                job.getJobHandlerConfiguration(), job, engineException));
                    } catch (Exception ignore) {
                        // Ignore, do not override interrupt failure
                        log.warn("Exception occurred while dispatching job failure event, ignoring.", ignore);
                    }
                }

                return null;
            }

            private void doProcessError(final ProcessEngineConfigurationImpl processEngineConfiguration,
                final JobEntity job, final Throwable exception, CommandContext commandContext,
                WFEngineException engineException, AbstractJobEntity newJobEntity) {
                // 是否挂起
                ExecutionEntity exec = null;
                // bizFlow is true only when the job has a process instance id, that execution
                // exists, and its process type is BizFlow. Short-circuit evaluation means the
                // lookup runs only when the id is present, and exec is assigned inside the
                // expression.
                boolean bizFlow =
                    WfUtils.isNotEmpty(job.getProcessInstanceId())
                        && (exec = commandContext.getExecutionEntityManager().findById(job.getProcessInstanceId()))
                            != null
                        && ModelType.BizFlow.name().equalsIgnoreCase(exec.getProcessType());
                // Suspension needs both the exception's request to suspend and a process that is
                // not a biz flow. For example, a biz-flow process whose exception asks for
                // suspension goes to the else branch and only notifies admins.
                boolean suspendProc = engineException.needsSuspendProinstance() && !bizFlow;
                if (engineException != null && engineException.needsSuspendProinstance() && suspendProc) {
                    // 经过重试，仍然最终失败，挂起流程(子流程流转到此)
                    DeadLetterJobHandler.handleDeadLetterJob(newJobEntity, commandContext);
                    // 流程出错，回退到父流程挂起
                    suspendParentProcess(job, exception, commandContext);
                    // 健康信息收集
                    DeadLetterJobHandler.recordDurationDetail(commandContext, (DeadLetterJobEntity)newJobEntity);
                    // Admins are notified here on the final failure; the else branch also notifies
                    // them, with the flag set to false.
                    WfSuspendUtil.sendMessageToAdmin(commandContext, job, engineException);

                    // 触发流程出错挂起事件，附带单据编号
                    Map<String, Object> jsonMap = new HashMap<String, Object>();
                    // The process instance is looked up again so the event can carry its bill
                    // number; if it is not found, the event is sent with an empty map.
                    ExecutionEntity execut =
                        commandContext.getExecutionEntityManager().findById(job.getProcessInstanceId());
                    if (execut != null) {
                        jsonMap.put("billNo", execut.getBillNo());
                    }
                    // The event is raised last, after the dead-letter handling, the parent
                    // suspension, the duration record and the admin notice.
                    new EventTriggerCmd("AfterProcessErrorSuspendEvent", newJobEntity, jsonMap)
                        .execute(commandContext);
                } else {
                    // 非最终异常的情况下，也发一份消息给管理员提醒异常现象
                    new SendMessageToAdminsCmd(job, false, engineException).execute(commandContext);
                }
            }

            @SuppressWarnings("deprecation")
            private void suspendParentProcess(JobEntity job, Throwable exception, CommandContext commandContext) {
                // Acts only when the failed execution has a parent execution that is active and
                // whose current element is a CallActivity, meaning the failing process was started
                // as a sub-process.
                ExecutionEntity superExecution = null;

                ExecutionEntityManager entityManager = commandContext.getExecutionEntityManager();
                ExecutionEntity execution = entityManager.findById(job.getExecutionId());
                if (execution != null && (superExecution = execution.getSuperExecution()) != null
                    && ManagementConstants.ACTIVE.getStateCode().equals(superExecution.getSuspensionState())
                    && (superExecution.getCurrentFlowElement() instanceof CallActivity)) {
                    // The sub-process error message becomes the parent's suspend reason, stored as
                    // a multi-language value.
                    WFSubProcessException newException =
                        new WFSubProcessException(null, WFErrorCode.subProcessException(), exception.getMessage());
                    ILocaleString suspendReason = WfUtils.getMultiLangValue(newException.getMessage());
                    // An audit-flow parent is suspended directly. Any other parent type is not
                    // suspended; a donothing dead-letter job is inserted for it instead.
                    if (ModelType.AuditFlow.name().equalsIgnoreCase(superExecution.getProcessType())) {
                        // 挂起第一个父流程
                        new SuspendProcessInstanceCmd(superExecution.getProcessInstanceId(), suspendReason,
                            newException.getType()).execute(commandContext);
                    } else {
                        // 父流程为bizflow，生成donothing死信job
                        DeadLetterJobEntity dd =
                            commandContext.getJobManager().createParentBizFlowDonothingDeadLetterJob(superExecution,
                                suspendReason);
                        commandContext.getDeadLetterJobEntityManager().insert(dd);
                    }
                } else {
                    log.info(String
                        .format("execution is null or current element is not CallActivity or parent process is bizflow! %s",
                            job.getExecutionId()));
                }
            }
        });
    }

    /**
     * Synchronous path: runs the job in the calling thread through a new WfJobHandler, using the
     * same JobInfo the MQ path would send and the current request context.
     */
    private static void executeJob(final JobEntity job) {
        log.info(String.format("execute job [%s-%s].", job.getId(), job.getJobHandlerType()));
        ProcessEngineConfigurationImpl configuration =
            (ProcessEngineConfigurationImpl)ProcessEngines.getDefaultProcessEngine()
                .getProcessEngineConfiguration();
        WfJobHandler jobHandler = new WfJobHandler(configuration);
        JobInfo jobInfo = getJobInfo(job);
        RequestContext context = RequestContext.get();
        MessageInfo messageInfo = getMessageInfo(context, jobInfo);
        // The MessageInfo holds the JobInfo in its body under "job". The handler is given both the
        // message and the JobInfo returned by fetchJobInfo.
        jobHandler.execute(context, messageInfo, messageInfo.fetchJobInfo());
    }

    /**
     * The task id is the job id string from the JobInfo, and the tenant and account come from the
     * current request.
     */
    private static MessageInfo getMessageInfo(RequestContext context, JobInfo jobInfo) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setTitle("JOB");
        messageInfo.setTaskId(jobInfo.getId());
        messageInfo.setMessageType(MessageType.WorkFlowJOB);
        messageInfo.setTenantId(context.getTenantId());
        messageInfo.setAccountId(context.getAccountId());
        Map<String, Object> body = new HashMap<>();
        body.put("job", jobInfo);
        messageInfo.setBody(body);
        return messageInfo;
    }

    /**
     * True only when a trace, its job info and a current job id are all present.
     */
    public static boolean isInJobThread() {
        return WfTraceType.get() != null && WfTraceType.get().getJobInfo() != null
            && WfTraceType.get().getJobInfo().getCurrentJobId() != null;
    }

    /**
     * 判断当前线程是否是相同的JOB
     * 
     * @param jobId
     * @return
     */
    public static boolean isCurrentThreadJob(Long jobId) {
        if (isInJobThread()) {
            // Long.equals compares values, so a null or different jobId gives false.
            return WfTraceType.get().getJobInfo().getCurrentJobId().equals(jobId);
        }
        return false;
    }

    /**
     * Publishes each job object straight to the workflow job queue, without building a JobInfo and
     * without the synchronous check. The first failure stops the remaining jobs and is only
     * logged. The publisher is closed in finally whether or not publishing succeeded.
     */
    public static void sendMqDirect(final List<? extends ExecuteJob> jobs) {
        MessagePublisher publisher = null;
        try {
            publisher = MQFactory.get().createSimplePublisher("workflow", "kd.bos.bec.engine.job_queue");
            for (ExecuteJob job : jobs) {
                publisher.publish(job);
                log.info(String.format("sendMqDirect-%s", job.getId()));
            }
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        } finally {
            if (publisher != null) {
                publisher.close();
            }
        }
    }

}
