/*
 * Notification task type that adds nothing to Task.
 */
package kd.bos.workflow.bpmn.model;

public class NotifyTask extends Task {

}
