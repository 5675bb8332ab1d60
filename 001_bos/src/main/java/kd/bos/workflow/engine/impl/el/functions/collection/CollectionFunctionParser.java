/*
 * Computes aggregate functions (sum, average, max, min, first, count) over the values of one entry
 * field for workflow expressions. Each function receives the argument descriptions, which name a
 * DynamicObject and a property, plus the field values already pulled from the entry rows.
 * isValidValue gates every function: exactly one description, a non-null object, a non-empty
 * parent entry when the object is a row, and a property that exists on the object's type, which
 * the four numeric functions also require to be a DecimalProp. When validation fails, each
 * function returns null rather than a default value.
 */
package kd.bos.workflow.engine.impl.el.functions.collection;

import de.odysseus.el.function.ArgsDescription;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.KDNumber;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;

public class CollectionFunctionParser {

    private static Log log = LogFactory.getLog(CollectionFunctionParser.class);

    /**
     * 求和
     */
    public static Object getSumFuncParseVal(List<ArgsDescription> argsDescriptions, List<?> entryValues) {
        log.info("Start parsing function, function number: Sum");
        // Both checks must pass, so an empty value list gives null rather than 0; otherwise
        // KDNumber sums the array.
        return isValidValue(argsDescriptions, entryValues, true)
            && WfUtils.isNotEmptyForCollection(entryValues) ? KDNumber.sum(entryValues.toArray()) : null;
    }

    /**
     * 求平均
     */
    public static Object getAvgFuncParseVal(List<ArgsDescription> argsDescriptions, List<?> entryValues) {
        log.info("Start parsing function, function number: Avg");
        return isValidValue(argsDescriptions, entryValues, true)
            && WfUtils.isNotEmptyForCollection(entryValues) ? KDNumber.avg(entryValues.toArray()) : null;
    }

    /**
     * 求最大值
     */
    public static Object getMaxFuncParseVal(List<ArgsDescription> argsDescriptions, List<?> entryValues) {
        log.info("Start parsing function, function number: Max");
        return isValidValue(argsDescriptions, entryValues, true)
            && WfUtils.isNotEmptyForCollection(entryValues) ? KDNumber.max(entryValues.toArray()) : null;
    }

    /**
     * 求最小值
     */
    public static Object getMinFuncParseVal(List<ArgsDescription> argsDescriptions, List<?> entryValues) {
        log.info("Start parsing function, function number: Min");
        return isValidValue(argsDescriptions, entryValues, true)
            && WfUtils.isNotEmptyForCollection(entryValues) ? KDNumber.min(entryValues.toArray()) : null;
    }

    /**
     * 获取第一个元素
     */
    public static Object getFirstFuncParseVal(List<ArgsDescription> argsDescriptions, List<?> entryValues) {
        log.info("Start parsing function, function number: First");
        if (isValidValue(argsDescriptions, entryValues, false)) {
            // First takes the value from the described object itself, not from entryValues, for
            // the empty, date and localized-text cases.
            DynamicObject obj = argsDescriptions.get(0).getDynamicObj();
            String prop = argsDescriptions.get(0).getProperty();
            Object value = obj.get(prop);
            if (WfUtils.isEmptyString(value)) {
                return null;
            } else if (value instanceof Date) {
                // A Date is returned as a "yyyy-MM-dd" string, not as a Date.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                return sdf.format(value);
            } else if (value instanceof ILocaleString) {
                // Localized text is resolved to the string for the current request's language.
                String lang = RequestContext.get().getLang().toString();
                return ((ILocaleString)value).get(lang);
            } else {
                IDataEntityProperty property = obj.getDataEntityType().getProperties().get(prop);
                // For a multi-basedata property, the result is the first n values of entryValues,
                // where n is the size of the object's own collection: with 2 selected items and 5
                // values, it returns the first 2, and an empty collection gives null.
                if (property instanceof MulBasedataProp) {
                    DynamicObjectCollection mulCollection = obj.getDynamicObjectCollection(prop);
                    return mulCollection.size() > 0
                        && WfUtils.isNotEmptyForCollection(entryValues) ? entryValues.stream()
                        .limit(mulCollection.size()).collect(Collectors.toList()) : null;
                }
                // Relies on entryValues holding at least one element, which isValidValue does not
                // check.
                return entryValues.get(0);
            }
        } else {
            return null;
        }
    }

    /**
     * 统计
     */
    public static Object getCountFuncParseVal(List<ArgsDescription> argsDescriptions, List<?> entryValues) {
        log.info("Start parsing function, function number: Count");
        // Count uses entryValues only for validation; the result comes from the object's
        // collections.
        if (isValidValue(argsDescriptions, entryValues, false)) {
            DynamicObject obj = argsDescriptions.get(0).getDynamicObj();
            // The count is the size of the parent's entry collection named after the row type, so
            // it counts rows, not non-empty values. An entry named whole (count(model.entryentity))
            // is described by the object holding it and the entry's name.
            DynamicObjectCollection entry = obj.getParent() instanceof DynamicObject ? ((DynamicObject)obj.getParent())
                .getDynamicObjectCollection(obj.getDynamicObjectType().getName())
                : obj.getDynamicObjectCollection(argsDescriptions.get(0).getProperty());
            // The row count is returned as an Integer; an entry of three rows gives 3.
            return entry.size();
        } else {
            return null;
        }
    }

    /**
     * Shared guard; isNumericType is true for sum, avg, max and min and false for first and count.
     */
    private static boolean isValidValue(List<ArgsDescription> argsDescriptions, List<?> entryValues,
        boolean isNumericType) {
        // Any other number of descriptions, including none or a null list, logs both inputs and
        // fails.
        if (argsDescriptions != null && argsDescriptions.size() == 1) {
            ArgsDescription argsDescription = argsDescriptions.get(0);
            DynamicObject obj = argsDescription.getDynamicObj();
            if (obj == null) {
                log.error("Current dynamicObject is null!");
                return false;
            }
            // For an object that is a row inside a parent, the parent's collection named after the
            // row type must hold at least one row.
            if (obj.getParent() instanceof DynamicObject && obj.getDynamicObjectType() != null) {
                DynamicObjectCollection entry = ((DynamicObject)obj.getParent())
                    .getDynamicObjectCollection(obj.getDynamicObjectType().getName());
                if (entry == null || entry.size() <= 0) {
                    log.error("Current entry dynamicObjectCollection is null or size = 0!");
                    return false;
                }
            }
            String prop = argsDescription.getProperty();
            IDataEntityProperty property = obj.getDataEntityType().getProperties().get(prop);
            if (property == null) {
                log.error("Current IDataEntityProperty is null!");
                return false;
            } else {
                // Numeric functions accept only DecimalProp; any other property type fails even if
                // its values are numbers.
                if (isNumericType && !(property instanceof DecimalProp)) {
                    log.error("Current property data type is not suitable for numeric!");
                    return false;
                }
                return true;
            }
        } else {
            log.error(String.format("Entry Parameter error.DescList:[%s];EntryValuesList[%s]", argsDescriptions,
                entryValues));
            return false;
        }
    }

}
