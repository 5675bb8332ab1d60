package kd.bos.workflow.engine.rule.util;

public class ExpressionPropUtils {
}
