/*
 * Drives a multi-instance countersign approval node. createParentTask computes the participants,
 * decides whether the node is skipped, and otherwise stores the parent task under which the child
 * approvals run. completeNormalLevel runs when the loop ends. It turns the Boolean verdict stored
 * on the parent execution into a decision option and builds a summary comment, which it keeps as
 * the transient variable "sumDecision" on the parent execution. It also copies the result
 * variables onto the parent task. handleTaskLeave later reads that transient comment from
 * executionToUse, merges the child assignees into it, saves it, deletes the task and fires
 * listeners and subscription messages, so the summary is only saved if completeNormalLevel ran
 * first on that same execution.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.identity.ParticipantPositionEntity;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * Keeps no instance state. Its methods pass data to each other only through the command context
 * and through execution and task variables.
 */
public class YunzhijiaCommonMultiInstanceBehavior {
	protected static Log logger = LogFactory.getLog(YunzhijiaCommonMultiInstanceBehavior.class);
	/**
	 * Key of the transient variable holding the summary comment; completeNormalLevel writes it and
	 * handleTaskLeave reads and removes it.
	 */
	private static final String SUMDECISION = "sumDecision";

	/**
	 * 创建上级任务
	 * 
	 * @param execution
	 * @param activity
	 * @param parallel
	 * @return 是否跳过当前节点
	 */
	public boolean createParentTask(final DelegateExecution execution, Activity activity,
			boolean parallel) {
		CommandContext commandContext = Context.getCommandContext();
		TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
		ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();

		// The cast requires the activity to be a YunzhijiaTask; any other activity type throws
		// ClassCastException.
		YunzhijiaTask yunzhijiaTask = (YunzhijiaTask) activity;
		TaskEntity parentTask = TaskBehaviorUtil.buildTaskEntity(execution, yunzhijiaTask);
		// 设置上级任务的任务状态为待审批
		parentTask.setHandleState("willApproval");
		((ExecutionEntity) execution).setCurrentTask(parentTask);
		// Stays null when participant calculation throws and the node may be skipped; null is then
		// handled the same as an empty list below.
		List<Long> userIds = null;
		try{
			ParticipantCalculator participantCalculator = commandContext.getProcessEngineConfiguration().getParticipantCalculator();
			userIds = participantCalculator.getUserIds(execution.getProcessInstanceId(),
					execution.getCurrentActivityId(), execution.getBusinessKey(), execution, true);
			// When the node has no participant model, allowNoneParticipant is taken as false.
			TaskBehaviorUtil.updateParticipantVariable(parentTask, userIds,yunzhijiaTask.getParticipant() == null ? false :yunzhijiaTask.getParticipant().isAllowNoneParticipant());
			parentTask.setSubject(TaskBehaviorUtil.getTaskSubject(yunzhijiaTask, parentTask, execution.getBusinessKey(),execution.getEntityNumber()));
			// Only parallel nodes with at least one user store the list, under a key such as
			// "1001_2002" (execution id, then current activity instance id), so later code in the
			// same command can read the initial user list.
			if (parallel && userIds != null && !userIds.isEmpty()) {
				String key = String.format("%s_%s", execution.getId(),
						execution.getCurrentActInstId());
				Context.getCommandContext().addAttribute(key, userIds);
                logger.info(String.format("initUser:[%s]",WfUtils.listToString(userIds,",")));
			}
		}catch(Exception e){
            // The failure is rethrown unless the dynamic flow rules allow skipping the current
            // node; if they do, it is only logged and userIds stays null.
            if(!DynamicFlowUtil.isSkipCurNode(parentTask.getExecution())){
                throw e;
            }
            logger.info(String.format("节点[%s-%s] cannot get participants, and skip,exection is [%s]",yunzhijiaTask.getId(),yunzhijiaTask.getName(),WfUtils.getExceptionStacktrace(e)));
		}
		parentTask.setDisplay(!yunzhijiaTask.isHideTaskInCenter());
		((ExecutionEntity) execution).setCurrentTask(parentTask);
        // The skip decision from the dynamic flow rules comes first; the no-participant check
        // below can only turn skipping on, never off.
        SkipInfo skipInfo= DynamicFlowUtil.isSkipTask(yunzhijiaTask, parentTask, (ExecutionEntity) execution);
		ParticipatantModel yunzhijiaTaskParticipant = yunzhijiaTask.getParticipant();
        if((userIds == null || userIds.isEmpty())){
            boolean skipNodeWithoutPart =false;
            // The dynamic node attribute counts only when it is a Boolean; any other value leaves
            // the flag false.
            Object skipNodeWithoutPartObj=DynamicFlowUtil.getDynNodeInfoByAttr((ExecutionEntity) execution, yunzhijiaTask.getId(), "skipNodeWithoutPart");
            if(skipNodeWithoutPartObj instanceof  Boolean){
                skipNodeWithoutPart=(Boolean)skipNodeWithoutPartObj;
            }
            // With no participants, either the dynamic attribute or the model flag forces a skip
            // with reason "NoParticipant".
            if(skipNodeWithoutPart || (yunzhijiaTaskParticipant != null && yunzhijiaTaskParticipant.isSkipNodeWithoutPart())){
                skipInfo.setSkip(true);
                skipInfo.setSkipReason("NoParticipant");
            }
        }
        // In the skip branch the parent task is never inserted; only the history of the activity
        // start and its execution type is recorded.
        if(skipInfo.isSkip()){

            commandContext.getHistoryManager().recordActivityStart((ExecutionEntity) execution);
            commandContext.getHistoryManager().recordActivityExecutionType((ExecutionEntity) execution,skipInfo.getExecutionType(),skipInfo.getSkipReason());
			// If the carried audit number maps to a reject approve type, it is replaced with the
			// number from getFirstApproveOptNum when that is non-empty, so the skipped node does
			// not pass a reject result onward.
			String auditNum = (String) ((ExecutionEntity) execution).getCurrentTask().getTransientVariableLocal("auditNumber");
			String approveType = BpmnModelUtil.getApproveTypeByNum(yunzhijiaTask, auditNum);
			if("reject".equals(approveType)){
				String firstNum = BpmnModelUtil.getFirstApproveOptNum(yunzhijiaTask);
				if(WfUtils.isNotEmpty(firstNum)){
					((ExecutionEntity) execution).getCurrentTask().setTransientVariableLocal("auditNumber", firstNum);
				}
			}

        }else{
            // The task is inserted before any local variables are written to it.
            taskEntityManager.insert(parentTask, (ExecutionEntity) execution);
            // Stores the participant ids joined with commas, e.g. [11, 22] becomes "11,22".
            parentTask.setVariableLocal("teamMembers", WfUtils.listToString(userIds, ","));
            ILocaleString participantName = WfUtils.getILocaleUsersName(userIds);
            if(WfUtils.isNotEmpty(participantName)){
                parentTask.setVariableLocal("teamMemberNames",SerializationUtils.toJsonString(participantName));
            }
            // The list can be empty here when the node allows no participants and is not skipped,
            // so name formatting and positions are only built for a non-empty list.
            if(userIds != null && !userIds.isEmpty()){
                ILocaleString participantNameFormater = ParticipantHelper.getUserNameFormatValue(parentTask, userIds);
                if(WfUtils.isNotEmpty(participantNameFormater)){
                    parentTask.setVariableLocal("teamMemberNamesFormat",SerializationUtils.toJsonString(participantNameFormater));
                }
                // Maps each user id to its position from the command-context cache; a repeated id
                // keeps just one entry.
                Map<Long,ParticipantPositionEntity> userPositionMap=new HashMap<>(userIds.size());
                for (Long userId : userIds) {
                    userPositionMap.put(userId,commandContext.getUserPosoitionCache(userId));
                }
                execution.setVariable("userPosition",userPositionMap);
            }
            ((ExecutionEntity) execution).setCurrentTask(parentTask);
            ((ExecutionEntity) execution).setCurrentTaskId(parentTask.getId());
            // Persists the execution so the new current task id is saved.
            executionEntityManager.update((ExecutionEntity) execution);
        }

        // True means the node was skipped and no parent task was stored.
        return skipInfo.isSkip();
	}
	
	/**
	 * 循环结束后会审批上的处理
	 * 
	 * @param execution
	 * @param activity
	 */
	public boolean completeNormalLevel(final DelegateExecution execution, Activity activity) {
		YunzhijiaTask task = null;
		// For any activity that is not a YunzhijiaTask the method does nothing and returns true.
		if (activity instanceof YunzhijiaTask) {
			task = (YunzhijiaTask) activity;
			// These are the local variables of the child task current on this execution; they are
			// copied onto the parent task further down.
			Map<String, Object> variables = ((ExecutionEntity)execution).getCurrentTask().getVariablesLocal();
			ExecutionEntity parentExecution = (ExecutionEntity) execution.getParent();
			// The overall verdict must be a Boolean on the parent execution; any other value, null
			// included, ends in the WFException below.
			Object yzjApprvoalInfo = parentExecution.getVariable("yzjParentApprovl");
			boolean approve = false;
			DecisionOption decision = null;
			if (yzjApprvoalInfo instanceof Boolean) {
				approve = ((Boolean) yzjApprvoalInfo).booleanValue();
				List<DecisionOption> decisions = task.getDecisionOptions();
				// On approval the first option whose audit type equals "approve" (ignoring case)
				// is used; if there is none, decision stays null.
				if (approve) {
					for (DecisionOption dec : decisions) {
						if ("approve"
								.equalsIgnoreCase(dec.getAuditType())) {
							decision = dec;
							break;
						}
					}
				} else {
					Object auditNumber = variables.get("auditNumber");
					boolean isOneVoteVeto = "oneVoteVeto".equals(task.getBusinessModel());					
					for (DecisionOption dec : decisions) {
						// Under oneVoteVeto with an audit number, only the option whose number
						// equals it is chosen, with no fallback to a reject option; otherwise the
						// first "reject" option is taken.
						if(isOneVoteVeto && auditNumber!=null){
							if(auditNumber.equals(dec.getNumber())){
								decision = dec;
								break;
							}
						}else if ("reject"
								.equalsIgnoreCase(dec.getAuditType())) {
							decision = dec;
							break;
						}
					}
				}
				// 循环节点结束时，通过或者拒绝的时候，添加父节点的评论及流程变量信息。
				CommentEntity comment = Context.getCommandContext()
						.getCommentEntityManager().create();
				TaskEntity taskEntity = parentExecution.getCurrentTask();
				// With no current task on the parent execution, true is returned and no summary is
				// stored.
				if(taskEntity == null){
					return true;
				}
				comment.setTaskId(taskEntity.getId());
				// The group id is the parent task id. handleTaskLeave finds the child comments by
				// this same grouping.
				comment.setGroupId(String.valueOf(taskEntity.getId()));
				comment.setBackToBack(task.getBackToBackVote());
				// 设置父节点的评论类型为comment
				comment.setType("comment");
				comment.setTime(Context.getProcessEngineConfiguration()
						.getClock().getCurrentTime());
				comment.setProcessInstanceId(parentExecution
						.getProcessInstanceId());
				comment.setActivityId(parentExecution.getCurrentActivityId());
				// A one-placeholder template; the outcome word for each locale is put into it
				// below.
				ILocaleString result = WfUtils.getPromptWordLocaleString(
						"最终结果为%s", "ParticipantCalculatorImpl_6", "bos-wf-engine");
				ILocaleString value = new LocaleString();
				// When no decision was found, the comment gets no decision type or result, and
				// value stays an empty LocaleString.
				if (decision != null) {
					comment.setDecisionType(decision.getAuditType());
					comment.setResultNumber(decision.getNumber());
					String multiKey = BpmnModelUtil.getDecisionNameMultiKey(
							comment.getActivityId(), decision.getId());
					comment.setResultName(BpmnModelUtil.getMultiLangFieldValue(
							comment.getProcessInstanceId(), multiKey,
							decision.getName()));
					ILocaleString passed = WfUtils.getPromptWordLocaleString(
							"【通过】", "ParticipantCalculatorImpl_7",
							"bos-wf-engine");
					ILocaleString rejected = WfUtils.getPromptWordLocaleString(
							"【驳回】", "ParticipantCalculatorImpl_8",
							"bos-wf-engine");
					ILocaleString terminationed = WfUtils
							.getPromptWordLocaleString("【终止】",
									"ParticipantCalculatorImpl_29",
									"bos-wf-engine");
					// An approval gives the passed label, a "reject" audit type gives the rejected
					// label, and any other audit type gives the terminated label.
					if (approve) {
						value = passed;
					} else {
						value = "reject".equals(decision
								.getAuditType()) ? rejected : terminationed;
					}
				}
				String zhValue = String.format(
						result.getLocaleValue_zh_CN(),
						value.getLocaleValue_zh_CN());
				String twValue = String.format(
						result.getLocaleValue_zh_TW(),
						value.getLocaleValue_zh_TW());
				String enValue = String.format(
						result.getLocaleValue_en(),
						value.getLocaleValue_en());
				comment.setMessage(WfUtils.getMultiLangValue(zhValue, twValue,
						enValue));
				// Stored as transient, not persisted; handleTaskLeave picks it up from the
				// execution it is given.
				parentExecution.setTransientVariable(SUMDECISION, comment);
				List<TaskEntity> tasks = Context.getCommandContext().getTaskEntityManager().findTasksByExecutionId(parentExecution.getId());
				// The first task found on the parent execution becomes the target, and the
				// comment's task id is moved to it, replacing the one set earlier.
				TaskEntity parentTask = tasks!=null && !tasks.isEmpty() ? tasks.get(0) : null;
				if (parentTask != null) {
					comment.setTaskId(parentTask.getId());
					parentExecution.setCurrentTask(parentTask);
					// The transient audit number is removed before the child variables are copied,
					// and auditNumber is then overwritten with the summary result number.
					parentTask.removeTransientVariable("auditNumber");
					parentTask.setVariablesLocal(variables);
					parentTask.setVariableLocal("auditNumber",comment.getResultNumber());
					parentTask.setVariableLocal("auditName", comment.getCommentResult());
					// The result is "approve", "reject" or "terminate"; it stays "" when the
					// verdict is reject but no decision option matched.
					String auditTypeValue = "";
					if(approve){
						auditTypeValue = "approve";
					}else if(decision != null){
						auditTypeValue = "reject".equals(decision.getAuditType()) ? "reject" : "terminate";
					}
					parentTask.setVariableLocal("auditType", auditTypeValue);
					parentTask.setVariableLocal("auditMessage", comment.getMessage());
					parentTask.setVariableLocal("businessModel", task.getBusinessModel());
					parentTask.setVariableLocal("showThroughRules",String.valueOf(task.isShowThroughRules()));//是否开启通过规则
					parentTask.setVariableLocal("throughRulesType", task.getThroughRulesType());//通过规则类型
					parentTask.setVariableLocal("rulesContent", task.getRulesContent());
					//根据通过类型记录通过规则
					if("passByFraction".equals(task.getPasstype())){
						parentTask.setVariableLocal("passFraction", task.getPassfraction());
					}else if("passByAnyOne".equals(task.getPasstype())){
						parentTask.setVariableLocal("passType", task.getPasstype());
					}else{
						parentTask.setVariableLocal("passPercentage", task.getPassPercentage());
					}
					//根据会审结果设置驳回相关流程变量信息
					if(approve){
						parentTask.removeVariableLocal("nextNodeId");
					}else if(decision !=null){
						String nextNode = (String)parentTask.getVariableLocal("nextNodeId");
						if( WfUtils.isEmpty(nextNode) && "reject".equals(decision.getAuditType())){	
							nextNode = getNextNodeId(parentExecution);
							parentTask.setVariableLocal("dynType", "dynReject");
							parentTask.setVariableLocal("nextNodeId", nextNode);
						}else if("terminate".equals(decision.getAuditType())){
							parentTask.removeVariableLocal("nextNodeId");
						}
					}
				}
				return true;
			} else {
				// Raised when the parent execution holds no Boolean verdict.
				throw new WFException(WFErrorCode.engineError(),
						ResManager
								.loadKDString(
										"会审节点生成汇总信息失败，找不到汇总决策类型",
										"YunzhijiaParallelMultiInstanceBehavior_9",
										"bos-wf-engine", new Object[0]));
			}
		}
		return true;
	}
	/**
	 * Reads the decision options from the current flow element and falls back to the process
	 * definition's element for the current activity when they are null or empty. Returns the first
	 * target of the first reject option that has targets, e.g. [approve, reject without targets,
	 * reject with targets A and B] gives "A". Returns "" when no reject option has a target.
	 */
	protected String getNextNodeId(final DelegateExecution execution) {
		// The cast requires the current flow element to be a YunzhijiaTask.
		List<DecisionOption> decisionOptions =((YunzhijiaTask)execution.getCurrentFlowElement()).getDecisionOptions();
		if(decisionOptions == null || decisionOptions.size() == 0){
			kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(
					execution.getProcessDefinitionId(),
					execution.getProcessInstanceId());
			YunzhijiaTask yunzhijiaTask = (YunzhijiaTask) process
					.getFlowElement(execution.getCurrentActivityId());
			decisionOptions = yunzhijiaTask.getDecisionOptions();
		}
		String nextNodeId = "";
		for (DecisionOption decision : decisionOptions) {
			if ("reject".equals(decision.getAuditType())) {
				List<SelectNodesModel> rejectOptions = decision.getRejectOptions();
				if(rejectOptions == null || rejectOptions.size() == 0){
					continue;
				}	
				nextNodeId = rejectOptions.get(0).getItemId();
				break;
			}
		}
		return nextNodeId;
	}
	/**
	 * 处理子节点离开时的一些保存动作
	 * @param execution
	 *            当前执行
	 * @param jump
	 *            是否跳转中的离开，true-跳转时的节点中的执行
	 * @param executionToUse
	 *            保存汇总意见的执行
	 * @param activity
	 *            云之家会审节点
	 */
	public TaskEntity handleTaskLeave(DelegateExecution execution, boolean jump, ExecutionEntity executionToUse,
			Activity activity) {
		// Present only when completeNormalLevel stored a summary on this execution; without it,
		// only the jump branch does any work.
		CommentEntity comment = (CommentEntity) executionToUse.getTransientVariable(SUMDECISION);

        TaskEntity parentTask = null;
        TaskEntity task = (TaskEntity) execution.getCurrentTask();
        if (task != null) {
            // The parent task is looked up through the child task's parent id and stays null when
            // the execution has no current task.
            parentTask = Context.getCommandContext().getTaskEntityManager().findById(task.getParentTaskId());
        }
        // 删除流程变量
		ExecutionEntity procinst = executionToUse.getProcessInstance();
		if (procinst != null) {
			// Counters kept per node number, e.g. number "N1" gives "N1-yzjSubInstNum". They are
			// removed on every leave, whichever branch follows.
			procinst.removeVariable(String.format("%s-%s", ((YunzhijiaTask) activity).getNumber(),
					"yzjSubInstNum"));
			procinst.removeVariable(String.format("%s-%s", ((YunzhijiaTask) activity).getNumber(),
					"yzjConsentVoteNum"));
			procinst.removeVariable(String.format("%s-%s", ((YunzhijiaTask) activity).getNumber(),
					"yzjReceivedTaskUsers"));
		}
        if (comment != null) {
            //汇总子任务意见的处理人到汇总意见上
            QFilter proinstIdFilter = new QFilter("processInstanceId", "=", execution.getProcessInstanceId());
            // Child comments are grouped under the parent task id, the same group id
            // completeNormalLevel gave the summary comment.
            QFilter groupIdFilter = new QFilter("groupId", "=", String.valueOf(((TaskEntity)execution.getCurrentTask()).getParentTaskId()));
            List<CommentEntity> childrenComments = Context.getCommandContext().getCommentEntityManager().findByQueryFilters(new QFilter[] {proinstIdFilter, groupIdFilter},true);
			if(childrenComments!= null && !childrenComments.isEmpty()){
            	ILocaleString assignee = new LocaleString();
            	int size = childrenComments.size();
            	CommentEntity c = null;
            	// Starting at 9 makes the summary step at least 10; otherwise it is one more than
            	// the highest child step, e.g. child steps 3 and 12 give 13, and steps 2 and 5
            	// give 10.
            	int step = 9;
            	for(int i = 0;i<size;i++){
            		c = childrenComments.get(i);
            		step = Math.max(step, c.getStep());
            		ILocaleString name = c.getTaskAssignee();
            		// Names are appended per locale key, with a comma after every comment except
            		// the last, so assignees "A" and "B" give "A,B".
            		for(String key:name.keySet()){
                        String value = assignee.get(key);
                        StringBuilder sb = null;
                        if (value == null) {
                            sb = new StringBuilder();
                        } else {
                            sb = new StringBuilder(value);
                        }
                        sb.append(name.get(key));
                        if (i < size - 1) {
                            sb.append(',');
                        }
                        assignee.put(key, sb.toString());
                    }
            	}
            	// The summary assignee is replaced only when the merged names are non-empty.
            	if(assignee != null && !WfUtils.isEmpty(assignee.toString())){
            		comment.setAssignee(assignee);
            	}
            	step ++;
            	comment.setStep(step);
            }
            // The summary comment is saved, then the task it points to is deleted, and the
            // transient is removed so a later leave does not handle it again.
            Context.getCommandContext().getCommentEntityManager().insert(comment);
            // 删除汇总意见对应的任务
            Context.getCommandContext().getTaskHelper().deleteTask(comment.getTaskId(), "task complete", false, false);
			executionToUse.removeTransientVariable(SUMDECISION);
			//执行任务完成监听器
            Context.getCommandContext().getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(parentTask, "complete");
			//发送订阅消息
			sendSubscribeMsg(parentTask, comment);
        } else if (jump) {
        	// A jump without a summary deletes the comments grouped under the current task id. The
        	// parent task is then marked as skipped and deleted.
        	if(execution.getCurrentTask() != null && execution.getCurrentTask().getId() != null){
        		QFilter filter = new QFilter("groupId", "=", ((TaskEntity)execution.getCurrentTask()).getId().toString());
        		Context.getCommandContext().getCommentEntityManager().deleteByFilters(new QFilter[] { filter });
        	}
            if (parentTask != null) {
                // 直接跳转的，那么当前的任务执行类型为跳转；
                Context.getCommandContext().getTaskEntityManager().changeTaskExecutionType(parentTask, "skip");
                Context.getCommandContext().getTaskHelper().deleteTask(parentTask.getId(), "task skip", false, false);
            }
        }
		// 执行任务删除监听器
		Context.getCommandContext().getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners((TaskEntity)execution.getCurrentTask(), "delete");
		// May be null when the execution had no current task or the parent task was not found.
		return parentTask;
	}

	/**
	 * 发送订阅消息
	 * @param taskEntity
	 * @param comment
     */
	private void sendSubscribeMsg(TaskEntity taskEntity, CommentEntity comment){
		// With no task, only a log line is written and no message is sent.
		if(taskEntity == null){
			logger.info(String.format("task[%s] is null when leave yunzhijia audit node.", comment == null ? null : comment.getTaskId()));
			return;
		}
		//订阅结果消息
		ILocaleString taskSubject = taskEntity.getSubject();
		ILocaleString entityName = taskEntity.getEntityName();
		ILocaleString taskName = taskEntity.getName();
		ILocaleString commentMsg = comment.getCommentMessage();
		// Four placeholders: task subject, entity name, node name and the summary comment message,
		// filled separately for each of the three locales.
		ILocaleString subject = WfUtils.getPromptWordLocaleString(
				"您订阅的主题为【%1$s】的【%2$s】在【%3$s】节点已经审批结束，%4$s",
				"ParticipantCalculatorImpl_13", "bos-wf-engine");
		String zhMsg = String.format(subject.getLocaleValue_zh_CN(),
				taskSubject.getLocaleValue_zh_CN(),entityName.getLocaleValue_zh_CN(),taskName.getLocaleValue_zh_CN(),commentMsg.getLocaleValue_zh_CN());
		String twMsg = String.format(subject.getLocaleValue_zh_TW(),
				taskSubject.getLocaleValue_zh_TW(),entityName.getLocaleValue_zh_TW(),taskName.getLocaleValue_zh_TW(),commentMsg.getLocaleValue_zh_TW());
		String enMsg = String.format(subject.getLocaleValue_en(),
				taskSubject.getLocaleValue_en(),entityName.getLocaleValue_en(),taskName.getLocaleValue_en(),commentMsg.getLocaleValue_en());
		ILocaleString message = WfUtils.getMultiLangValue(zhMsg, twMsg,enMsg);

		HistoricIdentityLinkEntityManager manager = Context.getCommandContext().getHistoricIdentityLinkEntityManager();
		// Recipients are participants under this task who have subscribed; the message is sent
		// only when at least one is found.
		List<Long> userIds = manager.findParticipantsByParentTaskIdAndSubscribe(taskEntity.getId(), true);

		if(!userIds.isEmpty()){
			MessageContext ctx = MessageServiceUtil.buildMessageContext(taskEntity.getId());
			MessageInfo info = MessageServiceUtil.buildMessageInfo(taskEntity.getProcessInstanceId(),taskEntity.getTaskDefinitionKey());
			info.setMessageContent(message);
			info.setUserIds(userIds);
			info.setTplScene(MessageTypeEnum.SUBSCRIBEYZJRESULT.getNumber());
			// Tags the message with the historic task instance entity number.
			info.setEntityNumber("wf_hitaskinst");
			Context.getCommandContext().getMessageService().sendMessage(ctx, info);
		}
	}
}
