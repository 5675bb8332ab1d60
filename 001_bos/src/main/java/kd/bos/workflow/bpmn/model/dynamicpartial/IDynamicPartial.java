package kd.bos.workflow.bpmn.model.dynamicpartial;

public interface IDynamicPartial {
}
