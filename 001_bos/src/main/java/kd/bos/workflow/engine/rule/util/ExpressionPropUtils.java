package kd.bos.workflow.engine.rule.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import kd.bos.workflow.bpmn.model.Macro;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;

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

    /**
     * Every function an expression can apply (the expression extensions of type "function"), by
     * number; each one's entity number tells its scope and data type ("entry2_numberType").
     */
    public static List<ExpressionProperty> getFunctionProps() {
        List<ExpressionProperty> props = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(EntityNumberConstant.EXPRESSIONEXT,
                "number,entitynumber,controltype,valuetype,comparetype,hasquotes,type",
                new QFilter[] {new QFilter("type", "=", "function")}, "number")) {
            ExpressionProperty prop = new ExpressionProperty();
            prop.setNumber(row.getString("number"));
            prop.setEntityNumber(row.getString("entitynumber"));
            prop.setControlType(row.getString("controltype"));
            prop.setValuetype(row.getString("valuetype"));
            prop.setComparetype(row.getString("comparetype"));
            prop.setHasquotes(row.getBoolean("hasquotes"));
            prop.setType(row.getString("type"));
            props.add(prop);
        }
        return props;
    }
}
