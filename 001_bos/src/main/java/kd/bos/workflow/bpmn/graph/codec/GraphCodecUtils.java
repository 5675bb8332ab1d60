package kd.bos.workflow.bpmn.graph.codec;

import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;

public class GraphCodecUtils {

    /** The designer model of a process type: "BizFlowModel" for a business flow, else "WorkflowModel". */
    public static String getModelTypeByProcessType(String processType) {
        return ModelType.BizFlow.name().equals(processType) ? "BizFlowModel" : "WorkflowModel";
    }

    /** The model as the designer's JSON text (see BpmnJsonConverter). */
    public static String convertBpmnModelToJSON(BpmnModel bpmnModel) {
        return new BpmnJsonConverter().convertToJson(bpmnModel).toString();
    }

    /**
     * The model as the graph XML the designer control draws: a cell per node with its position
     * and size, an edge per sequence flow from its source to its target (with its bend points).
     * The graph element carries the context: process definition, configuration scheme, bill
     * relation graph.
     */
    public static Node convertBpmnModelToNode(BpmnModel bpmnModel, GraphCodecContext context) {
        Element graph = DocumentHelper.createDocument().addElement("mxGraphModel");
        if (context.getProcessDefinitionId() != null) {
            graph.addAttribute("procDefId", String.valueOf(context.getProcessDefinitionId()));
        }
        graph.addAttribute("configScheme", String.valueOf(context.isConfigScheme()));
        graph.addAttribute("billRelation", String.valueOf(context.isBillRelation()));
        Element root = graph.addElement("root");
        root.addElement("mxCell").addAttribute("id", "0");
        root.addElement("mxCell").addAttribute("id", "1").addAttribute("parent", "0");
        for (FlowElement element : bpmnModel.getMainProcess().getFlowElementList()) {
            Element cell = root.addElement("mxCell").addAttribute("id", element.getId())
                    .addAttribute("value", element.getName() == null ? "" : element.getName())
                    .addAttribute("style", element.getType()).addAttribute("parent", "1");
            if (element instanceof SequenceFlow) {
                SequenceFlow flow = (SequenceFlow) element;
                cell.addAttribute("edge", "1").addAttribute("source", flow.getSourceRef())
                        .addAttribute("target", flow.getTargetRef());
                Element geometry = cell.addElement("mxGeometry").addAttribute("relative", "1")
                        .addAttribute("as", "geometry");
                List<GraphicInfo> points = bpmnModel.getFlowLocationMap().get(element.getId());
                if (points != null && !points.isEmpty()) {
                    Element array = geometry.addElement("Array").addAttribute("as", "points");
                    for (GraphicInfo point : points) {
                        array.addElement("mxPoint").addAttribute("x", String.valueOf(point.getX()))
                                .addAttribute("y", String.valueOf(point.getY()));
                    }
                }
            } else {
                cell.addAttribute("vertex", "1");
                GraphicInfo info = bpmnModel.getGraphicInfo(element.getId());
                if (info != null) {
                    cell.addElement("mxGeometry").addAttribute("x", String.valueOf(info.getX()))
                            .addAttribute("y", String.valueOf(info.getY()))
                            .addAttribute("width", String.valueOf(info.getWidth()))
                            .addAttribute("height", String.valueOf(info.getHeight())).addAttribute("as", "geometry");
                }
            }
        }
        return graph;
    }

    /**
     * The value of the element's bean property (read through its getter), or null when the
     * element has no such property.
     */
    public static Object safeGetPropertyValue(FlowElement element, String propName) throws Exception {
        if (element == null || propName == null || propName.isEmpty()) {
            return null;
        }
        if (!PropertyUtils.isReadable(element, propName)) {
            return null;
        }
        return PropertyUtils.getProperty(element, propName);
    }
}
