/*
 * Adds nothing of its own: the inherited execute and trigger both just queue the outgoing flows.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

/** The start event of an event sub-process for an error: when the error occurs, the sub-process goes on from here. */
public class EventSubProcessErrorStartEventActivityBehavior extends FlowNodeActivityBehavior {

    private static final long serialVersionUID = 1L;
}
