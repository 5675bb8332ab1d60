/*
 * Holds one process: its settings, its top-level elements in both a list (for order) and a map (by
 * id), and analyses computed from the sequence flows among those elements. Elements must be added
 * and removed through addFlowElement and removeFlowElement. These keep the list and map in step
 * and drop the cached boundary and fork/join results, so they are rebuilt on the next read. Flow
 * lookups scan the list each time, and sub processes are searched only where a method takes a
 * recursive flag. clone gives a copy with its own element containers but the same element objects.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

import kd.bos.workflow.bpmn.model.basedata.BaseDataRecord;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicModelPartial;
import java.util.List;
import java.util.Map;
import kd.bos.workflow.domain.model.NodeForkJoinModel;

public class Process extends BaseElement implements HasExecutionListeners {

    protected boolean withdrawProcInAuditing;

    public boolean getWithdrawProcInAuditing() {
        return withdrawProcInAuditing;
    }

    protected boolean autoAuditWhenSamePerson;

    public boolean getAutoAuditWhenSamePerson() {
        return autoAuditWhenSamePerson;
    }

    protected boolean executable;

    public boolean isExecutable() {
        return executable;
    }

    protected String name;

    public String getName() {
        return name;
    }

    protected String documentation;

    public String getDocumentation() {
        return documentation;
    }

    protected String processType;

    public String getProcessType() {
        return processType;
    }

    protected String nodeAffectJoinNodeComeFlow;

    public String getNodeAffectJoinNodeComeFlow() {
        return nodeAffectJoinNodeComeFlow;
    }

    protected String number;

    public String getNumber() {
        return number;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    protected String resourceId;

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Records by base data type, in insertion order. addBaseDataRecord creates a type's list on
     * its first record.
     */
    protected Map<String, List<BaseDataRecord>> baseData = new LinkedHashMap<>();

    public Map<String, List<BaseDataRecord>> getBaseData() {
        return baseData;
    }

    /** The element settings a dynamic configuration may replace, by kind ("condition": the conditional rules). */
    protected Map<String, List<DynamicModelPartial>> dynamicModelPartial = new LinkedHashMap<>();

    public Map<String, List<DynamicModelPartial>> getDynamicModelPartial() {
        return dynamicModelPartial;
    }

    protected AllowNextPersonSettingModel allowNextPersonSettingModel;

    public AllowNextPersonSettingModel getAllowNextPersonSettingModel() {
        return allowNextPersonSettingModel;
    }

    protected List<ActivitiListener> executionListeners;

    public List<ActivitiListener> getExecutionListeners() {
        return executionListeners;
    }

    protected String entraBill;

    public String getEntraBill() {
        return entraBill;
    }

    /** The id of the process's bill form, as the model's "entraBillId" property keeps it. */
    protected String entraBillId;

    public String getEntraBillId() {
        return entraBillId;
    }

    /** The name of the process's bill (entity). */
    protected String entraBillName;

    public String getEntraBillName() {
        return entraBillName;
    }

    protected AfterAuditModel afterAudit;

    public AfterAuditModel getAfterAudit() {
        return afterAudit;
    }

    protected String variables;

    public String getVariables() {
        return variables;
    }

    protected String processMode;

    public String getProcessMode() {
        return processMode;
    }

    protected String businessId;

    public String getBusinessId() {
        return businessId;
    }

    protected String orgUnitId;

    public String getOrgUnitId() {
        return orgUnitId;
    }

    protected List<BillExceptionOp> billExceptionOp;

    public List<BillExceptionOp> getBillExceptionOp() {
        return billExceptionOp;
    }

    protected ConditionalRuleEntity startupcondrule;

    public ConditionalRuleEntity getStartupcondrule() {
        return startupcondrule;
    }

    protected List<StartItem> startItems;

    public List<StartItem> getStartItems() {
        return startItems;
    }

    /** The items that start a business flow on an event (at most one). */
    protected List<EventStartItem> evtStartItems;

    /** Empty when the flow has no event start item. */
    public List<EventStartItem> getEvtStartItems() {
        return evtStartItems == null ? Collections.emptyList() : evtStartItems;
    }

    protected List<Macro> macros = new ArrayList<>();

    public List<Macro> getMacros() {
        return macros;
    }

    protected Map<String, BoundaryEvent> compensateBoundaryAttachedNodes;

    public Map<String, BoundaryEvent> getCompensateBoundaryAttachedNodes() {
        return compensateBoundaryAttachedNodes;
    }


    /**
     * Node id to the compensation node of that node: the node a compensation boundary event on
     * the node leads to.
     */
    public Map<String, FlowNode> getCompensateNodeAttachedNodes() {
        // Only top-level boundary events are examined, and the result is rebuilt on every call
        // rather than cached. An event counts as compensation by its type string or by holding any
        // CompensateEventDefinition.
        Map<String, FlowNode> attached = new LinkedHashMap<>();
        for (BoundaryEvent event : findFlowElementsOfType(BoundaryEvent.class, false)) {
            boolean compensate = "BoundaryCompensateEvent".equals(event.getType());
            for (EventDefinition definition : event.getEventDefinitions()) {
                compensate |= definition instanceof CompensateEventDefinition;
            }
            if (!compensate) {
                continue;
            }
            // The first outgoing target that is a top-level flow node wins. The map is keyed by
            // the attached node, so a second compensation event on the same node replaces the
            // first event's entry.
            for (String target : targetsOf(event.getId())) {
                if (getFlowElement(target) instanceof FlowNode) {
                    attached.put(event.getAttachedToRefId(), (FlowNode) getFlowElement(target));
                    break;
                }
            }
        }
        return attached;
    }

    /**
     * Top-level elements in the order added; a replaced element moves to the end. Changing this
     * list directly bypasses the map and leaves the caches stale.
     */
    protected List<FlowElement> flowElementList = new ArrayList<>();

    protected Map<String, FlowElement> flowElementMap = new LinkedHashMap<>();

    /**
     * Cache of getForkJoinModels; null means not yet built.
     */
    protected Map<String, NodeForkJoinModel> forkJoinModels;

    /**
     * Cache of getBoundaryNodes; null means not yet built.
     */
    protected Map<String, List<FlowNode>> boundaryNodes;

    public List<FlowElement> getFlowElementList() {
        return flowElementList;
    }

    public Map<String, FlowElement> getFlowElementMap() {
        return flowElementMap;
    }

    public void addFlowElement(FlowElement element) {
        // When an id is replaced, the old element leaves the list and the new one is appended, so
        // the list and map hold one element per id.
        FlowElement old = flowElementMap.put(element.getId(), element);
        if (old != null) {
            flowElementList.remove(old);
        }
        flowElementList.add(element);
        resetAnalysis();
    }

    public void removeFlowElement(String elementId) {
        FlowElement old = flowElementMap.remove(elementId);
        // An unknown id changes nothing and keeps the caches.
        if (old != null) {
            flowElementList.remove(old);
            resetAnalysis();
        }
    }

    public FlowElement getFlowElement(String elementId) {
        return getFlowElement(elementId, false);
    }

    /** With searchRecursive, the elements of sub processes are searched too. */
    public FlowElement getFlowElement(String elementId, boolean searchRecursive) {
        if (elementId == null) {
            return null;
        }
        FlowElement element = flowElementMap.get(elementId);
        // If the top-level map misses, each sub process in list order is asked, searching its own
        // sub processes too, and the first hit wins.
        if (element == null && searchRecursive) {
            for (FlowElement e : flowElementList) {
                if (e instanceof SubProcess) {
                    element = ((SubProcess) e).getFlowElement(elementId, true);
                    if (element != null) {
                        break;
                    }
                }
            }
        }
        return element;
    }

    /** The first start event (the one without a parent), or the first start event at all. */
    public FlowElement getInitialFlowElement() {
        // Only top-level elements are searched, in list order; the result is null when there is no
        // start event.
        List<StartEvent> starts = findFlowElementsOfType(StartEvent.class, false);
        return starts.isEmpty() ? null : starts.get(0);
    }

    public <T extends FlowElement> List<T> findFlowElementsOfType(Class<T> type) {
        return findFlowElementsOfType(type, true);
    }

    public <T extends FlowElement> List<T> findFlowElementsOfType(Class<T> type, boolean goIntoSubprocesses) {
        List<T> found = new ArrayList<>();
        // A matching element is added before the contents of a sub process, so results come in
        // depth-first list order.
        for (FlowElement element : flowElementList) {
            if (type.isInstance(element)) {
                found.add(type.cast(element));
            }
            if (goIntoSubprocesses && element instanceof SubProcess) {
                found.addAll(((SubProcess) element).findFlowElementsOfType(type, true));
            }
        }
        return found;
    }

    public <T extends FlowElement> T findFlowElementsOfTypeAndId(Class<T> type, String elementId,
            boolean goIntoSubprocesses) {
        // Null when the id is unknown or the element is of another type.
        FlowElement element = getFlowElement(elementId, goIntoSubprocesses);
        return type.isInstance(element) ? type.cast(element) : null;
    }

    /** Boundary event id to the flow nodes of the branch that leaves it. */
    public Map<String, List<FlowNode>> getBoundaryNodes() {
        // Built once and kept until an element is added or removed.
        if (boundaryNodes == null) {
            Map<String, List<FlowNode>> nodes = new LinkedHashMap<>();
            // Each branch is a breadth-first walk from the event's targets. Only flow nodes are
            // kept and followed, and the seen set stops loops. Example: B→T1→T2→End gives [T1, T2,
            // End] for event B. The walk does not stop where the branch rejoins other flows.
            for (BoundaryEvent event : findFlowElementsOfType(BoundaryEvent.class, false)) {
                Set<String> seen = new LinkedHashSet<>();
                Deque<String> todo = new ArrayDeque<>(targetsOf(event.getId()));
                List<FlowNode> branch = new ArrayList<>();
                while (!todo.isEmpty()) {
                    String next = todo.poll();
                    if (seen.add(next) && getFlowElement(next) instanceof FlowNode) {
                        branch.add((FlowNode) getFlowElement(next));
                        todo.addAll(targetsOf(next));
                    }
                }
                nodes.put(event.getId(), branch);
            }
            boundaryNodes = nodes;
        }
        return boundaryNodes;
    }

    /** The boundary event whose branch holds the node, or null. */
    public String getBoundaryEventId(String nodeId) {
        // When a node lies on several branches, the event earlier in list order is returned.
        for (Map.Entry<String, List<FlowNode>> entry : getBoundaryNodes().entrySet()) {
            for (FlowNode node : entry.getValue()) {
                if (node.getId().equals(nodeId)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Fork and join facts of every flow node: a node set to fork with several outgoing flows forks
     * (another leaves by one of them); a fork pairs with the nearest node all its branches reach, which
     * joins if several flows enter it (a node no fork pairs with joins nothing). The fork structure
     * names the branch a node lies on: the structure of the fork, "$", the fork id and the flow taken.
     */
    public Map<String, NodeForkJoinModel> getForkJoinModels() {
        // Built once and cached until an element is added or removed.
        if (forkJoinModels == null) {
            Map<String, NodeForkJoinModel> models = new LinkedHashMap<>();
            for (FlowElement element : flowElementList) {
                if (element instanceof FlowNode) {
                    NodeForkJoinModel model = new NodeForkJoinModel();
                    model.setNodeId(element.getId());
                    // A fork flag of null counts as not forking, and a node with one outgoing flow
                    // is never a fork, even when flagged. The join mark here is only provisional
                    // and is confirmed below once the pairs are known.
                    model.setForkNode(outgoingOf(element.getId()).size() > 1 && Boolean.TRUE.equals(((FlowNode) element).getFork()));
                    model.setJoinNode(incomingCount(element.getId()) > 1);
                    models.put(element.getId(), model);
                }
            }
            FlowElement start = getInitialFlowElement();
            // forks nearer the start claim their join first, so a loop back does not take it over
            List<String> order = new ArrayList<>();
            // Ids are collected in breadth-first order from the start. Nodes not reachable from it
            // are appended afterwards in list order, so forks among them are paired too.
            if (start != null) {
                Deque<String> todo = new ArrayDeque<>();
                todo.add(start.getId());
                while (!todo.isEmpty()) {
                    String next = todo.poll();
                    if (!order.contains(next)) {
                        order.add(next);
                        todo.addAll(targetsOf(next));
                    }
                }
            }
            for (NodeForkJoinModel model : models.values()) {
                if (!order.contains(model.getNodeId())) {
                    order.add(model.getNodeId());
                }
            }
            for (String nodeId : order) {
                NodeForkJoinModel model = models.get(nodeId);
                if (model != null && model.isForkNode()) {
                    // Only the first fork in that order sets the join's pair fork; later forks
                    // still record the join as theirs.
                    String join = nearestCommonTarget(model.getNodeId());
                    model.setPairJoinNodeId(join);
                    if (join != null && models.containsKey(join) && models.get(join).getPairForkNodeId() == null) {
                        models.get(join).setPairForkNodeId(model.getNodeId());
                    }
                }
            }
            for (NodeForkJoinModel model : models.values()) {
                // A node with several incoming flows that no fork pairs with ends up as no join,
                // so walk never closes a fork there.
                model.setJoinNode(model.isJoinNode() && model.getPairForkNodeId() != null);
            }
            // Example: S→F, where F forks by f1 to A and by f2 to B, then A→J, B→J and J→E. S and
            // F get "", A gets "$F#f1" and B gets "$F#f2", and J and E go back to "". A and B also
            // record F as their latest fork and J as their latest join.
            if (start != null) {
                walk(models, start.getId(), "", new ArrayDeque<>());
            }
            // a node added by a sign before is entered by a flow kept without its source (only the add sign takes it):
            // it lies where the node it leads back to lies
            for (boolean placed = true; placed;) {
                // Repeats until a pass places nothing, so a chain of add-sign nodes is filled from
                // the end nearest an already placed node. Nodes that are already placed are left
                // alone.
                placed = false;
                for (NodeForkJoinModel model : models.values()) {
                    if (model.getForkStructure() != null || !getFlowElement(model.getNodeId()).isAddSign()) {
                        continue;
                    }
                    for (String back : targetsOf(model.getNodeId())) {
                        NodeForkJoinModel to = models.get(back);
                        if (model.getForkStructure() == null && to != null && to.getForkStructure() != null) {
                            model.setForkStructure(to.getForkStructure());
                            model.setLatestForkNode(to.getLatestForkNode());
                            model.setLatestJoinNode(to.getLatestJoinNode());
                            placed = true;
                        }
                    }
                }
            }
            forkJoinModels = models;
        }
        return forkJoinModels;
    }

    /**
     * Assigns fork structures depth-first. The stack of open forks is copied, so sibling branches
     * do not see each other's pushes and pops. A join closes the top fork only when it is that
     * fork's pair join, which restores the structure held before the fork. The first path to reach
     * a node fixes its structure, and later arrivals return at once.
     */
    private void walk(Map<String, NodeForkJoinModel> models, String nodeId, String structure, Deque<String> forks) {
        NodeForkJoinModel model = models.get(nodeId);
        if (model == null) {
            return;
        }
        Deque<String> stack = new ArrayDeque<>(forks);
        String current = structure;
        // The pop before the visited check acts on the copy only, so returning early leaves the
        // caller's stack as it was.
        if (model.isJoinNode() && !stack.isEmpty() && nodeId.equals(models.get(stack.peek()).getPairJoinNodeId())) {
            current = models.get(stack.pop()).getForkStructure();
        }
        if (model.getForkStructure() != null) {
            return;
        }
        model.setForkStructure(current);
        // A node outside any fork keeps a null latest fork and latest join.
        if (!stack.isEmpty()) {
            model.setLatestForkNode(stack.peek());
            model.setLatestJoinNode(models.get(stack.peek()).getPairJoinNodeId());
        }
        List<SequenceFlow> outgoing = outgoingOf(nodeId);
        for (SequenceFlow flow : outgoing) {
            if (model.isForkNode()) {
                Deque<String> inner = new ArrayDeque<>(stack);
                inner.push(nodeId);
                // Each flow out of a fork opens a branch named by the fork id and the flow id, so
                // two branches of one fork differ only in that last part.
                walk(models, flow.getTargetRef(), current + "$" + nodeId + "#" + flow.getId(), inner);
            } else {
                walk(models, flow.getTargetRef(), current, stack);
            }
        }
    }

    /**
     * Finds the node that all branches of a fork reach in the fewest steps from the fork. For each
     * outgoing flow it gathers every id reachable from the flow's target without passing back
     * through the fork, then keeps only the ids every branch reaches. A breadth-first walk from
     * the fork's targets returns the first such id. Example: F→A, F→B, A→J, B→J, J→E gives reach
     * {A, J, E} and {B, J, E}, common {J, E}, and J is met first. The result is null when the
     * branches share nothing or the fork has no flows.
     */
    private String nearestCommonTarget(String forkId) {
        Set<String> common = null;
        for (SequenceFlow flow : outgoingOf(forkId)) {
            Set<String> reach = new HashSet<>();
            Deque<String> todo = new ArrayDeque<>();
            todo.add(flow.getTargetRef());
            while (!todo.isEmpty()) {
                String next = todo.poll();
                // The fork itself is neither added nor expanded, so a loop back to it cannot make
                // it its own join.
                if (!next.equals(forkId) && reach.add(next)) {
                    todo.addAll(targetsOf(next));
                }
            }
            if (common == null) {
                common = reach;
            } else {
                common.retainAll(reach);
            }
        }
        if (common == null || common.isEmpty()) {
            return null;
        }
        Set<String> seen = new HashSet<>();
        Deque<String> todo = new ArrayDeque<>(targetsOf(forkId));
        while (!todo.isEmpty()) {
            String next = todo.poll();
            if (common.contains(next)) {
                return next;
            }
            if (seen.add(next)) {
                todo.addAll(targetsOf(next));
            }
        }
        return null;
    }

    /**
     * Scans the top-level elements linearly, giving flows in list order. That order fixes the
     * order branches are walked in and how ties are broken.
     */
    private List<SequenceFlow> outgoingOf(String nodeId) {
        List<SequenceFlow> flows = new ArrayList<>();
        for (FlowElement element : flowElementList) {
            if (element instanceof SequenceFlow && nodeId.equals(((SequenceFlow) element).getSourceRef())) {
                flows.add((SequenceFlow) element);
            }
        }
        return flows;
    }

    private List<String> targetsOf(String nodeId) {
        List<String> targets = new ArrayList<>();
        for (SequenceFlow flow : outgoingOf(nodeId)) {
            targets.add(flow.getTargetRef());
        }
        return targets;
    }

    /**
     * Counts flows by target, among top-level elements only.
     */
    private int incomingCount(String nodeId) {
        int count = 0;
        for (FlowElement element : flowElementList) {
            if (element instanceof SequenceFlow && nodeId.equals(((SequenceFlow) element).getTargetRef())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Must follow every change to the elements, so that both caches are rebuilt on the next read.
     */
    private void resetAnalysis() {
        forkJoinModels = null;
        boundaryNodes = null;
    }

    /** A process with the same settings and its own element lists (the elements are shared). */
    @Override
    public Process clone() {
        Process copy = new Process();
        // Every non-static field declared in Process is copied by reference, caches included.
        // Fields of superclasses are not, which is why the id is set afterwards.
        for (java.lang.reflect.Field field : Process.class.getDeclaredFields()) {
            if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                try {
                    field.set(copy, field.get(this));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        copy.setId(getId());
        // The containers the copy edits on its own get new instances: each base data list and
        // partial list is copied, and null lists stay null. Macros, start items, listeners and the
        // other collections still point to the original's objects.
        copy.flowElementList = new ArrayList<>(flowElementList);
        copy.flowElementMap = new LinkedHashMap<>(flowElementMap);
        copy.baseData = new LinkedHashMap<>(baseData);
        copy.baseData.replaceAll((k, v) -> v == null ? null : new ArrayList<>(v));
        copy.dynamicModelPartial = new LinkedHashMap<>(dynamicModelPartial);
        copy.dynamicModelPartial.replaceAll((k, v) -> v == null ? null : new ArrayList<>(v));
        // Drops the caches copied from the original, so the copy builds its own models rather than
        // sharing the original's.
        copy.resetAnalysis();
        return copy;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDocumentation(String documentation) {
        this.documentation = documentation;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public void setOrgUnitId(String orgUnitId) {
        this.orgUnitId = orgUnitId;
    }

    public void addBaseDataRecord(String baseDataType, BaseDataRecord record) {
        // A type's list is created on its first record, and records keep the order they were added
        // in.
        baseData.computeIfAbsent(baseDataType, k -> new ArrayList<>()).add(record);
    }

    public void addDynamicModelPartial(String partialType, DynamicModelPartial partial) {
        // Partials are grouped by type in the same way, with a type's list created on its first
        // add.
        dynamicModelPartial.computeIfAbsent(partialType, k -> new ArrayList<>()).add(partial);
    }
}
