package kd.bos.workflow.engine.rule.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.workflow.bpmn.model.Macro;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;

public class ExpressionPropUtils {

    private static final String EXPRESSION_TYPE_DATE = "date";

    /**
     * Whether an expression of the given value type yields a date (no time of day), as opposed
     * to a duration counted in a time unit.
     */
    /**
     * Whether the value is an expression written as "${...}".
     */
    public static boolean isExpressionValue(String value) {
        return value != null && value.startsWith("${") && value.endsWith("}");
    }

    public static boolean isExpressionDateType(String expressionType) {
        return EXPRESSION_TYPE_DATE.equalsIgnoreCase(expressionType);
    }

    /**
     * The process macros a rule of the given type can use, as "PROC_" + macro name -> data type;
     * with a data type given, only the macros of that type. The current participant is offered to
     * rules that are judged on a node, not to those judged before the process runs.
     */
    public static Map<String, String> getProcMacroProp(kd.bos.workflow.bpmn.model.Process process, String ruleType,
            String dataType) {
        Map<String, String> props = new LinkedHashMap<>();
        if (process == null) {
            return props;
        }
        if (process.getMacros() != null) {
            for (Macro macro : process.getMacros()) {
                if (dataType == null || dataType.equals(macro.getDataType())) {
                    props.put("PROC_" + macro.getName(), macro.getDataType());
                }
            }
        }
        boolean beforeRun = ConditionalRuleType.processStartUp.name().equals(ruleType)
                || ConditionalRuleType.bpmProcStartUp.name().equals(ruleType)
                || ConditionalRuleType.eventStartUp.name().equals(ruleType)
                || ConditionalRuleType.configScheme.name().equals(ruleType);
        if (!beforeRun && (dataType == null || "user".equals(dataType))) {
            props.put("PROC_currentParticipant", "user");
        }
        return props;
    }
}
