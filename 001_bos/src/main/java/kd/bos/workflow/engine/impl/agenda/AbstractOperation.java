/*
 * Base for agenda operations that run as Runnables over a shared command context, agenda and
 * execution. The agenda is read from the context when the two-argument constructor is used.
 * Subclasses resolve the current flow element with getCurrentFlowElement, fire execution listeners
 * through executeExecutionListeners, and climb to the nearest scope execution with
 * findFirstParentScopeExecution. For manually handled task nodes, listener firing is preceded or
 * accompanied by node enter and out events. Business exceptions from that path set
 * enterBoundaryError and are swallowed only when a boundary error event on the execution matches
 * them.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.HasExecutionListeners;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiAsyncMessageEvent;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.bpmn.behavior.MultiInstanceActivityBehavior;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.runtime.Agenda;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.service.WfTraceType;

public abstract class AbstractOperation implements Runnable {

	protected CommandContext commandContext;
	protected Agenda agenda;

	protected ExecutionEntity execution;
	/**
	 * Set to true whenever a listener raises a business exception, whether or not a boundary event
	 * matched; nothing here resets it.
	 */
	protected boolean enterBoundaryError = false;

	/**
	 * Leaves every field null, so the setters must be called before the operation runs.
	 */
	public AbstractOperation() {
	}

	public AbstractOperation(CommandContext commandContext, ExecutionEntity execution) {
		this.commandContext = commandContext;
		this.execution = execution;
		this.agenda = commandContext.getAgenda();
	}

	protected FlowElement getCurrentFlowElement(ExecutionEntity execution) {
		// The cached element wins; otherwise the element is looked up by current activity id in
		// the process loaded for this definition and instance. The method returns null when
		// neither is available.
		if (execution.getCurrentFlowElement() != null) {
			return execution.getCurrentFlowElement();
		}

		if (WfUtils.isNotEmpty(execution.getCurrentActivityId())) {
			Long processDefinitionId = execution.getProcessDefinitionId();
			kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(processDefinitionId,
					execution.getProcessInstanceId());
			String activityId = execution.getCurrentActivityId();
			return process.getFlowElement(activityId, true);
		}

		return null;
	}

	protected void executeExecutionListeners(HasExecutionListeners elementWithExecutionListeners, String eventType) {
		try {

			// Node events fire only for FlowNodes of the three listed task types that have a
			// current activity instance id.
			if (execution != null && (elementWithExecutionListeners instanceof FlowNode)) {
				String type = ((FlowNode) elementWithExecutionListeners).getType();
				if (("YunzhijiaTask".equalsIgnoreCase(type) || "UserTask".equalsIgnoreCase(type)
						|| "AuditTask".equalsIgnoreCase(type))
						&& WfUtils.isNotEmpty(execution.getCurrentActInstId())) {
					HistoricActivityInstanceEntity ac = Context.getCommandContext()
							.getHistoricActivityInstanceEntityManager()
							.findById(execution.getCurrentActInstId());
					// a joint's root holds its first member's record: it is left as the deciding member's task was handled
					Object leftBy = ac == null || execution.getId().equals(ac.getExecutionId()) ? null
							: execution.getTransientVariableLocal(MultiInstanceActivityBehavior.LEFT_BY);
					// Only "byHand" handling fires events. For a non-root member of a joint task,
					// the transient LEFT_BY value decides; otherwise, or when that value is
					// absent, the record's execution type decides. Example: when the execution id
					// equals the record's execution id, leftBy is null and the record's type is
					// used.
					if (ac != null && "byHand".equalsIgnoreCase(leftBy != null ? (String) leftBy : ac.getExecutionType())) {
						Map<String, Object> jsonMap = new HashMap<>();
						jsonMap.put("currentNodeId", execution.getActivityId());
						if ("start".equals(eventType)) {
							String enterType = null;
							// Jump is checked before reject, so a node entered by both counts as
							// "jump".
							if (DynamicFlowUtil.isJumpInCurrentNode(execution, execution.getCurrentActivityId())) {
								enterType = "jump";
							} else if (DynamicFlowUtil.isRejectInCurrentNode(execution, execution.getCurrentActivityId())) {
								enterType = "reject";
							} else {
								enterType = "normal";
							}
							jsonMap.put("enterType", enterType);
							new EventTriggerCmd("AfterNodeEnterEvent", execution, jsonMap).execute(commandContext);
						}
						
						if ("end".equals(eventType)) {
							// The out event carries only currentNodeId, with no enterType.
							new EventTriggerCmd("AfterNodeOutEvent", execution, jsonMap).execute(commandContext);
						}
						
					}
					
				}
			}
			
			
			// Listeners run after the node events and inside the same try block, so failures in
			// either path get the same handling below.
			executeExecutionListeners(elementWithExecutionListeners, execution, eventType);
		}
		catch (Exception e) {

			// Before deciding whether to rethrow, a JOB_PREPAREHANDLE event carrying the exception
			// is dispatched for the current job, if the dispatcher is enabled and that job still
			// exists.
			if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
				Long jobId = WfTraceType.getOrCreate().getJobInfo().getCurrentJobId();
				if (WfUtils.isNotEmpty(jobId)) {
					JobEntity job = commandContext.getJobEntityManager().findById(jobId);
					if (job != null) {
						ActivitiAsyncMessageEvent event = ActivitiEventBuilder.createAsyncMessageEvent(
								ActivitiEventType.JOB_PREPAREHANDLE, job.getJobHandlerType(),
								job.getJobHandlerConfiguration(), job);
						event.setCause(e);
						Context.getProcessEngineConfiguration().getEventDispatcher().dispatchEvent(event);
					}

				}
			}

			// A WFBizException that wraps a KDBizException is treated as a business error and
			// matched against boundary events by its cause.
			if (e instanceof WFBizException && ((WFBizException) e).getCause() != null
					&& ((WFBizException) e).getCause() instanceof KDBizException) {
				enterBoundaryError = true;
				KDBizException kdBizExeception = (KDBizException) (((WFBizException) e).getCause());
				// 再次尝试获取边界事件，如果未命中边界事件则将异常继续向上抛出
				if (!ExceptionUtil.matchBoundryException(kdBizExeception, execution)) {
					// The wrapper itself is rethrown, not the unwrapped cause.
					throw e;
				}
			} else if (e instanceof KDBizException) {
				// 如果执行监听器场景下抛出KDBizException则先判断该执行监听器是否存在异常事件边界捕获
				// 如果存在，则不抛出异常
				// 如果不存在，则需将异常向上抛出
				enterBoundaryError = true;
				if (!ExceptionUtil.matchBoundryException((KDBizException) e, execution)) {
					throw e;
				}
			} else {
				// 其他异常继续向上抛出
				throw e;
			}
		}
	}

	protected void executeExecutionListeners(HasExecutionListeners elementWithExecutionListeners,
			ExecutionEntity executionEntity, String eventType) {
		// Plain delegation to the engine's listener helper, with no node events and no exception
		// handling, unlike the overload above.
		commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
				.executeExecutionListeners(elementWithExecutionListeners, executionEntity, eventType);
	}

	protected ExecutionEntity findFirstParentScopeExecution(ExecutionEntity executionEntity) {

		ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();

		ExecutionEntity parentScopeExecution = null;
		// Starts from the parent, never the execution itself, and returns null when the chain ends
		// without reaching a scope execution.
		ExecutionEntity currentlyExaminedExecution = executionEntityManager.findById(executionEntity.getParentId());
		while (currentlyExaminedExecution != null && parentScopeExecution == null) {
			if (currentlyExaminedExecution.isScope()) {
				parentScopeExecution = currentlyExaminedExecution;
			} else {
				// Each non-scope ancestor is skipped by loading its parent, so the loop ends at
				// the first scope or at a missing parent.
				currentlyExaminedExecution = executionEntityManager.findById(currentlyExaminedExecution.getParentId());
			}
		}
		return parentScopeExecution;
	}

	public CommandContext getCommandContext() {
		return commandContext;
	}

	public void setCommandContext(CommandContext commandContext) {
		this.commandContext = commandContext;
	}

	public Agenda getAgenda() {
		return agenda;
	}

	public void setAgenda(DefaultActivitiAgenda agenda) {
		this.agenda = agenda;
	}

	public ExecutionEntity getExecution() {
		return execution;
	}

	public void setExecution(ExecutionEntity execution) {
		this.execution = execution;
	}

}
