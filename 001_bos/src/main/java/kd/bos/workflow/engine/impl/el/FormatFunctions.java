/*
 * Formats an expression's value for display by the field it was read from. The two public entry
 * points differ only in the userFormat flag they pass to format. format picks the first argument
 * description that carries a DynamicObject and hands the value to formatValue. A list result is
 * formatted element by element, each element paired with the object at the same position in that
 * description's extra attributes.
 */
package kd.bos.workflow.engine.impl.el;

import de.odysseus.el.function.ArgsDescription;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;

/**
 * The formatters ExpressionCalculatorUtil.parseValue wraps a subject's values in: amountdateformat
 * (as the user formats) and standardformat. Inside them BusinessModelElResolver returns raw values
 * and lists the objects it reads them from on the call's description, so that each number is
 * formatted by its field (and its row's currency) and each date as a date; other values stay as
 * they are, as does a value no field describes.
 */
public class FormatFunctions {

    private FormatFunctions() {
    }

    public static Object formatAmountDate(List<ArgsDescription> argsDescriptions, Object value) {
        // true applies the user's number and date format; formatStandardAmountDate passes false
        // for the standard one.
        return format(argsDescriptions, value, true);
    }

    public static Object formatStandardAmountDate(List<ArgsDescription> argsDescriptions, Object value) {
        return format(argsDescriptions, value, false);
    }

    private static Object format(List<ArgsDescription> argsDescriptions, Object value, boolean userFormat) {
        // the argument's own description, or that of a function it calls (sum(...) is formatted as its field)
        ArgsDescription field = null;
        // The first description with a DynamicObject wins and later ones are ignored, so the order
        // of the list decides which field formats the value.
        for (ArgsDescription description : argsDescriptions) {
            if (description.getDynamicObj() != null) {
                field = description;
                break;
            }
        }
        // With no described field the value comes back untouched, even a Date or a number.
        if (field == null) {
            return value;
        }
        if (!(value instanceof List)) {
            return formatValue(field.getDynamicObj(), field.getProperty(), value, userFormat);
        }
        // Extra attributes that are not a List count as an empty list, so every element then falls
        // back to the description's own object.
        List<?> objs = field.getExtraAttributes() instanceof List ? (List<?>) field.getExtraAttributes() : new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Object v : (List<?>) value) {
            // values.size() is the index of the element being formatted. For example, three values
            // and two objects give objs[0], objs[1], and then getDynamicObj() for the third.
            Object obj = values.size() < objs.size() ? objs.get(values.size()) : field.getDynamicObj();
            values.add(formatValue((DynamicObject) obj, field.getProperty(), v, userFormat));
        }
        return values;
    }

    private static Object formatValue(DynamicObject obj, String property, Object value, boolean userFormat) {
        // Only BigDecimal, Integer and Long count as numbers here; a Double or a Short falls
        // through unchanged, and a Date is formatted the same way whatever userFormat says.
        if (value instanceof BigDecimal || value instanceof Integer || value instanceof Long) {
            return ExpressionCalculatorUtil.numberOrCurrencyFormatIncludeEntryType(obj, property, value, userFormat);
        }
        return value instanceof Date ? ExpressionCalculatorUtil.formatSubDate(value) : value;
    }
}
