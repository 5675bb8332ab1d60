/*
 * Force-terminates a running process instance. execute checks the instance id, picks the execution
 * to act on, and refuses if its business key is still being processed. It then fills the variables
 * with dynType and, when a cause is given, dynName, records a terminal_f operation log entry,
 * hands the execution to TaskService.skipTaskAndContinue, and writes a log entry. A missing id or
 * execution throws for interactive callers but is only logged inside a job thread, where the
 * command returns quietly. The target execution is either passed to the fourth constructor or
 * chosen by getDestExecution from the instance's child executions and its dead-letter jobs.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.entity.CountEntityCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class AbandonProcessCmd implements Command<Void> {

	protected static Log logger = LogFactory.getLog(AbandonProcessCmd.class);

	private Long proInstanceId;
	private ILocaleString cause;
	/**
	 * Defaults to forceAbort in the one-argument constructor; it is always put into the variables
	 * and decides whether the cause is stored as dynName.
	 */
	private String dynType;
	
	/**
	 * When non-null, execute writes dynType and dynName straight into this caller-supplied map.
	 */
	private Map<String, Object> param = null;
	
	/**
	 * A preset target; when it is set, getDestExecution skips its search loop.
	 */
	private ExecutionEntity executionEntity;
	
	public AbandonProcessCmd(Long proInstanceId) {
		super();
		this.proInstanceId = proInstanceId;
		this.dynType = "forceAbort";
	}
	
	public AbandonProcessCmd(Long proInstanceId, ILocaleString cause, String dynType) {
		super();
		this.proInstanceId = proInstanceId;
		this.cause = cause;
		this.dynType = dynType;
	}
	public AbandonProcessCmd(Long proInstanceId, ILocaleString cause, String dynType, Map<String, Object> param) {
		super();
		this.proInstanceId = proInstanceId;
		this.cause = cause;
		this.dynType = dynType;
		this.param = param;
	}
	
	public AbandonProcessCmd(ILocaleString cause, String dynType, Map<String, Object> param,
							 ExecutionEntity execution) {
		super();
		// The instance id is read from the execution, so execution must not be null.
		this.proInstanceId = execution.getProcessInstanceId();
		this.cause = cause;
		this.dynType = dynType;
		this.param = param;
		this.executionEntity = execution;
	}

	public Void execute(CommandContext commandContext) {

		if(WfUtils.isEmpty(proInstanceId)){
		    // Inside a job thread a missing id is only logged, so a background job does not fail
		    // on it.
		    if(JobUtil.isInJobThread()){
                logger.error(String.format("processInstanceId[%s] is null", proInstanceId));
            }else{
                throw new WFIllegalArgumentException(ResManager.loadKDString("流程实例为空，无法处理。", "AbandonProcessCmd_1",
                        "bos-wf-engine", new Object[0]));
            }

			return null;
		}
		ExecutionEntity destExecution = getDestExecution(commandContext);
		if(destExecution == null){
            if(JobUtil.isInJobThread()){
                logger.error(String.format("processInstanceId[%s] cannot find execution,may be it is finished!", proInstanceId));
            }else{
                logger.info(String.format("processInstanceId[%s] cannot find execution", proInstanceId));
                throw new WFEngineException(ResManager.loadKDString("无法找到可终止的执行实例。",  "AbandonProcessCmd_2",
                        "bos-wf-engine", new Object[0]));
            }
			return null;
		}
		// Termination is refused while the execution's business key is reported as running, even
		// if an execution was found.
		if (RuntimeUtil.isRunning(commandContext, destExecution.getBusinessKey())) throw new WFEngineException(ResManager.loadKDString("当前执行实例正在流转，无法强制终止。", "AbandonProcessCmd_3",
                "bos-wf-engine", new Object[0]));

		Map<String,Object> variables = param == null ? new HashMap<>() : param;
		// forceAbort stores a null dynName even when a cause exists, and other types store the
		// cause as JSON; with no cause, dynName is not set here, so any value already in param
		// stays.
		if(WfUtils.isNotEmpty(this.cause)){
			if("forceAbort".equals(dynType)) {
				variables.put("dynName" ,null);
			}else{
				variables.put("dynName", SerializationUtils.toJsonString(this.cause));
			}
		}
		variables.put("dynType", dynType);
		// 增加操作记录
		saveOperationLog(commandContext, destExecution.getCurrentTaskId());

		// Both the variables and a suspend flag worked out from the instance state go to the task
		// service.
		skipTaskAndContinue(commandContext, destExecution, variables);
		//日志记录
		WfUtils.addLog("wf_execution", ResManager.loadKDString("强制终止流程", "AbandonProcessCmd_4",
                "bos-wf-engine", new Object[0]), String.format("proInstanceId:[%s]", proInstanceId));
		return null;
	}
	/**
	 * Collects the execution ids of dead-letter jobs whose handler type RuntimeUtil counts as
	 * running, then scans the child executions. The process-instance execution only sets bizFlow.
	 * For the other executions, one in the dead-letter list wins and is flagged with the
	 * processAbandon transient variable; otherwise the first active execution with a parent is
	 * used. Example: with children A (active, has a parent) and then B (in the list), A is picked
	 * first and then replaced by B, because A is not in the list.
	 */
	private ExecutionEntity getDestExecution(CommandContext commandContext){
		List<DeadLetterJobEntity> deadLetterJobs = commandContext.getDeadLetterJobEntityManager().findJobsByProcessInstanceId(proInstanceId);
		List<Long> deadLetterExeIds = new ArrayList<Long>(deadLetterJobs.size());
		for(DeadLetterJobEntity dljob:deadLetterJobs){
			if(RuntimeUtil.isRunningJob(dljob.getJobHandlerType())){
				deadLetterExeIds.add(dljob.getExecutionId());
			}
		}
		List<ExecutionEntity> executionList = commandContext.getExecutionEntityManager()
				.findChildExecutionsByProcessInstanceId(proInstanceId);
		ExecutionEntity destExecution = this.executionEntity;
		ExecutionEntity firstExecution = null;
		boolean bizFlow = false;
		if(executionList != null && destExecution == null) {
			for (ExecutionEntity executionEntity : executionList) {
				logger.info(String.format("deadLetterExeIds is [%s],executionEntityId is[%s],processInstanceId is[%s],is equal[%s]", WfUtils.listToString(deadLetterExeIds, ","), executionEntity.getId(), executionEntity.getProcessInstanceId(), executionEntity.getId().equals(executionEntity.getProcessInstanceId())));
				// bizFlow is only read on later iterations, so the BizFlow check for
				// firstExecution depends on the root execution coming before its children in the
				// list.
				if(executionEntity.getId().equals(executionEntity.getProcessInstanceId())) {
					bizFlow = ModelType.BizFlow.name().equalsIgnoreCase(executionEntity.getProcessType());
					continue;
				}
				// firstExecution is the first non-bill child of a BizFlow instance and is used
				// only as the last resort after the loop.
				if (bizFlow && !executionEntity.isBillExecution() && firstExecution == null) {
					firstExecution = executionEntity;
				}
				if (destExecution == null || !deadLetterExeIds.contains(destExecution.getId())) {// 限定用dead_letter_job的executionId优先
					if(deadLetterExeIds.contains(executionEntity.getId())) {
						destExecution = executionEntity;
						destExecution.getProcessInstance().setTransientVariable("processAbandon","processAbandon");
					}
				}
				if (executionEntity.isActive()|| !(executionEntity.getCurrentFlowElement() instanceof CallActivity)) {
					logger.info(String.format("destExecution is[%s],executionEntity.getParent() is[%s], executionEntity.isActive() is[%s]", destExecution, executionEntity.getParent(), executionEntity.isActive()));
					if (destExecution == null && executionEntity.getParent() != null) {
						if (executionEntity.isActive()) {
							destExecution = executionEntity;
						}
					}
					logger.info(String.format("destExecution is[%s]...", destExecution));
				}else{
					logger.info(String.format("executionEntity.isActive is[%s],Instanceof is[%s]",executionEntity.isActive(),executionEntity.getCurrentFlowElement() instanceof CallActivity));
				}
			}
			logger.info(String.format("executionList.size[%s]", executionList.size()));
		}
		// When the chosen execution sits under a multi-instance root and its historic activity
		// instance has no end time, the root execution becomes the target instead.
		if(destExecution != null && destExecution.getParent() != null && destExecution.getParent().isMultiInstanceRoot()){
			HistoricActivityInstanceEntity historicActivityInstanceEntity = commandContext.getHistoricActivityInstanceEntityManager().findById(destExecution.getCurrentActInstId());
			if(historicActivityInstanceEntity.getEndTime() == null) {
				logger.info("executionEntity.isMultiInstanceRoot()");
				destExecution = destExecution.getParent();
			}
		}

		logger.info(String.format("destExecution is[%s],,,", destExecution));
		// Last resort for BizFlow: the fallback execution is marked active and saved before it is
		// returned.
		if(destExecution == null && bizFlow && firstExecution!=null) {
			destExecution = firstExecution;
			destExecution.setActive(true);
			commandContext.getExecutionEntityManager().update(destExecution);
		}

		return destExecution;
	}
	
	/**
	 * Records the termination with the current user as owner; the user id string from
	 * RequestContext is parsed as a Long, so a non-numeric id throws NumberFormatException, and
	 * the cause becomes the opinion.
	 */
	private void saveOperationLog(CommandContext commandContext, Long taskId) {
		OperationLogEntity operationLog = new OperationLogEntityImpl();
		Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		operationLog.setCreateDate(date);
		operationLog.setTaskId(taskId);
		operationLog.setProcInstId(proInstanceId);
		operationLog.setType("terminal_f");
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		operationLog.setOwnerId(userId);
		operationLog.setOwner(WfUtils.findUserName(userId));
		operationLog.setNOpinion(cause);
		WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
	}
	
	/**
	 * The instance counts as suspended if its suspension state equals SUSPENDED or, for a BizFlow
	 * process, if any wf_deadletterjob row of the instance has a running handler type. Example: a
	 * BizFlow instance with one such dead-letter job is passed on with isSuspend true.
	 */
	private void skipTaskAndContinue(CommandContext commandContext, ExecutionEntity destExecution, Map<String, Object> variables) {
		
		
		TaskService taskService = commandContext.getProcessEngineConfiguration().getTaskService();
		
		Long curUserId = RequestContext.get().getCurrUserId();
		boolean isSuspend = false;
		String suspensionState = destExecution.getProcessInstance().getSuspensionState();
		if(ManagementConstants.SUSPENDED.getStateCode().equals(suspensionState)) {
			isSuspend = true;
		}else{
			if(ModelType.BizFlow.name().equalsIgnoreCase(destExecution.getProcessType())){
				QFilter qFProcInstId = new QFilter("processInstanceId","=",destExecution.getProcessInstanceId());
				QFilter qTypes = new QFilter("jobHandlerType","in", Arrays.asList(RuntimeUtil.getRunningJobStr()));
				Long deadLetterJobs = new CountEntityCmd("wf_deadletterjob",new QFilter[]{qFProcInstId,qTypes}).execute(commandContext);
				if(deadLetterJobs > 0) {
					isSuspend = true;
				}
			}
		}
		taskService.skipTaskAndContinue(destExecution, curUserId, variables, isSuspend);
		
	}
}
