/*
 * Lists the nodes that a task at a given activity can be rejected back to inside fork/join
 * branches. It loads the process instance and the BPMN model for its scheme. It then compares the
 * fork structure string of the current activity with the structure of each previous node. Nodes on
 * the same branch, or exactly one "$"-separated level deeper or shallower, are returned as id/name
 * maps. Missing arguments or a missing instance give null; a missing current model gives an empty
 * list.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Gateway;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnModelCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class TaskGetRejectInnerNodesCmd implements Command<List<Map<String, Object>>> {
	protected Log logger = LogFactory.getLog(TaskGetRejectInnerNodesCmd.class);
	private Long procinstId;
	private String activityId;
	
	public TaskGetRejectInnerNodesCmd(Long procinstId, String activityId) {
		this.procinstId = procinstId;
		this.activityId = activityId;
	}

	@Override
	public List<Map<String, Object>> execute(CommandContext commandContext) {
		// Returning null here, rather than the empty list used below, keeps bad input distinct
		// from "no candidates".
		if (WfUtils.isEmpty(procinstId) || WfUtils.isEmpty(activityId)) {
			logger.info("args is null" + procinstId + activityId);
			return null;
		}
		ExecutionEntity procinst = commandContext.getExecutionEntityManager().findById(procinstId);
		if (procinst == null) {
			logger.info(String.format("no process instance for id[%s]", procinstId));
			return null;
		}
		List<Map<String, Object>> ret = new ArrayList<>();
		BpmnModel model = new GetConfigSchemeBpmnModelCmd(procinst.getSchemeId()).execute(commandContext);
		try {
			Map<String, NodeForkJoinModel> nodeModels = model.getMainProcess().getForkJoinModels();
			NodeForkJoinModel cNodeModel = nodeModels.get(activityId);
			if (cNodeModel == null) {
				logger.info(WfUtils.listToString(ret, ","));
				return ret;
			}
			List<FlowElement> preNodes = BpmnModelUtil.getPreviousNodes(model, activityId);
			String structure = cNodeModel.getForkStructure();
			logger.info(String.format("structure[%s]", structure));
			// The path count is the number of "$"-separated segments, so "f1$p1" gives 2. Java's
			// split drops trailing empty strings, so "f1$p1$" also gives 2.
			int pathCount = structure.split("\\$").length;
			for (FlowElement ele : preNodes) {
				// Gateways, call activities, wait tasks, start events and notify tasks are never
				// offered as reject targets.
				if (ele instanceof Gateway || ele instanceof CallActivity || ele instanceof WaitTask
						|| ele instanceof StartEvent || ele instanceof NotifyTask) {
					continue;
				}
				String eleId = ele.getId();
				NodeForkJoinModel itemModel = nodeModels.get(eleId);
				// Previous nodes with no fork/join model, and join nodes, are skipped.
				if (itemModel == null || itemModel.isJoinNode()) {
					continue;
				}
				String itemStructure = itemModel.getForkStructure();
				logger.info(String.format("itemStructure[%s]", itemStructure));
				int itemPathCount = itemStructure.split("\\$").length;
				// Example: with a current structure of "f1$p1" (2 segments), "f1$p1$p2" (3
				// segments) contains it and is one level deeper, so it is accepted. "f1" (1
				// segment) is contained in it and one level shallower, so it is also accepted.
				// "f1$p1$p2$p3" is two levels deeper and is not accepted.
				if (structure.equals(itemStructure)
						|| (itemStructure.contains(structure) && (itemPathCount - pathCount) == 1)
						|| (structure.contains(itemStructure) && (pathCount - itemPathCount) == 1)) {
					Map<String, Object> retItem = new HashMap<>();
					retItem.put("id", ele.getId());
					retItem.put("name", ele.getName());
					ret.add(retItem);
				}
			}
		} catch (Exception e) {
			// Exceptions are only logged, so whatever entries were collected before the failure
			// are still returned.
			logger.info("getrejectNode error " + this.activityId + " : " + WfUtils.getExceptionStacktrace(e));
		}
		logger.info(WfUtils.listToString(ret, ","));
		return ret;
	}

}
