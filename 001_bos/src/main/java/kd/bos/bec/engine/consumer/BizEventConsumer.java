/*
 * Consumes a queue message whose body is an event job, reloads that job through a strategy chosen
 * by its source and job type, and runs it on the consumer thread with ExecuteAsyncRunnable unless
 * its root job is already marked as executing. The process engine configuration is looked up once
 * and then handed to both the strategy and the runnable. A StringBuilder collects a narrative of
 * each step, and in finally it becomes the content of an event log entry saved next to the message
 * acknowledgement. A root-job mark is placed in the cache just before running and is cleared in
 * finally only by the call that placed it.
 */
package kd.bos.bec.engine.consumer;

import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.asyncexecutor.ExecuteAsyncRunnable;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.service.WfTraceType;

/**
 * 业务事件消息消息消费者
 */
public class BizEventConsumer implements MessageConsumer {
    /**
     * Shared by all instances; every message outcome, including each drop reason, is written here
     * as well as into the event log narrative.
     */
    private static Log log = LogFactory.getLog(BizEventConsumer.class);
    /**
     * Filled on the first message and reused afterwards; the same configuration is given to the
     * strategy and to the runnable.
     */
    private ProcessEngineConfigurationImpl processEngineConfiguration = null;

    public BizEventConsumer() {
    }

    @Override
    public void onMessage(Object body, final String messageId, final boolean resend, final MessageAcker acker) {
        log.info(String.format("事件中心消费者接收到mq：%s", System.currentTimeMillis()));
        if (this.processEngineConfiguration == null) {
            this.processEngineConfiguration = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        }
        // The message id doubles as the task id and is used only in log text.
        String taskId = messageId;
        log.info(String.format("prepare to execute schedule task [%s]", taskId));
        long start = System.currentTimeMillis();
        JobHandleStrategy strategy = null;
        Long jobId = null;
        // The cast happens before the try, so a body of another type throws before the
        // acknowledgement and event log in finally are reached.
        EvtJobEntity wfJob = (EvtJobEntity) body;
        EventLogEntity evtLog = null;
        StringBuilder sb = new StringBuilder();
        // Records whether this call placed the root mark, so finally never clears a mark set by
        // another execution.
        boolean rootMarked = false;
        try {
            // Created first so finally has a log entry to save even when the job is missing or
            // invalid.
            evtLog = EventLogEntityImpl.create();
            if (wfJob != null) {
                sb.append("eventJob【id=").append(wfJob.getId()).append(",type=").append(wfJob.getJobHandlerType()).append(ResManager.loadKDString("】分发过来，开始执行：","BizEventConsumer_0","bos-wf-engine"));
                String configuration = wfJob.getJobHandlerConfiguration();
                if (WfUtils.isNotEmpty(configuration)) {
                    // Restores the request context carried by the job; the trace id read from
                    // RequestContext further down depends on it.
                    WfUtils.restoreRequestContext(configuration);
                }
                final String source = wfJob.getSource();
                // A null strategy means no handler exists for the source, and the message is only
                // logged and dropped.
                strategy = JobHandleStrategyFactory.getJobHandleStrategy(source, wfJob.getJobType());
                if (strategy != null) {
                    strategy.setSource(source);
                    strategy.setProcessEngineConfiguration(processEngineConfiguration);
                    jobId = wfJob.getId();
                    sb.append(ResManager.loadKDString("再次查询job，恢复信息！","BizEventConsumer_1","bos-wf-engine"));
                    // The message body is only a carrier; the job is read again from storage, and
                    // a null result means it no longer exists there, for example after
                    // notifyJobFinished deleted it.
                    wfJob = (EvtJobEntity) strategy.findJob(jobId, true);
                    if (wfJob != null) {
                        Long rootId = wfJob.getRootJobId();
                        // An empty root id, or a root id already marked as executing, drops the
                        // message; it is still acknowledged in finally, so it will not be consumed
                        // again.
                        if (WfUtils.isNotEmpty(rootId) && !kd.bos.workflow.engine.impl.cache.WfCacheHelper.isCurrentExecutingJob(rootId)) {
                            jobId = wfJob.getId();
                            WfTraceType.getOrCreate().setJobInfo(wfJob);
                            wfJob.setRootTraceNo(RequestContext.get().getTraceId());
                            wfJob.setExecutor(WfUtils.getServerHost());
                            evtLog.setBusinesskey(wfJob.getBusinessKey());
                            evtLog.setEntitynumber(wfJob.getEntityNumber());
                            evtLog.setJobid(wfJob.getId());
                            evtLog.setScene("jobReceive");
                            // Only a CREATED job moves to PREEXECUTING; other states are kept, but
                            // executor host and root trace number are persisted in either case.
                            if (JobStateEnum.CREATED.getNumber().equals(wfJob.getState())) {
                                wfJob.setState(JobStateEnum.PREEXECUTING.getNumber());
                            }
                            strategy.updateJobState(wfJob, false);
                            log.info(String.format("try to execute job[%s]", wfJob.getId()));
                            // Set after the state update and right before the run, with rootMarked
                            // flipped immediately, so finally can clear it even if the run throws.
                            kd.bos.workflow.engine.impl.cache.WfCacheHelper.putCurrentExecuteRootJob(wfJob.getRootJobId());
                            rootMarked = true;
                            final ExecuteAsyncRunnable asyncRunnable = new ExecuteAsyncRunnable(wfJob, this.processEngineConfiguration);
                            long begin = System.currentTimeMillis();
                            sb.append(ResManager.loadKDString("开始执行 \r\n","BizEventConsumer_2","bos-wf-engine"));
                            // Runs synchronously, so the acknowledgement and event log save wait
                            // until the job finishes.
                            asyncRunnable.run();
                            sb.append(ResManager.loadKDString("执行完毕！！","BizEventConsumer_3","bos-wf-engine"));
                            long end1 = System.currentTimeMillis();
                            sb.append(ResManager.loadKDString("花费时间：","BizEventConsumer_8","bos-wf-engine")).append(end1 - begin).append("ms。");
                            // The finish event is sent only when the dispatcher is enabled and
                            // testing mode is on.
                            if (wfJob != null && processEngineConfiguration.getEventDispatcher().isEnabled() && WfUtils.isTesting()) {
                                processEngineConfiguration.getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.JOB_EXECUTION_FINISH, wfJob));
                            }
                            long end = System.currentTimeMillis();
                            log.info(String.format("job[%s],taskId[%s] execute normally,cost [%s]ms", jobId, taskId, end - start));
                        } else {
                            String msg = String.format(ResManager.loadKDString("job【rootId=%1$s,id=%2$s】正在被其他实例机执行，此消息废弃！！！","BizEventConsumer_7","bos-wf-engine"), wfJob.getRootJobId(), wfJob.getId());
                            sb.append(msg);
                            log.info(msg);
                        }
                    } else {
                        log.info(String.format("从MQ获取到的job为空，可能job已经被处理了,消息task[%s]！", taskId));
                    }
                } else {
                    sb.append(String.format(ResManager.loadKDString("从MQ获取到的job为非法Job，source错误，无法找到解析类,消息task[%1$s],source[%2$s]！","BizEventConsumer_4","bos-wf-engine"), taskId, source));
                    log.info(String.format("从MQ获取到的job为非法Job，source错误，无法找到解析类,消息task[%s],source[%s]！", taskId, source));
                }
            } else {
                sb.append(String.format(ResManager.loadKDString("从MQ获取到的job为非法Job，未包含消息配置,消息task[%s],调度错了！","BizEventConsumer_5","bos-wf-engine"), taskId));
                log.info(String.format("从MQ获取到的job为非法Job，未包含消息配置,消息task[%s],调度错了！", taskId));
            }
        } catch (Throwable exp) {
            long end = System.currentTimeMillis();
            final String error = WfUtils.getExceptionStacktrace(exp);
            sb.append(ResManager.loadKDString("出现异常，【/r/n","BizEventConsumer_6","bos-wf-engine")).append(error).append("/r/n】");
            log.error(String.format("job[%s] is faild to execute with unknow exception,msg is [%s],cost [%s]ms", taskId, error, end - start));
            // jobId is set only once a strategy was found, so the error is stored on the job only
            // when execution got that far.
            if (strategy != null && WfUtils.isNotEmpty(jobId)) {
                // 记录下错误信息
                try {
                    // A failure here is logged and swallowed so that the rethrown throwable is the
                    // original one.
                    strategy.updateJobErrorMsg(jobId, error);
                } catch (Exception e) {
                    // quiet
                    log.error(String.format("update job error message error ! %s", WfUtils.getExceptionStacktrace(e)));
                }
            }
            throw exp;
        } finally {
            // Acknowledged on every path, including failures, so a retry cannot come from the
            // queue redelivering this message.
            acker.ack(messageId);
            if (evtLog != null) {
                // The narrative built across all branches, including the exception stack trace,
                // becomes the log content.
                evtLog.setContent(sb.toString());
                EvtLogUtils.saveEvtLog(evtLog);
            }
            // This is the reloaded job, so it is null when the reload found nothing and the cache
            // cleanup is skipped.
            if (wfJob != null) {
                // The root mark is cleared only when this message set it, so a mark owned by
                // another running execution stays in place.
                if (rootMarked && WfUtils.isNotEmpty(wfJob.getRootJobId())) {
                    kd.bos.workflow.engine.impl.cache.WfCacheHelper.removeCurrentExecuteRootJob(wfJob.getRootJobId());
                }
                // The per-job state entry is removed by id and business key whether or not the job
                // actually ran.
                kd.bos.workflow.engine.impl.cache.WfCacheHelper.removeCurrentExecuteJobState(wfJob.getId(), wfJob.getBusinessKey());
            }
        }
    }
}
