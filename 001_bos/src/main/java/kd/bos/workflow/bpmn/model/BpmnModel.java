/*
 * Holds a diagram's processes together with shape bounds and flow point lists keyed by element id.
 * Lookups go through the processes in the order they were added, and the first one is the main
 * process. Predecessor searches walk the main process's sequence flows backwards. clone copies
 * each process through Process.clone, and copy builds on clone to give the main process the
 * identity held by a DuplicateModel.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BpmnModel extends BaseElement {

    /**
     * Order matters: index 0 is what getMainProcess returns, and it is the first process
     * getFlowElement searches.
     */
    protected List<Process> processes = new ArrayList<>();

    protected Map<String, GraphicInfo> locationMap = new LinkedHashMap<>();

    protected Map<String, List<GraphicInfo>> flowLocationMap = new LinkedHashMap<>();

    protected String targetNamespace;

    /** The main process is the first one added. */
    public Process getMainProcess() {
        return processes.isEmpty() ? null : processes.get(0);
    }

    public List<Process> getProcesses() {
        return processes;
    }

    public void addProcess(Process process) {
        processes.add(process);
    }

    /** Looks the element up in every process, sub processes included. */
    public FlowElement getFlowElement(String id) {
        // Processes are asked in the order added, so when two hold the same id the earlier one
        // wins.
        for (Process process : processes) {
            FlowElement element = process.getFlowElement(id, true);
            if (element != null) {
                return element;
            }
        }
        return null;
    }

    /** Every node of the main process from which a path of sequence flows leads to the node. */
    public Set<String> getPreviousNodeIds(String nodeId) {
        Set<String> previous = new LinkedHashSet<>();
        Process main = getMainProcess();
        if (main == null) {
            return previous;
        }
        // Breadth-first search backwards. Each polled id scans every top-level element of the main
        // process for flows that end at it, so elements inside sub processes are not reached.
        // Example: with A→B→C, asking for C gives B, then A.
        Deque<String> todo = new ArrayDeque<>();
        todo.add(nodeId);
        while (!todo.isEmpty()) {
            String current = todo.poll();
            for (FlowElement element : main.getFlowElementList()) {
                if (element instanceof SequenceFlow && current.equals(((SequenceFlow) element).getTargetRef())) {
                    String source = ((SequenceFlow) element).getSourceRef();
                    // The set add doubles as the visited check, so a loop of flows still ends the
                    // search. A node that lies on a loop adds itself to the set, which is why it
                    // is removed afterwards.
                    if (source != null && previous.add(source)) {
                        todo.add(source);
                    }
                }
            }
        }
        previous.remove(nodeId);
        return previous;
    }

    /** The nodes of the main process from which a path of sequence flows leads to the node. */
    public List<FlowElement> getPreviousNodes(String nodeId) {
        List<FlowElement> nodes = new ArrayList<>();
        // Ids are resolved through getFlowElement over all processes. An id that resolves to
        // nothing is dropped rather than giving a null entry.
        for (String id : getPreviousNodeIds(nodeId)) {
            FlowElement element = getFlowElement(id);
            if (element != null) {
                nodes.add(element);
            }
        }
        return nodes;
    }

    public Map<String, GraphicInfo> getLocationMap() {
        return locationMap;
    }

    public GraphicInfo getGraphicInfo(String id) {
        return locationMap.get(id);
    }

    public void addGraphicInfo(String id, GraphicInfo graphicInfo) {
        locationMap.put(id, graphicInfo);
    }

    public Map<String, List<GraphicInfo>> getFlowLocationMap() {
        return flowLocationMap;
    }

    public void addFlowGraphicInfoList(String id, List<GraphicInfo> graphicInfoList) {
        flowLocationMap.put(id, graphicInfoList);
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public void setTargetNamespace(String targetNamespace) {
        this.targetNamespace = targetNamespace;
    }

    /** A model with cloned processes and copies of the graphic maps. */
    @Override
    public BpmnModel clone() {
        BpmnModel copy = new BpmnModel();
        copy.setId(getId());
        copy.setTargetNamespace(targetNamespace);
        // The maps are new, but their GraphicInfo objects and point lists are the same as this
        // model's, so changing one in place shows in both.
        copy.locationMap.putAll(locationMap);
        copy.flowLocationMap.putAll(flowLocationMap);
        for (Process process : processes) {
            copy.addProcess(process.clone());
        }
        return copy;
    }

    /**
     * A model with the same elements and graphics whose main process takes the key, name,
     * business, description and organization of the duplicate (organization only when given).
     */
    public BpmnModel copy(DuplicateModel duplicateModel) {
        BpmnModel copy = clone();
        Process main = copy.getMainProcess();
        // With no main process or a null duplicate, the result is a plain clone.
        if (main != null && duplicateModel != null) {
            // The key is written even when it is null, and so is the business id below. Only name,
            // description and organization keep the cloned value when the duplicate leaves them
            // null.
            main.setNumber(duplicateModel.getModelKey());
            if (duplicateModel.getModelName() != null) {
                main.setName(duplicateModel.getModelName().getLocaleValue());
            }
            main.setBusinessId(duplicateModel.getModelBusinessId());
            if (duplicateModel.getModelDescription() != null) {
                main.setDocumentation(duplicateModel.getModelDescription().getLocaleValue());
            }
            if (duplicateModel.getModelOrgunitid() != null) {
                // Example: organization 100 becomes the string "100".
                main.setOrgUnitId(String.valueOf(duplicateModel.getModelOrgunitid()));
            }
        }
        return copy;
    }

}
