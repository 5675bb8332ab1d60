package kd.bos.workflow.bpmn.converter;

public class BpmnJsonConverterUtil {
}
