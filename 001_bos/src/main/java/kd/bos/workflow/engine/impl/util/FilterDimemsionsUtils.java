/*
 * Turns a dimension selector's JSON into a list of base data ids. parseOptionData picks the source
 * from selectType and gets a raw value for parseInfo; addIds then flattens whatever comes back
 * into longs. Unknown selector types and an empty parseInfo both give an empty list rather than an
 * error.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.task.CRRDimenTypeConstant;

/**
 * Reads the base data ids a role dimension (or the organization of a role participant) is set to:
 * the selector's JSON gives how (selectType: a constant, a business field of the bill, or an
 * expression; "2" is the older form of a business field) and what (parseInfo).
 */
public class FilterDimemsionsUtils {

    private static final String OLD_BUSINESSFIELD = "2";

    private FilterDimemsionsUtils() {
    }

    public static List<Long> parseOptionData(String optionData, String businessKey, String entityNumber,
            VariableScope variableScope) {
        List<Long> ids = new ArrayList<>();
        JSONObject option = JSONObject.parseObject(optionData);
        String selectType = option.getString("selectType");
        String parseInfo = option.getString("parseInfo");
        if (WfUtils.isEmpty(parseInfo)) {
            return ids;
        }
        Object value;
        // For a constant, parseInfo itself is the value, and addIds splits it as comma-separated
        // ids; for example "12, 0,15" gives 12 and 15.
        if (CRRDimenTypeConstant.CONSTANT.getValue().equals(selectType)) {
            value = parseInfo;
        } else if (CRRDimenTypeConstant.BUSINESSFIELD.getValue().equals(selectType)
                || OLD_BUSINESSFIELD.equals(selectType)) {
            value = ExpressionCalculatorUtil.getFieldValue(entityNumber, businessKey, parseInfo);
        } else if (CRRDimenTypeConstant.EXPRESSION.getValue().equals(selectType)) {
            // Expressions are evaluated against the variable scope only, with no bill object
            // passed.
            value = ExpressionCalculatorUtil.parseValue((DynamicObject) null, variableScope, parseInfo, null);
        } else {
            return ids;
        }
        addIds(ids, value);
        return ids;
    }

    private static void addIds(List<Long> ids, Object value) {
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                addIds(ids, item);
            }
        } else if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            // Base data rows that carry fbasedataid yield that id; other objects yield their
            // primary key, which goes through addIds again.
            Object id = obj.getDynamicObjectType().getProperties().containsKey("fbasedataid")
                    ? obj.get("fbasedataid") : obj.getPkValue();
            addIds(ids, id);
        } else if (value instanceof Number) {
            // Zero counts as no id and is dropped.
            if (((Number) value).longValue() != 0L) {
                ids.add(((Number) value).longValue());
            }
        } else if (value != null && WfUtils.isNotEmpty(value.toString())) {
            for (String id : value.toString().split(",")) {
                if (WfUtils.isNotEmpty(id.trim()) && !"0".equals(id.trim())) {
                    // Text parts that are not whole numbers make Long.valueOf throw
                    // NumberFormatException.
                    ids.add(Long.valueOf(id.trim()));
                }
            }
        }
    }
}
