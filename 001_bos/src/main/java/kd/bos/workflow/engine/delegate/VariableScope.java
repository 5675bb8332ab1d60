/*
 * Contract for reading, setting and removing variables by name, singly or in bulk.
 */
package kd.bos.workflow.engine.delegate;

import java.util.Collection;
import java.util.Map;

/**
 * Something that holds process variables: stored ones (kept with the execution or task) and
 * transient ones (kept only while the current command runs). The local forms act on this scope
 * only; the others also look in and write to the parent scopes.
 */
public interface VariableScope {

    Map<String, Object> getVariables();

    Map<String, Object> getVariablesLocal();

    Object getVariable(String variableName);

    Object getVariableLocal(String variableName);

    /**
     * Matches the name without regard to letter case, for callers that cannot rely on exact
     * spelling.
     */
    Object getVariableIgnoreCase(String variableName);

    boolean hasVariable(String variableName);

    boolean hasVariableLocal(String variableName);

    boolean hasVariableIgnoreCase(String variableName);

    void setVariable(String variableName, Object value);

    /**
     * Unlike setVariable, this form returns an Object.
     */
    Object setVariableLocal(String variableName, Object value);

    void setVariables(Map<String, ? extends Object> variables);

    void setVariablesLocal(Map<String, ? extends Object> variables);

    void removeVariable(String variableName);

    void removeVariableLocal(String variableName);

    /**
     * Removes a batch of names in one call; there is no local batch form.
     */
    void removeVariables(Collection<String> variableNames);

    void setTransientVariable(String variableName, Object variableValue);

    void setTransientVariableLocal(String variableName, Object variableValue);

    /**
     * Transient variables have no get-all form; they can be read back only one name at a time.
     */
    void setTransientVariables(Map<String, Object> transientVariables);

    void setTransientVariablesLocal(Map<String, Object> transientVariables);

    Object getTransientVariable(String variableName);

    Object getTransientVariableLocal(String variableName);

    void removeTransientVariable(String variableName);
}
