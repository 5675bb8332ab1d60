/*
 * Creates the elements of a dynamic part, each with an id not yet used in the running model. A
 * flow is added, as the same object, to the running model's main process and to the dynamic
 * process, then hung on its nodes, so its source and target must already be in the main process.
 * Layout is written separately: an end event gets its box when made, and addFlowGraphicInfo later
 * draws each flow as a line between node centres for a language model.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;

/**
 * Builds the elements of a dynamic part: they join the running model and the dynamic process,
 * with new ids, their place in the diagram, and their flows linked to the nodes they join.
 */
public class DynProcessProcessorUtil {

    private static final int GAP = 60;
    private static final int EVENT_SIZE = 30;

    private DynProcessProcessorUtil() {
    }

    /** A new end event, placed below the lowest node of the running model. */
    public static EndEvent createEndEvent(BpmnModel newBpmnModel) {
        EndEvent endEvent = new EndEvent();
        endEvent.setId(newId(newBpmnModel, "EndNoneEvent"));
        endEvent.setType("EndNoneEvent");
        // Finds the node box that reaches lowest; on a tie the first one met is kept, since the
        // comparison is strict. A box at x=100, y=200, width 120, height 60 gives bottom 260 and
        // left 100+60-15=145, so the 30 by 30 event lands at (145, 320), centred under that box.
        // An empty layout puts it at (0, 60).
        int bottom = 0;
        int left = 0;
        for (GraphicInfo info : newBpmnModel.getLocationMap().values()) {
            if (info.getY() + info.getHeight() > bottom) {
                bottom = info.getY() + info.getHeight();
                left = info.getX() + info.getWidth() / 2 - EVENT_SIZE / 2;
            }
        }
        GraphicInfo graphicInfo = new GraphicInfo();
        graphicInfo.setX(left);
        graphicInfo.setY(bottom + GAP);
        graphicInfo.setWidth(EVENT_SIZE);
        graphicInfo.setHeight(EVENT_SIZE);
        newBpmnModel.addGraphicInfo(endEvent.getId(), graphicInfo);
        return endEvent;
    }

    /** A new dynamic sequence flow from the source to the target node, in the running model and the dynamic process. */
    public static SequenceFlow createSequenceFlow(String sourceId, String targetId, String name, BpmnModel newBpmnModel,
            Process dynProcess) {
        // Marked dynamic; createStaticSequenceFlow makes the same flow unmarked.
        SequenceFlow flow = createStaticSequenceFlow(sourceId, targetId, name, newBpmnModel, dynProcess);
        flow.setDynamic(true);
        return flow;
    }

    /** A new sequence flow from the source to the target node, in the running model and the dynamic process. */
    public static SequenceFlow createStaticSequenceFlow(String sourceId, String targetId, String name,
            BpmnModel newBpmnModel, Process dynProcess) {
        SequenceFlow flow = new SequenceFlow();
        flow.setId(newId(newBpmnModel, "SequenceFlow"));
        flow.setType("SequenceFlow");
        flow.setName(name);
        flow.setSourceRef(sourceId);
        flow.setTargetRef(targetId);
        newBpmnModel.getMainProcess().addFlowElement(flow);
        dynProcess.addFlowElement(flow);
        // Linking runs against the main process after the flow is added, so the nodes it joins
        // must already be there; a missing node leaves that end unset.
        link(flow, newBpmnModel.getMainProcess());
        return flow;
    }

    /**
     * Gives the language model the layout of the dynamic part: the places of its nodes and the
     * bend points of its flows (from the centre of the source to the centre of the target).
     */
    public static void addFlowGraphicInfo(BpmnModel newBpmnModel, BpmnModel langBpmnModel, Process dynProcess) {
        // Without a language model nothing is drawn, not even in the running model.
        if (langBpmnModel == null) {
            return;
        }
        for (FlowElement element : dynProcess.getFlowElementList()) {
            if (element instanceof SequenceFlow) {
                SequenceFlow flow = (SequenceFlow) element;
                GraphicInfo source = newBpmnModel.getGraphicInfo(flow.getSourceRef());
                GraphicInfo target = newBpmnModel.getGraphicInfo(flow.getTargetRef());
                // A flow with an end that has no box gets no points. A source box at (100, 200)
                // sized 120 by 60 gives the point (160, 230).
                if (source != null && target != null) {
                    List<GraphicInfo> points = new ArrayList<>(2);
                    points.add(centre(source));
                    points.add(centre(target));
                    newBpmnModel.addFlowGraphicInfoList(flow.getId(), points);
                    langBpmnModel.addFlowGraphicInfoList(flow.getId(), points);
                }
            } else if (newBpmnModel.getGraphicInfo(element.getId()) != null) {
                langBpmnModel.addGraphicInfo(element.getId(), newBpmnModel.getGraphicInfo(element.getId()));
            }
        }
    }

    /** Hangs the flow on the nodes it leaves and enters. */
    static void link(SequenceFlow flow, Process process) {
        FlowElement source = process.getFlowElement(flow.getSourceRef());
        FlowElement target = process.getFlowElement(flow.getTargetRef());
        flow.setSourceFlowElement(source);
        flow.setTargetFlowElement(target);
        // The contains checks let a flow be linked again without being added twice. An end that is
        // missing or not a FlowNode is still set on the flow, as null when missing, but it has no
        // list to join.
        if (source instanceof FlowNode && !((FlowNode) source).getOutgoingFlows().contains(flow)) {
            ((FlowNode) source).getOutgoingFlows().add(flow);
        }
        if (target instanceof FlowNode && !((FlowNode) target).getIncomingFlows().contains(flow)) {
            ((FlowNode) target).getIncomingFlows().add(flow);
        }
    }

    private static GraphicInfo centre(GraphicInfo info) {
        GraphicInfo point = new GraphicInfo();
        // Integer division rounds down: a width of 45 puts the centre 22 from the left.
        point.setX(info.getX() + info.getWidth() / 2);
        point.setY(info.getY() + info.getHeight() / 2);
        return point;
    }

    private static String newId(BpmnModel bpmnModel, String prefix) {
        // Counts up from 1 to the first free suffix: with SequenceFlow_dyn1 and SequenceFlow_dyn2
        // taken, SequenceFlow_dyn3 is returned. Clashes are checked only in the given model.
        int i = 1;
        while (bpmnModel.getFlowElement(prefix + "_dyn" + i) != null) {
            i++;
        }
        return prefix + "_dyn" + i;
    }
}
