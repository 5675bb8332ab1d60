package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.model.BpmnModel;

public class GraphCodecUtils {

    /** The model as the designer's JSON text (see BpmnJsonConverter). */
    public static String convertBpmnModelToJSON(BpmnModel bpmnModel) {
        return new BpmnJsonConverter().convertToJson(bpmnModel).toString();
    }
}
