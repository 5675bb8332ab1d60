package kd.bos.workflow.bpmn.model;

/**
 * One decision an audit node offers (approve, reject ...). Smallest form for the task-center
 * pages; the model's full class replaces it.
 */
public class DecisionOption {
}
