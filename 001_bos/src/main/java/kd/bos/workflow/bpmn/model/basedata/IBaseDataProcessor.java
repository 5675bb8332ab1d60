package kd.bos.workflow.bpmn.model.basedata;

public interface IBaseDataProcessor {
}
