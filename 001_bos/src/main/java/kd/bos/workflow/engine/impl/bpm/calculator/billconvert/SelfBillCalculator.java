/*
 * Claims the context when the incoming flow's target node is entity-backed and names the same
 * entity as the execution, compared ignoring case. convert then adds the execution's own bill, by
 * its entity number and business key, as the single target.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 本单流转：the target node handles the same entity as the bill on the execution, so the bill itself
 * is the target.
 */
public class SelfBillCalculator implements IBillCalculator {

    public static final String TYPE = "selfBillCalculator";

    @Override
    public BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomgingFlow,
            Map<String, Object> extraVars) {
        BillCalculatorCtx ctx = new BillCalculatorCtx();
        // Without an incoming flow the context is returned bare, with no type and no nodes.
        if (incomgingFlow == null) {
            return ctx;
        }
        FlowElement target = incomgingFlow.getTargetFlowElement();
        // Example: an execution entity "abc" against a node entity "ABC" matches. An empty
        // execution entity number, or a node that is not IEntitySupport, leaves the type null.
        if (target instanceof IEntitySupport && WfUtils.isNotEmpty(execution.getEntityNumber())
                && execution.getEntityNumber().equalsIgnoreCase(((IEntitySupport) target).getEntityNumber())) {
            ctx.setType(TYPE);
            ctx.setTagEntityNumber(execution.getEntityNumber());
            ctx.setSrcEntityNumber(execution.getEntityNumber());
        }
        // The nodes are set whether or not the rule matched, so a context with a null type still
        // carries the flow's source and target.
        ctx.setTargetFlowElement(target);
        ctx.setSrcFlowElement(incomgingFlow.getSourceFlowElement());
        return ctx;
    }

    @Override
    public BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context) {
        BillCalculatorResult result = BillCalculatorResult.createInstance(context, execution);
        // Source and target entity numbers were both set to the execution's entity, so the bill is
        // mounted on itself.
        result.addTargetBill(execution.getEntityNumber(), execution.getBusinessKey());
        result.setScuess(true);
        return result;
    }
}
