/*
 * Bundles the executions that one bill owns inside a multi-bill process, so callers can handle
 * them together. Single-valued roles are set and read directly. The set methods for executing and
 * multi-instance child executions append to lists that the group keeps for its whole life.
 * getBusiensskey and isActivie derive their answers from those members, and toString summarises
 * the group.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * The executions of one bill (business key) in a process that runs over several bills: the bill's
 * branch execution, the executions that carry out its nodes, a boundary (compensation) execution
 * and the children of multi-instance nodes.
 */
public class ExecutionGroup {

    /**
     * The process instance that the bill's executions belong to; it is not counted among the
     * members.
     */
    private ExecutionEntity procInstance;
    private ExecutionEntity billExecution;
    private ExecutionEntity boundaryExecution;
    private String entityNumber;
    /**
     * Both lists are final and handed out live by their getters, so a caller's changes show in the
     * group.
     */
    private final List<ExecutionEntity> executeExecutions = new ArrayList<>();
    private final List<ExecutionEntity> multiChildExecution = new ArrayList<>();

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

    /** Adds an execution that carries out a node of the bill. */
    public void setExecuteExecution(ExecutionEntity execution) {
        executeExecutions.add(execution);
    }

    public List<ExecutionEntity> getMultiChildExecution() {
        return multiChildExecution;
    }

    /** Adds a child execution of a multi-instance node of the bill. */
    public void setMultiChildExecution(ExecutionEntity execution) {
        multiChildExecution.add(execution);
    }

    /** The business key shared by the executions of the group. */
    public String getBusiensskey() {
        // Members are ordered bill execution, executing executions, boundary execution, then
        // multi-instance children, so the key comes from the first one present; an empty group
        // gives null.
        List<ExecutionEntity> members = members();
        return members.isEmpty() ? null : members.get(0).getBusinessKey();
    }

    /** The group is active while one of the executions that carry out its nodes is active. */
    public boolean isActivie() {
        // Only executing executions count: an active bill, boundary or multi-instance child
        // execution alone leaves the group inactive, and an empty list gives false.
        for (ExecutionEntity execution : executeExecutions) {
            if (execution.isActive()) {
                return true;
            }
        }
        return false;
    }

    private List<ExecutionEntity> members() {
        List<ExecutionEntity> members = new ArrayList<>();
        if (billExecution != null) {
            members.add(billExecution);
        }
        members.addAll(executeExecutions);
        if (boundaryExecution != null) {
            members.add(boundaryExecution);
        }
        members.addAll(multiChildExecution);
        return members;
    }

    @Override
    public String toString() {
        // A missing bill execution shows as null instead of an id.
        return "ExecutionGroup[" + entityNumber + "-" + getBusiensskey() + ", bill=" + (billExecution == null ? null
                : billExecution.getId()) + ", executions=" + executeExecutions.size() + "]";
    }

    private final List<ExecutionEntity> multiChildExecutions = new ArrayList<ExecutionEntity>();

    private List<ExecutionEntity> allExecutions() {
        List<ExecutionEntity> all = new ArrayList<ExecutionEntity>();
        all.add(billExecution);
        all.addAll(executeExecutions);
        all.addAll(multiChildExecutions);
        all.add(boundaryExecution);
        return all;
    }

}
