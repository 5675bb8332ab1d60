/*
 * Answers which nodes of a process's main flow come before or after a given node. The constructor
 * reads the loop-search limit from the config center. It builds previousNodesMap by walking
 * incoming flows back from the first end event, and followNodesMap by walking outgoing flows
 * forward from the first start event, which also sets startId. getFollowNodeIds walks
 * followNodesMap breadth-first. getPreviousNodes first searches from startId for cycles through
 * the node, drops the nodes after it inside those cycles, then walks previousNodesMap backward.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.CollectionUtil;

public class OrderedNodesInfo {

	private Log log = LogFactory.getLog(this.getClass());

	/**
	 * This default cap on cycle-search steps is replaced only when the limit is enabled and the
	 * configured value is a string of 1 to 9 digits.
	 */
	private static final int MAXNUM = 10000;

	private String startId = "";

	private int calNum = 0;

	private int timesLimit = MAXNUM;

	private boolean enableLimit = false;

	private Map<String, Set<String>> previousNodesMap = new HashMap<>();

	private Map<String, Set<String>> followNodesMap = new HashMap<>();

	public OrderedNodesInfo(BpmnModel bpmnModel) {
		initCirclePathTimesLimit();
		initPreviousNodesMap(bpmnModel);
		initFollowNodesMap(bpmnModel);
	}

	/**
	 * Unless enableFindCirclePathLimit is the string "true", the method returns early and the cap
	 * stays 10000. A value of "500" sets the cap to 500. "1e3", "-5" or ten digits fail the
	 * pattern and keep the default, and the 9-digit bound keeps parseInt within int range.
	 * Exceptions are logged, keeping whatever was set so far.
	 */
	private void initCirclePathTimesLimit() {
		try {
			enableLimit = "true"
					.equals(WfConfigurationUtil.getConfigCenterVal("workflow.config.enableFindCirclePathLimit"));
			if (!enableLimit) {
				return;
			}
			Object val = WfConfigurationUtil.getConfigCenterVal("workflow.config.findCirclePathTimesLimit");
			if (val instanceof String) {
				String limit = (String) val;
				if (limit.matches("\\d{1,9}")) {
					timesLimit = Integer.parseInt(limit);
				}
			}
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		}
	}

	public Set<String> getPreviousNodeIds(BpmnModel bpmnModel, String nodeId) {
		Set<String> circleFollowIds = new HashSet<>();
		return getPreviousNodeIds(nodeId, circleFollowIds);
	}

	private Set<String> getPreviousNodeIds(String nodeId, Set<String> circleFollowIds) {
		Set<String> previousNodeIds = new LinkedHashSet<>();
		addPreviousNodeIds(previousNodeIds, nodeId, circleFollowIds);
		// The node itself is removed because a cycle can lead the backward walk back to it.
		previousNodeIds.remove(nodeId);
		return previousNodeIds;
	}

	/**
	 * The cycle search starts at startId, which the constructor sets from the start event. With
	 * none, startId stays "" and has no followNodesMap entry, so no cycles are found. Ids the
	 * model cannot resolve are logged and skipped.
	 */
	public List<FlowElement> getPreviousNodes(BpmnModel bpmnModel, String nodeId) {
		Map<String, List<String>> circlePaths = new HashMap<>();
		String pk = (bpmnModel != null && bpmnModel.getMainProcess() != null) ? bpmnModel.getMainProcess().getId() : "";
		boolean needControlLoop = WfConfigurationUtil.needControlCirthPathNum(pk, nodeId);
		initCirclePaths(circlePaths, startId, nodeId, needControlLoop);
		// calNum passes the cap only when counting was on; the cycle list may then be partial, so
		// it is discarded and no cycle nodes are excluded.
		if (calNum > timesLimit) {// 超过次数限制时不做环映射
			circlePaths.clear();
			log.info(String.format("process is too complicate,please optimize process[%s].", nodeId));
		}

		Set<String> circleFollowIds = getCircleFollowIds(nodeId, circlePaths);
		Set<String> ids = getPreviousNodeIds(nodeId, circleFollowIds);

		List<FlowElement> prevNodes = new ArrayList<>(ids.size());
		if (bpmnModel != null && CollectionUtil.isNotEmpty(ids)) {
			for (String id : ids) {
				FlowElement node = bpmnModel.getFlowElement(id);
				if (node == null) {
					log.info(id + " not exist!");
					continue;
				}
				prevNodes.add(node);
			}
		}
		return prevNodes;
	}

	// 从有环的路径中去掉环的后续节点
	private Set<String> getCircleFollowIds(String nodeId, Map<String, List<String>> circlePaths) {
		Set<String> circleFollowIds = new HashSet<>(16);
		Set<String> circlePreviousIds = new HashSet<>(16);
		int index;
		for (List<String> paths : circlePaths.values()) {
			index = paths.indexOf(nodeId);
			if (index > -1) {
				// 环的后续节点
				for (int i = index + 1; i < paths.size(); i++) {
					circleFollowIds.add(paths.get(i));
				}
				for (int i = 0; i < index; i++) {
					circlePreviousIds.add(paths.get(i));
				}
			}
		}
		// 支持多个环的流程, 但是前一个环的父节点不能作为后面的后续去掉
		circleFollowIds.removeAll(circlePreviousIds);
		return circleFollowIds;
	}

	public Set<String> getFollowNodeIds(String nodeId) {
		Set<String> followNodeIds = new LinkedHashSet<>();
		Queue<String> nodeIds = new LinkedList<>();
		nodeIds.offer(nodeId);
		addFollowNodeIds(nodeIds, followNodeIds, nodeId);
		return followNodeIds;
	}

	public List<FlowElement> getFollowNodes(BpmnModel bpmnModel, String nodeId) {
		Set<String> followNodeIds = getFollowNodeIds(nodeId);
		List<FlowElement> followNodes = new java.util.ArrayList<FlowElement>(followNodeIds.size());
		for (String id : followNodeIds) {
			followNodes.add(bpmnModel.getFlowElement(id));
		}

		return followNodes;
	}

	/**
	 * Breadth-first walk. An id already in the result is skipped, and a follower already waiting
	 * in the queue is not queued twice. The starting id is never added, so a cycle returning to it
	 * does not list it as its own follower.
	 */
	private void addFollowNodeIds(Queue<String> nodeIds, Set<String> followNodeIds, String nodeId) {
		String nid;
		while (!nodeIds.isEmpty()) {
			nid = nodeIds.poll();
			if (followNodeIds.contains(nid)) {
				log.info(String.format("nodeId %s in followNodesMap...", nid));
				continue;
			}
			if (!nodeId.equals(nid)) {
				followNodeIds.add(nid);
			}
			Set<String> nids = followNodesMap.get(nid);
			if (nids == null || nids.isEmpty()) {
				continue;
			}
			for (String id : nids) {
				if (nodeIds.contains(id)) {
					log.info(String.format("nodeId %s in queue...", id));
					continue;
				}

				nodeIds.offer(id);
			}
		}
	}

	/**
	 * Depth-first backward walk. Set.add returning false stops at nodes already collected, which
	 * ends recursion on cycles. Ids in circleFollowIds are neither collected nor walked through,
	 * so their predecessors are reached only by other paths.
	 */
	private void addPreviousNodeIds(Set<String> previousNodeIds, String nodeId, Set<String> circleFollowIds) {
		Set<String> ids = previousNodesMap.get(nodeId);
		if (ids == null || ids.isEmpty()) {
			return;
		}
		for (String id : ids) {
			if (circleFollowIds.contains(id) || !previousNodeIds.add(id)) {
				continue;
			}
			addPreviousNodeIds(previousNodeIds, id, circleFollowIds);
		}
	}

	/**
	 * Only the first start event found is used, so nodes reachable only from another start event
	 * get no entry.
	 */
	private void initFollowNodesMap(BpmnModel bpmnModel) {
		// 查找开始节点
		Process process = bpmnModel.getMainProcess();
		if (process == null) {
			return;
		}
		List<StartEvent> events = process.findFlowElementsOfType(StartEvent.class);
		if (events.isEmpty()) {
			log.info("no startevent!");
			return;
		}
		StartEvent start = events.get(0);
		startId = start.getId();
		initFollowNodes(start);
	}

	private void initCirclePaths(Map<String, List<String>> circlePaths, String startId, String targetId,
			boolean needControlLoop) {
		calNum = 0;
		Stack<String> paths = new Stack<>();
		findCirclePath(circlePaths, paths, startId, targetId, needControlLoop);
	}

	/**
	 * Depth-first search of simple paths from nodeId. paths holds the current path below startId,
	 * and startId itself is never pushed. A follower already on the path marks a cycle, which is
	 * recorded only if targetId is anywhere on the current path. Steps are counted always when
	 * enableLimit is set, otherwise only when needControlLoop is true; past the cap the search
	 * returns unexplored.
	 */
	private void findCirclePath(Map<String, List<String>> circlePaths, Stack<String> paths, String nodeId,
			String targetId, boolean needControlLoop) {
		if (this.enableLimit) {
			if (++calNum > this.timesLimit) {
				return;
			}
		} else {
			if (needControlLoop && ++calNum > this.timesLimit) {
				return;
			}
		}
		Set<String> ids = followNodesMap.get(nodeId);
		if (ids == null || ids.isEmpty()) {
			log.info("NodeTemplate,There is't entityId");
			return;
		}
		int index;
		for (String id : ids) {
			index = paths.indexOf(id);
			if (index > -1) {
				if (paths.contains(targetId)) {
					// The cycle runs from the repeated node to the top of the stack. Sorting the
					// ids makes the key independent of rotation: [C, D, B] and [B, C, D] both key
					// "[B, C, D]", so each node set is stored once.
					List<String> temp = paths.subList(index, paths.size());
					List<String> keys = new ArrayList<>(temp);
					Collections.sort(keys);
					String key = String.valueOf(keys);
					if (!circlePaths.containsKey(key)) {
						circlePaths.put(key, new ArrayList<>(temp));
					}
				}
				continue;
			}

			paths.add(id);
			findCirclePath(circlePaths, paths, id, targetId, needControlLoop);
			paths.pop();
		}
	}

	private void initPreviousNodesMap(BpmnModel bpmnModel) {
		// 查找结束节点
		Process process = bpmnModel.getMainProcess();
		if (process == null) {
			return;
		}
		List<EndEvent> events = process.findFlowElementsOfType(EndEvent.class);

		if (events.isEmpty()) {
			log.info("no endevent!");
			return;
		}
		EndEvent end = events.get(0);
		initPreviousNodes(end);
	}

	/**
	 * Builds followNodesMap forward. The containsKey check before put stops recursion when a cycle
	 * returns to a visited node. Self-loops are dropped by comparing ids without case. A node with
	 * a null id skips all its flows and is stored under a null key, and only FlowNode targets are
	 * walked further.
	 */
	private void initFollowNodes(FlowNode node) {
		if (followNodesMap.containsKey(node.getId())) {
			return;
		}
		List<SequenceFlow> outgoingFlows = node.getOutgoingFlows();
		List<FlowElement> followNodes = new java.util.ArrayList<FlowElement>(outgoingFlows.size());
		Set<String> followNodeIds = new LinkedHashSet<>(outgoingFlows.size());
		// 跳过指向自身的连线
		for (SequenceFlow sf : outgoingFlows) {
			if (sf.getTargetRef() == null) {
				log.info(sf.getId() + "no target!");
				continue;
			}
			if (node.getId() == null || node.getId().equalsIgnoreCase(sf.getTargetRef())) {
				continue;
			}

			followNodes.add(sf.getTargetFlowElement());
			followNodeIds.add(sf.getTargetRef());
		}
		followNodesMap.put(node.getId(), followNodeIds);
		for (FlowElement followNode : followNodes) {
			if (followNode instanceof FlowNode) {
				initFollowNodes((FlowNode) followNode);
			}
		}
	}

	/**
	 * Mirror of initFollowNodes over incoming flows, filling previousNodesMap backward from the
	 * end event with the same skipping of self-loops and sourceless flows.
	 */
	private void initPreviousNodes(FlowNode node) {
		if (previousNodesMap.containsKey(node.getId())) {
			return;
		}
		List<SequenceFlow> incomingFlows = node.getIncomingFlows();
		List<FlowElement> prevNodes = new java.util.ArrayList<>(incomingFlows.size());
		Set<String> prevNodeIds = new LinkedHashSet<>(incomingFlows.size());
		// 跳过来自自身的连线
		for (SequenceFlow sf : incomingFlows) {
			if (sf.getSourceRef() == null) {
				log.info(sf.getId() + "no source!");
				continue;
			}
			if (node.getId() == null || node.getId().equalsIgnoreCase(sf.getSourceRef())) {
				continue;
			}

			prevNodes.add(sf.getSourceFlowElement());
			prevNodeIds.add(sf.getSourceRef());

		}
		previousNodesMap.put(node.getId(), prevNodeIds);
		for (FlowElement prevNode : prevNodes) {
			if (prevNode instanceof FlowNode) {
				initPreviousNodes((FlowNode) prevNode);
			}
		}
	}

}
