package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

public class OriginalBillCalculator {
}
