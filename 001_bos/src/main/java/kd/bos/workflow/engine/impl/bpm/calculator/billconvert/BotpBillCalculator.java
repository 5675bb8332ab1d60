/*
 * Claims an execution for botp conversion when the incoming flow's bill relationship is of type
 * "botpTargetBills", and carries the relationship model in the context under "conversionInfo".
 * That model is later read here in convertRestBills and by
 * BillCalculatorExecutor.isAggregationCalculator. Source pks default to the current bill unless
 * extra variables supply "targetBusinesskeys". Conversion runs only in "auto" mode; otherwise the
 * result is marked as a manual conversion, and any runtime failure is stored in the result instead
 * of being thrown.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBillCalcException;

/**
 * botp计算
 */
public class BotpBillCalculator extends ExplicitBillCalculator {

	public final static String TYPE = "botpBillCalculate";

	@Override
	public BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomgingFlow,
			Map<String, Object> extraVars) {
		// An empty map replaces null so the lookup of "targetBusinesskeys" below needs no null
		// check.
		extraVars = (extraVars == null) ? Collections.<String, Object>emptyMap() : extraVars;
		
		BillCalculatorCtx ctx = new BillCalculatorCtx();
		
		String entityNumber = execution.getEntityNumber();
		
		// Caller-supplied pks take precedence; without them the source is the single current bill.
		List<String> srcPks = (List<String>)extraVars.get("targetBusinesskeys");
		if (srcPks == null) {
			//未指定目标单据时取当前单据
			srcPks = new ArrayList<String>(1);
			srcPks.add(execution.getBusinessKey());
		}
		ctx.setSrcPkIds(srcPks);
		
		if (incomgingFlow != null) {
			BillRelationshipModel billReationInfo = incomgingFlow.getBillRelationshipModel();
			
			// Only this relation type sets TYPE; without it the context keeps an empty type, so
			// the factory tries the next calculator.
			if (billReationInfo != null && ("botpTargetBills".equals(billReationInfo.getRelationType()))) {
				IEntitySupport tagElement = (IEntitySupport)incomgingFlow.getTargetFlowElement();

				ctx.setTagEntityNumber(tagElement.getEntityNumber());
				
				ctx.setType(TYPE);
				
				// "conversionInfo" holds the relationship model, whose conversion mode decides
				// both aggregation and whether convertRestBills converts automatically.
				Map<String, Object> extraVariable = new HashMap<String, Object>(1);
				extraVariable.put("conversionInfo", billReationInfo);
				ctx.setExtraVariable(extraVariable);

				ctx.setAfterOperation(billReationInfo.getAfteroperation());
			}
			
			// The source and target flow elements are set whenever an incoming flow exists, even
			// if this calculator does not claim the execution.
			ctx.setTargetFlowElement(incomgingFlow.getTargetFlowElement());
			ctx.setSrcFlowElement(incomgingFlow.getSourceFlowElement());
			
			//尝试从当前执行对象查找之前已存在的单据流任务
			FlowElement element = null;
			// When a nearby bill task is found in the process model, its close configuration is
			// passed to the conversion as "billCloseConfig".
			String billTaskId = BizFlowUtil.findClosestBillTaskId(execution.getId(),incomgingFlow);
			if (WfUtils.isNotEmpty(billTaskId)) {
				BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(), execution.getSchemeId(), execution.getProcessInstanceId());
				element = bpmnModel.getFlowElement(billTaskId);
			}
			if (element instanceof BillTask) {
				BillTask billTask = (BillTask)element;

				// The map is created here only when the relation type was not "botpTargetBills",
				// so that an existing "conversionInfo" entry is kept.
				Map<String, Object> variable = ctx.getExtraVariable();
				if (variable == null) {
					variable = new HashMap<String, Object>();

					ctx.setExtraVariable(variable);
				}
				variable.put("billCloseConfig", billTask.getBillCloseConfig());
			}
		}
		
		ctx.setSrcEntityNumber(entityNumber);
		
		return ctx;
	}

	@Override
	public void convertRestBills(BillCalculatorResult result, ExecutionEntity execution,BillCalculatorCtx context) {
		try {
			BillRelationshipModel convInfo = (BillRelationshipModel) context.getExtraVariable().get("conversionInfo");

			// Only "auto" mode converts the source pks; any other mode just marks the result for
			// manual conversion.
			if ("auto".equals(convInfo.getConversionMode())) {
				// 自动转换
				doBotpConversion(context, result, context.getSrcPkIds(), execution);
			} else {//手动转换直接生成执行上下文转换请求类型：手动转换，直接退出
				result.setConversionType("manualConversion");
			}
		} catch (RuntimeException e) {
			// A WFBillCalcException is stored as is, other runtime exceptions are wrapped with the
			// execution and context, and in both cases the stack trace is also logged to the
			// result.
			if (e instanceof WFBillCalcException) {
				result.setException(e);
			} else {
				result.setException(ExceptionUtil.createBotpCalcExeption(e,execution,context));
			}
			result.logInfo(WfUtils.getExceptionStacktrace(e));
		}
	}
	
}
