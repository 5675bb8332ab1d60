/*
 * Collects workflow listeners for a model element or user task from the element itself, from the
 * process's user-defined listener settings and from the engine's dynamic model config cache. It
 * keeps those whose event matches and whose operation fits the current jump, reject, withdraw or
 * audit state. It builds each through the engine's ListenerFactory and either invokes it now or
 * registers it as a close listener on the current CommandContext. While a listener runs, the
 * execution or task carries the event name and current listener, which are reset afterwards.
 * Withdraw paths call the withdraw-specific entry points and then delete the IdempotentHelper
 * listener execute log for the same business key, activity instance and event.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverterUtil;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.HasExecutionListeners;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.BaseTaskListener;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiAsyncMessageEvent;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.idempotent.IdempotentHelper;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.ListenerFactory;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.invocation.TaskListenerInvocation;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.service.WfTraceType;

public class ListenerNotificationHelper {
    
    private Log log = LogFactory.getLog(getClass());

    /**
     * Runs the execution listeners bound to eventType on an activity or process. Sources are
     * merged in this order: the element's own listeners, then for an Activity the process-level
     * user listeners and the system config for the entity number and activity type. For a Process
     * it uses the system config under the "Diagram" type. The Process branch appends with addAll,
     * so unlike the other sources it does not go through addUniqueListeners. Needs an active
     * CommandContext, since the config cache is read from it.
     */
    public void executeExecutionListeners(HasExecutionListeners elementWithExecutionListeners,
        DelegateExecution execution, String eventType) {
        List<ActivitiListener> listeners = new ArrayList<>();
        ModelConfigUtil.addUniqueListeners(listeners, elementWithExecutionListeners.getExecutionListeners());
        if (elementWithExecutionListeners instanceof Activity) {
            Activity task = (Activity) elementWithExecutionListeners;
            // 添加用户自定义监听器
            List<ActivitiListener> eListeners = BpmnJsonConverterUtil.getExecutionListenerFromProcess(task);
            ModelConfigUtil.addUniqueListeners(listeners, eListeners);
            // 添加系统配置监听器
            Map<String, Map<String, UserTask>> configCache =
                Context.getCommandContext().getProcessEngineConfiguration().getDynModelConfigCache();
            List<ActivitiListener> tmp =
                ModelConfigUtil.getListenersConfig(execution.getEntityNumber(), task.getType(), false, configCache);
            if (tmp != null && !tmp.isEmpty()) {
                ModelConfigUtil.addUniqueListeners(listeners, tmp);
            }
        } else if (elementWithExecutionListeners instanceof kd.bos.workflow.bpmn.model.Process) {
            // 添加系统配置全局监听器
            Map<String, Map<String, UserTask>> configCache =
                Context.getCommandContext().getProcessEngineConfiguration().getDynModelConfigCache();
            List<ActivitiListener> tmp =
                ModelConfigUtil.getListenersConfig(execution.getEntityNumber(), "Diagram", false, configCache);
            if (tmp != null && !tmp.isEmpty()) {
                listeners.addAll(tmp);
            }
        }
        
        // The list is created above and is never null, so an empty list only produces the start
        // and end log lines.
        log.info("executeExecutionListeners start");
            if (listeners != null && !listeners.isEmpty()) {
                ListenerFactory listenerFactory = Context.getProcessEngineConfiguration().getListenerFactory();
                for (ActivitiListener activitiListener : listeners) {
                    log.info(String.format("executeExecutionListeners:[evtType:%s-listener:%s]", eventType,
						activitiListener.getImplementation()));
					// Only listeners whose event equals eventType run; eventType must be non-null,
					// or equals throws a NullPointerException.
					if (eventType.equals(activitiListener.getEvent())) {
                        String operation = activitiListener.getOperation();
                        // The node id is used only in the log line below; elements that are not
                        // FlowNodes log an empty string.
                        String node = elementWithExecutionListeners instanceof FlowNode
							? ((FlowNode)elementWithExecutionListeners).getId() : "";
						// Both flags are computed against the execution's current activity id, not
						// against the element passed in, and are recomputed for every matching
						// listener.
						boolean isJump = DynamicFlowUtil.isJumpInCurrentNode(execution, execution.getCurrentActivityId());
						boolean isReject =
							DynamicFlowUtil.isRejectInCurrentNode(execution, execution.getCurrentActivityId());
						// A listener counts as user-defined when its implementation is an
						// external-interface value or its userDefinied flag is true; only
						// user-defined listeners are subject to the skip and operation checks
						// below.
						boolean isUserDefined = ExternalInterfaceUtil.isValidValue(activitiListener.getImplementation())
							|| (activitiListener.getUserDefinied() != null
							&& Boolean.TRUE.equals(activitiListener.getUserDefinied()));
						// While the current node is being skipped, user-defined listeners are
						// logged and left out, but system listeners still run.
						if (isUserDefined && DynamicFlowUtil.isSkipCurNodeForListener(execution)) {
							log.info(String.format("--cannot execute listener when skip, node is [%s],dynType is [%s]",
								execution.getCurrentActivityId(), DynamicFlowUtil.getDynamicType((ExecutionEntity)execution)));
						} else if ((isUserDefined && (("jump".equals(operation) && !isJump)
							|| ("reject".equals(operation) && !isReject)
							|| ("normal".equals(operation) && (isReject || isJump))))) {
							log.info(String.format(
								"--cannot execute listener when jump or reject, node is [%s]," + "operation is [%s], jump is [%s],"
									+ "reject is [%s]," + "listener is [%s]",
								execution.getCurrentActivityId(), operation, isJump, isReject,
								activitiListener.getImplementation()));
						} else {
							log.info(String.format("executeExecutionListeners:[node:%s-evtType:%s-jump:"
									+ "%s-reject:%s-listener:%s-option:" + "%s]",
								node, eventType, isJump, isReject, activitiListener.getImplementation(), operation));
							ExecutionListener executionListener = null;
							ExecutionListener executionListenerWhenCommit = null;
							// External-interface implementations that contain the task-center
							// package prefix anywhere are deferred; all other external-interface
							// listeners run immediately.
							if (ExternalInterfaceUtil.isValidValue(activitiListener.getImplementation())) {
								if (activitiListener.getImplementation().indexOf("kd.ssc.task.workflow.listener.") > -1) {
									executionListenerWhenCommit = listenerFactory
										.createExtItfExecutionListener(activitiListener.getImplementationType(), activitiListener);
								} else {
									executionListener = listenerFactory
										.createExtItfExecutionListener(activitiListener.getImplementationType(), activitiListener);
								}
							} else if ("class".equalsIgnoreCase(activitiListener.getImplementationType())) {
								String implementation = activitiListener.getImplementation();
								if (implementation != null && !implementation.matches("kd\\.ssc\\.task\\.workflow\\.listener\\.\\w+")) {
									executionListener = listenerFactory.createClassDelegateExecutionListener(activitiListener);
								} else {
									executionListenerWhenCommit =
										listenerFactory.createClassDelegateExecutionListener(activitiListener);
								}
							}
							// If the implementation type is neither an external-interface value
							// nor "class", both variables stay null and the listener is silently
							// passed over.
							if (executionListener != null) {
								// The event name combines event and operation. Example: event
								// "start" with operation "reject" gives "start@reject", and an
								// empty operation gives just "start".
								execution.setEventName(WfUtils.isEmpty(operation) ? eventType : eventType + "@" + operation);
								execution.setCurrentActivitiListener(activitiListener);
								execution.setCurrentWFPlugin(activitiListener.getImplementation());
								// canExecute can still veto the listener after all the filters
								// above, based on BizFlow entity mismatch or an already executed
								// bill operation.
								if (canExecute(activitiListener, execution)) {
									executionListener.notify(execution);
									log.info(String.format("execution listener[%s] when tx is not closed.",
											executionListener.getClass().getName()));
								} else {
									log.info(String.format("listener: %s %s %s cann't be executed!", activitiListener.getEvent(),
										activitiListener.getImplementationType(), activitiListener.getImplementation()));
								}
								// The execution's listener context is reset after notify so later
								// code does not see this listener as current.
								execution.setEventName(null);
								execution.setCurrentActivitiListener(null);
								execution.setCurrentWFPlugin(null);
							} else if (executionListenerWhenCommit != null) {
								// Deferred listeners are not run here; they are handed to the
								// command context to run from its close listener.
								planTransactionDependentExecutionListener(listenerFactory, execution,
									executionListenerWhenCommit, activitiListener);
							}
						}
                    }
                }
            }
        log.info("executeExecutionListeners end");
    }

    /**
     * For BizFlow processes, the listener's bill number, or else the first target entity of the
     * current Task, must equal the execution's entity number. For terminate and
     * withdraw_audited_proc listeners of type "operation", the bill must still exist. The
     * listener's "forward" operation must also differ, ignoring case, from the "exceptionEvent"
     * process variable. Example: forward "audit" with exceptionEvent "AUDIT" returns false.
     */
    private boolean canExecute(ActivitiListener listener, DelegateExecution execution) {
        String processType = ((ExecutionEntity)execution).getProcessType();
        if (ProcessType.BizFlow.name().equals(processType)) {
            String entityNumber = listener.getBillNumber();
            if (WfUtils.isEmpty(entityNumber) && (execution.getCurrentFlowElement() instanceof Task)
                && (execution.getCurrentFlowElement() instanceof IEntitySupport)) {
                Set<String> set = BpmnModelUtil.getTargetEntityNumber(execution.getCurrentFlowElement());
                // Only the first element returned by the set's iterator is compared; an empty or
                // null set leaves the entity number null, which skips the check.
                entityNumber = (set == null || set.isEmpty()) ? null : set.iterator().next();
            }
            if (entityNumber != null && WfUtils.isNotEmpty(entityNumber)
                    && !entityNumber.equals(execution.getEntityNumber())) {
                log.info(String.format("%s %s entity is different,can not execute!", execution.getEntityNumber(),
						entityNumber));
                return false;
            }
        }
        if ((("terminate".equals(listener.getEvent())
            || "withdraw_audited_proc".equals(listener.getEvent())) 
            && "operation".equals(listener.getImplementationType()))) {
            // QueryServiceHelper.exists checks for a record of this entity number with the
            // business key; without one the listener would act on a missing bill.
            if (!QueryServiceHelper.exists(execution.getEntityNumber(), execution.getBusinessKey())) {
                log.info(String.format("%s %s cann't found!", execution.getEntityNumber(), execution.getBusinessKey()));
                return false;
            }
            try {
                String type = ExternalInterfaceUtil.getExtItfValue(listener.getImplementation());
                Map<String, Object> im = ExternalInterfaceUtil.castJSONToMap(type);
                // The "forward" value is read from the external-interface config of the listener,
                // parsed as JSON into a map.
                String op = (String) im.get("forward");
                String excepitonEvent = (String) execution.getVariable("exceptionEvent");
                if (op != null && excepitonEvent != null && excepitonEvent.equalsIgnoreCase(op)) {
                    log.info(String.format("%s has been executed before due to bill operation [%s]!", op, excepitonEvent));
                    return false;
                }
            } catch (Exception e) {
                log.info(String.format("[%s] errord when cast map,error is [%s]", listener.getImplementation(), e.getMessage()));
                // A config that cannot be read or parsed does not block the listener; only the
                // existence and entity checks above can still return false.
                return true;
            }           
        }        
        return true;
    }

    /**
     * Wraps the listener in an ExecuteExecutionListenerTransactionListener named "commitListener"
     * and registers it on the current CommandContext. Nothing is notified here; the factory and
     * model listener arguments are not used.
     */
    protected void planTransactionDependentExecutionListener(final ListenerFactory listenerFactory,
        final DelegateExecution execution, ExecutionListener executionListener, final ActivitiListener activitiListener) {
        Context.getCommandContext()
            .addCloseListener(new ExecuteExecutionListenerTransactionListener("commitListener",
                executionListener, execution));
    }

    /**
     * Entry point for task events on a TaskEntity. Tasks with source "wf" and a process definition
     * resolve their UserTask and run the normal listener path. Tasks from any other source run the
     * task-center completion listener. A "wf" task without a definition only logs. getSource must
     * be non-null, since equalsIgnoreCase is called on it.
     */
    public void executeTaskListeners(TaskEntity taskEntity, String eventType) {
		if (taskEntity != null) {
			String taskSource = taskEntity.getSource();
			if (taskSource.equalsIgnoreCase("wf") && taskEntity.getProcessDefinitionId() != null) {
				kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil
						.getProcess(taskEntity.getProcessDefinitionId(), taskEntity.getProcessInstanceId());
				FlowElement flowElement = process.getFlowElement(taskEntity.getTaskDefinitionKey(), true);
				// Flow elements that are not UserTasks have no task listeners, so nothing runs for
				// them.
				if (flowElement instanceof UserTask) {
					UserTask userTask = (UserTask) flowElement;
					executeTaskListeners(userTask, taskEntity, eventType, TaskListenerInvocationType.NOTWITHDRAW);
				}
			}else if(!taskSource.equalsIgnoreCase("wf")){
				log.info(String.format("task[%s] is null when invoke event [%s]", taskEntity.getId(), eventType));
				this.executeCustomTaskListeners(null,taskEntity, eventType, TaskListenerInvocationType.NOTWITHDRAW);
			}
            else {
				log.info(String.format("task is null when invoke event [%s]", eventType));
			}
		} else {
			log.info(String.format("task is null when invoke event [%s]", eventType));
		}
    }

    /**
     * Runs the UserTask's task listeners in WITHDRAW mode, then looks up the historic activity
     * instance of the task. It deletes the listener execute log stored for that business key,
     * activity instance and event. taskEntity must be non-null, and nothing happens when the task
     * has no process definition or its element is not a UserTask.
     */
    public void executeWithdrawTaskListeners(TaskEntity taskEntity, String eventType) {
        if (taskEntity.getProcessDefinitionId() != null) {
            kd.bos.workflow.bpmn.model.Process process =
                ProcessDefinitionUtil.getProcess(taskEntity.getProcessDefinitionId(), taskEntity.getProcessInstanceId());
            FlowElement flowElement = process.getFlowElement(taskEntity.getTaskDefinitionKey(), true);
            if (flowElement instanceof UserTask) {
                UserTask userTask = (UserTask) flowElement;
                executeTaskListeners(userTask, taskEntity, eventType, TaskListenerInvocationType.WITHDRAW);
                CommandContext commandContext=Context.getCommandContext();
                Long actInstId=commandContext.getHistoricActivityInstanceEntityManager().findActivityIdByTask(taskEntity.getId());
                IdempotentHelper.deleteListenerExecuteLog(commandContext, taskEntity.getBusinessKey(), actInstId, eventType);
            }
        }
    }

    // 对非工作流来源的任务执行任务中心的完成监听
    public void executeCustomTaskListeners(UserTask userTasks, TaskEntity taskEntity, String eventType,
                                           TaskListenerInvocationType withdraw) {
        // Builds a single fixed listener: event "delete", class TaskCompleteListener, not
        // user-defined. Only an eventType of "delete" makes it run; the userTasks argument is not
        // read.
        List<ActivitiListener> listeners = new ArrayList<>();
        ActivitiListener al = new ActivitiListener();
        al.setEvent("delete");
        al.setImplementation("kd.bos.workflow.engine.task.center.TaskCompleteListener");
        al.setImplementationType("class");
        al.setUserDefinied(false);
        listeners.add(al);
        String number = "";
        if (null != taskEntity)
            number = (String) taskEntity.getVariableLocal("auditNumber");
        for (ActivitiListener activitiListener : listeners) {
            log.info("--executeTaskListeners: " + eventType + "  " + number + "  " + activitiListener.getOperation() + "  "
                    + activitiListener.getImplementation() + " "+ taskEntity.getId());
            String event = activitiListener.getEvent();
            log.info("--executeTaskListeners: " + event + "  "  + number + "  " + activitiListener.getOperation() + "  "
                    + activitiListener.getImplementation() + " " + taskEntity.getId());
            if (event.equals(eventType) || event.equals("all")) {
                BaseTaskListener taskListener = createTaskListener(activitiListener);
                // Example: eventType "delete" with no auditNumber variable gives "delete@null",
                // because string concatenation turns a null into "null".
                taskEntity.setEventName(eventType + "@" + number);
                taskEntity.setCurrentActivitiListener(activitiListener);
                try {
                    // The call goes through the engine's delegate interceptor with the invocation
                    // type passed in, rather than notifying the listener directly.
                    Context.getProcessEngineConfiguration().getDelegateInterceptor()
                            .handleInvocation(new TaskListenerInvocation((TaskListener) taskListener, taskEntity, withdraw));
                } catch (Exception e) {
                    // Inside a job whose id resolves to an existing job entity, and with event
                    // dispatching enabled, a JOB_PREPAREHANDLE event carrying the cause is
                    // dispatched before the exception is classified.
                    if (WfTraceType.getOrCreate() != null && WfTraceType.getOrCreate().getJobInfo() != null) {
                        if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
                            // 获取作业id
                            Long jobId = WfTraceType.getOrCreate().getJobInfo().getCurrentJobId();
                            if (WfUtils.isNotEmpty(jobId)) {
                                JobEntity job = Context.getCommandContext().getJobEntityManager().findById(jobId);
                                if (job != null) {
                                    // 发送作业异常事件
                                    ActivitiAsyncMessageEvent exceptionEvent = ActivitiEventBuilder.createAsyncMessageEvent(
                                            ActivitiEventType.JOB_PREPAREHANDLE, job.getJobHandlerType(),
                                            job.getJobHandlerConfiguration(), job);
                                    exceptionEvent.setCause(e);
                                    Context.getProcessEngineConfiguration().getEventDispatcher().dispatchEvent(exceptionEvent);
                                }
                            }
                        }
			    // A WFBizException wrapping a KDBizException is swallowed when
			    // matchBoundryException accepts it and rethrown otherwise; here that path leaves
			    // the execution type unchanged.
			    if (e instanceof WFBizException && ((WFBizException) e).getCause() != null
					&&  ((WFBizException) e).getCause() instanceof KDBizException) {
				KDBizException kdBizExeception = (KDBizException)((WFBizException) e).getCause();
				if(!ExceptionUtil.matchBoundryException(kdBizExeception, taskEntity.getExecution())){
					throw e;
				}
			}else if (e instanceof KDBizException) {
				KDBizException kdBizExeception = (KDBizException)e;
				if (!ExceptionUtil.matchBoundryException(kdBizExeception, taskEntity.getExecution())) {
					throw e;
				}
				taskEntity.setExecutionType("enterBoundary");
			} else if (e instanceof WFBizException) {
				throw e;
			} else {
				// Other exceptions are wrapped with the full stack trace text in the message.
				throw new WFEngineException("Exception while invoking TaskListener: " + WfUtils.getExceptionStacktrace(e), e);
			}
                    } else {
                        // Outside a job context every exception, business ones included, is
                        // wrapped in a WFEngineException and no boundary matching is tried.
                        throw new WFEngineException("Exception while invoking TaskListener: " + e.getMessage(), e);
                    }
                } finally {
                    // The finally block clears the listener context whether the invocation
                    // succeeded, was swallowed or threw.
                    taskEntity.setEventName(null);
                    taskEntity.setCurrentActivitiListener(null);
                }
            }
        }
    }

    /**
     * Main task listener path. It collects the process-level user listeners for the task, then the
     * task's own listeners through addUniqueListeners, then the system config for the entity
     * number and task type with addAll. Each is filtered by operation, skip state and event before
     * it is invoked through the delegate interceptor. A null taskEntity leaves entityNumber and
     * number empty for the config lookup.
     */
    public void executeTaskListeners(UserTask userTask, TaskEntity taskEntity, String eventType,
											TaskListenerInvocationType withdraw) {
		List<ActivitiListener> listeners = new ArrayList<>();
		// 添加用户自定义监听器
		Map<String, Map<String, UserTask>> configCache = Context.getCommandContext().getProcessEngineConfiguration()
				.getDynModelConfigCache();
		List<ActivitiListener> tListeners = BpmnJsonConverterUtil.getTaskListenerFromProcess(userTask);
		ModelConfigUtil.addUniqueListeners(listeners, tListeners);

		ModelConfigUtil.addUniqueListeners(listeners,userTask.getTaskListeners());

		String entityNumber = "", number = "";
		if (null != taskEntity) {
			entityNumber = taskEntity.getEntityNumber();
			number = (String)taskEntity.getVariableLocal("auditNumber");
		}
		// 添加系统配置监听器
		listeners.addAll(ModelConfigUtil.getListenersConfig(entityNumber, userTask.getType(), true, configCache));

        for (ActivitiListener activitiListener : listeners) {
            log.info("--executeTaskListeners: " + eventType + "  " + number + "  " + activitiListener.getOperation() + "  "
                    + activitiListener.getImplementation() + " "+ taskEntity.getId());
            // A listener with an operation runs only if that operation is "approverModify" or
            // equals the task's auditNumber. Example: operation "reject" with auditNumber
            // "approve" is skipped, while an empty operation always passes this check.
            if (WfUtils.isNotEmpty(activitiListener.getOperation())
                    && !("approverModify".equals(activitiListener.getOperation())
                    || (activitiListener.getOperation().equals(number)))) {
                continue;
            }
            boolean isUserDefined = ExternalInterfaceUtil.isValidValue(activitiListener.getImplementation())
                    || (activitiListener.getUserDefinied() != null
                    && Boolean.TRUE.equals(activitiListener.getUserDefinied()));
            // As in the execution path, only user-defined listeners are dropped while the task's
            // execution is skipping the current node.
            if (isUserDefined && DynamicFlowUtil.isSkipCurNode(taskEntity.getExecution())) {
                log.info("--cannot execute listener when skip, node is " + taskEntity.getTaskDefinitionKey());
                continue;
            }
            String event = activitiListener.getEvent();
            log.info("--executeTaskListeners: " + event + "  "  + number + "  " + activitiListener.getOperation() + "  "
                    + activitiListener.getImplementation() + " " + taskEntity.getId());
            // Event "all" matches every eventType; the event must be non-null, or equals throws.
            if (event.equals(eventType) || event.equals("all")) {
                BaseTaskListener taskListener = createTaskListener(activitiListener);
                // Example: eventType "create" with auditNumber "approve" sets "create@approve", so
                // the listener can tell which audit action fired it.
                taskEntity.setEventName(eventType + "@" + number);
                taskEntity.setCurrentActivitiListener(activitiListener);
                try {
                    Context.getProcessEngineConfiguration().getDelegateInterceptor()
                            .handleInvocation(new TaskListenerInvocation((TaskListener) taskListener, taskEntity, withdraw));
                } catch (Exception e) {
                    // The exception handling matches executeCustomTaskListeners, except that a
                    // WFBizException wrapping a KDBizException also marks the task "enterBoundary"
                    // when it matches a boundary event.
                    if (WfTraceType.getOrCreate() != null && WfTraceType.getOrCreate().getJobInfo() != null) {
                        if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
                            // 获取作业id
                            Long jobId = WfTraceType.getOrCreate().getJobInfo().getCurrentJobId();
                            if (WfUtils.isNotEmpty(jobId)) {
                                JobEntity job = Context.getCommandContext().getJobEntityManager().findById(jobId);
                                if (job != null) {
                                    // 发送作业异常事件
                                    ActivitiAsyncMessageEvent exceptionEvent = ActivitiEventBuilder.createAsyncMessageEvent(
                                            ActivitiEventType.JOB_PREPAREHANDLE, job.getJobHandlerType(),
                                            job.getJobHandlerConfiguration(), job);
                                    exceptionEvent.setCause(e);
                                    Context.getProcessEngineConfiguration().getEventDispatcher().dispatchEvent(exceptionEvent);
                                }
                            }
                        }
                        // A boundary-matched business exception is swallowed and the task is
                        // marked "enterBoundary"; the caller goes on as if the listener had
                        // returned.
                        if (e instanceof WFBizException && ((WFBizException) e).getCause() != null
                                && ((WFBizException) e).getCause() instanceof KDBizException) {
                            KDBizException kdBizExeception = (KDBizException) ((WFBizException) e).getCause();
                            if (!ExceptionUtil.matchBoundryException(kdBizExeception, taskEntity.getExecution())) {
                                throw e;
                            }
                            taskEntity.setExecutionType("enterBoundary");
                        } else if (e instanceof KDBizException) {
                            KDBizException kdBizExeception = (KDBizException) e;
                            if (!ExceptionUtil.matchBoundryException(kdBizExeception, taskEntity.getExecution())) {
                                throw e;
                            }
                            taskEntity.setExecutionType("enterBoundary");
                        } else if (e instanceof WFBizException) {
                            throw e;
                        } else {
                            // Unlike the custom path, only the exception message, not the stack
                            // trace, goes into the wrapped message.
                            throw new WFEngineException("Exception while invoking TaskListener: " + e.getMessage(), e);
                        }
                    } else {
                        throw new WFEngineException("Exception while invoking TaskListener: " + e.getMessage(), e);
                    }
                } finally {
                    taskEntity.setEventName(null);
                    taskEntity.setCurrentActivitiListener(null);
                }
            }
        }
    }

	/**
	 * Picks the factory method from the listener's implementation. An external-interface value
	 * gives an external-interface listener, and implementation type "class" gives a class
	 * delegate. Any other case returns null, which callers cast and pass on unchecked.
	 */
	protected BaseTaskListener createTaskListener(ActivitiListener activitiListener) {
		BaseTaskListener taskListener = null;
		ListenerFactory listenerFactory = Context.getProcessEngineConfiguration().getListenerFactory();
		if (ExternalInterfaceUtil.isValidValue(activitiListener.getImplementation())) {
			taskListener =
				listenerFactory.createExtItfTaskListener(activitiListener.getImplementationType(), activitiListener);
		} else if ("class".equalsIgnoreCase(activitiListener.getImplementationType())) {
			taskListener = listenerFactory.createClassDelegateTaskListener(activitiListener);
		}
		return taskListener;
	}

    /**
     * Withdraw counterpart of executeExecutionListeners. For a UserTask it adds the system config
     * listeners first, then the element's own listeners; other elements supply only their own
     * listeners and an empty activity id. External-interface listeners are filtered by withdraw
     * operation and, for "start", by jump or reject state. Class listeners are not filtered.
     * Matching listeners get notifyByWithdraw instead of notify.
     */
    public void executeWithdrawExecutionListeners(HasExecutionListeners elementWithExecutionListeners, DelegateExecution execution, String eventType, String operationName, Long actInstId) {
        List<ActivitiListener> listeners = new ArrayList<>();
        String activityId = "";
        if (elementWithExecutionListeners instanceof UserTask) {
            UserTask task = (UserTask)elementWithExecutionListeners;
            activityId = task.getId();
            // 添加系统配置监听器
            Map<String, Map<String, UserTask>> configCache =
                    Context.getCommandContext().getProcessEngineConfiguration().getDynModelConfigCache();
            listeners.addAll(
                    ModelConfigUtil.getListenersConfig(execution.getEntityNumber(), task.getType(), false, configCache));
        }

        ModelConfigUtil.addUniqueListeners(listeners, elementWithExecutionListeners.getExecutionListeners());
        if (CollectionUtil.isNotEmpty(listeners)) {
            ListenerFactory listenerFactory = Context.getProcessEngineConfiguration().getListenerFactory();
            TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
            for (ActivitiListener activitiListener : listeners) {
                if (eventType.equals(activitiListener.getEvent())) {
                    ExecutionListener executionListener = null;
                    if (ExternalInterfaceUtil.isValidValue(activitiListener.getImplementation())) {							
						// When an operation name is given, the external-interface JSON is checked
						// for a "value" map. A listener whose "withdraw" entry equals the
						// operation name is skipped. Example: value {"withdraw":"x"} with
						// operationName "x" is skipped.
						if (WfUtils.isNotEmpty(operationName)) {
							Map m = (Map)SerializationUtils.fromJsonString(activitiListener.getImplementation(), Map.class);
							if (m.get("value") instanceof Map) {
								Map mp = (Map)m.get("value");
								if (mp.containsKey("withdraw") && mp.get("withdraw").equals(operationName)) {
									log.info(String.format(
										"--cannot execute listener[%s] because operationName"
											+ "[%s] equals withdraw listener",
										activitiListener.getImplementation(), operationName));
									continue;
								}
							}
						}
						String operation = activitiListener.getOperation();
                        // Jump, reject and normal filtering applies only to "start" events; other
                        // events pass regardless of operation.
                        if("start".equals(eventType)){
							if ( "jump".equals(operation)) {
								log.info(String.format("--cannot execute listener[%s] because "
									+ " operation is jump", activitiListener.getImplementation()));
								continue;
							}
                            // Reject state is looked up through TaskHelper for this process
                            // instance, activity instance and activity id, not taken from the live
                            // execution as in executeExecutionListeners.
                            boolean isRejectTask =
								taskHelper.isRejectTask(execution.getProcessInstanceId(), actInstId, activityId);
                            if (("reject".equals(operation) && !isRejectTask)) {
								log.info(String.format("--cannot execute listener[%s] because "
									+ "operation is not reject", activitiListener.getImplementation()));
								continue;
							}
                            if ("normal".equals(operation) && isRejectTask) {
								log.info(String.format("--cannot execute listener[%s] because "
									+ "operation is normal but the task was rejected", activitiListener.getImplementation()));
								continue;
							}
                        }

                        executionListener = listenerFactory
								.createExtItfExecutionListener(activitiListener.getImplementationType(), activitiListener);
                    } else if ("class".equalsIgnoreCase(activitiListener.getImplementationType())) {
                        executionListener = listenerFactory.createClassDelegateExecutionListener(activitiListener);
                    }

                    if (executionListener != null) {
                        // Only the plain eventType is set here; the operation is not appended as
                        // it is in the forward path.
                        execution.setEventName(eventType);
                        execution.setCurrentActivitiListener(activitiListener);
                        executionListener.notifyByWithdraw(execution);
                        execution.setEventName(null);
                        execution.setCurrentActivitiListener(null);
                    }                    
                }
            }
            // The execute log is deleted once per call for this business key, activity instance
            // and event, whether or not any listener matched; an empty listener list skips it.
            IdempotentHelper.deleteListenerExecuteLog(Context.getCommandContext(), execution.getBusinessKey(), actInstId, eventType);
        }
    }

    // 判断是否能执行撤回
    public boolean executeCanWithdrawListeners(UserTask userTask, TaskEntity taskEntity) {
        boolean result = true;
        String eventType = "canWithdraw";
        List<ActivitiListener> listeners = new ArrayList<>();
        CommandContext commandContext = Context.getCommandContext();
        Map<String, Map<String, UserTask>> configCache =
            commandContext.getProcessEngineConfiguration().getDynModelConfigCache();
        listeners.addAll(
            ModelConfigUtil.getListenersConfig(taskEntity.getEntityNumber(), userTask.getType(), true, configCache));
        for (ActivitiListener activitiListener : listeners) {
            if (eventType.equals(activitiListener.getEvent())) {
                log.info("--activitiListener: " + activitiListener + "  " + activitiListener.getOperation() + "  "
                    + activitiListener.getImplementation() + " "+ taskEntity.getId());
                TaskListener taskListener = null;
                if (ExternalInterfaceUtil.isValidValue(activitiListener.getImplementation())) {
                    ListenerFactory listenerFactory = Context.getProcessEngineConfiguration().getListenerFactory();
				Map m = (Map)SerializationUtils.fromJsonString(activitiListener.getImplementation(), Map.class);
				taskListener =
					listenerFactory.createExtItfTaskListener(activitiListener.getImplementationType(), activitiListener);
				}
				if (taskListener != null) {
					taskEntity.setEventName(eventType);
					taskEntity.setCurrentActivitiListener(activitiListener);
					try {
						// Example: results true, false, true give false, and all three listeners
						// are still called.
						result = taskListener.canWithdraw(taskEntity) && result;
					} catch (Exception e) {
						log.info(e.getMessage());
						throw e;
					}
					taskEntity.setEventName(null);
					taskEntity.setCurrentActivitiListener(null);
				} else {
                    log.info("taskListener 为空");
                }
            }
        }
        return result;
    }

    /**
     * Shortcut that passes an empty parameter map.
     */
    public void executeAfterTaskListeners(TaskEntity task, String eventName) {
        executeAfterTaskListeners(task, eventName, Collections.emptyMap());
    }

    /**
     * Resolves the task's UserTask from its process definition and defers its matching listeners.
     * A null params becomes an empty map. Tasks without a definition or whose element is not a
     * UserTask are ignored.
     */
    public void executeAfterTaskListeners(TaskEntity taskEntity, String eventName, Map<String, Object> params) {
        if (taskEntity.getProcessDefinitionId() != null) {
            if (params == null) {
                params = Collections.emptyMap();
            }
            kd.bos.workflow.bpmn.model.Process process =
                ProcessDefinitionUtil.getProcess(taskEntity.getProcessDefinitionId(), taskEntity.getProcessInstanceId());
            FlowElement flowElement = process.getFlowElement(taskEntity.getTaskDefinitionKey(), true);
            if (flowElement instanceof UserTask) {
                UserTask userTask = (UserTask) flowElement;
                executeAfterTaskListeners(userTask, taskEntity, eventName, params);
            }
        }
    }

    /**
     * Collects the same three listener sources as executeTaskListeners. Each listener whose event
     * equals eventName or is "all" is registered to run later with the given params. No operation,
     * skip or entity filtering is applied here, and nothing is invoked during this call.
     */
    private void executeAfterTaskListeners(UserTask userTask, TaskEntity taskEntity, String eventName,
        Map<String, Object> params) {
        if (params == null) {
            params = Collections.emptyMap();
        }
        if (taskEntity == null) {
            log.info("executeAfterTaskListeners error,taskentity is null");
            return;
        }
        List<ActivitiListener> listeners = new ArrayList<>();
        CommandContext commandContext = Context.getCommandContext();
        Map<String, Map<String, UserTask>> configCache =
            commandContext.getProcessEngineConfiguration().getDynModelConfigCache();
        // 添加自定义监听器
        List<ActivitiListener> tListeners = BpmnJsonConverterUtil.getTaskListenerFromProcess(userTask);
        ModelConfigUtil.addUniqueListeners(listeners, tListeners);

        ModelConfigUtil.addUniqueListeners(listeners,userTask.getTaskListeners());

        String entityNumber = taskEntity.getEntityNumber();
        // The key comes from a localized template filled with "tasklistener", the task name and
        // the event name, and is used only for this log line.
        String key = String.format(ResManager.loadKDString("[%1$s][%2$s][%3$s]监听", "ListenerNotificationHelper_1", "bos-wf-engine", new Object[0]), "tasklistener", userTask.getName(), eventName);
        log.info(key);
        // 添加系统配置监听器
        listeners.addAll(ModelConfigUtil.getListenersConfig(entityNumber, userTask.getType(), true, configCache));
        for (ActivitiListener activitiListener : listeners) {
            String event = activitiListener.getEvent();
            log.info("--executeAfterTaskListeners: " + event + ", " + eventName + " " + activitiListener.getOperation()
                + "  " + activitiListener.getImplementation() + " " + taskEntity.getId());
            if (event.equals(eventName) || event.equals("all")) {
                log.info("--executeAfterTaskListeners--: " + eventName);
                // A null from createTaskListener is still passed on to be registered.
                TaskListener taskListener = (TaskListener) createTaskListener(activitiListener);
                planTransactionDependentTaskListener(taskListener, taskEntity, eventName, params);
            }
        }
    }

    /**
     * Wraps the listener, task, event and params in an ExecuteTaskListenerTransactionListener
     * named "afterTaskListeners" and registers it on the current CommandContext, so the call
     * happens from the context's close listener.
     */
    private void planTransactionDependentTaskListener(TaskListener listener, TaskEntity taskEntity, String eventName,
        Map<String, Object> params) {
        Context.getCommandContext().addCloseListener(
            new ExecuteTaskListenerTransactionListener("afterTaskListeners", listener, taskEntity, eventName, params));
    }
}
