/*
 * Inherits everything: the inherited execute calls leave at once.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

/**
 * A plain start event: the process goes on at once along its outgoing flows.
 */
public class NoneStartEventActivityBehavior extends FlowNodeActivityBehavior {

    private static final long serialVersionUID = 1L;
}
