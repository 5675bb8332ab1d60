/*
 * Builds the text for a workflow execution that lists the assignees of the previous approval step,
 * each with their approval comments. parseMacro collects history activity instances. If the
 * current task has already ended, it takes the current node, or for a YunzhijiaTask the instances
 * whose parenttaskid is that task. Otherwise getAllLastHiActIns walks the history backward,
 * recursing through sequence flows, joins and nodes without an assignee.
 * getAllNodesLastCommentFormat then loads the "comment" records for the collected task ids and
 * groups them by assignee into "name：[c1], [c2]；". Everything is read through Context's engine
 * configuration and command context, in the request's language.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * 计算出上一步所有审批人名称以及审批意见
 * 
 */
public class LastAssigneeAndCommentMacroParserImpl extends DefaultMacroParserImpl implements MacroParser {
	/**
	 * Written to only when the backward walk goes deeper than 100 levels.
	 */
	protected static Log logger = LogFactory.getLog(LastAssigneeAndCommentMacroParserImpl.class);

	public LastAssigneeAndCommentMacroParserImpl(String macro) {
		super(macro);
	}

	@Override
	public Object parseMacro(ExecutionEntity execution) {
		List<HistoricActivityInstanceEntity> hiActInsEntities = new ArrayList<HistoricActivityInstanceEntity>();
		HistoricActivityInstanceEntityManager hisActivityManager = Context.getProcessEngineConfiguration()
				.getHistoricActivityInstanceEntityManager();
		// Becomes true only when the current task is in history with an end time. The backward
		// walk is then skipped, even if the YunzhijiaTask query finds nothing, so the result can
		// be an empty string.
		boolean nodeTakeoutgoing = false;
		if (WfUtils.isNotEmpty(execution.getCurrentTaskId())) {
			HistoricTaskInstanceEntity hiTask = Context.getProcessEngineConfiguration()
					.getHistoricTaskInstanceEntityManager().findById(execution.getCurrentTaskId());
			// 当前task已结束时直接取当前节点；没结束则需回溯前节点审批人
			if (hiTask != null && hiTask.getEndTime() != null) {
				nodeTakeoutgoing = true;
				// 加签任务取其下所有加签节点
				if ("YunzhijiaTask".equals(hiTask.getCategory())) {
					QFilter[] filters = new QFilter[] { new QFilter("processInstanceId", "=", execution.getProcessInstanceId()),new QFilter("parenttaskid", "=", hiTask.getId()) };
					hiActInsEntities.addAll(hisActivityManager.findByQueryFilters(filters));
				} else {
					// The node is looked up by the execution's current activity instance id, not
					// by the task id.
					hiActInsEntities.add(hisActivityManager.findById(execution.getCurrentActInstId()));
				}
			}
		}
		// 从当前节点开始向上回溯
		if (!nodeTakeoutgoing) {
			// The walk starts at depth 0 and appends matching nodes into hiActInsEntities in
			// place.
			this.getAllLastHiActIns(hiActInsEntities, execution.getProcessInstanceId(),
					execution.getCurrentActInstId(), 0);
		}
		// 获取上一节点的所有审批人以及对应的审批意见列表
		return this.getAllNodesLastCommentFormat(hiActInsEntities);
	}

	/**
	 * 此处拼接方式，审批人：[审批意见1], [审批意见2]；审批人：[审批意见1]
	 * @param hiActInsEntities
	 * @return
	 */
	private String getAllNodesLastCommentFormat(List<HistoricActivityInstanceEntity> hiActInsEntities) {
		StringBuilder sb = new StringBuilder();
		QFilter commentfilter;
		// Comment text is taken in this language first. If that is empty, the plain message is
		// used, and if that is also empty, the locale default value.
		String lang = RequestContext.get().getLang().toString();// 获取当前环境语言
		// An empty list skips all queries, so the result is "".
		if (WfUtils.isNotEmptyForCollection(hiActInsEntities)) {
			commentfilter = null;
			boolean isOnlyOneYunzhijiaAudit = isOnlyOneYunzhijiaAudit(hiActInsEntities);
			//只有一个加签点，需将加签发起人的意见拼到该行
			if (isOnlyOneYunzhijiaAudit) {
				String result = "";
				Long parentTaskId = hiActInsEntities.get(0).getParentTaskId();
				// Only the first comment found for the initiator's task is used.
				commentfilter = new QFilter("taskId", "=",parentTaskId);
				commentfilter.and(new QFilter("type", "=", "comment"));
				// If the add-sign initiator's task has no comment, nothing is added here. The text
				// goes at the front of the line, with no separator
				// before the assignee entries that follow.
				List<CommentEntity> parentComments = Context.getCommandContext().getCommentEntityManager().findByQueryFilters(new QFilter[] {commentfilter});
				if (parentComments != null && !parentComments.isEmpty()) {
					CommentEntity commentEntity = parentComments.get(0);
					ILocaleString localeComment = commentEntity.getCommentMessage();
					result = WfUtils.isNotEmpty(localeComment.get(lang)) ? localeComment.get(lang) : commentEntity.getMessage();
					if(WfUtils.isEmpty(result)) {
						result = localeComment.getLocaleValue();
					}
					sb.append(result);
				}
			}
			commentfilter = new QFilter("taskId","in",this.getAllTaskIds(hiActInsEntities));
			commentfilter.and(new QFilter("type", "=", "comment"));
			List<CommentEntity> list = Context.getCommandContext().getCommentEntityManager().findByQueryFilters(new QFilter[] {commentfilter});
			// Keys are "assigneeName,userId", so two users with the same display name stay
			// separate. Because HashMap and HashSet are used, assignees and comments come out in
			// no fixed order, and identical comment texts from one assignee collapse to one.
			Map<String, Set<String>> assigneeAndCommentMap = new HashMap<>(hiActInsEntities.size());
			for(CommentEntity c : list) {
				ILocaleString localeComment = c.getCommentMessage();
				String commentString = WfUtils.isNotEmpty(localeComment.get(lang)) ? localeComment.get(lang) : c.getMessage();
				if(WfUtils.isEmpty(commentString)) {
					commentString = localeComment.getLocaleValue();
				}
				String key = String.format("%s,%s", this.getAssigneeName(c,hiActInsEntities), c.getUserId());
				Set<String> commentSet =assigneeAndCommentMap.containsKey(key) ? assigneeAndCommentMap.get(key) : new HashSet<String>(hiActInsEntities.size());
				commentSet.add(commentString);
				assigneeAndCommentMap.put(key,commentSet);
			}
			if(WfUtils.isNotEmptyForMap(assigneeAndCommentMap)) {
				Iterator<Map.Entry<String,Set<String>>> iterator = assigneeAndCommentMap.entrySet().iterator();
				while(iterator.hasNext()) {
					Map.Entry<String, Set<String>> entry = iterator.next();
					// The name is recovered as the text before the first comma of the key. For
					// example, "Li Wei,1001" with comments {"agree"} becomes "Li Wei：[agree]；". A
					// name containing a comma is printed only up to that comma.
					sb.append(entry.getKey().split(",")[0]).append("：").append(this.splicingComments(entry.getValue())).append("；");
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Wraps each comment in brackets and joins them with ", ". For example, {"ok","fine"} becomes
	 * "[ok], [fine]" once the trailing two characters are removed. An empty set gives "".
	 */
	private String splicingComments(Set<String> value) {
		StringBuilder sb = new StringBuilder();
		for(String s : value) {
			sb.append('[').append(s).append("], ");
		}
		if (sb != null && sb.length() > 0) {
            // 删除最后一个逗号
            sb.delete(sb.length()-2, sb.length());
        }
		return sb.toString();
	}

	/**
	 * 判断是否只有一个加签点，影响意见是否需要在审核人一行
	 * @param hiActInsEntities
	 * @return
	 */
	private boolean isOnlyOneYunzhijiaAudit(List<HistoricActivityInstanceEntity> hiActInsEntities) {
		// Called only with a non-empty list. Returns true only when every entry is a YunzhijiaTask
		// with the same positive parent task id. A single entry qualifies if its parent id is
		// positive.
		HistoricActivityInstanceEntity firstHiActInstEntity = hiActInsEntities.get(0);
		if(firstHiActInstEntity.getActivityType().equalsIgnoreCase("YunzhijiaTask")) {
			Long firstParentTaskId = firstHiActInstEntity.getParentTaskId();
			if(firstParentTaskId == null || firstParentTaskId <= 0) {
				return false;
			}
			Long parentTaskId = 0L;
			for(int i=1;i<hiActInsEntities.size();i++) {
				parentTaskId = hiActInsEntities.get(i).getParentTaskId();
				if(!(hiActInsEntities.get(i).getActivityType().equalsIgnoreCase("YunzhijiaTask") 
						&& parentTaskId != null && parentTaskId > 0 && firstParentTaskId.equals(parentTaskId))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * 获取审批人名称，如果审批人名称含括号则取对应节点的审批人名称，其他情况则为意见中的审批人名称
	 * @param c
	 * @param hiActInsEntities
	 * @return
	 */
	private String getAssigneeName(CommentEntity c, List<HistoricActivityInstanceEntity> hiActInsEntities) {
		//默认审批人名称
		String assigneeName = c.getTaskAssignee().getLocaleValue();
		// With no task id or an empty name, the comment's own assignee name is kept.
		if(c.getTaskId() == null || !WfUtils.isNotEmpty(assigneeName)) {
			return assigneeName;
		}
		// Only names containing a parenthesis are replaced, by the assignee of the activity
		// instance with the same task id. If no instance matches, the original name stays.
		if(assigneeName.contains("(") || assigneeName.contains(")")) {
			for(HistoricActivityInstanceEntity entity : hiActInsEntities) {
				if(c.getTaskId().equals(entity.getTaskId())) {
					assigneeName = entity.getAssignee().getLocaleValue();
					break;
				}
			}
		}
		return assigneeName;
	}

	/**
	 * Keeps input order and duplicates. The list feeds the "in" filter on taskId.
	 */
	private List<Long> getAllTaskIds(List<HistoricActivityInstanceEntity> hiActEntities) {
		List<Long> taskIds = new ArrayList<>(hiActEntities.size());
		for(HistoricActivityInstanceEntity hiActInstance : hiActEntities) {
			taskIds.add(hiActInstance.getTaskId());
		}
		return taskIds;
	}

	/**
	 * 此处为了找到分支上所有节点的上一节点，需要递归执行；递归超过100层时结束回溯
	 * 
	 * @param hiActInsEntities
	 * @param processInstanceId
	 * @param currentActInstId
	 * @param count
	 */
	protected void getAllLastHiActIns(List<HistoricActivityInstanceEntity> hiActInsEntities, Long processInstanceId,
			Long currentActInstId, int count) {
		// count is passed by value, so each branch tracks its own depth and siblings share their
		// parent's depth. The 101st nested call logs and returns, keeping whatever was already
		// collected.
		if (++count > 100) {
			logger.error("计算上一步审批人及意见错误，processInstanceId ："+processInstanceId+",currentActInstId："+currentActInstId);
			return;
		}
		ProcessEngineConfigurationImpl processEngineConfiguration = Context.getProcessEngineConfiguration();
		HistoricActivityInstanceEntityManager hisActivityManager = processEngineConfiguration
				.getHistoricActivityInstanceEntityManager();
		// 找不到当前节点就返回
		HistoricActivityInstanceEntity currentNode = hisActivityManager
				.findById(currentActInstId);
		if (currentNode == null) {
			return;
		}
		Long targetId;
		// 如果是连线先向上找到上个节点的执行流
		if ("SequenceFlow".equals(currentNode.getActivityType())) {
			// A flow's own id is the target to look up. For a node, its source element id is the
			// incoming flow.
			targetId = currentNode.getId();
		} else {
			// 如果现在是环节则以上一个连线的源节点开始继续向上找
			targetId = currentNode.getSourceElementId();
		}
		// A node without a source element id ends the walk on this branch without adding anything.
		if (currentNode.getSourceElementId() != null) {
			List<HistoricActivityInstanceEntity> lastNodes = hisActivityManager
					.findByTargetId(processInstanceId, targetId);
			// 找不到上一节点或当前节点为合聚时，需重新查找分支上的上一节点
			if (lastNodes.isEmpty()||WfUtils.isNotEmpty(currentNode.getJoinFlag())) {
				Set<Long> sourceIds = new HashSet<>();
				// 当前节点不是连线
				if (!"SequenceFlow".equals(currentNode.getActivityType())) {
					// With no join flag, only the node's own source is used. With a join flag, the
					// sources of every flow sharing that join flag and execution are collected.
					if (WfUtils.isEmpty(currentNode.getJoinFlag())) {
						sourceIds.add(currentNode.getSourceElementId());
					} else {
						List<HistoricActivityInstanceEntity> currentActinstFlows = hisActivityManager
								.findByProInstIdAndJoinFlag(processInstanceId, currentNode.getJoinFlag(),currentNode.getExecutionId());
						for (HistoricActivityInstanceEntity i : currentActinstFlows) {
							sourceIds.add(i.getSourceElementId());
						}
					}
					QFilter sourcesIdsfilter = new QFilter("id", "in", sourceIds);
					lastNodes = hisActivityManager.findByQueryFilters(new QFilter[] { sourcesIdsfilter });
				} else {//连线则取其源节点
					// The flow's source node is fetched directly and appended to whatever
					// findByTargetId returned.
					HistoricActivityInstanceEntity node = hisActivityManager.findById(currentNode.getSourceElementId());
					lastNodes.add(node);
				}
			}
			boolean isYzjAudit = false;
			List<HistoricActivityInstanceEntity> tempHiActInsEntities = new ArrayList<>(lastNodes.size());
			for (HistoricActivityInstanceEntity lastNode : lastNodes) {
				//审核节点可能是环节如UserTask/AuditTask等，也可能是加签点YunzhijiaTask
				if (lastNode.getActivityType().equals("UserTask") || lastNode.getActivityType().equals("AuditTask") 
						|| lastNode.getActivityType().equals("SSCApprove") ) {
					Long assigneeId = lastNode.getAssigneeId();
					// 审批人大于0时记录该节点，否则非人工处理时继续向上找节点
					boolean isManual = BpmnModelUtil.isManualHandled(lastNode.getExecutionType()) && WfUtils.isNotEmpty(lastNode.getJoinFlag());
					// Nodes with a positive assignee id are held in tempHiActInsEntities and
					// appended after the loop. Nodes found by recursion on sibling branches
					// therefore appear earlier in the list.
					if (assigneeId != null && assigneeId > 0) {
						tempHiActInsEntities.add(lastNode);
					} else if (!isManual) {
						this.getAllLastHiActIns(hiActInsEntities, processInstanceId, lastNode.getId(), count);
					}
				} else if(lastNode.getActivityType().equals("YunzhijiaTask")) {
					//上一节点为加签点，有审批人时记录
					isYzjAudit = true;
					Long assigneeId = lastNode.getAssigneeId();
					if (assigneeId != null && assigneeId > 0) {
						tempHiActInsEntities.add(lastNode);
					}
				}else { //其他节点继续向上回溯
					this.getAllLastHiActIns(hiActInsEntities, processInstanceId, lastNode.getId(), count);
				}
			}
			// Nodes of other types are never added themselves; only their predecessors are
			// searched.
			hiActInsEntities.addAll(tempHiActInsEntities);
			/**
			 * 如果上一节点是加签点，但是无审批人，则从第一个上一节点继续向上找
			 */
			if(isYzjAudit && tempHiActInsEntities.size() == 0) {
				// Only the first previous node is followed further. Other previous nodes are not
				// revisited here.
				this.getAllLastHiActIns(hiActInsEntities, processInstanceId, lastNodes.get(0).getId(), count);
			}
		}
	}

}
