package kd.bos.workflow.bpmn.model;

public class EventSupportTask extends Task {

}
