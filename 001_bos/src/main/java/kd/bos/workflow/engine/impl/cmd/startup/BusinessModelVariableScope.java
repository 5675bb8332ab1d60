/*
 * Keeps two maps, persistent variables and transient ones, and answers reads from both, with the
 * transient map winning when a name is in both. Every write without "Transient" in its name goes
 * to the persistent map. removeVariable and removeVariables touch only that map, so a transient
 * value of the same name stays visible until removeTransientVariable. The bill fields are set once
 * in a constructor, and the AgentExecution methods return null because no execution stands behind
 * the scope.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.WorkflowElement;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.WfUtils;

/**
 * Variables of a business bill outside any process instance: the bill (or its business key and
 * entity number) plus the variables set while one expression or plugin call runs. It has no parent
 * scope, so the local forms act the same as the others. A plugin is handed it as the execution: there
 * is no process, node or task yet.
 */
public class BusinessModelVariableScope implements VariableScope, AgentExecution {

    private DynamicObject model;
    private String businessKey;
    private String entityNumber;
    private Map<String, Object> variables = new HashMap<>();
    private Map<String, Object> transientVariables = new HashMap<>();
    /**
     * Null until setCurrentWFPluginParams is called; the class itself never reads it.
     */
    private Map<String, Object> currentWFPluginParams;

    public BusinessModelVariableScope(DynamicObject model) {
        this.model = model;
        // A null model leaves businessKey and entityNumber null as well.
        if (model != null) {
            Object pk = model.getPkValue();
            // The primary key as a string: for example, a Long pk 1001 gives "1001", and a null pk
            // gives null rather than "null".
            this.businessKey = pk != null ? String.valueOf(pk) : null;
            // The entity number is the name of the bill's data entity type.
            this.entityNumber = model.getDataEntityType().getName();
        }
    }

    /**
     * For callers that have only the key and the entity number; model stays null, so getModel
     * returns null.
     */
    public BusinessModelVariableScope(String businessKey, String entityNumber) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
    }

    public DynamicObject getModel() {
        return model;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * There is no execution, so this id and every process, node and task lookup below return null,
     * and plugin code handed this scope must allow for that.
     */
    @Override
    public Long getId() {
        return null;
    }

    @Override
    public Long getProcessInstanceId() {
        return null;
    }

    @Override
    public Long getProcessDefinitionId() {
        return null;
    }

    @Override
    public String getEventName() {
        return null;
    }

    @Override
    public WorkflowElement getCurrentFlowElement() {
        return null;
    }

    @Override
    public AgentTask getCurrentTask() {
        return null;
    }

    @Override
    public Long getCurrentTaskId() {
        return null;
    }

    @Override
    public Object getCurrentTaskResult(WFTaskResultEnum resultKey) {
        return null;
    }

    public void setCurrentWFPluginParams(Map<String, Object> currentWFPluginParams) {
        this.currentWFPluginParams = currentWFPluginParams;
    }

    public Map<String, Object> getCurrentWFPluginParams() {
        return currentWFPluginParams;
    }

    @Override
    public Map<String, Object> getVariables() {
        // Builds a new merged map on each call, persistent values first and transient ones over
        // them. For example, variables {a=1, b=2} and transient {b=3} give {a=1, b=3}. Changes to
        // the returned map do not reach the scope.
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
        // Uses containsKey rather than a null check, so a transient entry that holds null still
        // hides a persistent value.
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
        // Scans the merged map, so case-insensitive reads also prefer transient values. When two
        // names differ only in case, which one is found depends on HashMap iteration order.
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
        for (String name : getVariables().keySet()) {
            if (name.equalsIgnoreCase(variableName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setVariable(String variableName, Object value) {
        // Writes only to the persistent map, so a transient value of the same name still wins on
        // getVariable.
        variables.put(variableName, value);
    }

    @Override
    public Object setVariableLocal(String variableName, Object value) {
        // Returns the previous persistent value, or null when there was none.
        return variables.put(variableName, value);
    }

    @Override
    public void setVariables(Map<String, ? extends Object> variables) {
        // A null map is ignored, and names already present are overwritten.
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
        // Removes from the persistent map only, so a transient value of the same name stays
        // readable.
        variables.remove(variableName);
    }

    @Override
    public void removeVariableLocal(String variableName) {
        variables.remove(variableName);
    }

    @Override
    public void removeVariables(Collection<String> variableNames) {
        if (variableNames != null) {
            // Removing through the key-set view removes the map entries too; transient names are
            // untouched.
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

    private boolean modelLoaded;

    private String findNameIgnoreCase(String variableName) {
        for (String name : getVariablesLocal().keySet()) {
            if (name.equalsIgnoreCase(variableName)) {
                return name;
            }
        }
        return null;
    }

}
