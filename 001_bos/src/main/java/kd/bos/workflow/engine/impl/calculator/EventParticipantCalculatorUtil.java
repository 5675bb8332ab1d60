package kd.bos.workflow.engine.impl.calculator;

public class EventParticipantCalculatorUtil {
}
