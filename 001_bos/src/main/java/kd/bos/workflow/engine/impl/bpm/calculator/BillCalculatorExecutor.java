/*
 * Runs one bill calculation for an execution arriving over an incoming sequence flow, and can hold
 * that calculation back until several bills can be aggregated into a single conversion. execute
 * asks BillCalculatorFactory for a typed context, then aggregationBills returns either a
 * "blocking" result or null; when it returns null it may first have replaced the context's source
 * pks with the aggregated set. Only on null does the factory run the calculator, and
 * collectOriginalExecutions then adds matching active executions to the result. Pending pks are
 * kept between arrivals on the same flow in a process instance variable named
 * "aggregationPks.<flow id>", which holds a JSON set.
 */
package kd.bos.workflow.engine.impl.bpm.calculator;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.AggregateInfo;
import kd.bos.workflow.engine.extitf.AggregateResult;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.BillCalculatorFactory;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * 单据计算执行框架
 */
public class BillCalculatorExecutor {

	/**
	 * Supplies the execution entity manager, which both aggregation and collectOriginalExecutions
	 * use to list the active sub-executions of the process instance.
	 */
	private ProcessEngineConfigurationImpl processEngineConfiguration;

	/**
	 * Shared factory instance that holds the calculator registry, so every executor dispatches to
	 * the same calculators.
	 */
	private BillCalculatorFactory bcFactory;

	protected Log logger = LogFactory.getLog(this.getClass().getName());

	public BillCalculatorExecutor(ProcessEngineConfigurationImpl config) {
		processEngineConfiguration = config;

		bcFactory = BillCalculatorFactory.get();
	}

	public BillCalculatorResult execute(ExecutionEntity execution, SequenceFlow incomgingFlow,
			Map<String, Object> extraVars) {

		// buildContext either returns a context with a non-empty type or throws, so later code can
		// rely on ctx.getType().
		BillCalculatorCtx ctx = bcFactory.buildContext(execution, incomgingFlow, extraVars);
		// 聚合规则
		BillCalculatorResult result = aggregationBills(execution, incomgingFlow, ctx);
		// A null result means aggregation did not block (it may have been skipped or completed); a
		// completed aggregation has already put the aggregated pks into ctx.
		if (result == null) {
			result = bcFactory.execute(execution, ctx);

			// Runs after conversion so that it can filter executions by the final source pks in
			// ctx.
			this.collectOriginalExecutions(execution, ctx, result);
		}

		return result;
	}

	/**
	 * 针对单据涉及聚合的情况，聚合单据转换 支持单条流程插件聚合及多条流程环节聚合
	 */
	@SuppressWarnings("unchecked")
	private BillCalculatorResult aggregationBills(ExecutionEntity execution, SequenceFlow incomgingFlow,
			BillCalculatorCtx ctx) {
		BillCalculatorResult convertResult = null;

		// Aggregation needs all three conditions: a known incoming flow, a calculator type that
		// isAggregationCalculator allows, and aggregation enabled on that flow.
		if (incomgingFlow != null && isAggregationCalculator(ctx) && incomgingFlow.isEnableAggregation()) {
			// For a flow with id "Flow1" the variable is "aggregationPks.Flow1", so each incoming
			// flow keeps its own pending set.
			String vname = String.format("%s.%s", "aggregationPks", incomgingFlow.getId());
			Set<String> aggregationColls = new HashSet<String>(4);
			// When the variable is absent or empty, aggregationColls stays the new empty set and
			// ends up holding only the current business key.
			String aggregationGroup = (String) execution.getProcessInstance().getVariable(vname);
			if (WfUtils.isNotEmpty(aggregationGroup)) {
				// 已经聚合过的pk集合
				aggregationColls = SerializationUtils.fromJsonString(aggregationGroup, Set.class);
			}
			// 当前单据
			aggregationColls.add(execution.getBusinessKey());

			String aggregationType = incomgingFlow.getAggregationType();
			// Plugin aggregation lets a business plugin decide whether enough bills have been
			// collected and which pks to convert.
			if ("pluginAggregate".equals(aggregationType)) {
				// 插件聚合
				if (WfUtils.isEmpty(incomgingFlow.getAggregationPlugin())) {
					throw new WFException(WFErrorCode.aggregationError(), ResManager.loadKDString("插件为空，请设置聚合插件。",
							"BillCalculatorExecutor_0", "bos-wf-engine", new Object[0]));
				} else {
					// The plugin setting is a JSON object whose "value" field is passed as the
					// plugin identifier.
					JSONObject json = (JSONObject) JSONObject.parse(incomgingFlow.getAggregationPlugin());

					String plugin = json.getString("value");

					MainEntityType dt = EntityMetadataCache.getDataEntityType(execution.getEntityNumber());
					String appId = dt.getAppId();

					AggregateInfo info = new AggregateInfo();
					info.putBills(execution.getEntityNumber(), aggregationColls);

					logger.info(String.format("AggregateInfo[%s],execution[%s],aggregationColls[%s]", info, execution,
							WfUtils.listToString(aggregationColls, ",")));
					// The plugin's "aggregateBills" is invoked through the workflow service of the
					// app that owns the execution's entity, with the execution and the collected
					// pks as arguments.
					AggregateResult ret = (AggregateResult) DispatchServiceHelper.invokeBOSServiceByAppId(appId,
							IWorkflowService.class.getSimpleName(), "invokeBizPlugin",
							new Object[] { plugin, "aggregateBills", new Object[] { execution, info } });
					logger.info(String.format("AggregateResult[%s]", ret));
					// While the plugin reports that aggregation is not over, the grown pk set is
					// stored back so the next arrival on this flow continues from it.
					if (!ret.isOver()) {
						// 聚合还未完成，则阻塞
						convertResult = new BillCalculatorResult();
						convertResult.setConversionType(ctx.getType());
						convertResult.setState("blocking");

						execution.getProcessInstance().setVariable(vname,
								SerializationUtils.toJsonString(aggregationColls));
						return convertResult;
					} else {
						// 聚合成功，并将聚合单据放入转换上下文中
						ctx.setSrcPkIds(ret.getBillPks());

						// 已聚合完成，移除已聚合完成单据pk
						aggregationColls.removeAll(ret.getBillPks());
						// Pks that the plugin did not return stay stored for a later round; the
						// variable is dropped once nothing remains.
						if (aggregationColls.isEmpty()) {
							execution.getProcessInstance().removeVariable(vname);
						} else {
							execution.getProcessInstance().setVariable(vname,
									SerializationUtils.toJsonString(aggregationColls));
						}
					}
				}
			} else if ("executionAggregate".equals(aggregationType)) {
				// Execution aggregation waits until no non-bill execution is still running
				// upstream of the flow's target activity.
				String aggregationActivityId = incomgingFlow.getTargetRef();
				BpmnModel model = ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(),
						execution.getProcessInstanceId());

				List<FlowElement> preNodes = BpmnModelUtil.getPreviousNodes(model, aggregationActivityId);
				Set<String> preNodeIds = new HashSet<>(preNodes.size());
				for (FlowElement ele : preNodes) {
					preNodeIds.add(ele.getId());
				}
				// The target is removed so that preNodeIds holds only upstream nodes; the target
				// is checked separately in the loop.
				preNodeIds.remove(aggregationActivityId);
				logger.info(WfUtils.listToString(preNodeIds, ","));

				// 查找流程中的执行对象，需要创建的单据所对应流程环节之前是否还存在执行对象
				List<ExecutionEntity> activeExecutions = this.processEngineConfiguration.getExecutionEntityManager()
						.findBizActivitySubExecutions(execution.getProcessInstanceId());
				// flag ends true only if the loop finds no blocker; a blocker sets it false and
				// breaks.
				boolean flag = true;
				for (ExecutionEntity e : activeExecutions) {
					String activityId = e.getActivityId();
					logger.info(String.format("AggregateInfo[%s-%s]", activityId, e.getBusinessKey()));
					// Bill-level executions are skipped because only their non-bill executions are
					// checked.
					if (e.isBillExecution()) {
						continue;
					}

					// For example, with stored pks {A}, an execution at the target for bill B sets
					// flag false and blocks, while one for bill A keeps flag true; any execution
					// still at an upstream node blocks at once.
					if (preNodeIds.contains(activityId) || aggregationActivityId.equals(activityId)) {
						// 该环节前仍存在执行对象，则阻塞

						if ((flag = aggregationActivityId.equals(activityId))) {
							// 判断该单据是否已创建，未创建则命令阻塞
							if (!(flag = aggregationColls.contains(e.getBusinessKey()))) {
								break;
							}
// 上级存在">即会签单据层执行对象"时,将收集起来
							if (e.getParent().isBillExecution() && aggregationActivityId.equals(activityId)) {
								aggregationColls.add(e.getBusinessKey());
							}
						} else {
							break;
						}
					}
				}

				// On completion every collected pk becomes a source pk for one conversion, and the
				// variable is cleared so the next round starts empty.
				if (flag) {
					// 已聚合完成，并将聚合单据放入转换上下文中
					ctx.setSrcPkIds(aggregationColls);

					// 已聚合完成，移除已聚合完成单据pk
					execution.getProcessInstance().removeVariable(vname);
				} else {
					execution.getProcessInstance().setVariable(vname,
							SerializationUtils.toJsonString(aggregationColls));

					// 聚合还未完成，则阻塞
					convertResult = new BillCalculatorResult();
					convertResult.setConversionType(ctx.getType());
					convertResult.setState("blocking");

					return convertResult;
				}
			}
		}
		return convertResult;
	}

	/**
	 * Adds to result the active non-bill executions that sit under a bill execution, belong to one
	 * of ctx's source pks and are at the current execution's activity, without adding an execution
	 * id twice.
	 */
	private void collectOriginalExecutions(ExecutionEntity execution, BillCalculatorCtx ctx,
			BillCalculatorResult result) {
		Set<Long> originalIds = new HashSet<Long>();
		String currentActivityId = execution.getActivityId();

		List<ExecutionEntity> activeExecutions = this.processEngineConfiguration.getExecutionEntityManager()
				.findBizActivitySubExecutions(execution.getProcessInstanceId());

		// Ids already in the result are remembered so they are not added again; a missing list is
		// replaced by an empty one that the loop fills.
		if (result.getOriginalExecutions() != null)
			for (ExecutionEntity e : result.getOriginalExecutions()) {
				originalIds.add(e.getId());
			}
		else {
			result.setOriginalExecutions(new ArrayList<ExecutionEntity>());
		}

		for (ExecutionEntity e : activeExecutions) {

			if (e.isBillExecution())
				continue;
			if (originalIds.contains(e.getId()))
				continue;
			if (e.getParent() == null || !e.getParent().isBillExecution())
				continue;
			if (ctx.getSrcPkIds() == null || !ctx.getSrcPkIds().contains(e.getBusinessKey()))
				continue;

			// Only executions whose current activity equals the arriving execution's activity are
			// gathered; an empty current activity id gathers none.
			if (WfUtils.isNotEmpty(currentActivityId) && currentActivityId.equals(e.getCurrentActivityId()))
				result.getOriginalExecutions().add(e);
		}
	}

	/**
	 * 手动挂载多源单据及原单计算不聚合，botp计算仅在自动转换时聚合
	 */
	protected boolean isAggregationCalculator(BillCalculatorCtx ctx) {
		// converType comes from a context built by buildContext, which returns only contexts whose
		// type passed WfUtils.isNotEmpty.
		String converType = ctx.getType();
		if (converType.equals("manualMountMultiSrcsBillCalculate")
				|| converType.equals("originalBillCalculate")) {
			return false;
		} else if ("botpBillCalculate".equals(converType)) {
			BillRelationshipModel convInfo = (BillRelationshipModel) ctx.getExtraVariable().get("conversionInfo");
			// For botp, the decision comes from the "conversionInfo" model that BotpBillCalculator
			// places in the extra variables; a missing model means no aggregation.
			return convInfo != null && "auto".equals(convInfo.getConversionMode());
		}
		return true;
	}
	
	
}
