/*
 * Task node type that adds no settings of its own to Task.
 */
package kd.bos.workflow.bpmn.model;

public class BroadcastTask extends Task {

}
