/*
 * Holds the variables of one scope in three layers: transient values in a plain map, stored
 * variables loaded once into a name-keyed map, and the parent scope reached by recursion. Reads
 * try transient, then stored, then the parent. setVariable writes in the scope that already holds
 * the name and otherwise climbs to the outermost scope. setVariableLocal inserts or updates the
 * row at once, and records its history, only when an entity manager is found and the owner (or the
 * variable) already has an id. Otherwise the value waits in the map until flushVariables runs
 * after the owner gets its id. The manager and the history recording both come from the current
 * command context, so these calls depend on it.
 */
package kd.bos.workflow.engine.impl.persistence.entity;

import javax.el.ELContext;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManager;

/**
 * Variables of an execution or a task. Stored variables are read from their rows on first use and
 * written at once (with their history copy) while the owner is stored; an owner not stored yet
 * keeps them until it is inserted (flushVariables). Transient variables live in memory only.
 * A variable not found here is looked up in the parent scope; setVariable writes where the
 * variable already stands, else in the outermost scope.
 */
public abstract class VariableScopeImpl extends AbstractEntity implements VariableScope {
    private static final long serialVersionUID = 1L;

    /**
     * Null until first use; afterwards keyed by name in load and insert order, and an entry whose
     * id is null is still waiting for flushVariables.
     */
    protected transient Map<String, VariableInstanceEntity> variableInstances;
    /**
     * Null until the first transient set; like the other two fields it is skipped by
     * serialization, so a deserialized scope starts without these values.
     */
    protected transient Map<String, Object> transientVariables;
    protected transient ELContext cachedElContext;

    public VariableScopeImpl() {
    }

    public VariableScopeImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    public ELContext getCachedElContext() {
        return cachedElContext;
    }

    public void setCachedElContext(ELContext cachedElContext) {
        this.cachedElContext = cachedElContext;
    }

    /** The stored variables of this scope alone. */
    protected abstract List<VariableInstanceEntity> loadVariableInstances();

    protected abstract VariableScopeImpl getParentVariableScope();

    /** Sets the owner fields (execution, process instance, task) of a new variable. */
    protected abstract void initializeVariableInstanceBackPointer(VariableInstanceEntity variableInstance);

    /**
     * The map is created even when nothing can be loaded (no id or no configuration yet), and it
     * is never reloaded afterwards, so a scope first read before it was stored keeps only what it
     * set itself.
     */
    protected void ensureVariableInstancesInitialized() {
        if (variableInstances == null) {
            variableInstances = new LinkedHashMap<String, VariableInstanceEntity>();
            if (getId() != null && getProcessEngineConfiguration() != null) {
                for (VariableInstanceEntity variable : loadVariableInstances()) {
                    variableInstances.put(variable.getName(), variable);
                }
            }
        }
    }

    /**
     * Hands out the live map, so a caller's changes to it change this scope's stored variables.
     */
    public Map<String, VariableInstanceEntity> getVariableInstanceEntities() {
        ensureVariableInstancesInitialized();
        return variableInstances;
    }

    @Override
    public Map<String, Object> getVariables() {
        Map<String, Object> variables = new HashMap<String, Object>();
        collectVariables(variables);
        return variables;
    }

    /**
     * The parent's values go in first and the local ones after, so the nearest scope wins: parent
     * a=1 and local a=2 give a=2.
     */
    protected void collectVariables(Map<String, Object> variables) {
        VariableScopeImpl parent = getParentVariableScope();
        if (parent != null) {
            parent.collectVariables(variables);
        }
        variables.putAll(getVariablesLocal());
    }

    /**
     * Transient values are put last, so a transient variable hides a stored one of the same name.
     */
    @Override
    public Map<String, Object> getVariablesLocal() {
        Map<String, Object> variables = new HashMap<String, Object>();
        for (VariableInstanceEntity variable : getVariableInstanceEntities().values()) {
            variables.put(variable.getName(), variable.getValue());
        }
        if (transientVariables != null) {
            variables.putAll(transientVariables);
        }
        return variables;
    }

    /**
     * The set comes from a fresh map, so removing names from it changes nothing in the scope.
     */
    public Set<String> getVariableNamesLocal() {
        return getVariablesLocal().keySet();
    }

    @Override
    public Object getVariable(String variableName) {
        if (transientVariables != null && transientVariables.containsKey(variableName)) {
            return transientVariables.get(variableName);
        }
        VariableInstanceEntity variable = getVariableInstanceEntities().get(variableName);
        if (variable != null) {
            return variable.getValue();
        }
        VariableScopeImpl parent = getParentVariableScope();
        return parent == null ? null : parent.getVariable(variableName);
    }

    @Override
    public Object getVariableLocal(String variableName) {
        if (transientVariables != null && transientVariables.containsKey(variableName)) {
            return transientVariables.get(variableName);
        }
        // Unlike getVariable, a miss here returns null without asking the parent.
        VariableInstanceEntity variable = getVariableInstanceEntities().get(variableName);
        return variable == null ? null : variable.getValue();
    }

    @Override
    public Object getVariableIgnoreCase(String variableName) {
        // Exact-case lookup follows the match, so the answer is the value of the nearest scope
        // that holds that exact name.
        String name = findNameIgnoreCase(variableName);
        return name == null ? null : getVariable(name);
    }

    @Override
    public boolean hasVariable(String variableName) {
        if (hasVariableLocal(variableName)) {
            return true;
        }
        VariableScopeImpl parent = getParentVariableScope();
        return parent != null && parent.hasVariable(variableName);
    }

    @Override
    public boolean hasVariableLocal(String variableName) {
        return (transientVariables != null && transientVariables.containsKey(variableName))
                || getVariableInstanceEntities().containsKey(variableName);
    }

    @Override
    public boolean hasVariableIgnoreCase(String variableName) {
        return findNameIgnoreCase(variableName) != null;
    }

    /**
     * Scans the names of the whole chain, built by getVariables; when names differ only in case,
     * which one is found depends on HashMap iteration order.
     */
    private String findNameIgnoreCase(String variableName) {
        for (String name : getVariables().keySet()) {
            if (name.equalsIgnoreCase(variableName)) {
                return name;
            }
        }
        return null;
    }

    @Override
    public void setVariable(String variableName, Object value) {
        // Example: in child → parent → root, where none holds x, the call climbs to the root and
        // stores x there; if the child already has x, only the child changes.
        if (hasVariableLocal(variableName)) {
            setVariableLocal(variableName, value);
            return;
        }
        VariableScopeImpl parent = getParentVariableScope();
        if (parent != null) {
            parent.setVariable(variableName, value);
        } else {
            setVariableLocal(variableName, value);
        }
    }

    @Override
    public Object setVariableLocal(String variableName, Object value) {
        if (transientVariables != null) {
            // Drops a transient of the same name first, because reads check transient values
            // before stored ones and would otherwise keep returning the old value.
            transientVariables.remove(variableName);
        }
        VariableInstanceEntity variable = getVariableInstanceEntities().get(variableName);
        VariableInstanceEntityManager manager = getVariableInstanceEntityManager();
        if (variable == null) {
            // Without a manager a plain entity is made and kept in memory only.
            variable = manager == null ? new VariableInstanceEntityImpl() : manager.create();
            variable.setName(variableName);
            variable.setValue(value);
            // The owner fields are set before the insert so the row is written with them.
            initializeVariableInstanceBackPointer(variable);
            variableInstances.put(variableName, variable);
            // An owner without an id cannot take rows yet; the variable stays in the map with a
            // null id for flushVariables.
            if (manager != null && getId() != null) {
                manager.insert(variable);
                recordHistory(variable);
            }
        } else {
            variable.setValue(value);
            // A variable still waiting to be inserted only gets its new value, which
            // flushVariables then writes.
            if (manager != null && variable.getId() != null) {
                manager.update(variable);
                recordHistory(variable);
            }
        }
        return null;
    }

    @Override
    public void setVariables(Map<String, ? extends Object> variables) {
        if (variables != null) {
            for (Map.Entry<String, ? extends Object> entry : variables.entrySet()) {
                setVariable(entry.getKey(), entry.getValue());
            }
        }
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
        if (hasVariableLocal(variableName)) {
            removeVariableLocal(variableName);
            return;
        }
        VariableScopeImpl parent = getParentVariableScope();
        if (parent != null) {
            parent.removeVariable(variableName);
        }
    }

    @Override
    public void removeVariableLocal(String variableName) {
        if (transientVariables != null) {
            transientVariables.remove(variableName);
        }
        VariableInstanceEntity variable = getVariableInstanceEntities().remove(variableName);
        VariableInstanceEntityManager manager = getVariableInstanceEntityManager();
        if (variable != null && variable.getId() != null && manager != null) {
            manager.delete(variable);
            // a removed variable leaves its history too, so that its value is not read back from there
            Context.getCommandContext().getHistoryManager().recordVariableRemoved(variable);
        }
    }

    @Override
    public void removeVariables(Collection<String> variableNames) {
        if (variableNames != null) {
            for (String variableName : variableNames) {
                removeVariable(variableName);
            }
        }
    }

    /**
     * Writes the variables kept while the owner was not stored; called once the owner has its id.
     */
    public void flushVariables() {
        // Nothing happens when nothing was ever set or loaded, when there is no manager, or while
        // the owner still has no id; the call can then be repeated later.
        VariableInstanceEntityManager manager = getVariableInstanceEntityManager();
        if (variableInstances == null || manager == null || getId() == null) {
            return;
        }
        for (VariableInstanceEntity variable : variableInstances.values()) {
            if (variable.getId() == null) {
                // Runs again because the first call happened before the owner had an id; only
                // variables without an id are inserted.
                initializeVariableInstanceBackPointer(variable);
                manager.insert(variable);
                recordHistory(variable);
            }
        }
    }

    @Override
    public void setTransientVariable(String variableName, Object variableValue) {
        VariableScopeImpl parent = getParentVariableScope();
        if (parent != null) {
            parent.setTransientVariable(variableName, variableValue);
        } else {
            setTransientVariableLocal(variableName, variableValue);
        }
    }

    @Override
    public void setTransientVariableLocal(String variableName, Object variableValue) {
        if (transientVariables == null) {
            transientVariables = new HashMap<String, Object>();
        }
        transientVariables.put(variableName, variableValue);
    }

    @Override
    public void setTransientVariables(Map<String, Object> transientVariables) {
        for (Map.Entry<String, Object> entry : transientVariables.entrySet()) {
            setTransientVariable(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void setTransientVariablesLocal(Map<String, Object> transientVariables) {
        for (Map.Entry<String, Object> entry : transientVariables.entrySet()) {
            setTransientVariableLocal(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Object getTransientVariable(String variableName) {
        if (transientVariables != null && transientVariables.containsKey(variableName)) {
            return transientVariables.get(variableName);
        }
        VariableScopeImpl parent = getParentVariableScope();
        return parent == null ? null : parent.getTransientVariable(variableName);
    }

    @Override
    public Object getTransientVariableLocal(String variableName) {
        return transientVariables == null ? null : transientVariables.get(variableName);
    }

    @Override
    public void removeTransientVariable(String variableName) {
        if (transientVariables != null && transientVariables.containsKey(variableName)) {
            transientVariables.remove(variableName);
            return;
        }
        VariableScopeImpl parent = getParentVariableScope();
        if (parent != null) {
            parent.removeTransientVariable(variableName);
        }
    }

    private void recordHistory(VariableInstanceEntity variable) {
        // History is recorded only inside a command; outside one, the variable row is written
        // without a history copy.
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext != null) {
            commandContext.getHistoricVariableInstanceEntityManager().recordVariable(variable);
        }
    }

    protected ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
        // The command's own configuration is used when a command is running, and the global one
        // otherwise.
        CommandContext commandContext = Context.getCommandContext();
        return commandContext != null ? commandContext.getProcessEngineConfiguration() : Context.getProcessEngineConfiguration();
    }

    protected VariableInstanceEntityManager getVariableInstanceEntityManager() {
        ProcessEngineConfigurationImpl configuration = getProcessEngineConfiguration();
        // A null result makes setVariableLocal keep the variables in memory and makes removals
        // skip the delete.
        return configuration == null ? null : configuration.getVariableInstanceEntityManager();
    }
}
