/*
 * Runs a process path forward without touching storage. It copies the row and variables of a
 * stored execution, or of another prediction, and serves those variables from memory. Writes and
 * removals are redirected to the local scope, and it returns no variable manager and no parent
 * scope. Branches made from a prediction share its node records and bill by reference. A stored
 * process instance is swapped for a prediction the first time it is read.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.HashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.cmd.precomputation.NodeTempVariable;
import kd.bos.workflow.engine.impl.persistence.entity.VariableScopeImpl;

/**
 * An execution that only lives in memory while the path of a process is predicted: it starts as
 * a copy of a real execution (or of another prediction) and nothing it sets is stored. Its
 * variables start as the copied execution's, and every variable set on it stays on it.
 */
public class PreComputatorExecutionEntityImpl extends AbstractExecutionEntityImpl {
    private static final long serialVersionUID = 1L;

    /**
     * Node records of the walk; the branch constructor passes this same map on, so every branch
     * writes into one shared map.
     */
    protected transient Map<String, NodeTempVariable> tempVariableMap = new HashMap<String, NodeTempVariable>();
    protected transient DynamicObject transientBill;
    /**
     * The source's non-transient variables, turned into variable entities by
     * loadVariableInstances.
     */
    protected transient Map<String, Object> copiedVariables = new HashMap<String, Object>();

    public PreComputatorExecutionEntityImpl() {
        // Starts from an empty execution row with no variables.
        super(new DynamicObject(new DynamicObjectType(EntityNumberConstant.EXECUTION)));
    }

    /**
     * A prediction that starts where the real execution stands, with its variables and task.
     */
    public PreComputatorExecutionEntityImpl(ExecutionEntityImpl execution) {
        // Copies the row first, so the base class gets its own row; setting a top-level property
        // on the prediction then leaves the stored execution's row unchanged.
        super(copyRow(execution.getDynamicObject()));
        copyVariables(execution);
        currentTask = execution.getCurrentTask();
        currentFlowElement = execution.getCurrentFlowElement();
    }

    /**
     * A further branch of a prediction: it shares the prediction's node records and bill.
     */
    public PreComputatorExecutionEntityImpl(PreComputatorExecutionEntityImpl execution) {
        super(copyRow(execution.getDynamicObject()));
        copyVariables(execution);
        currentTask = execution.currentTask;
        currentFlowElement = execution.currentFlowElement;
        // These four fields are shared with the source prediction, not copied, so its branches
        // keep one parent, one process instance, one bill and one map of node records.
        tempVariableMap = execution.tempVariableMap;
        transientBill = execution.transientBill;
        parent = execution.parent;
        processInstance = execution.processInstance;
    }

    /**
     * The copied execution's transient variables (such as the walk's node records) stay transient.
     */
    private void copyVariables(VariableScopeImpl execution) {
        for (Map.Entry<String, Object> entry : execution.getVariables().entrySet()) {
            // A variable counts as transient only when getTransientVariable returns non-null. A
            // transient variable whose value is null therefore ends up in copiedVariables instead.
            if (execution.getTransientVariable(entry.getKey()) != null) {
                setTransientVariableLocal(entry.getKey(), entry.getValue());
            } else {
                copiedVariables.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private static DynamicObject copyRow(DynamicObject row) {
        DynamicObject copy = new DynamicObject(row.getDynamicObjectType());
        // Copies every property the row's type declares, one value at a time.
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            copy.set(property.getName(), row.get(property.getName()));
        }
        return copy;
    }

    public Map<String, NodeTempVariable> getTempVariableMap() {
        return tempVariableMap;
    }

    public void setTempVariableMap(Map<String, NodeTempVariable> tempVariableMap) {
        this.tempVariableMap = tempVariableMap;
    }

    public DynamicObject getTransientBill() {
        return transientBill;
    }

    public void setTransientBill(DynamicObject transientBill) {
        this.transientBill = transientBill;
    }

    /**
     * A predicted value stays on the prediction.
     */
    @Override
    public void setVariable(String variableName, Object value) {
        // Setting and removing go to the local scope only, so nothing is passed to a parent or to
        // stored rows.
        setVariableLocal(variableName, value);
    }

    @Override
    public void removeVariable(String variableName) {
        removeVariableLocal(variableName);
    }

    /**
     * The stored process instance is read through a prediction of it, so what is set on it stays on the prediction.
     */
    @Override
    public ExecutionEntity getProcessInstance() {
        ExecutionEntity instance = super.getProcessInstance();
        // Only a stored ExecutionEntityImpl is replaced. The new prediction is kept in
        // processInstance, so changes made on it stay within the prediction.
        if (instance instanceof ExecutionEntityImpl) {
            processInstance = instance = new PreComputatorExecutionEntityImpl((ExecutionEntityImpl) instance);
        }
        return instance;
    }

    /**
     * The copied execution's variables, kept in memory.
     */
    @Override
    protected List<VariableInstanceEntity> loadVariableInstances() {
        // Builds new, unsaved entities with no id on every call.
        // ensureVariableInstancesInitialized calls this only once per prediction.
        List<VariableInstanceEntity> variables = new ArrayList<VariableInstanceEntity>();
        for (Map.Entry<String, Object> entry : copiedVariables.entrySet()) {
            VariableInstanceEntity variable = new VariableInstanceEntityImpl();
            variable.setName(entry.getKey());
            variable.setValue(entry.getValue());
            variables.add(variable);
        }
        return variables;
    }

    /**
     * Variables of a prediction are read from the copy only and never written.
     */
    @Override
    protected VariableInstanceEntityManager getVariableInstanceEntityManager() {
        return null;
    }

    @Override
    protected void ensureVariableInstancesInitialized() {
        // Fills the map once, in the order of copiedVariables; later calls keep the map as it is,
        // with any local changes.
        if (variableInstances == null) {
            variableInstances = new java.util.LinkedHashMap<String, VariableInstanceEntity>();
            for (VariableInstanceEntity variable : loadVariableInstances()) {
                variableInstances.put(variable.getName(), variable);
            }
        }
    }

    @Override
    protected VariableScopeImpl getParentVariableScope() {
        // With no parent scope, variable lookups end at this execution.
        return null;
    }
}
