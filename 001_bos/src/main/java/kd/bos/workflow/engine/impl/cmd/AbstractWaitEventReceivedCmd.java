/*
 * Handles an event delivered to wait nodes of running processes, in one of two modes. In async
 * mode it finds the matching event subscriptions and keeps those whose node is configured for this
 * event and whose condition holds. It then schedules one async job per match, with the
 * subscription ID and type added to the payload. In sync mode it loads one subscription by ID and
 * passes it with the payload to the event handler registered for its type. Subclasses supply the
 * node's configured event and condition and the subscription type to query.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.event.util.WaitEventUtil;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.event.EventHandler;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * 处理等待节点（中间事件）接口接收的系统事件
 * 
 * 
 */
public abstract class AbstractWaitEventReceivedCmd implements Command<Void> {

    protected Log log = LogFactory.getLog(this.getClass());

    protected Long subscriptionId;
    protected String eventNumber;
    protected Long executionId;
    protected Map<String, Object> payload;
    /**
     * Chooses the branch in execute; the sync branch reads subscriptionId, which only the second
     * constructor sets.
     */
    protected boolean async;

    public AbstractWaitEventReceivedCmd(String eventNumber, Long executionId, Map<String, Object> payload, boolean async) {
        this.eventNumber = eventNumber;
        this.executionId = executionId;
        this.payload = payload;
        this.async = async;
    }
    
    public AbstractWaitEventReceivedCmd(Long subscriptionId, Map<String, Object> payload, boolean async) {
        this.subscriptionId = subscriptionId;
        this.payload = payload;
        this.async = async;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (async) {
            processEventAsync(commandContext);
        } else {
        	log.info(String.format("begin process waitEvent... %s", subscriptionId));
            EventSubscriptionEntity eventSubscriptionEntity = commandContext.getEventSubscriptionEntityManager()
            		.findById(subscriptionId);
            processEventSync(commandContext, eventSubscriptionEntity);
        }
        return null;
    }

    protected void processEventAsync(CommandContext commandContext) {
        // The payload must not be null here; the business key is only logged.
        String businessKey = (String)payload.get("businessKey");
        log.info("businessKey: " + businessKey);
        List<EventSubscriptionEntity> eventSubscriptionEntities =getEventSubscriptionEntities(commandContext);
        if (eventSubscriptionEntities != null && !eventSubscriptionEntities.isEmpty()) {
            log.info("begin scheduleEvent...");
            scheduleMatchedEventsAsync(commandContext, eventSubscriptionEntities);
        } else {
        	log.info(String.format("Cann't find EventSubscriptionEntity! eventNumber: %s, executionId: %s", eventNumber, executionId));
        }
    }

    protected void processEventSync(CommandContext commandContext, EventSubscriptionEntity eventSubscriptionEntity) {
        String type = eventSubscriptionEntity.getEventType();
    	EventHandler eventHandler = commandContext.getProcessEngineConfiguration().getEventHandler(type);
    	if (eventHandler != null) {
        	// A subscription type with no registered handler is logged and otherwise ignored.
        	eventHandler.handleEvent(eventSubscriptionEntity, payload, commandContext);
    	} else {
    		log.info(String.format("the %s EventHandler is null!", type));
    	}
    }

    protected List<EventSubscriptionEntity> getEventSubscriptionEntities(CommandContext commandContext) {
        List<EventSubscriptionEntity> eventSubscriptionEntities = null;
        // With an execution ID, the subclass subscription type and the payload scope decide the
        // query. Without one, subscriptions are found by the fixed waitevent type, the event
        // number and processInstanceId from the payload, which must be a Long.
        if (WfUtils.isNotEmpty(executionId)) {
            eventSubscriptionEntities = getProcessEventSubscriptionEntities(commandContext);
        } else {
            Long procInstanceId = (Long)payload.get("processInstanceId");
            eventSubscriptionEntities = commandContext.getEventSubscriptionEntityManager()
            		.findEventSubscriptionsByNameAndProcessInstanceId("waitevent", 
            				eventNumber, procInstanceId);
        }
        return eventSubscriptionEntities;
    }

    protected void scheduleMatchedEventsAsync(CommandContext commandContext, List<EventSubscriptionEntity> eventSubscriptionEntities) {
        for (EventSubscriptionEntity eventSubscriptionEntity : eventSubscriptionEntities) {
        	// Only subscriptions passing checkCondition get a job; the rest are dropped without
        	// logging.
        	if (checkCondition(commandContext, eventSubscriptionEntity)) {
        		scheduleEventAsync(commandContext, eventSubscriptionEntity);
        	}
        }
    }
    
    protected List<EventSubscriptionEntity> getProcessEventSubscriptionEntities(CommandContext commandContext) {
    	List<EventSubscriptionEntity> entities = null;
    	EventSubscriptionEntityManager manager = commandContext.getEventSubscriptionEntityManager();
    	String scope = (String)payload.get("scope");
    	// Scope bizTraceNo matches by the trace number read from the lower-case biztraceno key;
    	// any other or missing scope matches by process instance.
    	if ("bizTraceNo".equals(scope)) {
            String bizTraceNo = (String)payload.get("biztraceno");
            entities = manager.findEventSubscriptionsByNameAndBizTraceNo(
            		getWaitEventSubscriptionType(), eventNumber, bizTraceNo);
    	} else {
            Long procInstanceId = (Long)payload.get("processInstanceId");
            entities = manager.findEventSubscriptionsByNameAndProcessInstanceId(
            		getWaitEventSubscriptionType(), eventNumber, procInstanceId);
    	}
    	return entities;
    }
    
    protected abstract String getWaitEvent(FlowElement flowElement);
    
    protected abstract ConditionalRuleEntity getWaitCondition(FlowElement flowElement);
    
    /**
     * Matches only when the wait node's configured event equals the subscription's event name
     * ignoring case, e.g. approved and APPROVED match, and a null configured event never does. It
     * then exposes the payload's params and eventParams as transient variables on the
     * subscription's execution and evaluates the node's condition. A node without a condition
     * passes.
     */
    protected boolean checkCondition(CommandContext commandContext, EventSubscriptionEntity standardEventSubscriptionEntity){

		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(standardEventSubscriptionEntity.getProcessDefinitionId(),
				standardEventSubscriptionEntity.getProcessInstanceId());
		FlowElement flowElement = bpmnModel.getFlowElement(standardEventSubscriptionEntity.getActivityId());

		String event = getWaitEvent(flowElement);
		if ((event == null) || (!event.equalsIgnoreCase(standardEventSubscriptionEntity.getEventName()))) {
			return false;
		}

		ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(standardEventSubscriptionEntity.getExecutionId());
		String variableKey = WaitEventUtil.getEventParamsVariableKey(flowElement.getId(), event);
		// The finally block removes both transient variables on every exit, including the early
		// returns and a failing condition, so they do not stay on the execution for later
		// evaluations.
		try {
			Object params = payload.get("params");
			if (params != null) {
				execution.setTransientVariable(variableKey, params);
			}
			
			Object eventParams = payload.get("eventParams");
			if (eventParams != null) {
				execution.setTransientVariable("eventParams", eventParams);
			}
			
			ConditionalRuleEntity condition = getWaitCondition(flowElement);

			// Key under which the condition instance is evaluated, built from the node ID and a
			// fixed wait-condition tag.
			String instKey = ConditionUtil.getConInstKey(flowElement.getId(),"EVENT-WAIT-CONDITION");
			if (condition == null) {
				return true;
			}
			
			if (ConditionUtil.hasTrueCondition(condition, execution, instKey)) {
				return true;
			}

        	log.info(String.format("条件不满足！ Expression: %s  Plugin: %s",condition.getExpression(), condition.getPlugin()));
			return false;
		} finally {
			execution.removeTransientVariable(variableKey);
			execution.removeTransientVariable("eventParams");
		}
    }
    
    protected abstract String getWaitEventSubscriptionType();

    protected void scheduleEventAsync(CommandContext commandContext, EventSubscriptionEntity eventSubscriptionEntity) {
        JobManager jobManager = commandContext.getJobManager();
        // These entries are written into the shared payload map before each job is created, so
        // with several matches the map holds the last subscription's values after the loop, and
        // the caller's map is changed.
        payload.put("subscriptionId", eventSubscriptionEntity.getId());
        payload.put("type", eventSubscriptionEntity.getEventType());
        JobEntity message = jobManager.createWaitEventJobByEventScription(eventSubscriptionEntity, payload);
        // The job is handed to the job manager to run asynchronously instead of being handled
        // inside this command.
        jobManager.scheduleAsyncJob(message);
    }
}
