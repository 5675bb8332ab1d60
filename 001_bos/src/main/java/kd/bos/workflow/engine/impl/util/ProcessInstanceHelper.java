/*
 * Prepares process variables for a new instance. filterInValidVariables prunes a caller's map in
 * place, and processVariables builds start values from the model's JSON variable declarations,
 * evaluating ${...} defaults with the engine's expression manager against the given scope.
 */
package kd.bos.workflow.engine.impl.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.el.ExpressionManager;

/** Helpers for starting process instances. */
public class ProcessInstanceHelper {

    /**
     * Drops the variables a process instance cannot keep: those without a name and those whose
     * value cannot be stored (not serializable).
     */
    public static void filterInValidVariables(Map<String, Object> variables) {
        // Removing through the iterator is what allows entries to be deleted while the map is
        // walked; the map must be modifiable.
        Iterator<Map.Entry<String, Object>> iterator = variables.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            // A null value is kept, since only non-null values are type-checked, while a null key
            // is always dropped.
            if (entry.getKey() == null || (entry.getValue() != null && !(entry.getValue() instanceof Serializable))) {
                iterator.remove();
            }
        }
    }

    /**
     * The start values of the process variables declared in the model (a JSON list of
     * {name, defaultvalue}): a default value written as ${...} is evaluated against the given
     * execution, any other default value is taken as it stands.
     */
    public Map<String, Object> processVariables(String variables, VariableScope execution) {
        Map<String, Object> values = new HashMap<>();
        // Null or blank declarations give an empty map without touching the engine context.
        if (variables == null || variables.trim().isEmpty()) {
            return values;
        }
        JSONArray declared = JSON.parseArray(variables);
        // The expression manager is fetched once before the loop and used for every ${...}
        // default.
        ExpressionManager expressionManager = Context.getProcessEngineConfiguration().getExpressionManager();
        for (int i = 0; i < declared.size(); i++) {
            JSONObject variable = declared.getJSONObject(i);
            String name = variable.getString("name");
            // Unnamed declarations are skipped, and a repeated name keeps the value of its last
            // declaration.
            if (name == null || name.isEmpty()) {
                continue;
            }
            Object value = variable.get("defaultvalue");
            // Only a whole-string expression counts: " ${a} " matches after trimming and is passed
            // on untrimmed, while "x${a}" stays plain text; numbers and other non-string defaults
            // are kept as parsed.
            if (value instanceof String && ((String) value).trim().matches("\\$\\{.+\\}")) {
                value = expressionManager.createExpression((String) value).getValue(execution);
            }
            values.put(name, value);
        }
        return values;
    }
}
