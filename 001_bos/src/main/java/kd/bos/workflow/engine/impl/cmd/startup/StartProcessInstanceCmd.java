/*
 * Resolves a process definition and finds its start event subscription with findStartSubscription.
 * It fires that subscription with a copy of the caller's variables plus the business key, entity
 * number and process type. After the event is received, the execution manager is asked for the
 * instance of this business key in this definition, and that instance is loaded and returned.
 * findStartSubscription is public and static, so it can be used without building the command.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.runtime.ProcessInstance;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * Starts a process instance of a process definition (named by id, or by key for its latest enabled
 * version) the way a start job does: the start event subscription of the definition receives the
 * variables with the business key and entity number, and the new instance of the business key is
 * returned.
 */
public class StartProcessInstanceCmd implements Command<ProcessInstance> {

    private final String processDefinitionKey;
    private final Long processDefinitionId;
    private final String businessKey;
    private final Map<String, Object> variables;

    public StartProcessInstanceCmd(String processDefinitionKey, Long processDefinitionId, String businessKey,
            Map<String, Object> variables) {
        this.processDefinitionKey = processDefinitionKey;
        this.processDefinitionId = processDefinitionId;
        this.businessKey = businessKey;
        this.variables = variables;
    }

    /** The start event subscription of the process definition (one not bound to an execution), or null. */
    public static EventSubscriptionEntity findStartSubscription(CommandContext commandContext, Long processDefinitionId) {
        // A start subscription is one with no execution: executionid either 0 or null, and both
        // forms are accepted.
        List<EventSubscriptionEntity> startSubscriptions = commandContext.getEventSubscriptionEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("processdefinitionid", "=", processDefinitionId),
                        new QFilter("executionid", "=", 0L).or(new QFilter("executionid", "is null", null)) });
        // With several matches the first one returned is used; with none the caller gets null.
        return startSubscriptions.isEmpty() ? null : startSubscriptions.get(0);
    }

    @Override
    public ProcessInstance execute(CommandContext commandContext) {
        // The id wins when both are given; the key is used only when the id is null, and then the
        // latest enabled version is taken.
        ProcessDefinitionEntity processDefinition = processDefinitionId != null
                ? commandContext.getProcessDefinitionEntityManager().findById(processDefinitionId)
                : commandContext.getProcessDefinitionEntityManager().findLatestEnableProcessDefinitionByKey(processDefinitionKey);
        if (processDefinition == null) {
            // The message names whichever of id or key was used for the lookup.
            throw new WFObjectNotFoundException(String.format("no process definition %s",
                    processDefinitionId != null ? processDefinitionId : processDefinitionKey), ProcessDefinitionEntity.class);
        }
        EventSubscriptionEntity startSubscription = findStartSubscription(commandContext, processDefinition.getId());
        if (startSubscription == null) {
            throw new WFEngineException(String.format("process definition %s has no start event", processDefinition.getId()));
        }
        // A copy, so the entries put below never change the caller's map; a null map gives an
        // empty payload.
        Map<String, Object> payload = variables == null ? new HashMap<>() : new HashMap<>(variables);
        // These entries overwrite any caller variables of the same names.
        payload.put("_businessKey_", businessKey);
        payload.put("_entityNumber_", processDefinition.getEntityNumber());
        payload.put("processType", processDefinition.getType());
        commandContext.getEventSubscriptionEntityManager().eventReceived(startSubscription, payload, false);
        // The instance is looked up by business key and definition after the event; when none is
        // found null is returned rather than an error.
        Long processInstanceId = commandContext.getExecutionEntityManager().inSameProcess(businessKey,
                processDefinition.getId());
        return processInstanceId == null ? null
                : commandContext.getExecutionEntityManager().findProcessInstanceById(processInstanceId);
    }
}
