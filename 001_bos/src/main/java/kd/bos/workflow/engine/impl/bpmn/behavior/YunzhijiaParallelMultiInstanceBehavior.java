/*
 * Runs a workflow task node as a parallel multi-instance. To create instances, a shared helper
 * first creates the parent task and may skip the node. The parent class then creates the
 * instances, and this class rejects zero participants, or fewer than two under proportion voting.
 * The instance count comes from the current task's comma-separated teamMembers when present. The
 * user collection is reused from a command-context attribute keyed by execution id and current
 * activity instance id, and createInstances removes that attribute when it ends. Each child report
 * updates per-node counters on the process instance, and the last report may fire the
 * task-received listeners and notices once.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.List;

import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.AuditRuleForYzjUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.agenda.ContinueProcessOperation;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.ExceptionUtil;

public class YunzhijiaParallelMultiInstanceBehavior extends ParallelMultiInstanceBehavior{
	private static final long serialVersionUID = 1L;  
	 
	private static final String SUMDECISION = "sumDecision";
	
	private YunzhijiaCommonMultiInstanceBehavior yunzhijiaCommonMultiInstanceBehavior = new YunzhijiaCommonMultiInstanceBehavior();
	
	public YunzhijiaParallelMultiInstanceBehavior(Activity activity, AbstractBpmnActivityBehavior originalActivityBehavior) {
        super(activity, originalActivityBehavior);
    }
	
	@Override
	protected int createInstances(DelegateExecution execution) {
		int ret = 0;
		try{
	        // A true result means the node has nothing left to run, so zero instances are
	        // returned; the finally block still clears the cached user list.
	        boolean skip = yunzhijiaCommonMultiInstanceBehavior.createParentTask(execution, activity, true);
	        if(skip) return 0; //流程已走完 
	        
	        ret = super.createInstances(execution);
	        // Zero or fewer created instances is treated as a missing-participant error.
	        if(ret <= 0) throw ExceptionUtil.createWFNullParticipantException(execution);
	        YunzhijiaTask yunzhijiaTask = (YunzhijiaTask) activity;
	        // Proportion voting needs at least two voters; for example, one instance raises the
	        // vote-participant exception carrying the count 1.
	        if(ret <= 1 && "voteOnProportion".equals(yunzhijiaTask.getBusinessModel()))
	        	throw ExceptionUtil.createWFVoteParticipantException(execution,ret);
		}finally{
			// Runs on success and on exception, so the user list cached under this execution-id
			// and activity-instance-id key does not outlive the creation step.
			String key = String.format("%s_%s", execution.getId(), execution.getCurrentActInstId());
			Context.getCommandContext().removeAttribute(key);
			logger.info("remove user list.");
		}
		
		return ret;
	}
	
	@Override
	protected int resolveLoopCardinality(DelegateExecution execution) {
		// teamMembers holds comma-separated user ids; for example, "1,2,3" yields 3 instances.
		// Without a current task or with an empty value, the parent class decides the count.
		String userIdStr= execution.getCurrentTask() == null ? null :(String)execution.getCurrentTask().getVariable("teamMembers");
		String[] userIds = WfUtils.isEmpty(userIdStr) ? null : userIdStr.split(",");
    	if(userIds != null && userIds.length >0){
    		return userIds.length;
    	}
		return super.resolveLoopCardinality(execution);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected Object resolveCollection(DelegateExecution execution) {
		//如果已有缓存用户集合，则直接使用缓存的
		String execId = String.valueOf(execution.getId());
		// Children of a multi-instance root look up the list under the root's id, so all parallel
		// branches share the one list cached for the root.
		if(execution != null && execution.getParent() != null && execution.getParent().isMultiInstanceRoot()){
			//并行多实例的子执行实例以父执行实例ID作为缓存key
			execId = String.valueOf(execution.getParent().getId());
		}
		String key = String.format("%s_%s", execId, execution.getCurrentActInstId());
		List<Long> userIds = (List<Long>)Context.getCommandContext().getAttribute(key);
		// An absent or empty cached list falls back to resolving participants again through the
		// parent class.
		if(userIds != null && !userIds.isEmpty()){
			logger.info(String.format("cache user:[%s]", WfUtils.listToString(userIds, ",")));
			return userIds;
		}
		Object obj = super.resolveCollection(execution);
		logger.info("re parse user");
		return obj;
	}
	
	@Override
	protected TaskEntity handleTaskLeave(DelegateExecution execution, boolean jump, ExecutionEntity executionToUse) {
		return yunzhijiaCommonMultiInstanceBehavior.handleTaskLeave(execution, jump, executionToUse,activity);
	}
	
    
    /**
     * 完成上层多实例的流转，并判断该多实例是否是对应于流程上的最顶层多实例<br>
     *	按父实例规则完成上层多实例节点的流转
     * @param execution 当前执行实例
     * @param activity 当前活动
     * @return
     */
	@Override
    protected boolean completeNormalLevel(DelegateExecution execution, Activity activity){
		return yunzhijiaCommonMultiInstanceBehavior.completeNormalLevel(execution, activity);
    }
	
	/**
	 * 覆盖处理子流程上报信息，分发任务到达监听器
	 */
	@Override
	public void dealChildrenReport(ExecutionEntity execution, ChildInstanceReport report) {
		// Replaces the inherited report handling entirely; a report only drives the task-received
		// logic below.
		dispatchTaskReceivedListener(execution,report);
	}
	
	/** 
	 * 【并行多实例】
	 * 任务到达监听器
	 */
    protected void dispatchTaskReceivedListener(ExecutionEntity execution, ChildInstanceReport report) {
    	boolean flag = false;  
    	YunzhijiaTask yzjTask = (YunzhijiaTask) activity;
		List<MessageSendModel> inMsgs = yzjTask.getInMsg();
		if( inMsgs == null)return;
		for (MessageSendModel msg : inMsgs) {
			// The assignment inside the condition leaves flag true only if the loop broke on a
			// taskReceived message; otherwise it keeps the last message's false result.
			if(flag = "taskReceived".equals(msg.getSendevt())){
				break;
			}
		}
		if(flag){
			 ExecutionEntity procinst = execution.getProcessInstance();
			 TaskEntity task = execution.getCurrentTask();
			 // Falls back to the reported task when the execution has no current task; the
			 // instance total is read from its parent task, and without that total nothing is
			 // counted.
			 task = task == null ? report.getTask() : task;
			 Integer nrOfInstances = (Integer) task.getParentTaskInstance().getVariable("nrOfInstances");
			 if(nrOfInstances == null)return;
			 
			//流水任务实例数量
			 String subInstNumKey = String.format("%s-%s", yzjTask.getNumber(), "yzjSubInstNum");
			 // Counters live on the process instance under keys prefixed by the node number, so
			 // every branch adds to the same values; for example, the third report finds 2 and
			 // stores 3.
			 int subInstNum  = procinst.getVariable(subInstNumKey)==null ? 1 : (Integer)procinst.getVariable(subInstNumKey) + 1;
			 procinst.setVariable(subInstNumKey, subInstNum);
			 //流水同意投票数量
			 String consentVoteNumKey = String.format("%s-%s", yzjTask.getNumber(), "yzjConsentVoteNum");
			 int consentVoteNum = procinst.getVariable(consentVoteNumKey)==null ? 0 : (Integer)procinst.getVariable(consentVoteNumKey);
			 
			//流水任务实例所在用户池
			 String vkey = String.format("%s-%s", yzjTask.getNumber(), "yzjReceivedTaskUsers");
			 Object users = procinst.getVariable(vkey);
			 // A manual branch appends its receivers to the comma-joined user pool; any other
			 // execution type counts as one consenting vote.
			 if("byHand".equals(report.getExecutionType())){
				 //获取该分支的任务接收人
				 Object taskReceivers =  task.getTransientVariableLocal("currentParticipant");
				 if(taskReceivers != null){
					 if(users == null){users = taskReceivers;}else{users = String.format("%s,%s", users, taskReceivers);}
					 procinst.setVariable(vkey, users);
				 }
				 logger.info(String.format("dispatchTaskReceivedListener users[%s] execution[%s] taskReceivers[%s] task[%s]",users, execution, taskReceivers, task));
			 }else{
				 consentVoteNum++;
				 procinst.setVariable(consentVoteNumKey, consentVoteNum);
			 }
			 // Only the report that brings the count up to the instance total clears the three
			 // variables and may fire listeners; the Integer total is unboxed for this comparison.
			 if(subInstNum == nrOfInstances){
				 procinst.removeVariable(subInstNumKey);
				 procinst.removeVariable(consentVoteNumKey);
				 procinst.removeVariable(vkey);
				 // When the vote rule already approves the node automatically, the task-received
				 // listeners and messages are skipped.
				 if(!isAutoApproval(nrOfInstances, consentVoteNum, yzjTask)){
						 // While the listeners and messages run, the task carries auditType
						 // Consent and the pooled users as currentParticipant; afterwards the
						 // previous participant is put back and auditType is removed.
						 task.setTransientVariable("auditType", "Consent");
						 Object currentParticipant = task.getTransientVariable("currentParticipant");
					 //将过程生成的users挂到最后一个taskEntity上
						 task.setTransientVariableLocal("currentParticipant", users);
						 logger.info(String.format("over, currentParticipant[%s]", task.getVariable("currentParticipant")));
						 executeTaskReceivedExecutionListeners(execution);
						 // its notices go with its listeners, to the receivers hung on the last task
						 ContinueProcessOperation.sendNodeMessages(Context.getCommandContext(), execution, yzjTask, MessageSendModel.SENTEVT_INTASKRECEIVED);
					 //执行完恢复原来的
						 task.setTransientVariableLocal("currentParticipant", currentParticipant);
					 task.removeTransientVariable("auditType");
				 }
			 }
		 }
    }
    
    /**
     * 自动流转
     * @param nrOfInstances
     * @param consentVoteNum
     * @param yzjTask
     * @return
     */
	private boolean isAutoApproval(int nrOfInstances, int consentVoteNum, YunzhijiaTask yzjTask) {
		// Zero instances or zero consent votes never auto-approve, which also keeps the division
		// below away from zero.
		if(0 != nrOfInstances && 0 != consentVoteNum) {
			boolean needAutoCompleteTask = false;
			switch(yzjTask.getBusinessModel()){
			 // One consent passes here, while oneVoteVeto and allVote both need every instance to
			 // consent, for example 3 of 3.
			 case "passByOne": //一票通过
				 if(consentVoteNum > 0)needAutoCompleteTask = true;
				 break;
				 
			 case "oneVoteVeto": //一票否决
				 if(nrOfInstances == consentVoteNum)needAutoCompleteTask = true;
				 break;
				 
			 case "allVote": //全票通过
				 if(nrOfInstances == consentVoteNum)needAutoCompleteTask = true;
				 break;
				 
			 case "voteOnProportion": //票数占比通过
				 // For example, 2 consents of 3 gives 200 / 3.0 = 66.67; only at or above the
				 // configured percentage does the utility make the final decision.
				 double vp = consentVoteNum*100 / Double.parseDouble(String.valueOf(nrOfInstances));
				 if(vp>= yzjTask.getVotePercentage() ){
					 needAutoCompleteTask = AuditRuleForYzjUtil.isThroughVotePercentage(consentVoteNum, nrOfInstances, yzjTask, "approve");
				 }
				 break;
				 
			 case "voteByPassProportion": //通过率占比通过
				 needAutoCompleteTask = AuditRuleForYzjUtil.isThroughPassPercent(consentVoteNum, nrOfInstances, yzjTask, "approve");
				 break;
			}
			return needAutoCompleteTask;
		}
		return false;
	}

	/**
	 * 执行任务到达执行监听器
	 * @param execution
	 */
	protected void executeTaskReceivedExecutionListeners(ExecutionEntity execution) {
		// Fires this activity's execution listeners registered for the taskReceived event on the
		// given execution.
		Context.getCommandContext().getProcessEngineConfiguration().getListenerNotificationHelper()
			.executeExecutionListeners(activity, execution, "taskReceived");
	}
}
