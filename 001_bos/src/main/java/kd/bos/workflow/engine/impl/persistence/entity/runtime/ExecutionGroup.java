package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * The executions of one business object in a process instance: its bill execution, the
 * executions that run its nodes, the children of a multi-instance node and the execution waiting
 * on a boundary (compensation) event.
 */
public class ExecutionGroup {
    private ExecutionEntity procInstance;
    private ExecutionEntity billExecution;
    private ExecutionEntity boundaryExecution;
    private String entityNumber;
    private final List<ExecutionEntity> executeExecutions = new ArrayList<ExecutionEntity>();
    private final List<ExecutionEntity> multiChildExecutions = new ArrayList<ExecutionEntity>();

    public ExecutionEntity getProcInstance() {
        return procInstance;
    }

    public void setProcInstance(ExecutionEntity procInstance) {
        this.procInstance = procInstance;
    }

    public ExecutionEntity getBillExecution() {
        return billExecution;
    }

    public void setBillExecution(ExecutionEntity billExecution) {
        this.billExecution = billExecution;
    }

    public ExecutionEntity getBoundaryExecution() {
        return boundaryExecution;
    }

    public void setBoundaryExecution(ExecutionEntity boundaryExecution) {
        this.boundaryExecution = boundaryExecution;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<ExecutionEntity> getExecuteExecutions() {
        return executeExecutions;
    }

    /**
     * Adds an execution that runs a node of the business object.
     */
    public void setExecuteExecution(ExecutionEntity executeExecution) {
        executeExecutions.add(executeExecution);
    }

    public List<ExecutionEntity> getMultiChildExecution() {
        return multiChildExecutions;
    }

    /**
     * Adds a child execution of a multi-instance node.
     */
    public void setMultiChildExecution(ExecutionEntity multiChildExecution) {
        multiChildExecutions.add(multiChildExecution);
    }

    /**
     * The business key the group's executions share.
     */
    public String getBusiensskey() {
        for (ExecutionEntity execution : allExecutions()) {
            if (execution != null) {
                return execution.getBusinessKey();
            }
        }
        return null;
    }

    /**
     * Whether one of the executions running the business object is still active.
     */
    public boolean isActivie() {
        for (ExecutionEntity execution : executeExecutions) {
            if (execution.isActive()) {
                return true;
            }
        }
        return billExecution != null && billExecution.isActive();
    }

    private List<ExecutionEntity> allExecutions() {
        List<ExecutionEntity> all = new ArrayList<ExecutionEntity>();
        all.add(billExecution);
        all.addAll(executeExecutions);
        all.addAll(multiChildExecutions);
        all.add(boundaryExecution);
        return all;
    }
}
