package kd.bos.workflow.bpmn.converter.util;

public class ModelConfigUtil {
}
