package kd.bos.workflow.bpmn.diff.util;

public class BpmnDiffUtil {
}
