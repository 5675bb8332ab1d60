package kd.bos.workflow.api;

/**
 * A workflow element (task, node) as the API hands it out. Smallest form for the task handle
 * context; the API's full class replaces it.
 */
public class DefaultWorkflowElement {
}
