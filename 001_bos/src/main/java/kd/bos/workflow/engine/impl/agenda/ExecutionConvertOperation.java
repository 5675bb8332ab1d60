/*
 * Runs bill conversion for an execution sitting on a flow element, then mounts one bill execution
 * per target bill under the process tree and schedules each to continue. run() asks the command
 * context's conversion calculator for a result and stops on exceptions, blocking results or native
 * continuation without target bills. convertExecutionAndContinue() then creates or reuses bill
 * executions and records the conversion and circulation relations, and completedTask() closes or
 * marks the upstream tasks. targetBills and variables are instance state: the constructors seed
 * them and run() may replace targetBills with the calculator's targets.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.BillExecutionState;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBotpCalcExecption;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.util.concurrent.ConcurrentDataUpdateUtil;

public class ExecutionConvertOperation extends AbstractOperation {

	protected static Log logger = LogFactory.getLog(ExecutionConvertOperation.class);

	public static final String CONVERSION_SCENE_DOWNBILLCOMING = "downBillComing";

	/** key: targetEntityNumber, value:tagetBillPk */
	private Map<String, Set<String>> targetBills = new HashMap<String, Set<String>>();
	/**
	 * Starts as an empty map so lookups need no null check; only the first constructor replaces
	 * it, and only with a non-null map.
	 */
	private Map<String, Object> variables = new HashMap<String, Object>();
	/**
	 * Id of the flow that reached the asynchronous point, set only by the second constructor; when
	 * null, run() passes a null flow to the calculator.
	 */
	private String incomingFlow;

	public ExecutionConvertOperation(CommandContext commandContext, ExecutionEntity execution, String tagentityNumber,
			Collection<String> businesskeys, Map<String, Object> variables) {
		super(commandContext, execution);
		// Business keys are copied into a set, so duplicate keys collapse to one bill execution.
		targetBills.put(tagentityNumber, new HashSet<String>(businesskeys));
		if (variables != null) {
			this.variables = variables;
		}
	}

	/**
	 * 子流程异步转换时，需要记录流转到异步点节点的流程
	 * 
	 * @param commandContext
	 * @param execution
	 * @param incomingFlow
	 */
	public ExecutionConvertOperation(CommandContext commandContext, ExecutionEntity execution, String incomingFlow) {
		super(commandContext, execution);
		this.incomingFlow = incomingFlow;
	}

	@Override
	public void run() {
		FlowElement currentFlowElement = getCurrentFlowElement(execution);
		if (currentFlowElement == null) {
			throw new WFException(WFErrorCode.engineError(), "has not current element when execute asyncExecutionConvertOperation! ");
		}
		// The span is closed by try-with-resources on every exit path, including the early returns
		// and thrown exceptions below.
		try (TraceSpan tracer = Tracer.create("WF_PROCESSFLOW", WfTracerHelper.wrapTagValue("AsyncExecutionConvertOperation", currentFlowElement.getId()))) {
			logger.info(String.format("AsyncExecutionConvertOperation[%s],execution[%s]", currentFlowElement.getId(), execution.getId()));

			SequenceFlow inFlow = null;
			if (incomingFlow != null) {
				inFlow = (SequenceFlow) ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(), execution.getProcessInstanceId(), incomingFlow);
			}

			// 如果删除了下游流程节点
			if (DynamicFlowUtil.isNextNodeTerminate(execution)) {
				// With the downstream node removed, the execution just continues with the flag set
				// to true and no conversion is calculated.
				Context.getAgenda().planContinueProcessOperation(execution, true);
				logger.info(String.format("execution[%s-%s] is terminated", execution.getId(), execution.getBusinessKey()));
				return;
			}

			// Defaults to the current execution alone; the calculator may supply a larger set of
			// executions that were merged into this conversion.
			Collection<ExecutionEntity> originalExecutions = new ArrayList<>(1);
			originalExecutions.add(execution);
			BillCalculatorResult result = commandContext.getBillConversionCalculator().execute(execution, inFlow, variables);
			logger.info(result.getLogInfo());

			if(result.getException() != null){ // 转换异常
			    Exception ex = result.getException();
				// Calculator exceptions of this type are rethrown unchanged; any other exception
				// is wrapped, with the flow's target element when a flow is known.
				if (ex instanceof WFBotpCalcExecption) {
					throw (WFBotpCalcExecption)ex;
				}
				throw ExceptionUtil.createBillCalcExeption(ex, execution, result, inFlow == null ? null : inFlow.getTargetFlowElement());
			}

			// A blocking result schedules nothing, so the execution stays where it is until
			// something else drives it.
			if (BillCalculatorResult.isBlocking(result)) {
				return;
			}

			// Native continuation moves the execution on; bill executions are still mounted
			// afterwards only if the calculator also returned target bills.
			if (BillCalculatorResult.isNativeContinue(result)) {
				Context.getAgenda().planContinueProcessOperation(execution, BillCalculatorResult.isManualConversion(result));
				if(result.getTargetBills().isEmpty()){
					return;
				}
			}

			// The calculator's targets replace the constructor's only when non-empty, so a
			// second-constructor instance with no results keeps an empty map.
			if (!result.getTargetBills().isEmpty()) {
				targetBills = result.getTargetBills();
			}

			if (! (result.getOriginalExecutions() == null || result.getOriginalExecutions().isEmpty())) {
				originalExecutions = result.getOriginalExecutions();
			}
			convertExecutionAndContinue(inFlow, originalExecutions, result.getConversionType(), result.getTargetBillsOperation());
			// 更新本节点名称
			if ("selfBillCalculator".equals(result.getConversionType())) {
				ConcurrentDataUpdateUtil.updateActivityName(execution, commandContext);
			}
		}

	}

	/**
	 * Mounts a bill execution and a child execution for each target bill and schedules the
	 * children, then tries to close the upstream tasks of the original executions.
	 */
	private void convertExecutionAndContinue(SequenceFlow inFlow, Collection<ExecutionEntity> originalExecutions,
			String convertType, Map<String, String> targetBillOperations) {

		// billExecution is the current execution's parent when it has one; parent goes one more
		// level up, and new bill executions hang under it.
		ExecutionEntity billExecution = execution.getParentId() != null ? execution.getParent() : execution;
		if (targetBills.isEmpty()) {
			// With no target bills the current execution continues itself and no upstream task is
			// touched.
			Context.getAgenda().planContinueProcessOperation(execution);
		} else {
			ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
			ExecutionEntity parent = billExecution.getParentId() != null ? billExecution.getParent() : billExecution;

			// Stays 0 when no history record exists; otherwise it takes the record's source
			// element id, or the record's own id when the record is itself a sequence flow.
			Long currentActInstId = 0L;
			HistoricActivityInstanceEntity currentActInst = commandContext.getHistoricActivityInstanceEntityManager().findById(execution.getCurrentActInstId());
			if (currentActInst != null) {
				currentActInstId = currentActInst.getSourceElementId();
				if(SequenceFlow.class.getSimpleName().equals(currentActInst.getActivityType())){
					currentActInstId = currentActInst.getId();
				}
			}

			// Existing bill executions keyed by entity number, business key and element id
			// concatenated with no separator.
			Map<String, BillExecutionState> execs = executionMgr.findAllBillExecution(execution.getProcessInstanceId());
			for (Map.Entry<String, Set<String>> entry : targetBills.entrySet()) {
				String tagEntityNumber = entry.getKey();
				for (String tagPk : entry.getValue()) {
					// For example entity "ab", key "12" and element "n1" give "ab12n1", matching
					// the keys of execs.
					String key = String.format("%s%s%s", tagEntityNumber, tagPk, execution.getCurrentFlowElement().getId());
					BillExecutionState state = execs.get(key);
					// A bill execution that already has a child is mounted already, so this target
					// is skipped entirely.
					if (state != null && state.isExistChild()) {
						logger.info(String.format("%s is exist in billexecution, no need for mount.", key));
						continue;
					}
					logger.info(String.format("%s is not exist in billexecution or child is null[%s].", key, SerializationUtils.toJsonString(state)));
					ExecutionEntity anotherbillExecution = null;
					// A state with an id but no child is reused; a new bill execution is built
					// only when no usable state exists.
					if (state != null && !state.isExistChild() && WfUtils.isNotEmpty(state.getId())) { // 已合并
						anotherbillExecution = executionMgr.findById(state.getId());
					} else {
						// 单据执行路径
						anotherbillExecution = executionMgr.createChildExecution(parent);
						anotherbillExecution.setEntityNumber(tagEntityNumber);
						anotherbillExecution.setBusinessKey(tagPk);
						anotherbillExecution.setBillNo(TaskBehaviorUtil.getTaskBillNo(tagEntityNumber, String.valueOf(tagPk)));
						Map<String, Object> entityProperties = WfUtils.getEntityProperties(tagEntityNumber, String.valueOf(tagPk));
						if (!entityProperties.isEmpty()) {
							String billType = (String) entityProperties.get("billType");
							if (WfUtils.isNotEmpty(billType)) {
								anotherbillExecution.setBillType(billType);
							}
							ILocaleString entityName = (LocaleString) entityProperties.get("entityName");
							if (WfUtils.isNotEmpty(entityName)) {
								anotherbillExecution.setEntraBillName(entityName);
							}
						}
						anotherbillExecution.setCurrentActInstId(currentActInstId);
						anotherbillExecution.setBillExecution(Boolean.TRUE);
						// The bill execution stays inactive; the child created below is the one
						// that moves through the flow.
						anotherbillExecution.setActive(Boolean.FALSE);
						anotherbillExecution.setCurrentFlowElement(execution.getCurrentFlowElement());
						anotherbillExecution.setActivityId(execution.getCurrentFlowElement().getId());

						// Links the original executions to the newly created bill execution under
						// the conversion type; reused bill executions are not recorded again.
						commandContext.getExeConversionEntityManager().recordExeConversionEntity(originalExecutions, anotherbillExecution, convertType);
					}

					// Each target bill gets a fresh child, even under a reused bill execution.
					ExecutionEntity anotherExecution = executionMgr.createChildExecution(anotherbillExecution);
					anotherExecution.setActivityName(execution.getActivityName());
					// variables
					String stateKey = String.format("%s.%s", "conversionTask", getCurrentFlowElement(execution).getId());
					anotherExecution.setVariableLocal(stateKey, Boolean.TRUE);
					// An "_operation_" variable passed to the constructor overrides the
					// calculator's per-key operation; when neither yields a value, no operation or
					// convert type is stored on the bill execution.
					String operation = (variables != null && variables.get("_operation_") != null) ? 
									(String) variables.get("_operation_") : targetBillOperations.get(tagPk);
					if (WfUtils.isNotEmpty(operation)) {
						anotherbillExecution.setVariableLocal("_operation_", operation);
						anotherbillExecution.setVariableLocal("convertType", convertType);
					}

					FlowElement currentElement = execution.getCurrentFlowElement();
					// 先被记录在数据库
					anotherExecution.setCurrentFlowElement(currentElement);
					// The child's current element is set before this call so the circulation
					// record refers to it.
					commandContext.getCirculateRelationEntityManager().recordCirculateRelationShip(anotherExecution, currentElement);

					// The target entity is recorded only when the element declares an entity
					// number and the target differs from it, ignoring case.
					if(currentElement instanceof IEntitySupport && ((IEntitySupport) currentElement).getEntityNumber() != null && 
							!tagEntityNumber.equalsIgnoreCase(((IEntitySupport) currentElement).getEntityNumber())){
						anotherExecution.setVariableLocal("bizTargetEntity", tagEntityNumber);
					}

					Context.getAgenda().planContinueProcessOperation(anotherExecution);
				}

			}

			// 尝试关闭上游任务
			inFlow = inFlow == null ? getIncomingFlow() : inFlow;
			completedTask(inFlow, originalExecutions);
		}
	}

	/**
	 * Resolves the flow that led to the current activity, using the history record or the record
	 * of its source element.
	 */
	private SequenceFlow getIncomingFlow() {

		HistoricActivityInstanceEntityManager hiActMgr = commandContext.getHistoricActivityInstanceEntityManager();
		HistoricActivityInstanceEntity currentActInst = hiActMgr.findById(execution.getCurrentActInstId());
		if (currentActInst == null) { // 如果是开始事件异步触发单据转换,那么历史为空
			return null;
		}
		String flowId;
		// A history record of sequence-flow type names the flow directly; otherwise the source
		// element's record is expected to be the flow.
		if (SequenceFlow.class.getSimpleName().equals(currentActInst.getActivityType())) {
			flowId = currentActInst.getActivityId();
		} else {
			HistoricActivityInstanceEntity sequence = hiActMgr.findById(currentActInst.getSourceElementId());
			if (sequence == null) {
				// A missing source record stops the operation with an engine error.
				throw new WFException(WFErrorCode.engineError(), "");
			}
			flowId = sequence.getActivityId();
		}

		return (SequenceFlow) ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(), execution.getProcessInstanceId(), flowId);
	}

	/**
	 * For each original execution with a live task, the task is either completed without
	 * continuing or, when it cannot close yet, marked "converting" and saved.
	 */
	private void completedTask(SequenceFlow flow, Collection<ExecutionEntity> originalExecutions) {

		for (ExecutionEntity e : originalExecutions) {
			TaskEntity task = e.getCurrentTask();
			if (task != null && !task.isFromHistory()) {
				if (!BizFlowUtil.canCloseTask(task, flow)) {
					task.setHandleState("converting");
					commandContext.getTaskEntityManager().update(task);
					continue;
				}

				updateCirculateRelationState(e);
				BizFlowUtil.completeBillTaskNotContinue(commandContext, e, task);

			} else if (BizFlowUtil.canCloseTask(e, flow)) {
				commandContext.getExecutionEntityManager().deleteChildrenExecutions(e.getId());
				e.setActive(false);
				updateCirculateRelationState(e);
			}
		}
	}

	/**
	 * Marks every circulation relation whose business key equals the execution's business key as
	 * "complete", saving each one.
	 */
	private void updateCirculateRelationState(ExecutionEntity e) {
		CirculateRelationEntityManager entityManager = commandContext.getCirculateRelationEntityManager();
		List<CirculateRelationEntity> entities = entityManager.findByQueryFilters(new QFilter[]{new QFilter("businesskey", "=", e.getBusinessKey())});
		if (entities.isEmpty()) {
			return;
		}
		for (CirculateRelationEntity entity : entities) {
			entity.setStatus("complete");
			entityManager.update(entity);
		}
	}

}
