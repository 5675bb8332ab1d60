package kd.bos.workflow.bpmn.model.basedata;

public class ExpireOperationProcessor {
}
