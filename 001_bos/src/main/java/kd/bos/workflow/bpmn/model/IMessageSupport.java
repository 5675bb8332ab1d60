package kd.bos.workflow.bpmn.model;

public interface IMessageSupport {

}
