package kd.bos.workflow.bpmn.diff.patch;

public class JsonPatch {
}
