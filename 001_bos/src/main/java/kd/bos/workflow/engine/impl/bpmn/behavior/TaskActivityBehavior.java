/*
 * A shared parent for task node behaviours that adds no behaviour of its own.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

/**
 * Base of the task behaviours.
 */
public class TaskActivityBehavior extends AbstractBpmnActivityBehavior {

    private static final long serialVersionUID = 1L;
}
