/*
 * Wraps a node's AllowNextPersonSetting, exposing its scene, way and assigned-node value, and
 * computes which later nodes the handler may set participants for. setPreComputorRecordItemList
 * fills the list; getIsAllowOpenWinow calls it and then decides from the scene and the result.
 * Until one of them runs the list is empty, and each call replaces it.
 */
package kd.bos.workflow.engine.impl.participant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
 * The scene in which a node lets its handler choose the participants of later nodes: "all" (any
 * later node), "assign" (the later nodes the setting names) or "only" (the one next node); and the
 * later nodes that scene offers, as predicted from the current node.
 */
public class ParticipantSceneContext {

    private static final String SCENE_ASSIGN = "assign";
    private static final String SCENE_ONLY = "only";

    private final AllowNextPersonSetting allowNextPersonSetting;
    private List<IPreComputorRecordItem> preComputorRecordItemList = new ArrayList<>();

    public ParticipantSceneContext(AllowNextPersonSetting allowNextPersonSetting) {
        this.allowNextPersonSetting = allowNextPersonSetting;
    }

    public String getParticipantScene() {
        return allowNextPersonSetting.getAllowNextPersonScene();
    }

    public String getParticipantWay() {
        return allowNextPersonSetting.getAllowNextPersonWayAssign();
    }

    public String getSceneNextNodeAssignValue() {
        return allowNextPersonSetting.getSceneNextNodeAssignValue();
    }

    public List<IPreComputorRecordItem> getPreComputorRecordItemList() {
        return preComputorRecordItemList;
    }

    /**
     * Predicts the nodes after the current one and keeps those the scene offers; the given list of
     * later nodes is used instead when there is one.
     */
    @SuppressWarnings("unchecked")
    public void setPreComputorRecordItemList(Long procInstId, Long procdefId, String nodeIdForCurrent,
            DynamicObject dataEntity, CommandContext commandContext, List<IPreComputorRecordItem> afterNodes) {
        // A given list, even an empty one, is used as is; prediction runs only when afterNodes is
        // null.
        List<IPreComputorRecordItem> nodes = afterNodes;
        if (nodes == null) {
            Map<String, Object> next = PreComputorHelper.getNextPreComputorRecordItem(procInstId, procdefId,
                    dataEntity, commandContext, nodeIdForCurrent);
            // The predictor returns a map, and its "afternodes" entry is taken as the list of
            // later nodes.
            nodes = (List<IPreComputorRecordItem>) next.get("afternodes");
        }
        List<IPreComputorRecordItem> offered = new ArrayList<>();
        String scene = getParticipantScene();
        // Any scene other than "only" and "assign", including null, keeps every later node.
        if (SCENE_ONLY.equals(scene)) {
            if (!nodes.isEmpty()) {
                // Only the first predicted node is offered, so the order of the predicted list
                // decides which.
                offered.add(nodes.get(0));
            }
        } else if (SCENE_ASSIGN.equals(scene)) {
            String assignValue = getSceneNextNodeAssignValue();
            // The assign value is a JSON object whose keys are node ids. With {"n2": ...} and
            // nodes n1, n2 and n3, only n2 is offered. An empty value offers nothing.
            Map<String, Object> assigned = WfUtils.isEmpty(assignValue) ? null
                    : SerializationUtils.fromJsonString(assignValue, Map.class);
            for (IPreComputorRecordItem node : nodes) {
                if (assigned != null && assigned.containsKey(node.getNodeId())) {
                    offered.add(node);
                }
            }
        } else {
            offered.addAll(nodes);
        }
        this.preComputorRecordItemList = offered;
    }

    /**
     * Whether the window to choose participants opens: the assign scene names its nodes itself,
     * the other scenes need a later node to offer.
     */
    public boolean getIsAllowOpenWinow(Long procInstId, Long procdefId, String nodeIdForCurrent,
            DynamicObject dataEntity, CommandContext commandContext, List<IPreComputorRecordItem> afterNodes) {
        setPreComputorRecordItemList(procInstId, procdefId, nodeIdForCurrent, dataEntity, commandContext, afterNodes);
        // The assign scene opens the window even when no assigned node was found; the "only" scene
        // with no later node returns false.
        return SCENE_ASSIGN.equals(getParticipantScene()) || !preComputorRecordItemList.isEmpty();
    }
}
