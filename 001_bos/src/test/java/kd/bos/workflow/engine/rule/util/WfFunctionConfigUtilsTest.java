package kd.bos.workflow.engine.rule.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;

/** The functions offered for a field are the registered ones whose scope and data type fit the field. */
class WfFunctionConfigUtilsTest {

    @Test
    void anEntryNumberFieldIsOfferedTheFunctionsOfItsScopeAndType() throws Exception {
        saveFunction("sum", "allEntry_numberType");
        saveFunction("count", "allEntry_allType");
        saveFunction("absenum", "all_enumType");
        saveFunction("first", "entry1_allType");

        ExpressionProperty field = new ObjectMapper().readValue("{\"number\":\"entry.amount\",\"entityNumber\":\"bill\","
                + "\"entryPath\":\"entry\",\"entryCount\":2,\"controlType\":\"decimal\",\"valuetype\":\"decimal\","
                + "\"expression\":\"bill.entry.amount\"}", ExpressionProperty.class);

        assertEquals(List.of("count", "sum"), numbers(WfFunctionConfigUtils.getFuncPropsByCurProp(field, null)));
        assertEquals(List.of("sum"), numbers(WfFunctionConfigUtils.getFuncPropsByCurProp(field,
                Collections.singletonMap("filter", "filterF7"))));
    }

    private static void saveFunction(String number, String scopeAndType) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("wf_expressionext");
        row.set("number", number);
        row.set("entitynumber", scopeAndType);
        row.set("type", "function");
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    private static List<String> numbers(List<ExpressionProperty> props) {
        List<String> numbers = new ArrayList<>();
        for (ExpressionProperty prop : props) {
            numbers.add(prop.getNumber());
        }
        Collections.sort(numbers);
        return numbers;
    }
}
