/*
 * Builds a flat list of node records for a workflow chart. With a business key, it finds the
 * process instance and lists the executed nodes from activity history, followed by the nodes the
 * precomputation predicts. With a process definition id and a bill object, it lists only the
 * predicted nodes. Each record is a map keyed by the string constants below, with executed true
 * for history and false for predictions. nextNode and nextNodeName link each record to the nodes
 * that follow it.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.GetProcInstIdByBusinessKeyCMD;
import kd.bos.workflow.engine.impl.cmd.history.GetHistoricActivityInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.precomputation.impl.DefaultPrecomputatorCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

public class GetPrecomputatorWithHistoryCmd implements Command<List<Map<String, Object>>> {

	/**
	 * Set only by the single-argument constructor; when non-empty it selects the instance path in
	 * execute, and procDefId and billObj are ignored.
	 */
	protected String businessKey;
	protected Long procDefId;
	protected DynamicObject billObj;

	/**
	 * Map keys shared by getHisRecord and getPreRecord, so both kinds of record have the same
	 * shape for the caller.
	 */
	private static final String NODEID = "nodeId";
	private static final String NODENAME = "nodeName";
	private static final String ASSIGNEE = "assignee";
	private static final String ASSIGNEENAME = "assigneeName";
	private static final String NODETYPE = "nodeType";
	private static final String STATUS = "status";
	private static final String EXECUTED = "executed";
	private static final String NEXTNODE = "nextNode";
	private static final String NEXTNODENAME = "nextNodeName";

	public GetPrecomputatorWithHistoryCmd(String businessKey) {
		this.businessKey = businessKey;
	}

	public GetPrecomputatorWithHistoryCmd(Long procDefId, DynamicObject billObj) {
		this.procDefId = procDefId;
		this.billObj = billObj;
	}

	@Override
	public List<Map<String, Object>> execute(CommandContext commandContext) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		// The business-key mode takes precedence; if no instance is found for the key, the result
		// stays empty instead of falling back to the definition mode.
		if (WfUtils.isNotEmpty(businessKey)) {
			Long procInstId = new GetProcInstIdByBusinessKeyCMD(businessKey).execute(commandContext);
			if (WfUtils.isNotEmpty(procInstId)) {
				Process process = ProcessDefinitionUtil.getProcessByProcInstId(procInstId);
				IPreComputorRecord preResult = new DefaultPrecomputatorCmd(procInstId).execute(commandContext);
				// History is added first, so executed nodes come before predicted ones in the
				// returned list.
				result.addAll(getHisRecord(procInstId, process, commandContext));
				result.addAll(getPreRecord(process, preResult));
			}
		} else if (WfUtils.isNotEmpty(procDefId) && billObj != null) {
			Process process = ProcessDefinitionUtil.getProcessByProcDefId(procDefId);
			IPreComputorRecord preResult = new DefaultPrecomputatorCmd(procDefId, billObj).execute(commandContext);
			result.addAll(getPreRecord(process, preResult));
		}
		return result;
	}

	private List<Map<String, Object>> getHisRecord(Long procInstId, Process process, CommandContext commandContext) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		List<HistoricActivityInstanceEntity> entities = new GetHistoricActivityInstanceCmd(procInstId)
				.execute(commandContext);
		// idTaskMap maps each activity instance id to its grouping key, and targetSourceMap maps
		// it to the grouping key of its source instance. Both hold only entities already visited,
		// so a source resolves only if it appears earlier in the list.
		Map<Long, Long> idTaskMap = new HashMap<Long, Long>(entities.size());
		Map<Long, Map<String, Object>> taskResultMap = new HashMap<Long, Map<String, Object>>();
		// 目标、源匹配
		Map<Long, Long> targetSourceMap = new HashMap<Long, Long>(entities.size());
		for (HistoricActivityInstanceEntity entity : entities) {
			Long id = entity.getId();
			Long taskId = entity.getTaskId();
			if (WfUtils.isNotEmpty(taskId)) {
				Long parentTaskId = entity.getParentTaskId();
				// 有父task时，挂在父task下
				if (WfUtils.isNotEmpty(parentTaskId)) {
					taskId = parentTaskId;
				}
			} else {
				// 没有task时，id=taskId
				taskId = id;
			}
			// The mappings are recorded before SequenceFlow entries are skipped, so a flow still
			// carries its source's key forward to the node after it.
			idTaskMap.put(id, taskId);
			targetSourceMap.put(id, idTaskMap.get(entity.getSourceElementId()));
			String activityType = entity.getActivityType();
			if ("SequenceFlow".equals(activityType)) {
				continue;
			}
			// Unfinished activities get no record and cannot receive next-node edges, though they
			// may still add an edge to an earlier record; nor does a branch's arrival that waited at a
			// join (its flag, no task, never left), the arrival that passed it listing the join.
			if (entity.getEndTime() != null && (WfUtils.isEmpty(entity.getJoinFlag())
					|| WfUtils.isNotEmpty(entity.getTaskId()) || WfUtils.isNotEmpty(entity.getTargetElementId()))) {
				// 获取审批人
				Map<String, Object> resultItem = new HashMap<String, Object>();
				List<Long> assignee = new ArrayList<Long>();
				// 多人审批的情况，后面的审批记录追加到该节点的审批人内
				if (taskResultMap.containsKey(taskId)) {
					resultItem = taskResultMap.get(taskId);
					assignee = (List<Long>) resultItem.get(ASSIGNEE);
				} else {
					String actId = entity.getActivityId();
					String nodeName = process.getFlowElement(actId).getName();
					String status = entity.getExecutionType();
					resultItem.put(NODEID, actId);
					resultItem.put(NODENAME, nodeName);
					resultItem.put(NODETYPE, "node");
					resultItem.put(STATUS, status);
					resultItem.put(EXECUTED, true);
					result.add(resultItem);
				}
				assignee.add(entity.getAssigneeId());
				resultItem.put(ASSIGNEE, assignee);
				resultItem.put(ASSIGNEENAME, WfUtils.getUsersName(assignee));
				taskResultMap.put(taskId, resultItem);
			}
			// 记录下一个节点，以sourceElementId找到源节点的记录
			Long sid = entity.getSourceElementId();
			if (WfUtils.isNotEmpty(sid)) {
				Long sTaskId = targetSourceMap.get(sid);
				Map<String, Object> sResultItem = taskResultMap.get(sTaskId);
				if (sResultItem != null) {
					List<String> targetEdges = (List<String>) sResultItem.get(NEXTNODE);
					if (targetEdges == null) {
						targetEdges = new ArrayList<String>();
					}
					// A target already listed, such as a node reached again in a loop, is not
					// added twice; the joined names are rebuilt each time the list grows.
					if (!targetEdges.contains(entity.getActivityId())) {
						targetEdges.add(entity.getActivityId());
						sResultItem.put(NEXTNODE, targetEdges);
						sResultItem.put(NEXTNODENAME, getNodeName(process, targetEdges));
					}
				}
			}

		}
		return result;
	}

	private List<Map<String, Object>> getPreRecord(Process process, IPreComputorRecord record) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		List<IPreComputorRecordItem> data = record.getPcrData();
		for (IPreComputorRecordItem pre : data) {
			Boolean isnormal = pre.getIsNormal();
			String nodeId = pre.getNodeId();
			String nodeType = pre.getNodeType();
			String status = pre.getStatus();
			// 过滤掉非正常节点和连线
			if (!isnormal || "SequenceFlow".equals(nodeType)) {
				continue;
			}
			Map<String, Object> resultItem = new HashMap<String, Object>();
			resultItem.put(NODEID, nodeId);
			FlowElement flowNode = process.getFlowElement(nodeId);
			resultItem.put(NODENAME, flowNode.getName());
			List<Long> assignee = pre.getAssignee();
			resultItem.put(ASSIGNEE, assignee);
			String assigneeName = WfUtils.getUsersName(assignee);
			// With no resolvable assignee names, a localized fallback message is shown; otherwise
			// the names are inserted into a localized prefix format.
			if (WfUtils.isEmpty(assigneeName)) {
				resultItem.put(ASSIGNEENAME,
						ResManager.loadKDString("未计算到预估的参与人", "GetPrecomputatorWithHistoryCmd_0", "bos-wf-engine"));
			} else {
				resultItem.put(ASSIGNEENAME,
						String.format(ResManager.loadKDString("预估的参与人:%s", "GetPrecomputatorWithHistoryCmd_1", "bos-wf-engine"),
								assigneeName));
			}
			List<String> targetList = pre.getNextNodeId();
			resultItem.put(NEXTNODE, targetList);
			resultItem.put(NEXTNODENAME, getNodeName(process, targetList));
			resultItem.put(NODETYPE, "node");
			resultItem.put(STATUS, status);
			// Marked as not executed, so callers can tell predictions from history records.
			resultItem.put(EXECUTED, false);
			result.add(resultItem);
		}
		return result;
	}

	private String getNodeName(Process process, List<String> nodeIds) {
		StringBuilder builder = new StringBuilder();
		// Each name is prefixed with a comma and the first character is then dropped: names X and
		// Y give ",X,Y" and then "X,Y". A null or empty list returns the localized fallback text
		// instead.
		if (nodeIds != null) {
			for (String id : nodeIds) {
				FlowElement flowNode = process.getFlowElement(id);
				builder.append(",").append(flowNode.getName());
			}
			if (builder.length() > 0) {
				return builder.substring(1);
			}
		}
		return ResManager.loadKDString("未计算到下一节点", "GetPrecomputatorWithHistoryCmd_2", "bos-wf-engine");
	}

}
