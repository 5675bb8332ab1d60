/*
 * Stores the message definition given at construction; execute and trigger are inherited
 * unchanged, so reaching or triggering the start event queues its outgoing flows.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.MessageEventDefinition;

/** The start event of an event sub-process for a message: when the message arrives, the sub-process goes on from here. */
public class EventSubProcessMessageStartEventActivityBehavior extends FlowNodeActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected MessageEventDefinition messageEventDefinition;

    public EventSubProcessMessageStartEventActivityBehavior(MessageEventDefinition messageEventDefinition) {
        this.messageEventDefinition = messageEventDefinition;
    }
}
