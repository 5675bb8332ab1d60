/*
 * Finds target bills by evaluating a configured expression against the current execution.
 * createBillContext marks the context with this type and stores the relationship model only for
 * "findByExpression" flows. convert takes the target entity number from the target node, exposes
 * the source keys and expected entity number to the expression as transient variables, and splits
 * the comma-separated result into target ids. It throws when the expression or target entity
 * number is empty, or when the expression returns nothing.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFBillCalcException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * @description 表达式找单
 */
public class ExpressionBillCalculator implements IBillCalculator {


	protected Log logger = LogFactory.getLog(this.getClass().getName());
	/** 表达式转换策略类型 */
	public static final String TYPE = "expressionBillCalculate";

	@Override
	public BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomgingFlow, Map<String, Object> extraVars) {
		BillCalculatorCtx ctx = new BillCalculatorCtx();
		if (incomgingFlow != null && incomgingFlow.getBillRelationshipModel() != null) {
			BillRelationshipModel relationModel = incomgingFlow.getBillRelationshipModel();
			if (relationModel!=null&& "findByExpression".equals(relationModel.getRelationType())) {
				ctx.setType(TYPE);
				Map<String, Object> extVars = new HashMap<>();
				extVars.put(CONVERSIONINFO, relationModel);
				ctx.setExtraVariable(extVars);
			}
			ctx.setTargetFlowElement(incomgingFlow.getTargetFlowElement());
			ctx.setSrcFlowElement(incomgingFlow.getSourceFlowElement());
			return ctx;
		}
		return ctx;
	}


	@Override
	public BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context) {
		BillCalculatorResult result = BillCalculatorResult.createInstance(context, execution);
		result.setConversionType("ExpressConversion");
		BillRelationshipModel convInfo = (BillRelationshipModel) context.getExtraVariable().get(CONVERSIONINFO);
		String expression = convInfo.getExpression();
		String targetEntityNumber = null;
		// Each supported node kind supplies the target entity. An AutoTask stores an entity id,
		// which is resolved to its number through metadata. Any other node only logs its id and
		// leaves the number null, which the next check rejects.
		FlowElement targetele = context.getTargetFlowElement();
		if(targetele instanceof UserTask) {
			targetEntityNumber = ((UserTask)targetele).getEntityNumber();
		} else if(targetele instanceof AutoTask) {
			targetEntityNumber = MetadataDao.getNumberById(((AutoTask)targetele).getEntityId());
		} else if(targetele instanceof CallActivity) {
			targetEntityNumber = ((CallActivity)targetele).getEntityNumber();
		} else if(targetele instanceof WaitTask) {
			targetEntityNumber = ((WaitTask)targetele).getEntityNumber();
		} else if(targetele instanceof IEntitySupport) {
			//其他支持实体的节点
			targetEntityNumber = ((IEntitySupport)targetele).getEntityNumber();
		} else {
			logger.info(String.format("target node is %s", targetele == null ? null : targetele.getId()));
		}

		if(WfUtils.isEmpty(expression) || WfUtils.isEmpty(targetEntityNumber)) {
			throw new WFBillCalcException(WFErrorCode.billCalcExcpetion(), "ExpressConversion", execution.getEntityNumber(), execution.getBusinessKey(),
					targetEntityNumber,
					context.getSrcFlowElement()==null?"":context.getSrcFlowElement().getId(),
					context.getTargetFlowElement()==null?"":context.getTargetFlowElement().getId(),
					String.format("expression[%s] or targetEntityNumber[%s] is null", expression, targetEntityNumber));
		}
		Collection<String> srcPks = context.getSrcPkIds();
		// Variable names are scoped by activity id, for example activity "Task_1" gives
		// "Task_1.srcPks" and "Task_1.expectEntityNumber". Source keys are set as JSON only when
		// present, and the expected entity number is always set.
		String vname = String.format("%s.%s", execution.getActivityId(), "srcPks");
		String vEntityNumberName = String.format("%s.%s", execution.getActivityId(), "expectEntityNumber");
		if(srcPks != null && !srcPks.isEmpty()) {
			execution.setTransientVariable(vname, SerializationUtils.toJsonString(srcPks));
		}
		execution.setTransientVariable(vEntityNumberName, targetEntityNumber);
		// The expression is wrapped as "${...}" and must evaluate to a String. The two transient
		// variables are removed right after evaluation so they only live for this call.
		String targetPks = (String) ExpressionCalculatorUtil.parseValue(null, execution, "${"+expression+"}", null);
		execution.removeTransientVariable(vname);
		execution.removeTransientVariable(vEntityNumberName);
		if (WfUtils.isNotEmpty(targetPks)) {
			// A result such as "11,12" adds two target bills under the target entity. An empty or
			// null result falls through to the empty-result exception.
			for (String tpk : targetPks.split("\\,")) {
				result.addTargetBill(targetEntityNumber, tpk);
			}
			result.setScuess(true);
			return result;
		}
		throw new WFBillCalcException(WFErrorCode.billCalcEmptyExcpetion(), "ExpressConversion", execution.getEntityNumber(), execution.getBusinessKey(),
				targetEntityNumber,
				context.getTargetFlowElement()==null?"":context.getTargetFlowElement().getId(),
				context.getSrcFlowElement()==null?"":context.getSrcFlowElement().getId(),
				String.format("bill result is empty, expression[%s] or targetEntityNumber[%s] ", expression, targetEntityNumber));
	}
}
