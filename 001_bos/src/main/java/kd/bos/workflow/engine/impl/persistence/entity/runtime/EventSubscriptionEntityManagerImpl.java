/*
 * Manages event subscriptions through the generic entity manager. It dispatches a received event
 * to the handler registered in the engine configuration for the subscription's event type.
 * Handling either happens at once inside the current command context, or is deferred by scheduling
 * a start-process message job built from the subscription and its payload.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Map;

import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.event.EventHandler;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.exception.WFEngineException;

/**
 * @see EventSubscriptionEntity
 */
public class EventSubscriptionEntityManagerImpl extends AbstractEntityManager<EventSubscriptionEntity>
        implements EventSubscriptionEntityManager {

    public EventSubscriptionEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends EventSubscriptionEntity> getManagedEntityClass() {
        return EventSubscriptionEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_eventsubscription";
    }

    @Override
    public String getSelectFields() {
        // Besides the columns the entity class reads, this list loads configuration and version;
        // the signal finder filters on version.
        return "id,eventtype,eventname,executionid,processinstanceid,processdefinitionid,activityid,businesskey,"
                + "configuration,version";
    }

    @Override
    public void eventReceived(EventSubscriptionEntity eventSubscription, Map<String, Object> payload, boolean async) {
        // Taken before the handler lookup because both the synchronous handler call and the job
        // manager below use this command context.
        CommandContext commandContext = Context.getCommandContext();
        EventHandler eventHandler = processEngineConfiguration.getEventHandler(eventSubscription.getEventType());
        // An event type with no registered handler fails the call before anything is handled or
        // scheduled.
        if (eventHandler == null) {
            throw new WFEngineException("Could not find an event handler for event type " + eventSubscription.getEventType());
        }
        if (!async) {
            // Synchronous case: the handler runs within this same command, and nothing is
            // scheduled.
            eventHandler.handleEvent(eventSubscription, payload, commandContext);
            return;
        }
        // an async start goes through the start job, whose handler refuses a bill already in process
        JobManager jobManager = commandContext.getJobManager();
        jobManager.scheduleAsyncJob(jobManager.createStartProcessMessageJobByEventScription(eventSubscription, payload));
    }
}
