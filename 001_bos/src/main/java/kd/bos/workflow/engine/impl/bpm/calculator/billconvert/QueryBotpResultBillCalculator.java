/*
 * Finds the bills already pushed downstream from the current bill, so that a sequence flow whose
 * relationship model has type queryBotpTargetBills can route the workflow to them.
 * createBillContext tags the context with this calculator's type and carries the relationship
 * model under the key "relation". convert reads that key back and works out which target entities
 * count. It then asks BillRelationHelper for direct target bills and keeps only those in range,
 * treating an empty result as a failure.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.bpm.calculator.billrelation.BillRelationHelper;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFBillCalcException;
import kd.bos.workflow.exception.WFErrorCode;

public class QueryBotpResultBillCalculator implements IBillCalculator {
	
	/**
	 * Type key written into the context by createBillContext; it marks the contexts this
	 * calculator handles.
	 */
	public static final String TYPE = "queryBotpResultBillCalculate";
	
	protected Log logger  = LogFactory.getLog(this.getClass().getName());

	@Override
	public BillCalculatorCtx createBillContext(ExecutionEntity execution,
			SequenceFlow incomgingFlow, Map<String, Object> extraVars) {
		// The context is returned even when the flow has no relationship model, just without a
		// type, extra variables or flow elements.
		BillCalculatorCtx ctx = new BillCalculatorCtx();
		if (incomgingFlow != null && incomgingFlow.getBillRelationshipModel() != null) {
			BillRelationshipModel relation = incomgingFlow
					.getBillRelationshipModel();
			if (relation != null
					&& "queryBotpTargetBills".equals(relation
							.getRelationType())) {
				// Only a queryBotpTargetBills relation gets the type and the "relation" extra
				// variable that convert later reads back.
				ctx.setType(TYPE);
				Map<String, Object> extVars = new HashMap<String, Object>();
				extVars.put("relation", relation);
				ctx.setExtraVariable(extVars);
			}
			// Source and target elements are set for any flow that has a relationship model,
			// whatever its relation type.
			ctx.setTargetFlowElement(incomgingFlow.getTargetFlowElement());
			ctx.setSrcFlowElement(incomgingFlow.getSourceFlowElement());
		}
		return ctx;
	}

	@Override
	public BillCalculatorResult convert(ExecutionEntity execution,
			BillCalculatorCtx context) {
		BillCalculatorResult result = BillCalculatorResult.createInstance(context,execution);
		// Precondition: the context came from createBillContext with a queryBotpTargetBills
		// relation, since only then is the "relation" variable present.
		BillRelationshipModel relation = (BillRelationshipModel) context.getExtraVariable().get("relation");
		String targetBillRageStr = relation.getTargetBillRage();
		if (WfUtils.isEmpty(targetBillRageStr) && context.getTargetFlowElement()!=null && context.getTargetFlowElement() instanceof IEntitySupport) {
			//No target range configured: fall back to the target node's entity
			targetBillRageStr = ((IEntitySupport) context.getTargetFlowElement()).getEntityNumber();
		} else if (context!=null && WfUtils.isEmpty(targetBillRageStr) && context.getTargetFlowElement() instanceof AutoTask) {
			//Automatic task node: resolve the entity number from its entity id
			String entityId = ((AutoTask)context.getTargetFlowElement()).getEntityId();
			// An AutoTask target supplies the range by entity id only when no range was
			// configured.
			targetBillRageStr = (String) MetadataDao.getNumberById(entityId);
		}
		// If no range could be worked out, no query runs and the empty-result check below throws.
		if (targetBillRageStr!=null){
			List<String> srcPks = new ArrayList<String>();
			// Source keys come from the context when it has any, otherwise from the execution's
			// own business key.
			if(context.getSrcPkIds()!=null&&!context.getSrcPkIds().isEmpty()){
				srcPks.addAll(context.getSrcPkIds());
			}else{
				srcPks.add(execution.getBusinessKey());
			}
			Map<String, Set<String>> targetBillMaps = BillRelationHelper.get().getDirectTargetBill(srcPks,execution.getEntityNumber(), targetBillRageStr);
			// The range is split on commas only and matched exactly, so each entity number must
			// equal a key returned by the query.
			List<String> targetBillRage = Arrays.asList(targetBillRageStr.split("\\,"));
			for(Map.Entry<String, Set<String>> entry:targetBillMaps.entrySet()){
				String entityNumber = entry.getKey();
				for(Object pk:entry.getValue()){
					// A returned key equal to a source key is skipped. Example: range "a,b",
					// result {a:[1,2], c:[3]} and srcPks [1] leave only a:2, since c is out of
					// range and 1 is a source key.
					if( !srcPks.contains(pk) && targetBillRage.contains(entityNumber))
					{
						result.addTargetBill(entityNumber,pk);
						logger.info(String.format("targetBill[%s],targetEntityNumber[%s]", pk,entityNumber));
					}
				}
			}
		}
		// Having no target bill after filtering is a failure; the exception carries the conversion
		// type, source entity and key, range and both node ids.
		if(result.getTargetBills().isEmpty()){
			throw new WFBillCalcException(WFErrorCode.billCalcExcpetion(),new Object[]{BillCalculatorResult.CONVERSIONTYPE_QUERYBOTPCONVERSION,execution.getEntityNumber(),execution.getBusinessKey(),targetBillRageStr,
					context.getSrcFlowElement().getId(),context.getTargetFlowElement().getId(),
					ResManager.loadKDString("单据计算失败，竟然没有目标单！", "BotpBillCalculator_4", "bos-wf-engine", new Object[0])});
		}
		return result;
	}

}
