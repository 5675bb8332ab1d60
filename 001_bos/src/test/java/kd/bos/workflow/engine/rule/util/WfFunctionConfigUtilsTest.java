/*
 * Checks which built-in functions WfFunctionConfigUtils.getFuncPropsByCurProp offers for a decimal
 * field on an entry. It asks once with no extra parameters and once with a filter parameter, and
 * compares the results only by their numbers, sorted.
 */
package kd.bos.workflow.engine.rule.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;

/** The functions offered for a field are the built-in ones whose scope and data type fit the field. */
class WfFunctionConfigUtilsTest {

    @Test
    void anEntryNumberFieldIsOfferedTheFunctionsOfItsScopeAndType() throws Exception {
        // The field is built from JSON text: a decimal field on the entry path "entry" of the
        // entity "bill", with an entry count of 2.
        ExpressionProperty field = new ObjectMapper().readValue("{\"number\":\"entry.amount\",\"entityNumber\":\"bill\","
                + "\"entryPath\":\"entry\",\"entryCount\":2,\"controlType\":\"decimal\",\"valuetype\":\"decimal\","
                + "\"expression\":\"bill.entry.amount\"}", ExpressionProperty.class);

        assertEquals(List.of("avg", "count", "first", "max", "min", "sum"), numbers(WfFunctionConfigUtils.getFuncPropsByCurProp(field, null)));
        // Passing "filter"="filterF7" drops only "count" from the offered functions; the other
        // five stay.
        assertEquals(List.of("avg", "first", "max", "min", "sum"), numbers(WfFunctionConfigUtils.getFuncPropsByCurProp(field,
                Collections.singletonMap("filter", "filterF7"))));
    }

    private static List<String> numbers(List<ExpressionProperty> props) {
        List<String> numbers = new ArrayList<>();
        for (ExpressionProperty prop : props) {
            numbers.add(prop.getNumber());
        }
        // Sorting makes the assertions independent of the order in which the functions come back.
        Collections.sort(numbers);
        return numbers;
    }
}
