/*
 * Completes a task by rejecting it to chosen nodes, either inside fork branches or on an outer
 * path of the current node. It writes routing variables and then runs BatchCompleteTask on the
 * single task. Arguments are validated, the task and its process are loaded, and the decision
 * option number is mapped to an audit type. Each target's fork structure is then checked against
 * the current node's. The result is "dynReject" for one outer target with a reject option, or
 * "rejectToForkInner" for deeper targets under one common latest fork node, which also requires an
 * audit task.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

public class TaskRejectToInnerNodeCmd implements Command<Void> {
	protected Log logger = LogFactory.getLog(TaskRejectToInnerNodeCmd.class);
	private Long taskId;
	private Long userId;
	private String decOptionNumber;
	private String auditMessage;
	private List<String> innerNodeIds;
	private Map<String, Object> variables;
	private boolean skipPath;

	public TaskRejectToInnerNodeCmd(Long taskId, Long userId, String decOptionNumber, String auditMessage,
			List<String> innerNodeIds, boolean skipPath, Map<String, Object> variables) {
		this.taskId = taskId;
		this.userId = userId;
		this.decOptionNumber = decOptionNumber;
		this.auditMessage = auditMessage;
		this.innerNodeIds = innerNodeIds;
		this.variables = variables;
		this.skipPath = skipPath;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// A missing task id, user id or decision number, or an empty target list, fails before
		// anything is loaded; the targets and variables are logged first.
		if (WfUtils.isEmpty(taskId) || WfUtils.isEmpty(userId) || WfUtils.isEmpty(decOptionNumber)
				|| innerNodeIds == null || innerNodeIds.isEmpty()) {
			logger.info(String.format("args:%s-%s", innerNodeIds == null ? "" : WfUtils.listToString(innerNodeIds, ","), variables == null?"": SerializationUtils.toJsonString(variables)));
			throw new WFException(WFErrorCode.completedTaskError(),
					String.format(ResManager.loadKDString("参数异常，请检查。", "TaskRejectToInnerNodeCmd_7", "bos-wf-engine")));
		}
		// A null map is replaced by a new one. A caller-supplied map is filled in place and handed
		// on to the completion.
		variables = variables == null? new HashMap<>():variables;
		TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
		if (task == null) {
			logger.info(String.format("task[%s] not exist!", taskId));
			throw new WFException(WFErrorCode.completedTaskError(), String
					.format(ResManager.loadKDString("任务%s不存在。", "TaskRejectToInnerNodeCmd_1", "bos-wf-engine"), taskId));
		}
		String taskDefKey = task.getTaskDefinitionKey();
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil
				.getProcessByProcInstId(task.getProcessInstanceId());
		UserTask ut = (UserTask) process.getFlowElement(taskDefKey);
		String auditType = null;
		// The loop does not stop at the first match, so if several options share the number, the
		// last one's name and audit type win.
		for (DecisionOption op : ut.getDecisionOptions()) {
			if (decOptionNumber.equals(op.getNumber())) {
				auditType = op.getAuditType();
				variables.put("auditName", new LocaleString(op.getName()));
				variables.put("auditType", op.getAuditType());
			}
		}
		if (WfUtils.isEmpty(auditType)) {
			throw new WFException(WFErrorCode.completedTaskError(), String.format(
					ResManager.loadKDString("没有找到编码为%s的决策项。", "TaskRejectToInnerNodeCmd_8", "bos-wf-engine"),
					decOptionNumber));
		}
		Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
		NodeForkJoinModel currentNodeModel = models.get(taskDefKey);
		StringBuilder nextNodeId = new StringBuilder();
		String dynType = "rejectToForkInner";
		// With no fork/join model for the current node, the loop is skipped and no routing
		// variables are set. dynType stays "rejectToForkInner", so the audit-task check below
		// still applies.
		if (currentNodeModel != null) {
			// The trailing "$" makes containment checks stop on a segment boundary; for example,
			// "f1$p1" becomes "f1$p1$".
			String srcStructure = currentNodeModel.getForkStructure() + "$";
			String frokNodeId = null;
			Set<String> structures = new HashSet<>(innerNodeIds.size());
			for (String innerNodeId : innerNodeIds) {
				NodeForkJoinModel targetNodeModel = models.get(innerNodeId);
				if (targetNodeModel == null) {
					throw new WFException(WFErrorCode.completedTaskError(),
							String.format(ResManager.loadKDString("任务%1$s驳回到分支内部时，找不到%2$s的拆分配置信息。",
									"TaskRejectToInnerNodeCmd_3", "bos-wf-engine"), taskId, innerNodeId));
				}
				String targetStructure = targetNodeModel.getForkStructure();
				// Two targets with the same structure string lie on the same branch, so the second
				// one is refused.
				if (structures.contains(targetStructure)) {
					throw new WFException(WFErrorCode.completedTaskError(), String.format(
							ResManager.loadKDString("相同分支上已经有节点了", "TaskRejectToInnerNodeCmd_6", "bos-wf-engine"),
							taskId, innerNodeId));
				}
				structures.add(targetStructure);
				// Target plus "$" found in the source means the target is on an outer path, for
				// example "f1" against "f1$p1$". Such a target must be the only one. With a reject
				// option it becomes a dynReject and the loop ends; otherwise the inner-node check
				// below throws, because the shorter target cannot contain the source.
				if (srcStructure.contains(targetStructure + "$")) {
					if (innerNodeIds.size() > 1) {
						throw new WFException(WFErrorCode.completedTaskError(),
								String.format(ResManager.loadKDString("节点[%s]非统一个拆分节点的内部节点。",
										"TaskRejectToInnerNodeCmd_4", "bos-wf-engine"), taskId, innerNodeId));
					}
					if ("reject".equals(auditType)) {
						nextNodeId.append(innerNodeId).append(',');
						dynType = "dynReject";
						break;
					}
				} else if (!"reject".equals(auditType)) {
					throw new WFException(WFErrorCode.completedTaskError(), String
							.format(ResManager.loadKDString("分支内部节点只允许驳回。", "TaskRejectToInnerNodeCmd_9", "bos-wf-engine"), taskId, innerNodeId));
				}
				// A target must lie deeper in the current branch; for example, "f1$p1$f2$p3"
				// contains "f1$p1$".
				if (!targetStructure.contains(srcStructure)) {
					throw new WFException(WFErrorCode.completedTaskError(), String
							.format(ResManager.loadKDString("节点[%s]非内部节点。", "TaskRejectToInnerNodeCmd_5", "bos-wf-engine"), innerNodeId));
				}
				// All targets must share one latest fork node. The first non-empty value is kept,
				// and every later value is compared with it.
				String tmpForkNodeId = targetNodeModel.getLatestForkNode();
				if (WfUtils.isEmpty(frokNodeId)) {
					frokNodeId = tmpForkNodeId;
				} else if (frokNodeId != null && !frokNodeId.equals(tmpForkNodeId)) {
					throw new WFException(WFErrorCode.completedTaskError(), String
							.format(ResManager.loadKDString("节点[%s]非统一个拆分节点的内部节点。", "TaskRejectToInnerNodeCmd_4", "bos-wf-engine"), WfUtils.listToString(innerNodeIds, ",")));
				}
				nextNodeId.append(innerNodeId).append(',');
			}
		}
		// A reject into fork branches, including the case with no current model, is only allowed
		// from a task whose category is "AuditTask".
		if (dynType.equals("rejectToForkInner") && !"AuditTask".equals(task.getCategory())) {
			throw new WFException(WFErrorCode.completedTaskError(),
					String.format(ResManager.loadKDString("驳回到分支支持当前节点为审批节点，当前节点类型为[%s]，不是审批节点。",
							"TaskRejectToInnerNodeCmd_2", "bos-wf-engine"), task.getCategory()));
		}
		if (nextNodeId.length() > 0) {
			// Drops the trailing comma, so "n1,n2," becomes "n1,n2".
			String nextNodeIds = nextNodeId.substring(0, nextNodeId.length() - 1);			
			variables.put("nextNodeId", nextNodeIds);
			variables.put("dynType", dynType);
			if("rejectToForkInner".equals(dynType) && skipPath) {				
				// For example, targets "n1,n2" produce the key "n1,n2-rejectToForkInnerAndSkip",
				// whose value is the current node's key.
				variables.put(String.format("%s-%s", nextNodeIds, "rejectToForkInnerAndSkip"), taskDefKey);
			}
		}
		variables.put("auditNumber", decOptionNumber);
		variables.put("auditMessage", auditMessage);
		// Completion runs through BatchCompleteTask with a one-element id array, and the filled
		// variables carry the decision and routing values into it.
		new BatchCompleteTask(new Long[] { taskId }, userId, false, variables).execute(commandContext);
		return null;
	}

}
