package kd.bos.workflow.bpmn.model;

/**
 * An element of a process model (node or flow). Smallest form for the task-center pages; the
 * model's full class replaces it.
 */
public abstract class FlowElement {
}
