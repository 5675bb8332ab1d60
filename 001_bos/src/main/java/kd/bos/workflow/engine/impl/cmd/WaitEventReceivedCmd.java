/*
 * Handles receipt of a wait event for wait-task nodes, building on the abstract event-receiving
 * command. It supplies the subscription type "waitevent" and reads the awaited event and its
 * condition from a WaitTask's timing model; any other element kind yields null for both. In
 * asynchronous mode it schedules matching subscriptions directly. When no subscription matches but
 * an execution id is present, it stores the event as a delayed broadcast job instead.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.TimingModel;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.DelayBroadcastJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;

/**
 * 用于处理等待事件接收的命令类
 */
public class WaitEventReceivedCmd extends AbstractWaitEventReceivedCmd {

    /**
     * 等待事件接收命令处理类构造方法，当通过订阅编号接收事件时调用
     *
     * @param subscriptionId 等待事件订阅编号
     * @param payload        参数集
     * @param async          是否异步执行
     */
    public WaitEventReceivedCmd(Long subscriptionId, Map<String, Object> payload, boolean async){
        super(subscriptionId, payload, async);
    }

    /**
     * 接收命令处理类构造方法，当通过事件和执行编号接收事件时调用
     *
     * @param eventNumber 事件编号
     * @param executionId 执行编号
     * @param payload     事件的参数集
     * @param async       是否异步执行
     */
    public WaitEventReceivedCmd(String eventNumber, Long executionId, Map<String, Object> payload, boolean async){
        super(eventNumber,executionId,payload,async);
    }

    @Override
    protected void processEventAsync(CommandContext commandContext) {
        // payload must not be null here, and its "businessKey" entry, if present, must be a String
        // or the cast fails; the value is only logged.
        String businessKey = (String) payload.get("businessKey");
        log.info("businessKey: " + businessKey);

        //有匹配的事件订阅或没有执行编号时直接调度，否则写入延时广播任务
        List<EventSubscriptionEntity> eventSubscriptionEntities = super.getEventSubscriptionEntities(commandContext);
        // && binds tighter than ||, so scheduling happens when subscriptions exist or when
        // executionId is empty; for example, with no subscriptions and no executionId, the null or
        // empty list is still passed on to scheduling.
        if (eventSubscriptionEntities != null && !eventSubscriptionEntities.isEmpty() || !WfUtils.isNotEmpty(executionId)) {
            log.info("begin scheduleEvent...");
            scheduleMatchedEventsAsync(commandContext, eventSubscriptionEntities);
        } else { //把延时任务加入到延时广播表处理
            // Reached only with an execution id and no matching subscription; the execution id,
            // event number and payload are stored so the event can be delivered later.
            DelayBroadcastJobHandler delayBroadcastJobHandler = new DelayBroadcastJobHandler();
            delayBroadcastJobHandler.insertDelayBroadcastJob(commandContext, this.executionId, this.eventNumber, payload);
        }
    }

    @Override
    protected String getWaitEvent(FlowElement element) {
        // Null when the element is not a WaitTask or has no timing model, so such elements declare
        // no wait event.
        TimingModel timingModel= this.getTimingModel(element);
        if(timingModel != null) {
            return timingModel.getEvent();
        }
        return null;
    }

    @Override
    protected ConditionalRuleEntity getWaitCondition(FlowElement element) {
        // Same lookup as getWaitEvent, returning the timing model's condition rule, or null.
        TimingModel timingModel= this.getTimingModel(element);
        if(timingModel != null) {
            return timingModel.getCondition();
        }
        return null;
    }

    /**
     * 获取timingModel实例
     *
     * @param element {@link FlowElement}
     * @return {@link TimingModel}
     */
    private TimingModel getTimingModel(FlowElement element) {
        // The instanceof check lets any element kind be passed in; non-wait-task elements yield
        // null instead of failing the cast.
        if (element instanceof WaitTask) {
            WaitTask waitTask  = (WaitTask)element;
            return waitTask.getTimingModel();
        }
        return null;
    }

    /**
     * 获取等待事件订阅类型
     *
     * @return 事件订阅类型
     */
    @Override
    protected String getWaitEventSubscriptionType() {
        // Marks the subscriptions this command handles as wait-event subscriptions.
        return "waitevent";
    }

}
