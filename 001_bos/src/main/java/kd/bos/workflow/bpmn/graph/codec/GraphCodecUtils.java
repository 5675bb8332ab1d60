package kd.bos.workflow.bpmn.graph.codec;

public class GraphCodecUtils {
}
