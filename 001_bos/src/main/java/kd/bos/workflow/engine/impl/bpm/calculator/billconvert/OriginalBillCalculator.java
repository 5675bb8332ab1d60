/*
 * Always claims the context, with or without an incoming flow. Its convert returns a successful
 * result marked as no conversion, so the original bill moves on unchanged.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.Map;

import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 原单流转：the last rule, taken when no other one applies: no bill is converted and the original
 * bill goes on along the flow.
 */
public class OriginalBillCalculator implements IBillCalculator {

    public static final String TYPE = "originalBillCalculate";

    @Override
    public BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomgingFlow,
            Map<String, Object> extraVars) {
        BillCalculatorCtx ctx = new BillCalculatorCtx();
        // Set before the flow check, unlike the manual-mount and self rules, so even a context
        // with no incoming flow gets this type. The flow's nodes are filled only when a flow
        // exists.
        ctx.setType(TYPE);
        if (incomgingFlow != null) {
            ctx.setTargetFlowElement(incomgingFlow.getTargetFlowElement());
            ctx.setSrcFlowElement(incomgingFlow.getSourceFlowElement());
        }
        return ctx;
    }

    @Override
    public BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context) {
        BillCalculatorResult result = BillCalculatorResult.createInstance(context, execution);
        // The only calculator shown that sets a conversion type; no target bill is added.
        result.setConversionType(BillCalculatorResult.CONVERSIONTYPE_NOCONVERSION);
        result.setScuess(true);
        return result;
    }
}
