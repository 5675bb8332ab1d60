/*
 * Applies the manual-mount rule only when there is no incoming flow. The context then names the
 * execution's current node as its target, and convert marks the result successful without adding
 * any target bill of its own.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.Map;

import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 手动挂载多源单据：a conversion without an incoming flow names its target bills itself (entity and
 * keys handed to the convert operation), so nothing is computed and those bills are mounted.
 */
public class ManualMountMultiSrcsBillCalculator implements IBillCalculator {

    /**
     * Type tag set on the context when this rule applies; when an incoming flow is given, the
     * context's type is left null.
     */
    public static final String TYPE = "manualMountMultiSrcsBillCalculate";

    @Override
    public BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomgingFlow,
            Map<String, Object> extraVars) {
        BillCalculatorCtx ctx = new BillCalculatorCtx();
        if (incomgingFlow == null) {
            ctx.setType(TYPE);
            ctx.setTargetFlowElement(execution.getCurrentFlowElement());
        }
        return ctx;
    }

    @Override
    public BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context) {
        // No target bill is added here; the result carries only what createInstance takes from the
        // context and the execution.
        BillCalculatorResult result = BillCalculatorResult.createInstance(context, execution);
        result.setScuess(true);
        return result;
    }
}
