/*
 * Delivers a named signal to event subscriptions inside a "WF_START" trace span. With no execution
 * id it looks up every subscription for the signal name and version, which are start or
 * intermediate events. With an execution id it checks that the execution exists and is not
 * suspended, then takes only that execution's subscriptions, which are boundary events. Only the
 * first subscription of each process definition is handled. If that subscription is a globally
 * scoped signal subscription, an ACTIVITY_SIGNALED event carrying the payload and business key is
 * dispatched before the subscription manager receives the event with the async flag.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SignalEventSubscriptionEntity;
import kd.bos.workflow.engine.runtime.Execution;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * @Description: 收到信号事件的命令
 **/
public class SignalEventReceivedCmd implements Command<Void> {

    private Log logger = LogFactory.getLog(this.getClass());

    /**
     * Signal name used both for the subscription lookup and in the dispatched event.
     */
    protected final String eventName;

    /**
     * Chooses the lookup: null means search by name and version, otherwise search only this
     * execution's subscriptions.
     */
    protected final Long executionId;

    /**
     * Variables passed to listeners and to the subscription manager; the business key is read from
     * its "_businessKey_" entry.
     */
    protected final Map<String, Object> payload;

    /**
     * Forwarded to eventReceived; the execution-targeted constructor always sets it to false.
     */
    protected final boolean async;
    //信号启动事件的版本
    protected String version;

    /**
     * Targets one execution; the variables are copied into a new HashMap, so later changes to the
     * caller's map do not reach this command.
     */
    public SignalEventReceivedCmd(String eventName,  Long executionId,Map<String, Object> processVariables) {
        this.eventName = eventName;
        this.executionId = executionId;

        if(processVariables != null){
            payload = new HashMap<>(processVariables);
        }else{
            payload = null;
        }

        // Delivery to a specific execution is always synchronous.
        this.async = false;
    }

    /**
     * @param eventName 事件名称
     * @param async 是否异步触发流程
     * @param processVariables 流程变量
     * @param version 版本号
     */
    public SignalEventReceivedCmd(String eventName, boolean async, Map<String, Object> processVariables,String version) {
        this.eventName = eventName;
        this.async = async;
        // No execution id, so execute searches all subscriptions by name and version.
        this.executionId = null;
        // Unlike the other constructor, this keeps the caller's map itself rather than a copy.
        this.payload = processVariables;
        this.version = version;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        TraceSpan tracer = Tracer.create("WF_START",
                WfTracerHelper.wrapTagValue("startEventReceived", eventName, version));
        // Remembers a thrown error so that a failure while closing the span can be attached to it
        // instead of hiding it.
        Throwable e = null;
        try {
            // 找到对应的signal事件订阅
            List<EventSubscriptionEntity> signalEvents = null;
            EventSubscriptionEntityManager eventSubscriptionEntityManager = commandContext.getEventSubscriptionEntityManager();

            //使用executionId触发特定的启动事件或边界事件,
            if (executionId == null) {
                // 找到启动事件或中间事件
                signalEvents = eventSubscriptionEntityManager.findSignalEventSubscriptionsByEventName(eventName,version);
                // A null result is logged as size 0 and then simply delivers nothing; no error is
                // raised in this branch.
                logger.info(String.format("find eventsubscription,size is %s",signalEvents == null ? 0 : signalEvents.size()));
            } else {
                // 找到执行对象 如果信号事件中的executionId不为null,就找到该executionId的执行对象
                ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(executionId);
                if (execution == null) {
                    throw new WFObjectNotFoundException("Cannot find execution with id '" + executionId + "'", Execution.class);
                }
                if (execution.isSuspended()) {
                    throw new WFEngineException("Cannot throw signal event '"+eventName+"' because execution '" + executionId + "' is suspended");
                }

                //找到对应的信号事件,则只能是边界事件
                signalEvents = eventSubscriptionEntityManager.findSignalEventSubscriptionsByNameAndExecution(eventName, executionId);
                logger.info(String.format("find eventsubscription by executionId,size is %s",signalEvents==null?0:signalEvents.size()));
                // For a targeted execution, finding no matching subscription is an error rather
                // than a no-op.
                if (signalEvents== null || signalEvents.isEmpty()){
                    throw new WFEngineException("Execution '" + executionId + "' has not subscribed to a signal event with name '" + eventName + "'.");
                }
            }

            // Holds the process definition ids already handled; the initial capacity of 2 only
            // sizes the list.
            List<Long> procDefIds = new ArrayList<>(2);

            if (null != signalEvents && !signalEvents.isEmpty()){
                for (EventSubscriptionEntity signalEventSubscriptionEntity : signalEvents) {

                    // Example: subscriptions A (definition 10), B (definition 10) and C
                    // (definition 20) give A and C. B is skipped even when A is not globally
                    // scoped, because the id is recorded before the scope check.
                    if (procDefIds.contains(signalEventSubscriptionEntity.getProcessDefinitionId())) {
                        continue;
                    }
                    procDefIds.add(signalEventSubscriptionEntity.getProcessDefinitionId());

                    // Subscriptions that are not signal subscriptions, or are not globally scoped,
                    // are passed over without any log entry.
                    if (signalEventSubscriptionEntity instanceof SignalEventSubscriptionEntity) {
                        if (((SignalEventSubscriptionEntity) signalEventSubscriptionEntity).isGlobalScoped()) {
                            Object _businessKey_ = payload.get("_businessKey_");
                            String businessKey = (_businessKey_ == null ? null : (String)_businessKey_);
                            // Listeners are notified first, then the subscription manager handles
                            // the subscription.
                            Context.getProcessEngineConfiguration().getEventDispatcher().dispatchEvent(
                                    ActivitiEventBuilder.createSignalEvent(ActivitiEventType.ACTIVITY_SIGNALED,
                                            signalEventSubscriptionEntity.getActivityId(), this.eventName, this.payload,
                                            signalEventSubscriptionEntity.getExecutionId(), signalEventSubscriptionEntity.getProcessInstanceId(),
                                            signalEventSubscriptionEntity.getProcessDefinitionId(), businessKey));
                            eventSubscriptionEntityManager.eventReceived(signalEventSubscriptionEntity, payload, async);
                        }
                    }

                }
            }

            return null;
        } catch (Throwable e1) {
            e = e1;
            // The original error is rethrown unchanged; the finally block still closes the span.
            throw e1;
        } finally {
            if (tracer != null) {
                if (null == e) {
                    // On the normal path, an error from close propagates as the command's own
                    // failure.
                    tracer.close();
                } else {
                    try {
                        tracer.close();
                    } catch (Throwable ex) {
                        // On the failure path, a close error is suppressed into the original so
                        // the original stays the one thrown.
                        e.addSuppressed(ex);
                    }
                }
            }
        }
    }
}
