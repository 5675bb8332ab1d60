/*
 * Backs expression evaluation with two HashMaps. variables is filled from the parsed JSON object
 * and by the plain setters; transientVariables is filled only by the transient setters. Reads look
 * at transient entries first, so a transient value hides a stored one of the same name, and
 * getVariables returns a merged copy with the same priority. Removing a plain variable never
 * touches transient ones, and removeTransientVariable is the only way to drop a transient one.
 */
package kd.bos.bec.engine.el;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.engine.delegate.VariableScope;

/**
 * Variables of an event that is not about a bill: the fields of the event's JSON text (when it is a
 * JSON object) plus the variables set while one expression or job runs. It has no parent scope,
 * so the local forms act the same as the others.
 */
public class EventModelVariableScope implements VariableScope {

    private final Map<String, Object> variables = new HashMap<>();
    private final Map<String, Object> transientVariables = new HashMap<>();

    public EventModelVariableScope(String json) {
        // Only text that starts with "{" after trimming is parsed, so null, arrays and plain
        // strings give an empty scope instead of a parse error. Invalid text that starts with a
        // brace still throws from parseObject.
        if (json != null && json.trim().startsWith("{")) {
            JSONObject obj = JSON.parseObject(json);
            variables.putAll(obj);
        }
    }

    @Override
    public Map<String, Object> getVariables() {
        // A fresh copy on each call. Transient entries are put last so they win on a shared key:
        // stored a=1 and transient a=2 give a=2. Changing the returned map changes nothing here.
        Map<String, Object> all = new HashMap<>(variables);
        all.putAll(transientVariables);
        return all;
    }

    @Override
    public Map<String, Object> getVariablesLocal() {
        return getVariables();
    }

    @Override
    public Object getVariable(String variableName) {
        // containsKey rather than a null check, so a transient entry whose value is null still
        // hides the stored one.
        if (transientVariables.containsKey(variableName)) {
            return transientVariables.get(variableName);
        }
        return variables.get(variableName);
    }

    @Override
    public Object getVariableLocal(String variableName) {
        return getVariable(variableName);
    }

    @Override
    public Object getVariableIgnoreCase(String variableName) {
        // A linear scan over the merged copy. When two keys differ only in case, the first one the
        // HashMap iterates wins, and that order is not fixed.
        for (Map.Entry<String, Object> entry : getVariables().entrySet()) {
            if (entry.getKey().equalsIgnoreCase(variableName)) {
                return entry.getValue();
            }
        }
        return null;
    }

    @Override
    public boolean hasVariable(String variableName) {
        return transientVariables.containsKey(variableName) || variables.containsKey(variableName);
    }

    @Override
    public boolean hasVariableLocal(String variableName) {
        return hasVariable(variableName);
    }

    @Override
    public boolean hasVariableIgnoreCase(String variableName) {
        // A name whose value is null counts as absent here, unlike hasVariable, which only asks
        // whether the key exists.
        return getVariableIgnoreCase(variableName) != null;
    }

    @Override
    public void setVariable(String variableName, Object value) {
        // Always writes the stored map; a transient variable with the same name keeps hiding it on
        // reads.
        variables.put(variableName, value);
    }

    @Override
    public Object setVariableLocal(String variableName, Object value) {
        return variables.put(variableName, value);
    }

    @Override
    public void setVariables(Map<String, ? extends Object> variables) {
        if (variables != null) {
            this.variables.putAll(variables);
        }
    }

    @Override
    public void setVariablesLocal(Map<String, ? extends Object> variables) {
        setVariables(variables);
    }

    @Override
    public void removeVariable(String variableName) {
        variables.remove(variableName);
    }

    @Override
    public void removeVariableLocal(String variableName) {
        variables.remove(variableName);
    }

    @Override
    public void removeVariables(Collection<String> variableNames) {
        if (variableNames != null) {
            // Removes from the stored variables only; transient entries with these names stay
            // visible.
            variables.keySet().removeAll(variableNames);
        }
    }

    @Override
    public void setTransientVariable(String variableName, Object variableValue) {
        transientVariables.put(variableName, variableValue);
    }

    @Override
    public void setTransientVariableLocal(String variableName, Object variableValue) {
        transientVariables.put(variableName, variableValue);
    }

    @Override
    public void setTransientVariables(Map<String, Object> transientVariables) {
        if (transientVariables != null) {
            this.transientVariables.putAll(transientVariables);
        }
    }

    @Override
    public void setTransientVariablesLocal(Map<String, Object> transientVariables) {
        setTransientVariables(transientVariables);
    }

    @Override
    public Object getTransientVariable(String variableName) {
        return transientVariables.get(variableName);
    }

    @Override
    public Object getTransientVariableLocal(String variableName) {
        return transientVariables.get(variableName);
    }

    @Override
    public void removeTransientVariable(String variableName) {
        transientVariables.remove(variableName);
    }
}
