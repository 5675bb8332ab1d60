package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;

/**
 * The variable scope of a business object outside any process instance (start conditions,
 * scheme filters, participant plugins before the process runs): expressions read the bill
 * (getModel); variables set on it live in memory only.
 */
public class BusinessModelVariableScope implements VariableScope {
    private final String businessKey;
    private final String entityNumber;
    private DynamicObject model;
    private boolean modelLoaded;
    private final Map<String, Object> variables = new HashMap<String, Object>();
    private final Map<String, Object> transientVariables = new HashMap<String, Object>();
    private Map<String, Object> currentWFPluginParams;

    /**
     * The scope of the bill itself, stored or not.
     */
    public BusinessModelVariableScope(DynamicObject model) {
        this.model = model;
        this.modelLoaded = true;
        Object pk = model == null ? null : model.getPkValue();
        this.businessKey = pk == null || "0".equals(pk.toString()) ? null : pk.toString();
        this.entityNumber = model == null ? null : model.getDynamicObjectType().getName();
    }

    /**
     * The scope of a stored bill; the bill is read on first use.
     */
    public BusinessModelVariableScope(String businessKey, String entityNumber) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public DynamicObject getModel() {
        if (!modelLoaded) {
            model = WfUtils.findBusinessObject(businessKey, entityNumber);
            modelLoaded = true;
        }
        return model;
    }

    public Map<String, Object> getCurrentWFPluginParams() {
        return currentWFPluginParams;
    }

    public void setCurrentWFPluginParams(Map<String, Object> currentWFPluginParams) {
        this.currentWFPluginParams = currentWFPluginParams;
    }

    @Override
    public Map<String, Object> getVariables() {
        return getVariablesLocal();
    }

    @Override
    public Map<String, Object> getVariablesLocal() {
        Map<String, Object> all = new HashMap<String, Object>(variables);
        all.putAll(transientVariables);
        return all;
    }

    @Override
    public Object getVariable(String variableName) {
        return getVariableLocal(variableName);
    }

    @Override
    public Object getVariableLocal(String variableName) {
        return transientVariables.containsKey(variableName) ? transientVariables.get(variableName) : variables.get(variableName);
    }

    @Override
    public Object getVariableIgnoreCase(String variableName) {
        String name = findNameIgnoreCase(variableName);
        return name == null ? null : getVariable(name);
    }

    @Override
    public boolean hasVariable(String variableName) {
        return hasVariableLocal(variableName);
    }

    @Override
    public boolean hasVariableLocal(String variableName) {
        return transientVariables.containsKey(variableName) || variables.containsKey(variableName);
    }

    @Override
    public boolean hasVariableIgnoreCase(String variableName) {
        return findNameIgnoreCase(variableName) != null;
    }

    private String findNameIgnoreCase(String variableName) {
        for (String name : getVariablesLocal().keySet()) {
            if (name.equalsIgnoreCase(variableName)) {
                return name;
            }
        }
        return null;
    }

    @Override
    public void setVariable(String variableName, Object value) {
        setVariableLocal(variableName, value);
    }

    @Override
    public Object setVariableLocal(String variableName, Object value) {
        transientVariables.remove(variableName);
        return variables.put(variableName, value);
    }

    @Override
    public void setVariables(Map<String, ? extends Object> variables) {
        setVariablesLocal(variables);
    }

    @Override
    public void setVariablesLocal(Map<String, ? extends Object> variables) {
        if (variables != null) {
            for (Map.Entry<String, ? extends Object> entry : variables.entrySet()) {
                setVariableLocal(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public void removeVariable(String variableName) {
        removeVariableLocal(variableName);
    }

    @Override
    public void removeVariableLocal(String variableName) {
        variables.remove(variableName);
        transientVariables.remove(variableName);
    }

    @Override
    public void removeVariables(Collection<String> variableNames) {
        if (variableNames != null) {
            for (String variableName : variableNames) {
                removeVariable(variableName);
            }
        }
    }

    @Override
    public void setTransientVariable(String variableName, Object variableValue) {
        setTransientVariableLocal(variableName, variableValue);
    }

    @Override
    public void setTransientVariableLocal(String variableName, Object variableValue) {
        transientVariables.put(variableName, variableValue);
    }

    @Override
    public void setTransientVariables(Map<String, Object> transientVariables) {
        setTransientVariablesLocal(transientVariables);
    }

    @Override
    public void setTransientVariablesLocal(Map<String, Object> transientVariables) {
        if (transientVariables != null) {
            this.transientVariables.putAll(transientVariables);
        }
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
