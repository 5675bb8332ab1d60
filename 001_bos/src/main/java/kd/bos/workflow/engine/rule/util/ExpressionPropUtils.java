package kd.bos.workflow.engine.rule.util;

public class ExpressionPropUtils {

    private static final String EXPRESSION_TYPE_DATE = "date";

    /**
     * Whether an expression of the given value type yields a date (no time of day), as opposed
     * to a duration counted in a time unit.
     */
    public static boolean isExpressionDateType(String expressionType) {
        return EXPRESSION_TYPE_DATE.equalsIgnoreCase(expressionType);
    }
}
