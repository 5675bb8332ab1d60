/*
 * Runs a workflow task node as a sequential multi-instance, sharing parent-task creation, task
 * leaving and level completion with a common helper object. Before handing instance creation to
 * the parent class, it asks the helper whether the node can be skipped. It then checks that the
 * parent task's comma-separated teamMembers list names at least one user, and at least two under
 * proportion voting.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.ExceptionUtil;

/**
 *  云之家串行多实例
 */
public class YunzhijiaSequentialMultiInstanceBehavior extends SequentialMultiInstanceBehavior{
	
	private static final long serialVersionUID = -4226061394240230622L;

	private YunzhijiaCommonMultiInstanceBehavior yunzhijiaCommonMultiInstanceBehavior = new YunzhijiaCommonMultiInstanceBehavior();
	
	public YunzhijiaSequentialMultiInstanceBehavior(Activity activity, AbstractBpmnActivityBehavior originalActivityBehavior) {
		super(activity, originalActivityBehavior);
	}
	
	@Override
	protected int createInstances(DelegateExecution execution) {
        // The helper is called with false here, against true in the parallel variant; a true
        // result skips the node with zero instances.
        boolean skip = yunzhijiaCommonMultiInstanceBehavior.createParentTask(execution,activity,false) ;
        if(skip) return 0;  
        
        TaskEntity parentTask = (TaskEntity) execution.getCurrentTask();
        // Participants come only from the current task's local teamMembers variable; an empty
        // value is a missing-participant error.
        String userIds = (String) parentTask.getVariableLocal("teamMembers");
        if(WfUtils.isEmpty(userIds))throw ExceptionUtil.createWFNullParticipantException(execution);
        String[] userIdArray = userIds.split(",");
        YunzhijiaTask yunzhijiaTask = (YunzhijiaTask) activity;
        // For example, a single user id under voteOnProportion raises the vote-participant
        // exception with the count 1.
        if(userIdArray.length <= 1 && "voteOnProportion".equals(yunzhijiaTask.getBusinessModel()))
        	throw ExceptionUtil.createWFVoteParticipantException(execution,userIdArray.length);
        
        return super.createInstances(execution);
	}
	
	@Override
	protected boolean completeNormalLevel(DelegateExecution execution, Activity activity){
		return yunzhijiaCommonMultiInstanceBehavior.completeNormalLevel(execution, activity);
	}
	
	@Override
	protected TaskEntity handleTaskLeave(DelegateExecution execution, boolean jump, ExecutionEntity executionToUse) {
		return yunzhijiaCommonMultiInstanceBehavior.handleTaskLeave(execution, jump, executionToUse,activity);
	}
}
